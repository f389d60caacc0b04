/*
 * Stand-in for the push service's client library (com.google.android.gcm), which no registry
 * serves. Only the two checks the app calls: the push host itself is not rebuilt.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/** Push messages need API level 8 or later. */
	public static void checkDevice(Context context) {
		if (android.os.Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** The app must declare its own C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}
}
