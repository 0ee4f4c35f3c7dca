/*
 * Handles incoming FCM messages. In develop mode it first logs the sender, the notification part
 * and the data map. When the app is not running, it builds the notification itself, but only for
 * data that contains the message id key. Otherwise the message goes to the base service's
 * handling.
 */
package ltd.manaroom.buildyboom.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class BBFcmMessagingService extends FirebaseMessagingService
{
	// region [METHODS]
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		if (BBApplication.isDevelop())
		{
			OutputDebugMessageInfo(message);
		}

		// While the app is running, the message is not shown here but passed to the base class.
		if (!BBApplication.isApplicationRunning())
		{
			Map<String, String> data = message.getData();
			if (data.containsKey(PushMessage.MESSAGE_ID))
			{
				NotificationSender.sendNotification(this, data);
			}
		}
		else
			super.onMessageReceived(message);
	}

	private void OutputDebugMessageInfo(RemoteMessage message)
	{
		Logger.d("Received push message from="+message.getFrom()+" fcm_message_id="+message.getMessageId());

		if (message.getNotification()!=null)
			Logger.d("["+message.getMessageId()+"] notification: "+message.getNotification().getTitle()+" "+message.getNotification().getBody());
		else
			Logger.d("["+message.getMessageId()+"] WITHOUT notification");

		try
		{
			// The JSON object is built only for logging. A failure while filling it is printed and
			// does not affect delivery.
			JSONObject data=new JSONObject();

			for(Map.Entry<String, String> entry:message.getData().entrySet())
			{
				data.put(entry.getKey(),entry.getValue());
			}
			Logger.d("["+message.getMessageId()+"] data: "+data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	// endregion [METHODS]
}
