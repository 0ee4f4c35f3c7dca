/*
 * Fills a caller-supplied Notification.Builder from a PushMessage, falling back to icons recorded
 * in the PushStorage read from internal storage. fillNotification first stores the builder and
 * message in fields, then runs the pass steps one after another; each pass method reads those
 * fields, so none can run before fillNotification has set them. Large icons and big pictures given
 * as URLs are downloaded synchronously on the calling thread, which is why NotificationMaker
 * invokes this from a background task.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConstructor {

    private Context context;

    private PushStorage pushStorage;
    private Notification.Builder builder;
    private PushMessage message;

    public NotificationConstructor(Context context) {
        this.context = context;
    }

    public void fillNotification(Notification.Builder builder, PushMessage message) {
        this.message = message;
        this.builder = builder;
        // Re-read on every call; loadStorage gives back a freshly constructed PushStorage when the
        // file is missing, empty or unreadable, so the icon lookups below get defaults, not stale
        // data.
        pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);

        // Always add "auto_cancel" flag.
        builder.setAutoCancel(true);

        passSmallIcon();
        passLargeIcon();
        passAutoCancel(true);
        passContentTitle();
        passContentText();
        passSound();
        passStyle();
        passLed();
        passButtons();
        passPriority();
        passColor();
        passVibration();
        passBadges();
    }

    private void passBadges() {
        int badgeNumber = message.getBadgeCount();
        // A negative count skips both the number and the badge icon type; zero is still set.
        if (badgeNumber >= 0) {
            builder.setNumber(badgeNumber);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(message.getBadgeIconType());
            }
        }

    }

    private void passVibration() {
        if (message.isVibrationEnabled()) {
            // Durations alternate off and on in milliseconds: wait 0, buzz 100, wait 0, buzz 100.
            // The single-element {0} pattern means no vibration at all.
            builder.setVibrate(new long[]{0, 100, 0, 100});
        } else {
            builder.setVibrate(new long[]{0});
        }
    }

    private void passColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String colorStr = message.getColor();
            if (colorStr != null) {
                try {
                    // The color is hex RGB without a prefix, and OR-ing in 0xFF000000 forces full
                    // opacity: "ff0000" parses to 0xFF0000 and becomes 0xFFFF0000. Any parse
                    // failure, such as a leading '#', leaves the color unset.
                    int color = Integer.parseInt(colorStr, 16) | 0xFF000000;
                    builder.setColor(color);
                } catch (Exception e) {
                    // Swallow exception
                }
            }
        }
    }

    private void passPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = message.getPriority();
            // Only the word "high", in any letter case, raises the priority; null or any other
            // value gives the default priority.
            if (priority != null && priority.equalsIgnoreCase("high")) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
    }

    private void passButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<ActionButton> buttons = message.getActions();
            // Each button's request code is this random base plus its index, so buttons of one
            // notification never share a code even if the sum wraps past Integer.MAX_VALUE.
            // Unequal codes also stop FLAG_UPDATE_CURRENT from overwriting another button's
            // extras.
            int requestCodeBase = new Random().nextInt();
            int buttonIndex = 0;
            for (ActionButton button: buttons) {
                final Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(BBNotificationClickReceiver.ACTION_CLICK);
                // The whole message travels with the click, so the receiver knows which
                // notification was tapped, and EXTRA_BUTTON_ID tells it which button.
                intent.putExtra(BBNotificationClickReceiver.EXTRA_MESSAGE_BUNDLE, message);

                intent.putExtra(BBNotificationClickReceiver.EXTRA_BUTTON_ID, button.getId());
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeBase + buttonIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                ++buttonIndex;
                final int icon = ResourceUtils.getApplicationResourceId(context, "drawable", button.getIcon());
                final String text = button.getText();
                // Below API 23 the icon, text and intent overload of addAction is used; from M on,
                // the action is built with Notification.Action.Builder.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    builder.addAction(icon, text, pendingIntent);
                } else {
                    Notification.Action action = new Notification.Action.Builder(icon, text,
                            pendingIntent).build();
                    builder.addAction(action);
                }

            }
        }
    }

    private void passLed() {
        int ledColor = message.getLed();
        // A LED color of 0 means no lights are configured; any other value sets the color together
        // with its on and off times.
        if (ledColor != 0) {
            builder.setLights(ledColor, message.getLedOnMs(), message.getLedOffMs());
        }
    }

    private void passSmallIcon() {
        builder.setSmallIcon(message.getIcon(context, pushStorage.getSmallIcon()));
    }

    public void passLargeIcon() {
        String collapsedIcon = message.getLargeIcon();
        if (collapsedIcon == null) {
            String collapsedIconName = pushStorage.getLargeIcon();
            if (collapsedIconName != null && !collapsedIconName.isEmpty()) {
                final int icon = ResourceUtils.getApplicationResourceId(context, "drawable", collapsedIconName);
                if (icon != 0) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
                }
            }
        } else {
            Bitmap bitmap;
            if (collapsedIcon.contains("http://") || collapsedIcon.contains("https://")) {
                bitmap = loadBitmap(collapsedIcon);
            } else {
                bitmap = loadIconFromResources(collapsedIcon);
            }

            if (bitmap == null) {
                bitmap = loadIconFromResources(null);
            }

            builder.setLargeIcon(bitmap);
        }
    }

    private void passAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    private void passSound() {
        final Uri soundUri = message.getSound(context);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
    }

    private void passContentText() {
        builder.setContentText(message.getBody());
    }

    private void passContentTitle() {
        builder.setContentTitle(message.getTitle(context));
    }

    /**
     * From Jelly Bean on, a big-picture URL selects BigPictureStyle with the body as summary; a
     * failed download passes a null bitmap. Without a picture, BigTextStyle shows the full body
     * when the notification is expanded.
     */
    private void passStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String uri = message.getBigPicture();
            if (uri != null) {
                Bitmap bitmap = loadBitmap(uri);
                builder.setStyle(new Notification.BigPictureStyle().
                        bigPicture(bitmap).
                        setSummaryText(message.getBody()));
            } else {
                builder.setStyle(new Notification.BigTextStyle().
                        bigText(message.getBody()));
            }
        }
    }

    /**
     * Get the icon large
     * @return The bitmap decoded from the context resources
     */
    private Bitmap loadIconFromResources(String icon) {
        // A null name gives the application icon.
        int iconId = ResourceUtils.getApplicationResourceId(context, "drawable", icon);
        return BitmapFactory.decodeResource(context.getResources(), iconId);
    }

    /**
     *
     * @param src URL of the image
     * @return Bitmap of the image
     */
    private Bitmap loadBitmap(String src) {
        // Blocking download. It returns null on any IOException, including a malformed URL or a
        // failed connection, and decodeStream itself returns null for data that is not an image.
        // The connection is released in finally on every exit path.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
