/*
 * Receives a broadcast carrying notification data as a JSON string extra and logs it. If the app
 * is not running, it converts the JSON to a string map and shows the notification when the map
 * holds the message id key.
 */
package ltd.manaroom.buildyboom.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class BBNotificationPublisher extends BroadcastReceiver
{
	private static final String CLASS_NAME=BBNotificationPublisher.class.getName();
	public static String EXTRA_JSON_DATA="ltd.manaroom.buildyboom.android.JSON_DATA";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String jsonData=intent.getStringExtra(EXTRA_JSON_DATA);

		Logger.ds(CLASS_NAME+" onReceive "+EXTRA_JSON_DATA+"="+jsonData);

		if(!BBApplication.isApplicationRunning())
		{
			Map<String,String> data=Utils.fromJsonToMap(jsonData,String.class,String.class);
			if(data.containsKey(PushMessage.MESSAGE_ID))
				NotificationSender.sendNotification(context,data);
		}
	}
}
