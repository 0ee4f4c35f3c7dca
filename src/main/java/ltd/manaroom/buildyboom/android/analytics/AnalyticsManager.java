/*
 * Fans events out to a fixed set of analytics backends through one eagerly created shared
 * instance. GetInstance(Context) initializes it on first use, which creates the Amplitude and
 * Facebook backends and calls init on each. After that, postEvent hands every event to each
 * backend in the order they were added. The initialized flag keeps the backends from being added
 * twice.
 */
package ltd.manaroom.buildyboom.android.analytics;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class AnalyticsManager {

    private static AnalyticsManager instance = new AnalyticsManager();

    public static final String AMPLITUDE_NAME = "amplitude";
    public static final String PUSH_ID_PARAM_NAME = "PushId";

    private List<Analyticable> analytics;

    private boolean initialized;


    /**
     * Only the first call initializes; later calls return the same instance unchanged.
     */
    public static AnalyticsManager GetInstance(final Context context) {
        if (!instance.initialized) {
            instance.init(new LinkedList<String>(), context);
        }
        return GetInstance();
    }

    public static AnalyticsManager GetInstance() {
        return instance;
    }

    public AnalyticsManager() {
        analytics = new LinkedList<>();
        initialized = false;
    }

    /**
     * Calls after the first initialization do nothing, so repeated calls don't add duplicate
     * backends.
     */
    public void init(List<String> analyticsList, Context context) {
        if (!initialized) {
            doInit(analyticsList, context);
        }
    }

    public boolean IsInitialized() {
        return initialized;
    }

    /**
     * Before initialization the list is empty, so the event reaches no backend.
     */
    public void postEvent(String eventName, Map<String, String> parameters) {
        for (Analyticable analytic : analytics) {
            try {
                analytic.enqueueEvent(eventName, parameters);
            } catch (JSONException ex) {
                // A JSON failure in one backend is only printed, so the remaining backends still
                // receive the event.
                ex.printStackTrace();
            }
        }
    }

    // The requested list is ignored; a fixed set of analytics is always used.
    private void doInit(List<String> analyticsList, Context context) {
        analytics.add(new AmplitudeAnalytics());
        analytics.add(new FacebookAnalytics());

        // init runs only after both backends are in the list, and the flag is set last.
        for (Analyticable analytic : analytics) {
            analytic.init(context);
        }

        initialized = true;
    }

    /**
     * Matches names case-insensitively; only the Amplitude name yields a backend, and any other
     * name adds nothing.
     */
    private void makeAnalyticsByName(String analyticsName) {
        Analyticable analytic = null;

        if (analyticsName.equalsIgnoreCase(AMPLITUDE_NAME)) {
            analytic = new AmplitudeAnalytics();
        }

        if (analytic != null) {
            analytics.add(analytic);
        }
    }

}
