/*
 * Covers how NotificationConstructor turns payload fields into a Notification, and when the
 * bridge, the alarm publisher and the FCM service post anything at all. build runs
 * fillNotification on a fresh builder for a test channel, so the constructor's rules can be
 * checked without posting anything. The other tests go through the public entry points and read
 * results through posted from the shared base class.
 */
package ltd.manaroom.buildyboom.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that decide what a notification looks like and whether it is shown at all.
 */
public class NotificationRulesTest extends PluginTestCase
{
	private Notification build(String... keysAndValues) throws Exception
	{
		Notification.Builder builder=new Notification.Builder(app,"test");
		new NotificationConstructor(app).fillNotification(builder,new PushMessage(Utils.fromJsonToMap(json(keysAndValues),String.class,String.class)));
		return builder.build();
	}

	@Test
	public void constructorAppliesPriorityColourLedVibrationBadgeAndSoundRules() throws Exception
	{
		// Values that are invalid or unknown fall back: an unknown priority to default, a colour
		// that is not hex to the default colour, and the LED to off. Vibration falls back to the
		// default pattern. With no badge count given, the icon type 2 is ignored and no badge icon
		// is set.
		Notification plain=build("m_priority","urgent","m_color","not-hex","m_badge_icon_type","2");
		assertEquals(Notification.PRIORITY_DEFAULT,plain.priority);
		assertEquals(Notification.COLOR_DEFAULT,plain.color);
		assertEquals(0,plain.ledARGB);
		assertTrue(Arrays.equals(new long[]{0,100,0,100},plain.vibrate));
		assertEquals(Notification.BADGE_ICON_NONE,plain.getBadgeIconType());
		assertNull(plain.sound);

		// Priority is matched regardless of case. The six-digit LED colour gains a full alpha
		// byte, so ff0000 becomes 0xFFFF0000. Turning vibration off leaves a single zero in the
		// pattern. A badge of zero still lets type 2 become the large badge icon, and default maps
		// to the system notification ringtone.
		Notification set=build("m_priority","HIGH","m_led","ff0000","m_onMs","200","m_offMs","300","m_vibration","false",
				"m_badge","0","m_badge_icon_type","2","m_sound","default");
		assertEquals(Notification.PRIORITY_HIGH,set.priority);
		assertEquals(0xFFFF0000,set.ledARGB);
		assertEquals(200,set.ledOnMS);
		assertEquals(300,set.ledOffMS);
		assertTrue(Arrays.equals(new long[]{0},set.vibrate));
		assertEquals(Notification.BADGE_ICON_LARGE,set.getBadgeIconType());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),set.sound);
	}

	@Test
	public void messengerNotificationIsShownOnlyTheFirstTime() throws Exception
	{
		gameInBackground();
		// Only the first message with the messenger tag is posted; a second one under a different
		// id is dropped, while a different tag is not affected.
		BBPluginsUnityBridge.sendNotification(json("m_id","1","m_tag","FacebookMessenger"));
		BBPluginsUnityBridge.sendNotification(json("m_id","2","m_tag","FacebookMessenger"));
		BBPluginsUnityBridge.sendNotification(json("m_id","3","m_tag","daily"));
		assertNotNull(posted(1));
		assertNull(posted(2));
		assertNotNull(posted(3));
	}

	@Test
	public void delayOfZeroSendsAtOnce() throws Exception
	{
		gameInBackground();
		// A zero delay sets no alarm and posts straight away.
		BBPluginsUnityBridge.sendNotificationDelayed(json("m_id","8"),0);
		assertNull(shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertNotNull(posted(8));
	}

	@Test
	public void publisherAndFcmPostOnlyMessagesWithAnIdWhileTheGameIsAway() throws Exception
	{
		BBFcmMessagingService service=Robolectric.setupService(BBFcmMessagingService.class);
		Intent withoutId=new Intent(app,BBNotificationPublisher.class).putExtra(BBNotificationPublisher.EXTRA_JSON_DATA,json("m_alert","no id"));
		// Without an id, neither the publisher receiver nor the FCM service posts anything, even
		// though no activity is started; draining lets any queued work finish before the check.
		new BBNotificationPublisher().onReceive(app,withoutId);
		service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("m_alert","no id").build());
		drainNotificationMaker();
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

		// Once the game is started, messages that do carry ids are not posted either, so both
		// conditions must hold.
		startGame();
		Intent withId=new Intent(app,BBNotificationPublisher.class).putExtra(BBNotificationPublisher.EXTRA_JSON_DATA,json("m_id","9"));
		new BBNotificationPublisher().onReceive(app,withId);
		service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("m_id","10").build());
		assertNull(posted(9));
		assertNull(posted(10));
	}
}
