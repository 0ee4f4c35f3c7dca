/*
 * Sends game events to Amplitude through the shared Amplitude client taken in the constructor.
 * init must run before any event is logged: it registers the API key and the player id read from
 * the app's preferences. Each event's string parameters are copied into a JSON object before
 * logging.
 */
package ltd.manaroom.buildyboom.android.analytics;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AmplitudeAnalytics implements Analyticable {

    /**
     * Key under which the player id is read from the preferences file named after the app's
     * package.
     */
    private static final String PLAYER_ID_PREF_NAME = "player_id";

    private AmplitudeClient amplitude;

    private static final String API_KEY = "YOUR_AMPLITUDE_API_KEY";

    public AmplitudeAnalytics()
    {
        amplitude = Amplitude.getInstance();
    }


    @Override
    public void init(final Context context) {
        amplitude.initialize(context, API_KEY, getUserId(context));
    }

    @Override
    public void enqueueEvent(String eventName, Map<String, String> parameters) throws JSONException {
        JSONObject json = new JSONObject();

        // A null map throws here; an empty map logs the event with an empty JSON object.
        for (String parameterName : parameters.keySet()) {
            json.put(parameterName, parameters.get(parameterName));
        }

        amplitude.logEvent(eventName, json, true);
    }

    private static String getUserId(final Context context){
        // Returns null when no player id has been stored under that key.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(PLAYER_ID_PREF_NAME,null);
    }
}
