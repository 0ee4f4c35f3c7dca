/*
 * Builds and posts a notification off the main thread; execute must get a Context and then a
 * Bundle or Map<String,String> of push data, in that order. doInBackground turns the data into a
 * PushMessage and ensures a default channel exists on Android O and later. It fills a builder
 * through NotificationConstructor, attaches a broadcast click intent and posts the result under
 * the message id. The task's result is always null.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class NotificationMaker extends AsyncTask<Object, Void, Notification> {

    /**
     * Id of the channel created on demand; used whenever the message names no channel or one that
     * has not been registered.
     */
    private final static String DEFAULT_CHANNEL = "m_buildyboom";

    @Override
    protected Notification doInBackground(Object... params) {
        Context context = (Context)params[0];
        HashMap<String, String> data = getCurrentParameters(params[1]);

        PushMessage message = new PushMessage(data);

        final Intent intent = obtainIntent(context);

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent != null) {
            intent.putExtra(BBNotificationClickReceiver.EXTRA_MESSAGE_BUNDLE, message);
            final String messageChannel = message.getChannel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL);
                if (channel == null) {
                    // getIdentifier returns 0 when the app defines no
                    // default_notification_channel_name string, and the fixed English name is used
                    // instead.
                    int defaultResourceId = context.getResources().getIdentifier("default_notification_channel_name", "string", context.getPackageName());
                    String channelName = defaultResourceId != 0 ? context.getString(defaultResourceId) : "General notifications";
                    channel = new NotificationChannel(DEFAULT_CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A channel named by the message is used only if it is already registered with
                    // the manager; otherwise the default channel ensured above is used.
                    if (messageChannel !=null && notificationManager.getNotificationChannel(messageChannel) != null) {
                        builder = new Notification.Builder(context, messageChannel);
                    }
                    else {
                        builder = new Notification.Builder(context, DEFAULT_CHANNEL);
                    }
                } else {
                    builder = new Notification.Builder(context);
                }

                new NotificationConstructor(context).fillNotification(builder, message);
                // The click intent's request code is the message id, and FLAG_CANCEL_CURRENT
                // replaces any earlier PendingIntent with that id, so a tap delivers this message
                // rather than an older one.
                builder.setContentIntent(obtainPendingIntent(context, intent, message.getId()));

                final Notification notification = builder.build();
                // Set again on the built object, so the notification is dismissed on tap whatever
                // the builder steps did to auto-cancel.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (notificationManager != null) {
                    try {
                        boolean needToShow = true;
                        // Messages whose intent action is ACTION_VIEW are shown only once per
                        // install. A flag in the SharedPreferences file named after the package
                        // reads 0 the first time and is then set to 1 with a synchronous commit;
                        // every later such message is dropped. A null action would throw here.
                        if(message.getIntentAction().equals(Intent.ACTION_VIEW))
                        {
                            SharedPreferences prefs = context.getSharedPreferences(
                                    context.getPackageName(), Context.MODE_PRIVATE);

                            int preferenceWasSent = prefs.getInt("FacebookMessenger", 0);
                            Logger.d("SharedPreferences PackageName=" + context.getPackageName() + " alreadySent=" + preferenceWasSent);
                            if(preferenceWasSent == 0){
                                needToShow = true;
                                Logger.d("Set SharedPreferences FacebookMessenger=1");
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putInt("FacebookMessenger", 1);
                                edit.commit();
                            }else{
                                needToShow = false;
                            }
                        }
                        if(needToShow)
                        {
                            // Posting with an id already in use replaces the earlier notification
                            // with that id.
                            notificationManager.notify(message.getId(), notification);
                        }
                    } catch (SecurityException e) {
                        // Posting can throw SecurityException, for example when a vibration
                        // pattern is set without the VIBRATE permission; it is logged as an error
                        // and not rethrown.
                        Logger.e("Please add VIBRATE permission into your AndroidManifest.xml\n" +
                                "https://android.googlesource.com/platform/frameworks/base/+/cc2e849");
                    }
                }
            }
        }

        return null;
    }

    private PendingIntent obtainPendingIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    private Intent obtainIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(BBNotificationClickReceiver.ACTION_CLICK);
        return intent;
    }

    /**
     * Convert the given Bundle or Map into a map of string parameters
     *
     * @return The parameters as strings
     */
    public static HashMap<String, String> getCurrentParameters(Object parameters) {
        // Bundle values of any type become strings through String.valueOf, so a null value turns
        // into the text "null". Any other argument is assumed to be a Map<String,String> and
        // copied with an unchecked cast; a non-map throws ClassCastException.
        final HashMap<String, String> result;
        if (parameters instanceof Bundle) {
            result = new HashMap<>();
            Bundle bundle = (Bundle) parameters;
            for (String key : bundle.keySet()) {
                result.put(key, String.valueOf(bundle.get(key)));
            }
        }
        else {
            result = new HashMap<>((Map<String,String>)parameters);
        }

        return result;
    }

}
