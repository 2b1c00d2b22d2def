/*
 * Stand-in for React Native's bridge, a host framework whose native and JavaScript halves do not
 * run on a JVM. Only the members that this library and its host example call.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
