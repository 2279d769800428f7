/*
 * Reads AdvancedFilter/resources/AdvancedFilter.properties from the class path into a plain
 * String-to-String map for ENOStrRefinementNls. That class loads it once, when it initialises, and
 * falls back to an empty map if this method throws.
 */
package com.lanvebex.strRefinement.services;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class ENOStrRefinementNlsBase {

    public ENOStrRefinementNlsBase() {}
    
    public Map<String, String> getProperties() throws Exception {
        String fs = "/";
        String filepath = "AdvancedFilter" + fs + "resources"+fs;
        String filename = filepath + "AdvancedFilter.properties";
        Properties properties = new Properties();
        // If the resource is missing, the stream is null and load throws, so every lookup then
        // returns its key unchanged.
        try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream(filename)) {
            properties.load(stream);
        }
        Map<String, String> allProperties = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            final String key = (String) entry.getKey();
            if (null != key) {
                allProperties.put(key, (String) entry.getValue());
            }
        }
        return allProperties;
    }
}
