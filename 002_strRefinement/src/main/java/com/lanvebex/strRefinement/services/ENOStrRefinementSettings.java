/*
 * Serves a fixed set of tuning settings, read once through ENOStrRefinementSettingsBase when the
 * class initialises. If reading fails, the map stays empty and every setting takes its built-in
 * default.
 */
package com.lanvebex.strRefinement.services;

import java.util.HashMap;
import java.util.Map;

public class ENOStrRefinementSettings {

    private static Map<String, String> _allProperties = _getProperties();

    public ENOStrRefinementSettings() {}

	/**
	 * Retrieve the value of the setting "key", or its default value; empty for an unknown key.
	 * 
	 * @param key the setting name
	 */
	public static String get(String key) {
		String prop = "";
		// Only four keys are recognised, each with a default: timeExpandSynthesis "120000",
		// ProgressiveExpandLimitMaxPath "-1", and UpdateFilterRootAndName and
		// ExcludeRootForAttribute "1". Any other key returns "" even if the file defines it, and a
		// null key throws.
		if (key.equals("timeExpandSynthesis"))
			prop = _allProperties.getOrDefault(key, "120000");
		else if (key.equals("ProgressiveExpandLimitMaxPath"))
			prop = _allProperties.getOrDefault(key, "-1");
		else if (key.equals("UpdateFilterRootAndName"))
			prop = _allProperties.getOrDefault(key, "1");
		else if (key.equals("ExcludeRootForAttribute"))
			prop = _allProperties.getOrDefault(key, "1");
		else
			prop = "";

		return prop;
	}

    private static Map<String, String> _getProperties() {
        Map<String, String> allProperties = new HashMap<String, String>();
        try {
            ENOStrRefinementSettingsBase readproperty = new ENOStrRefinementSettingsBase();
            allProperties = readproperty.getProperties();
        } catch (Exception e) {
            System.out.println("Read properties file failed, error = " + e.getMessage());
        }
        return allProperties;
    }
}
