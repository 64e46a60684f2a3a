/*
 * Shadows ApplicationPackageManager to answer getTargetSdkVersion: for the app's own package it
 * returns targetSdkVersion from the app's ApplicationInfo, and for any other name it throws
 * NameNotFoundException.
 */
package com.zalvovan.pushnotification;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Robolectric's package manager lacks getTargetSdkVersion; a device answers it from the manifest. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowTargetSdkPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        // Only the app's own package is known to this shadow, so any other name is treated as
        // missing.
        if (!RuntimeEnvironment.getApplication().getPackageName().equals(packageName)) {
            throw new PackageManager.NameNotFoundException(packageName);
        }
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
    }
}
