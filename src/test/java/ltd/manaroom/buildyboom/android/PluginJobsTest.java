/*
 * Exercises each plug-in job from the entry point its host uses, from the provider's running flag
 * through notifications, taps and the install referrer to analytics events. Every test starts from
 * the hosts the shared base class sets up. Notification checks go through posted, which first
 * waits for the background notification work. Analytics checks call awaitEvent first because
 * Amplitude and Facebook record events on their own threads.
 */
package ltd.manaroom.buildyboom.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ltd.manaroom.buildyboom.android.analytics.AnalyticsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each thing the plug-in does, each started where its host starts it.
 */
public class PluginJobsTest extends PluginTestCase
{
	private static CharSequence text(Notification notification)
	{
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void providerTracksWhetherTheGameRunsAndNotificationsWaitForTheBackground() throws Exception
	{
		// Before any activity starts the app counts as not running. A notification sent while the
		// game runs is not posted, and the same id is posted once the activity is paused and
		// stopped.
		assertFalse(BBApplication.isApplicationRunning());
		ActivityController<UnityPlayerActivity> game=startGame();
		assertTrue(BBApplication.isApplicationRunning());
		BBPluginsUnityBridge.sendNotification(json("m_id","1","m_alert","a"));
		assertNull(posted(1));

		game.pause().stop();
		assertFalse(BBApplication.isApplicationRunning());
		BBPluginsUnityBridge.sendNotification(json("m_id","1","m_alert","a"));
		assertNotNull(posted(1));
	}

	@Test
	public void initializeSetsTheDevelopFlagLoggingAndAnalytics()
	{
		startGame();
		// initialize reads isDevelop from its JSON; true is expected to enable the BBN log tag and
		// analytics, and false turns that logging off again. A null proxy is accepted.
		BBPluginsUnityBridge.initialize(null,"{\"isDevelop\":true}");
		assertTrue(BBApplication.isDevelop());
		assertTrue(AnalyticsManager.GetInstance().IsInitialized());
		BBPluginsUnityBridge.sendNotification("{}");
		assertFalse(ShadowLog.getLogsForTag("BBN").isEmpty());

		BBPluginsUnityBridge.initialize(null,"{\"isDevelop\":false}");
		assertFalse(BBApplication.isDevelop());
		// Clearing the log first means that any BBN entry found afterwards came from the second
		// send.
		ShadowLog.clear();
		BBPluginsUnityBridge.sendNotification("{}");
		assertTrue(ShadowLog.getLogsForTag("BBN").isEmpty());
	}

	@Test
	public void messagesReachUnityOnItsThreadOnlyAfterInitialize()
	{
		List<String> received=new ArrayList<>();
		BBAndroidProxy proxy=(cmdName, cmdParameter) -> received.add(cmdName+":"+cmdParameter);
		// The handler field is cleared and only the proxy is set, so a message sent before
		// initialize finds no handler for Unity's thread and is expected to be dropped rather than
		// queued.
		ReflectionHelpers.setStaticField(BBPluginsUnityBridge.class,"unityMainThreadHandler",null);
		ReflectionHelpers.setStaticField(BBPluginsUnityBridge.class,"proxy",proxy);
		BBPluginsUnityBridge.sendMessageToUnity("early","0");
		ShadowLooper.idleMainLooper();
		assertTrue(received.isEmpty());

		startGame();
		BBPluginsUnityBridge.initialize(proxy,"{}");
		BBPluginsUnityBridge.sendMessageToUnity("OnReady","1");
		// After initialize, delivery is posted to the looper rather than made at once, so nothing
		// arrives until the main looper is idled.
		assertTrue(received.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singletonList("OnReady:1"),received);
	}

	@Test
	public void sendNotificationPostsWhatThePayloadSaysAndTheSentEvent() throws Exception
	{
		gameInBackground();
		// The body marked as base64 is expected to be decoded, and the six-digit colour to gain a
		// full alpha. The badge becomes the notification number and the button becomes an action.
		// With no stored large icon, none is set.
		BBPluginsUnityBridge.sendNotification(json("m_id","4","m_title","Town","m_alert","QnVpbHQh","m_alert_is_base64","true",
				"m_color","00ff00","m_badge","2","m_tag","daily","m_interactive","{\"buttons\":[{\"id\":\"go\",\"text\":\"Go\"}]}"));
		Notification notification=posted(4);
		assertEquals("Town",notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Built!",text(notification).toString());
		assertEquals(0xFF00FF00,notification.color);
		assertEquals(2,notification.number);
		assertEquals("Go",notification.actions[0].title.toString());
		assertNotEquals(0,notification.getSmallIcon().getResId());
		assertNull(notification.getLargeIcon());
		// The sent event is logged asynchronously, so the test waits for both recorders before
		// asserting.
		awaitEvent("push_sent");
		assertTrue(amplitudeEvents.contains("push_sent"));
		assertTrue(facebookLogged("push_sent"));
	}

	@Test
	public void delayedNotificationIsPostedWhenTheAlarmFires() throws Exception
	{
		gameInBackground();
		BBPluginsUnityBridge.sendNotificationDelayed(json("m_id","5","m_alert","later"),30);
		ShadowAlarmManager.ScheduledAlarm alarm=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// A delay of 30 is expected to set an alarm about 30000 ms ahead, with two seconds allowed
		// for the test's own run time; nothing is posted until the alarm's intent is sent.
		assertEquals(30000,alarm.getTriggerAtMs()-System.currentTimeMillis(),2000);
		assertNull(posted(5));

		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals("later",text(posted(5)).toString());
	}

	@Test
	public void fcmMessageIsPostedWhileTheGameIsAway() throws Exception
	{
		BBFcmMessagingService service=Robolectric.setupService(BBFcmMessagingService.class);
		// No activity is started in this test, so the game counts as away and the message is
		// posted.
		service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("m_id","6").addData("m_alert","push").build());
		assertEquals("push",text(posted(6)).toString());
	}

	@Test
	public void tapOpensTheGameWithTheMessageAndCancelsTheNotification() throws Exception
	{
		gameInBackground();
		BBPluginsUnityBridge.sendNotification(json("m_id","7","m_deeplink","bb://town","gift","gem"));
		// The tap is expected to start the Unity activity with the deep link as its data and pass
		// the payload's extra keys on in the PushMessage extra. It should also cancel notification
		// 7 and log the click event.
		posted(7).contentIntent.send();
		ShadowLooper.idleMainLooper();

		Intent started=shadowOf(app).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(),started.getComponent().getClassName());
		assertEquals("bb://town",started.getDataString());
		PushMessage message=(PushMessage)started.getSerializableExtra(BBNotificationClickReceiver.EXTRA_MESSAGE_BUNDLE);
		assertEquals("gem",message.getData().get("gift"));
		assertNull(shadowOf(notificationManager).getNotification(7));
		awaitEvent("push_clicked");
		assertTrue(amplitudeEvents.contains("push_clicked"));
	}

	@Test
	public void installReferrerIsStored()
	{
		// The referrer is a query string; its three utm fields are expected in the preferences
		// named after the package.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer","utm_source=ads&utm_campaign=spring&utm_medium=banner"));
		ShadowLooper.idleMainLooper();
		SharedPreferences preferences=app.getSharedPreferences(app.getPackageName(),Context.MODE_PRIVATE);
		assertEquals("ads",preferences.getString("utm_source",null));
		assertEquals("spring",preferences.getString("utm_campaign",null));
		assertEquals("banner",preferences.getString("utm_medium",null));
	}

	@Test
	public void autoStartOpensTheMakersScreenWhereThePhoneHasOne()
	{
		startGame();
		ComponentName screen=new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
		// With a maker name that does not match, nothing starts even though the screen is
		// installed; with the matching name, that installed screen is started.
		ShadowBuild.setManufacturer("samsung");
		BBPluginsUnityBridge.tryGetAutoStartPermission();
		assertNull(shadowOf(app).getNextStartedActivity());

		ShadowBuild.setManufacturer("Xiaomi");
		BBPluginsUnityBridge.tryGetAutoStartPermission();
		assertEquals(screen,shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void storedPushStorageGivesNotificationsTheirLargeIcon() throws Exception
	{
		gameInBackground();
		// Saving a PushStorage that names a drawable as the large icon is expected to give a large
		// icon to notifications sent afterwards.
		PushStorage storage=new PushStorage();
		storage.setLargeIcon("app_icon");
		assertTrue(IOUtils.saveStorage(app,storage,PushStorage.NAME));
		BBPluginsUnityBridge.sendNotification(json("m_id","11"));
		assertNotNull(posted(11).getLargeIcon());
	}

	@Test
	public void postedEventsReachAmplitudeAndFacebook() throws Exception
	{
		// An event posted straight through AnalyticsManager is expected to reach both Amplitude's
		// middleware and Facebook's app-event log.
		AnalyticsManager.GetInstance(app).postEvent("level_up",Collections.singletonMap("level","3"));
		awaitEvent("level_up");
		assertTrue(amplitudeEvents.contains("level_up"));
		assertTrue(facebookLogged("level_up"));
	}
}
