/*
 * Loads AdvancedFilter/resources/AdvancedFilterSettings.properties from the class path into a
 * String-to-String map used by ENOStrRefinementSettings.
 */
package com.lanvebex.strRefinement.services;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class ENOStrRefinementSettingsBase {

    public ENOStrRefinementSettingsBase() {}
    
    public Map<String, String> getProperties() throws Exception {
        String fs = "/";
        String filepath = "AdvancedFilter" + fs + "resources"+fs;
        String filename = filepath + "AdvancedFilterSettings.properties";
        Properties properties = new Properties();
        // A missing resource yields a null stream, so load throws and the settings fall back to
        // their defaults.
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
