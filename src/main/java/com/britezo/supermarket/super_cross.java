/*
 * Checks whether an app with a fixed package name is installed and starts it. Both methods use
 * RunnerActivity.CurrentActivity as their context. check_pack_s reports presence as 1.0 or 0.0 by
 * probing the package manager.
 */
package com.britezo.supermarket;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class super_cross
{
	
	public double check_pack_s()
	{
		PackageManager pm = RunnerActivity.CurrentActivity.getPackageManager();
		boolean app_installed = false;
		
		try {
		    pm.getPackageInfo("com.gokids.sm", 0);
		    app_installed = true; 
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			app_installed = false;
		}
		
		if (app_installed == true)
		{
			return 1.0;
		}
		else
		{
			return 0.0;
		}
	}
	
	public void startNewActivity()
	{
		Context ctx = RunnerActivity.CurrentActivity;
		
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.gokids.sm");
	
		if (intent == null) 
		{
		    // not installed: open its store page
		    intent = new Intent(Intent.ACTION_VIEW);
		    intent.setData(Uri.parse("market://details?id=" + "com.gokids.sm"));
		} 
		
		// FLAG_ACTIVITY_NEW_TASK starts the target, or the store page, in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);

	}
}
