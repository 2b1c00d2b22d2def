/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.uimanager;

/** Manages one kind of native view; this library offers none. */
public abstract class ViewManager {
}
