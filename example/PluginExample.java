/*
 * Drives the plug-in end to end under Robolectric, standing in for Android, the game's Facebook
 * SDK, Unity, the alarm service and the user, and prints what each step produces. The run method
 * takes the payload, delay, referrer and maker from system properties, falling back to the example
 * properties file. It then walks one fixed sequence: provider and launcher start, bridge setup,
 * notifications while the game runs and after it stops, a delayed one through the alarm, a tap, an
 * FCM message, an install referrer and the auto-start request. Around each step, snapshot records
 * the active notifications and printPosted reports the one that was not there before.
 */
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.facebook.FacebookSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ltd.manaroom.buildyboom.android.BBFcmMessagingService;
import ltd.manaroom.buildyboom.android.BBInitProvider;
import ltd.manaroom.buildyboom.android.BBPluginsUnityBridge;
import ltd.manaroom.buildyboom.android.PushMessage;
import ltd.manaroom.buildyboom.android.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the hosts' part (Android, the game's Facebook SDK, Unity, the alarm service and the user)
 * around the plug-in and prints what each call gives. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
	/**
	 * Both fields are set at the start of run and read by snapshot and printPosted, so neither
	 * helper can be called before run assigns them.
	 */
	private Application app;
	private NotificationManager notificationManager;

	@Test
	public void run() throws Exception
	{
		// The properties file is opened whether or not the system properties are given, so it must
		// exist even when every value is passed on the command line.
		Properties defaults=new Properties();
		try(FileInputStream in=new FileInputStream("example/example.properties"))
		{
			defaults.load(in);
		}
		// After trimming, a payload that does not begin with an opening brace is taken as a file
		// path, and that file's UTF-8 contents replace it; the file contents themselves are not
		// trimmed.
		String payload=System.getProperty("payload",defaults.getProperty("payload")).trim();
		if(!payload.startsWith("{"))
			payload=new String(Files.readAllBytes(Paths.get(payload)),"UTF-8");
		// parseInt throws if the delay is not a whole number; the alarm line further down reports
		// the resulting offset in seconds.
		int delay=Integer.parseInt(System.getProperty("delay",defaults.getProperty("delay")));
		String referrer=System.getProperty("referrer",defaults.getProperty("referrer"));
		String maker=System.getProperty("maker",defaults.getProperty("maker"));

		app=RuntimeEnvironment.getApplication();
		notificationManager=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each newline and the whitespace around it collapse into one space, so a payload read
		// from a multi-line file prints on one line.
		System.out.println("payload: "+payload.replaceAll("\\s*\n\\s*"," "));

		// Android: the provider is created with the application as its context, then the launcher starts.
		new BBInitProvider().attachInfo(app,app.getPackageManager().getProviderInfo(new ComponentName(app,BBInitProvider.class),0));
		// setup takes the activity through create, start and resume, so the game counts as running
		// until the pause and stop further down.
		ActivityController<UnityPlayerActivity> game=Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		System.out.println("[Android] provider created, launcher activity started: "+game.get().getClass().getName());

		// The game's own Facebook SDK.
		FacebookSdk.setApplicationId("1234567890");
		FacebookSdk.setClientToken("example-client-token");
		FacebookSdk.sdkInitialize(app);
		System.out.println("[Facebook SDK] initialized: "+FacebookSdk.isInitialized());

		// Unity.
		BBPluginsUnityBridge.initialize((cmdName, cmdParameter) -> System.out.println("[Unity] proxy.onMessage("+cmdName+", "+cmdParameter+")"),"{\"isDevelop\":true}");
		System.out.println("[Unity] initialize({\"isDevelop\":true}) done");
		// Delivery to Unity is queued on the main looper, so the proxy's line is printed only once
		// idleMainLooper runs the queued message.
		BBPluginsUnityBridge.sendMessageToUnity("OnPluginReady","hello from Android");
		ShadowLooper.idleMainLooper();

		System.out.println("[Unity] sendNotification while the game runs");
		// The game's activity is still started here, so this step is expected to print that no
		// notification was posted.
		List<Notification> before=snapshot();
		BBPluginsUnityBridge.sendNotification(payload);
		printPosted("  ",before);

		// Pausing and stopping the activity brings the started-activity count back to zero, which
		// lets the next sendNotification post.
		game.pause().stop();
		System.out.println("[Unity] the game went to the background");
		before=snapshot();
		BBPluginsUnityBridge.sendNotification(payload);
		// This notification is kept for the tap step later on, unless the delayed one replaces it.
		Notification shown=printPosted("[Unity] sendNotification: ",before);

		ShadowAlarmManager alarms=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		before=snapshot();
		BBPluginsUnityBridge.sendNotificationDelayed(payload,delay);
		// getNextScheduledAlarm gives null when no alarm was set; a delay of zero takes that
		// branch and posts at once.
		ShadowAlarmManager.ScheduledAlarm alarm=alarms.getNextScheduledAlarm();
		Notification later;
		if(alarm==null)
			later=printPosted("[Unity] sendNotificationDelayed("+delay+"): no alarm set, sent at once: ",before);
		else
		{
			// The trigger time is on the wall clock, so subtracting now and dividing by 1000.0
			// before rounding gives whole seconds; a delay of 30 prints about 30 s. The saved
			// intent's component names the class the alarm will start.
			System.out.println("[Unity] sendNotificationDelayed("+delay+"): alarm in "+Math.round((alarm.getTriggerAtMs()-System.currentTimeMillis())/1000.0)+" s for "+shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// The alarm service: the time has come.
			before=snapshot();
			// Sending the alarm's PendingIntent plays the alarm going off; idling the looper then
			// delivers the broadcast before printPosted waits for the background work.
			alarm.operation.send();
			ShadowLooper.idleMainLooper();
			later=printPosted("[alarm fired] BBNotificationPublisher: ",before);
		}
		// It replaces the one with the same id in the shade.
		if(later!=null)
			shown=later;

		// The user taps the notification in the shade.
		if(shown!=null)
		{
			try
			{
				// Sending the content intent plays the tap. A later notification with the same id
				// may have cancelled this intent, and the catch below reports that case instead of
				// failing.
				shown.contentIntent.send();
				ShadowLooper.idleMainLooper();
				Intent started=shadowOf(app).getNextStartedActivity();
				System.out.println("[user] tapped the notification: "+(started==null?"no activity started":"started action="+started.getAction()+" data="+started.getData()+" component="+started.getComponent()));
				// When no activity started, or the one that did has no extras, an empty bundle is
				// used so the loop prints nothing instead of dereferencing null.
				Bundle extras=started==null||started.getExtras()==null?new Bundle():started.getExtras();
				for(String key:extras.keySet())
				{
					Object value=extras.get(key);
					// PushMessage extras print as their JSON form; every other extra prints with
					// its own toString.
					System.out.println("  extra "+key+"="+(value instanceof PushMessage?((PushMessage)value).ToJSON():value));
				}
				// The check runs against a fresh snapshot, so it shows whether the tap took the
				// notification out of the shade.
				System.out.println("  notification still shown: "+snapshot().contains(shown));
			}
			catch(PendingIntent.CanceledException e)
			{
				System.out.println("[user] tapped the notification: its intent was cancelled by a later one with the same id");
			}
		}

		// Android: an FCM message arrives.
		Map<String,String> data=Utils.fromJsonToMap(payload,String.class,String.class);
		before=snapshot();
		// The payload, parsed to a string map, becomes the data of a built RemoteMessage that is
		// handed straight to the service; the game is still stopped here, so a post is expected.
		Robolectric.setupService(BBFcmMessagingService.class).onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com").setData(data).build());
		printPosted("[Android] FCM message to BBFcmMessagingService: ",before);

		// Android: Google Play hands over the install referrer.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer",referrer));
		ShadowLooper.idleMainLooper();
		// The referrer's utm fields are read back from the private preferences named after the
		// package; each field that is missing prints as null.
		SharedPreferences preferences=app.getSharedPreferences(app.getPackageName(),Context.MODE_PRIVATE);
		System.out.println("[Android] install referrer '"+referrer+"': utm_source="+preferences.getString("utm_source",null)+" utm_campaign="+preferences.getString("utm_campaign",null)+" utm_medium="+preferences.getString("utm_medium",null));

		// The phone: its maker, and MIUI's security centre installed.
		ShadowBuild.setManufacturer(maker);
		// Registering the security-centre activity gives the auto-start request a screen to
		// resolve. Whether that screen is started depends on the maker set just above, and the
		// tests expect a maker that does not match to start nothing.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity"));
		BBPluginsUnityBridge.tryGetAutoStartPermission();
		Intent autoStart=shadowOf(app).getNextStartedActivity();
		System.out.println("[Unity] tryGetAutoStartPermission on a "+maker+" phone: "+(autoStart==null?"nothing started":"started "+autoStart.getComponent().flattenToShortString()));
	}

	/**
	 * Copies the notifications that are active right now; printPosted checks its later list
	 * against this copy with contains.
	 */
	private List<Notification> snapshot()
	{
		List<Notification> notifications=new ArrayList<>();
		for(StatusBarNotification posted:notificationManager.getActiveNotifications())
			notifications.add(posted.getNotification());
		return notifications;
	}

	/**
	 * Waits until NotificationMaker's background work queued so far has finished, then prints the
	 * notification it posted, if any.
	 */
	private Notification printPosted(String prefix, List<Notification> before) throws InterruptedException
	{
		// The serial executor runs one task at a time, in order, so the count-down runs only after
		// every task queued before it. await gives up after 20 seconds without raising an error.
		CountDownLatch done=new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20,TimeUnit.SECONDS);
		// Idling afterwards runs any main-thread messages the background work posted.
		ShadowLooper.idleMainLooper();
		for(StatusBarNotification posted:notificationManager.getActiveNotifications())
		{
			Notification notification=posted.getNotification();
			// Returns the first active notification missing from the before list; if one step
			// posted several, only the first one found is printed.
			if(!before.contains(notification))
			{
				StringBuilder buttons=new StringBuilder();
				for(Notification.Action action:notification.actions==null?new Notification.Action[0]:notification.actions)
					buttons.append(buttons.length()==0?"":", ").append(action.title);
				// The colour prints as eight hex digits with alpha first, so an unset colour,
				// which is zero, prints as 00000000.
				System.out.println(prefix+"posted id="+posted.getId()+" title="+notification.extras.getCharSequence(Notification.EXTRA_TITLE)+" text="+notification.extras.getCharSequence(Notification.EXTRA_TEXT)+" buttons=["+buttons+"] color="+String.format("%08x",notification.color)+" number="+notification.number+" channel="+notification.getChannelId());
				return notification;
			}
		}
		System.out.println(prefix+"no notification posted");
		return null;
	}
}
