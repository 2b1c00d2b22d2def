/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the maps and arrays that cross the bridge. */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap() {
            private final Map<String, String> values = new LinkedHashMap<>();

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public String getString(String key) {
                return values.get(key);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }

    /** An array of the list's values as strings, as JavaScript hands one in. */
    public static ReadableArray fromList(List<?> list) {
        final List<String> values = new ArrayList<>();
        for (Object value : list) {
            values.add(String.valueOf(value));
        }
        return new ReadableArray() {
            @Override
            public int size() {
                return values.size();
            }

            @Override
            public String getString(int index) {
                return values.get(index);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
