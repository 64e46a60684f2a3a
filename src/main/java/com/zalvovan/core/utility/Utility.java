/*
 * Static helpers: share opens the system share chooser for a plain-text string, and
 * getInstallingPackageName reports which package installed this app, or "" when that is unknown.
 */
package com.zalvovan.core.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class Utility {
	/**
	 * Wraps an ACTION_SEND intent in an untitled chooser. A non-Activity context needs
	 * FLAG_ACTIVITY_NEW_TASK to start an activity, and when no handler exists the
	 * ActivityNotFoundException is only logged.
	 */
	public static void share(Context context, String urlToShare) {
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, urlToShare);
			intent.setType("text/plain");
			Intent chooser = Intent.createChooser(intent, null);
			if(!(context instanceof Activity))
			{
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(chooser);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public static String getInstallingPackageName(final Context context) {
		if (context == null) {
			return "";
		}

		final PackageManager packageManager = context.getPackageManager();
		final String packageName            = context.getPackageName();

		String installingPackageName = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				installingPackageName = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
			} else {
				installingPackageName = packageManager.getInstallerPackageName(packageName);
			}
		} catch (PackageManager.NameNotFoundException e) {}

		// A null installer and a missing package both become "". API 30 and newer read
		// InstallSourceInfo; older versions use getInstallerPackageName.
		return ((installingPackageName != null) ? installingPackageName : "");
	}
}
