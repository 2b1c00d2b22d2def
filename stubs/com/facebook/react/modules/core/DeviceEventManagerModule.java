/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** Sends events to JavaScript's DeviceEventEmitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
