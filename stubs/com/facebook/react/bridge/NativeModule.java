/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JavaScript reaches the module by. */
    String getName();
}
