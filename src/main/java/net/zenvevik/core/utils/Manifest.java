/*
 * Asks the package manager which permissions the app's own manifest requests. This is about what
 * the manifest declares, not what the user has granted.
 */
package net.zenvevik.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class Manifest {

	/**
	 * True when the application's manifest asks for every one of the given permissions.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// An app that requests nothing has a null array and gets false, even for an empty
			// list. Otherwise an empty list gives true.
			return info.requestedPermissions != null
					&& Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(permissions));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
