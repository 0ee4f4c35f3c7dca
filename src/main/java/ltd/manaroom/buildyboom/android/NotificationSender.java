/*
 * Entry points for push notifications. sendNotification posts one at once through a
 * NotificationMaker task and records a push-sent analytics event. sendNotificationDelayed
 * schedules a broadcast to BBNotificationPublisher that carries the raw JSON and fires the given
 * number of seconds later.
 */
package ltd.manaroom.buildyboom.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ltd.manaroom.buildyboom.android.analytics.AnalyticsManager;

import org.json.JSONException;

public final class NotificationSender {

    private static final String API_KEY = "YOUR_AMPLITUDE_API_KEY";
    private static final String PUSH_SENT_EVENT_NAME = "push_sent";
    private static final String PLAYER_ID_PREF_NAME = "player_id";
    private static AmplitudeClient amplitude = Amplitude.getInstance();

    public static void sendNotification(Context context, Map<String, String> parameters) {
        // execute returns at once, so the analytics event below is queued without waiting for the
        // notification to be posted.
        new NotificationMaker().execute(context, parameters);
        try {
            enqueuePushSentEvent(context, parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendNotificationDelayed(Context context, String jsonParameters, int seconds) {
        Intent intent = new Intent(context, BBNotificationPublisher.class);
        intent.putExtra(BBNotificationPublisher.EXTRA_JSON_DATA, jsonParameters);

        Map<String, String> parametersMap = Utils.fromJsonToMap(jsonParameters, String.class, String.class);
        // The JSON is parsed here only for the message id used as the alarm's request code.
        // FLAG_CANCEL_CURRENT makes rescheduling a message with the same id replace the pending
        // alarm rather than add a second one.
        PushMessage pushMessage = new PushMessage(NotificationMaker.getCurrentParameters(parametersMap));

        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, pushMessage.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, seconds = 90 puts the trigger 90 s after now; RTC_WAKEUP wakes the device
        // at that wall-clock time.
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private static void enqueuePushSentEvent(Context context, Map<String, String> parameters) throws JSONException {
        Map<String, String> properties = new HashMap<>();
        // The push id is the MESSAGE_TAG entry of the parameters, null when that key is absent.
        properties.put(AnalyticsManager.PUSH_ID_PARAM_NAME, parameters.get(PushMessage.MESSAGE_TAG));
        AnalyticsManager.GetInstance(context).postEvent(PUSH_SENT_EVENT_NAME, properties);
    }

}
