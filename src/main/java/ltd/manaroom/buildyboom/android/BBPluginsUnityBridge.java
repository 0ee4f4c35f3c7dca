/*
 * Provides static entry points for the Unity side. initialize must be called first: it sets up
 * analytics, stores the proxy and creates the handler used as the Unity thread, then applies the
 * develop flag. The notification methods show notifications only while the app is not running,
 * either at once or after a delay. sendMessageToUnity posts the command through runOnUnityThread
 * to the proxy.
 */
package ltd.manaroom.buildyboom.android;

import android.os.Handler;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;

import ltd.manaroom.buildyboom.android.analytics.AnalyticsManager;

public class BBPluginsUnityBridge
{
	// region [VARIABLES]
	private final static String CLASS_NAME=BBPluginsUnityBridge.class.getName();
	private static Handler unityMainThreadHandler;
	private static BBAndroidProxy proxy;
	// endregion [VARIABLES]

	// region [METHODS]
	public static void initialize(BBAndroidProxy proxy, String jsonData)
	{
		Logger.ds(CLASS_NAME+" initialize: jsonData="+jsonData);
		// Analytics starts with an empty list and the current activity's application context.
		AnalyticsManager.GetInstance().init(new LinkedList<>(),UnityPlayer.currentActivity.getApplicationContext());
		BBPluginsUnityBridge.proxy=proxy;
		if(unityMainThreadHandler==null)
		{
			// A Handler built with no arguments binds to the calling thread's Looper, so the
			// thread that calls initialize becomes the one runOnUnityThread posts to. Later calls
			// keep the first handler.
			unityMainThreadHandler=new Handler();
		}
		BBApplication.initialize(Utils.fromJsonToObject(jsonData,BBPluginsInitializeData.class));
	}

	public static void sendNotification(String jsonData)
	{
		Logger.d(CLASS_NAME+" sendNotification: jsonData="+jsonData);
		// While the app is running, nothing is shown here.
		if(!BBApplication.isApplicationRunning())
		{
			NotificationSender.sendNotification(UnityPlayer.currentActivity,Utils.fromJsonToMap(jsonData,String.class,String.class));
		}
	}

	public static void sendNotificationDelayed(String jsonData, int delaySeconds)
	{
		// A delay of zero or less takes the immediate path. For example, 0 calls sendNotification,
		// which still applies the running check.
		if(delaySeconds>0)
		{
			Logger.d(CLASS_NAME+" sendNotificationDelayed: jsonData="+jsonData+" delaySeconds="+delaySeconds);
			NotificationSender.sendNotificationDelayed(UnityPlayer.currentActivity,jsonData,delaySeconds);
		}
		else
		{
			sendNotification(jsonData);
		}
	}

	public static void tryGetAutoStartPermission()
	{
		AutoStartPermissionHelper.getInstance().getAutoStartPermission(UnityPlayer.currentActivity.getApplicationContext());
	}

	public static void runOnUnityThread(Runnable r)
	{
		// Before initialize has created the handler, runnables are dropped without running.
		if(unityMainThreadHandler!=null)
		{
			if(r!=null)
				unityMainThreadHandler.post(r);
		}
	}

	public static void sendMessageToUnity(final String cmdName, final String cmdParam)
	{
		runOnUnityThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The proxy is read when the runnable runs, not when it is posted.
				if(proxy!=null)
					proxy.onMessage(cmdName,cmdParam);
			}
		});
	}
	// endregion [METHODS]
}
