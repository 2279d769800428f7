package com.lanvebex.strRefinement.services;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class ENOStrRefinementNls {

    /**
     * Loaded once at class initialization. If loading fails, the map stays empty and every lookup
     * returns its key.
     */
    private static Map<String, String> _allProperties = _getProperties();

	public ENOStrRefinementNls() {}

    /**
     * Get the resource for the given key
     * @param key the key of the resource
     * @param args arguments used to format the returned string
     * @return the resource for the given key formatted with the given arguments if any
     *         or the key if no resource exist
     */
    public static String get(String key, String... args) {
        String i18nString = _allProperties.getOrDefault(key, key);
        // Placeholders %1, %2… are filled only for known keys. Each argument is inserted as
        // literal text. %1 also matches the start of %10.
        if (!i18nString.equals(key)) {
            int index = 1;
            for (String arg : args) {
                i18nString = i18nString.replaceAll("%" + index, Matcher.quoteReplacement(arg));
                index++;
            }
        }
        return i18nString;
    }

    private static Map<String, String> _getProperties() {
        Map<String, String> allProperties = new HashMap<String, String>();
        try {
            ENOStrRefinementNlsBase readproperty = new ENOStrRefinementNlsBase();
            allProperties = readproperty.getProperties();
        } catch (Exception e) {
            System.out.println("Read properties file failed, error = " + e.getMessage());
        }
        return allProperties;
    }
}
