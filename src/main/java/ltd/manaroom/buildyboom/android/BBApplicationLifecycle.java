package ltd.manaroom.buildyboom.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities between onActivityStarted and onActivityStopped; the app is running
 * while any is started.
 */
public class BBApplicationLifecycle implements Application.ActivityLifecycleCallbacks
{
	// region [VARIABLES]
	private int startedActivities;
	// endregion [VARIABLES]

	// region [PROPERTIES]
	public boolean isRunning()
	{
		return startedActivities>0;
	}
	// endregion [PROPERTIES]

	// region [METHODS]
	@Override
	public void onActivityStarted(Activity activity)
	{
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// An activity started before registration is never counted, so its stop is not either.
		if(startedActivities>0)
			startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
	// endregion [METHODS]
}
