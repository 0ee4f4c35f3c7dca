// Small replacement for the auto-start helper library, which no registry here serves. It opens
// the auto-start settings screen of this phone's maker, where the phone has one.
package com.judemanutd.autostarter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class AutoStartPermissionHelper
{
	private static final AutoStartPermissionHelper instance=new AutoStartPermissionHelper();

	// Maker (lower case, as in Build.MANUFACTURER) followed by the package and activity of its
	// auto-start settings screens.
	private static final String[][] SCREENS={
			{"xiaomi","com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity"},
			{"huawei","com.huawei.systemmanager","com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
			{"oppo","com.coloros.safecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity"},
			{"vivo","com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
	};

	public static AutoStartPermissionHelper getInstance()
	{
		return instance;
	}

	/**
	 * Starts the first of this maker's screens that resolves, as a new task since the context may
	 * be the application's. Returns whether one was started.
	 */
	public boolean getAutoStartPermission(Context context)
	{
		String maker=Build.MANUFACTURER==null?"":Build.MANUFACTURER.toLowerCase();
		for(String[] screen:SCREENS)
		{
			if(!screen[0].equals(maker))
				continue;
			Intent intent=new Intent().setComponent(new ComponentName(screen[1],screen[2]));
			if(context.getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY)!=null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}
		}
		return false;
	}
}
