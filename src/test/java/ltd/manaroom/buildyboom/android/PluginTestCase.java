/*
 * Base for the plug-in tests. Before each test it plays the hosts: it attaches BBInitProvider to
 * the application, initializes the Facebook SDK with app-event logging, and adds an Amplitude
 * middleware that records each event type. Subclasses start the game and send work, then read
 * results through two helpers. posted first waits for background notification work, and awaitEvent
 * polls both analytics recorders. json builds the flat string payloads the tests send.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.amplitude.api.Amplitude;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the hosts: Android creates the provider with the application as its context, the game's
 * Facebook SDK is initialized, and Amplitude's events are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase
{
	/**
	 * Both fields are reassigned in startHosts before each test.
	 */
	protected Application app;
	protected NotificationManager notificationManager;
	/** Event types that reached Amplitude since the test began. */
	protected final List<String> amplitudeEvents=new CopyOnWriteArrayList<>();

	@Before
	public void startHosts() throws Exception
	{
		app=RuntimeEnvironment.getApplication();
		notificationManager=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		new BBInitProvider().attachInfo(app,app.getPackageManager().getProviderInfo(new ComponentName(app,BBInitProvider.class),0));
		FacebookSdk.setApplicationId("1234567890");
		FacebookSdk.setClientToken("test-token");
		// Debug mode with APP_EVENTS logging makes the SDK write each logged event under the
		// FacebookSDK.AppEvents tag, which facebookLogged searches.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookSdk.sdkInitialize(app);
		// The middleware records the event type and then passes the payload on, so events keep
		// going through Amplitude's pipeline. The list is copy-on-write because Amplitude's thread
		// adds to it while the test thread reads.
		Amplitude.getInstance().addEventMiddleware((payload, next) -> {
			amplitudeEvents.add(payload.event.optString("event_type"));
			next.run(payload);
		});
	}

	/** Starts the game's activity, which Unity's bridge then uses. */
	protected ActivityController<UnityPlayerActivity> startGame()
	{
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	protected ActivityController<UnityPlayerActivity> gameInBackground()
	{
		// setup followed by pause and stop leaves the activity created but not started, so the app
		// counts as not running.
		return startGame().pause().stop();
	}

	/** Waits until NotificationMaker's background work queued so far has finished. */
	protected static void drainNotificationMaker() throws InterruptedException
	{
		// The serial executor runs tasks one at a time, in order, so the count-down runs only
		// after the work queued before it. await returns after 20 seconds even if it has not run.
		CountDownLatch done=new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20,TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	protected Notification posted(int id) throws InterruptedException
	{
		drainNotificationMaker();
		// Gives null when no notification with that id is active.
		return shadowOf(notificationManager).getNotification(id);
	}

	protected static String json(String... keysAndValues) throws Exception
	{
		JSONObject json=new JSONObject();
		// Reads the arguments two at a time as key and value, so json("m_id","1") gives
		// {"m_id":"1"}. An odd count throws on the last key. Every value is stored as a string, so
		// nested JSON such as a button list travels as an escaped string.
		for(int i=0;i<keysAndValues.length;i+=2)
			json.put(keysAndValues[i],keysAndValues[i+1]);
		return json.toString();
	}

	/** Waits for an event that Amplitude's log thread records, and for Facebook's log of it. */
	protected void awaitEvent(String eventType) throws InterruptedException
	{
		// Polls every 50 ms for at most 100 rounds, about five seconds, and returns quietly on
		// timeout, leaving the caller's assertions to report the failure.
		for(int i=0;i<100&&!(amplitudeEvents.contains(eventType)&&facebookLogged(eventType));i++)
			Thread.sleep(50);
	}

	protected static boolean facebookLogged(String eventType)
	{
		for(ShadowLog.LogItem item:ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
			if(item.msg.contains("\"_eventName\":\""+eventType+"\""))
				return true;
		return false;
	}
}
