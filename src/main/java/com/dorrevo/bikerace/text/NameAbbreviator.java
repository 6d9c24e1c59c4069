/*
 * Shortens a name to its first word plus the initial of its last word, so "Ana Maria Li" becomes
 * "Ana L.". A single word is returned unchanged.
 */
package com.dorrevo.bikerace.text;

public class NameAbbreviator {
    public static String abbreviate(String name) {
        if (name == null)
            return null;

        String[] splitName = name.split(" ");
        if (splitName.length > 1)
            return String.format("%s %s.", splitName[0], splitName[splitName.length - 1].charAt(0));
        else
            return name;
    }
}
