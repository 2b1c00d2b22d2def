/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.bridge;

/** Settles a JavaScript promise; the host hands one to each method that takes it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
