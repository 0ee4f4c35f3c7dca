/*
 * Keeps process-wide static state for the plugin. initialize stores the develop flag from the
 * parsed settings and turns logging on or off to match it. onApplicationStart registers a
 * lifecycle callback object with the Application. isApplicationRunning reports false until that
 * registration has happened, and after that it asks the callback object.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Application;

public class BBApplication
{
	// region [SETTINGS]
	private static boolean isDevelop;
	// endregion [SETTINGS]

	// region [VARIABLES]
	private static BBApplicationLifecycle bbApplicationLifecycle;
	// endregion [VARIABLES]

	// region [PROPERTIES]
	public static boolean isApplicationRunning()
	{
		// The null check covers calls made before onApplicationStart has run.
		return bbApplicationLifecycle!=null&&bbApplicationLifecycle.isRunning();
	}

	public static boolean isDevelop()
	{
		return isDevelop;
	}
	// endregion [PROPERTIES]

	// region [METHODS]
	public static void initialize(BBPluginsInitializeData initializeData)
	{
		isDevelop=initializeData.isDevelop;
		Logger.setLogEnabled(isDevelop);
	}

	public static void onApplicationStart(Application app)
	{
		Logger.ds("Application started. Registering "+BBApplicationLifecycle.class.getName());
		bbApplicationLifecycle=new BBApplicationLifecycle();
		app.registerActivityLifecycleCallbacks(bbApplicationLifecycle);
	}
	// endregion [METHODS]
}
