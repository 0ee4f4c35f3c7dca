// Stand-in for devtodev's install-referrer receiver; devtodev's analytics service is not rebuilt,
// so the forwarded broadcast ends here.
package com.devtodev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
