/*
 * Sends events to the Facebook app events logger, copying each string parameter into a Bundle. The
 * logger is created in init. Events posted before init are not sent and are logged as an error
 * instead.
 */
package ltd.manaroom.buildyboom.android.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class FacebookAnalytics implements Analyticable {

    private static final String APP_ID = null;

    AppEventsLogger logger;
    /**
     * Set only by init; it keeps enqueueEvent from using a logger that was never created.
     */
    private boolean inited = false;

    @Override
    public void init(Context context) {
        logger = AppEventsLogger.newLogger(context, APP_ID);
        inited = true;
    }

    @Override
    public void enqueueEvent(String eventName, Map<String, String> parameters) {
        if (inited) {
            Bundle params = new Bundle();
            for (String key : parameters.keySet()) {
                params.putString(key, parameters.get(key));
            }

            logger.logEvent(eventName, params);
        } else {
            Log.e(getClass().getSimpleName(), eventName + " is euqued while FacebookAnalytics isn't inited");
        }
    }
}
