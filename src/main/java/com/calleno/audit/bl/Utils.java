/*
 * String helpers for the comma-separated values of list parameters: getSetOfString splits a value
 * into a set, collapsing duplicates, and returns an empty set for null or empty input, while
 * getCsvStrFromSet joins a set back with commas in its iteration order, with no trailing comma.
 * Items are not trimmed, so "a, b" yields "a" and " b".
 */
package com.calleno.audit.bl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {

    public static Set<String> getSetOfString(final String value) {
        List<String> stringList;
        if (!isNullOrEmpty(value)) {
            stringList = Arrays.asList(value.split(","));
        } else {
            stringList = new ArrayList<>();
        }

        return new HashSet<>(stringList);
    }

    public static String getCsvStrFromSet(final Set<String> set) {
        final StringBuilder builder = new StringBuilder();
        int index = 0;
        for (final String item : set) {
            builder.append(item);
            if (index < set.size() - 1) {
                builder.append(",");
            }
            index++;
        }

        return builder.toString();
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
