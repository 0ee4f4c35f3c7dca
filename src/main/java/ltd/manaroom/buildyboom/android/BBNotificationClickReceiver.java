/*
 * Handles a click on a push notification. It reads the PushMessage from the intent, posts a
 * push_clicked analytics event tagged with the message's tag, and looks up the clicked button by
 * its id. Unless that button is a background action, it opens a target activity. It then cancels
 * the notification using the message id and closes the notification shade. startMainActivity picks
 * the target, getDeepLink gives the deep link for the launch intent, and getClickedButton resolves
 * the button id.
 */
package ltd.manaroom.buildyboom.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import ltd.manaroom.buildyboom.android.analytics.AnalyticsManager;

import org.json.JSONException;

public class BBNotificationClickReceiver extends BroadcastReceiver
{
	// region [SETTINGS]
	private static final String CLASS_NAME=BBNotificationClickReceiver.class.getName();
	public final static String ACTION_CLICK="ltd.manaroom.buildyboom.android.CLICKED";
	public final static String EXTRA_MESSAGE_BUNDLE="ltd.manaroom.buildyboom.android.MESSAGE_BUNDLE";
	public final static String EXTRA_BUTTON_ID="ltd.manaroom.buildyboom.android.BUTTON_ID";
	// endregion [SETTINGS]

	// region [VARIABLES]
	private final static String PUSH_CLICKED_EVENT_NAME="push_clicked";
	// endregion [VARIABLES]

	// region [METHODS]
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Without a message extra the broadcast is ignored entirely.
		PushMessage pushMessage=(PushMessage)intent.getSerializableExtra(EXTRA_MESSAGE_BUNDLE);
		if(pushMessage!=null)
		{
			try
			{
				// An analytics failure is only printed, so the click still opens its target and
				// cancels the notification.
				enqueuePushClickedEvent(context,pushMessage);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			//	resolve clicked button
			ActionButton clickedButton=getClickedButton(pushMessage,intent.getStringExtra(EXTRA_BUTTON_ID));


			// A background button starts no activity, but the notification is still cancelled
			// below. A click on the notification body, where there is no button id or no match,
			// always takes the else branch.
			if(clickedButton!=null)
			{
				if(!clickedButton.isBackground())
				{
					startMainActivity(context,pushMessage,clickedButton);
				}
			}
			else
			{
				startMainActivity(context,pushMessage,clickedButton);
			}

			//	cancel notification
			NotificationManagerCompat.from(context).cancel(pushMessage.getId());

			//	close the notification shade
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

	/**
	 * Tries three targets in order: the external view intent, then the clicked button's URL or else
	 * the message URL, then the app launch intent. Each later one runs only if no earlier activity
	 * start succeeded.
	 */
	private void startMainActivity(Context context, PushMessage pushMessage, ActionButton clickedButton)
	{
		boolean shouldStartMainActivity=true;
		//	Check messenger app
		if(pushMessage.getIntentAction().equals(Intent.ACTION_VIEW))
		{
			try
			{
				Intent intent=Intent.parseUri("intent://user/100000000000000/#Intent;scheme=fb-messenger;package=com.facebook.orca;S.browser_fallback_url=https://www.facebook.com/messages/t/100000000000000;end",Intent.URI_INTENT_SCHEME);
				if(context.getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY)==null)
				{
					intent=new Intent(Intent.ACTION_VIEW,Uri.parse(intent.getStringExtra("browser_fallback_url")));
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				// Clearing the flag makes the URL and launch-intent steps below skip.
				shouldStartMainActivity=false;
			}
			catch(URISyntaxException e)
			{
				Logger.es("Can't resolve intent://",e);
			}
		}
		//	Resolve url from the clicked button, else from the message
		try
		{
			// A clicked URL button takes priority over the message's own URL. For example, a body
			// click on a URL-type message opens the message's action string.
			ActionButton urlButton=(clickedButton!=null&&clickedButton.getActionType()==ActionType.URL)?clickedButton:null;
			if(shouldStartMainActivity&&(urlButton!=null||pushMessage.getActionType()==ActionType.URL))
			{
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(urlButton!=null?urlButton.getActionString():pushMessage.getActionString()));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				shouldStartMainActivity=false;
			}
		}
		catch(Exception e)
		{
			// A failed parse or start leaves shouldStartMainActivity true, so the app launch
			// intent is still tried.
			Logger.es("Can't resolve ",e);
		}


		if(shouldStartMainActivity)
		{
			// start the application main activity
			Intent startIntent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// getLaunchIntentForPackage returns null when the package has no launcher activity,
			// and then nothing is started.
			if(startIntent!=null)
			{
				startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The message and button id go along so the launched activity can see what was
				// clicked.
				startIntent.putExtra(EXTRA_MESSAGE_BUNDLE,pushMessage);
				if(clickedButton!=null)
					startIntent.putExtra(EXTRA_BUTTON_ID,clickedButton.getId());
				String deepLink=getDeepLink(pushMessage,clickedButton);
				if(deepLink!=null)
					startIntent.setData(Uri.parse(deepLink));
				context.startActivity(startIntent);
			}
		}
	}

	/**
	 * When a button was clicked, only that button's deep link counts, and the message's deep link
	 * is ignored even if the button has another type. For a body click, the message's deep link is
	 * used.
	 */
	private String getDeepLink(PushMessage pushMessage, ActionButton clickedButton)
	{
		if(clickedButton!=null)
		{
			if(clickedButton.getActionType()==ActionType.DEEPLINK)
				return clickedButton.getActionString();
		}
		else if(pushMessage.getActionType()==ActionType.DEEPLINK)
			return pushMessage.getActionString();
		return null;
	}

	/**
	 * Returns null when buttonId is null or no button matches it. If ids repeat, the first match
	 * wins.
	 */
	private ActionButton getClickedButton(PushMessage pushMessage, String buttonId)
	{
		ActionButton clickedButton=null;

		if(buttonId!=null)
		{
			for(ActionButton button:pushMessage.getActions())
			{
				if(button.getId().equals(buttonId))
				{
					clickedButton=button;
					break;
				}
			}
		}
		return clickedButton;
	}

	/**
	 * Posts one push_clicked event whose single field is the message tag, under the analytics push
	 * id parameter.
	 */
	private static void enqueuePushClickedEvent(Context ctx,PushMessage pushMessage) throws JSONException
	{
		Map<String,String> fields=new HashMap<>();
		fields.put(AnalyticsManager.PUSH_ID_PARAM_NAME,pushMessage.getTag());
		AnalyticsManager.GetInstance(ctx).postEvent(PUSH_CLICKED_EVENT_NAME,fields);
	}
	// endregion [METHODS]
}
