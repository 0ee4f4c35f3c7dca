/*
 * Checks which activity BBNotificationClickReceiver starts for a tap on a notification body or on
 * one of its buttons. Each case sends the receiver's own click broadcast and reads back the next
 * activity the application started. tap builds a PushMessage from key and value pairs and attaches
 * it and the button id to the click action. It then idles the main looper so the broadcast is
 * delivered before the shadow application is asked.
 */
package ltd.manaroom.buildyboom.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which target a tap on a notification or one of its buttons opens.
 */
public class ClickReceiverTest extends PluginTestCase
{
	/**
	 * One button for each rule: its own deep link, no target, background activation, and a web
	 * address.
	 */
	private static final String BUTTONS="{\"buttons\":[{\"id\":\"open\",\"text\":\"Open\",\"m_deeplink\":\"bb://button\"},"
			+"{\"id\":\"plain\",\"text\":\"Plain\"},{\"id\":\"mute\",\"text\":\"Mute\",\"activationMode\":\"Background\"},"
			+"{\"id\":\"site\",\"text\":\"Site\",\"m_url\":\"https://example.org/shop\"}]}";

	/** Sends the broadcast as a notification or its button does, and returns the activity started. */
	private Intent tap(String buttonId, String... keysAndValues) throws Exception
	{
		// A null buttonId stands for a tap on the notification body rather than on a button.
		PushMessage message=new PushMessage(Utils.fromJsonToMap(json(keysAndValues),String.class,String.class));
		Intent intent=new Intent(BBNotificationClickReceiver.ACTION_CLICK).setPackage(app.getPackageName())
				.putExtra(BBNotificationClickReceiver.EXTRA_MESSAGE_BUNDLE,message).putExtra(BBNotificationClickReceiver.EXTRA_BUTTON_ID,buttonId);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		// Gives null when the receiver started nothing; the background-button test relies on that.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void urlOpensAViewAndDeepLinksComeFromTheClickedButton() throws Exception
	{
		// A body tap on a message with a URL is expected to open a VIEW intent on that address.
		Intent url=tap(null,"m_id","1","m_url","https://example.org/news");
		assertEquals(Intent.ACTION_VIEW,url.getAction());
		assertEquals("https://example.org/news",url.getDataString());

		// A body tap ignores the buttons: the message's own deep link opens with MAIN, and no
		// button-id extra is added.
		Intent body=tap(null,"m_deeplink","bb://message","m_interactive",BUTTONS);
		assertEquals(Intent.ACTION_MAIN,body.getAction());
		assertEquals("bb://message",body.getDataString());
		assertFalse(body.hasExtra(BBNotificationClickReceiver.EXTRA_BUTTON_ID));

		// A button's deep link takes precedence over the message's, and the button id is passed
		// on. A button with no target opens with no data, and a button's URL takes precedence over
		// the message URL.
		Intent button=tap("open","m_deeplink","bb://message","m_interactive",BUTTONS);
		assertEquals("bb://button",button.getDataString());
		assertEquals("open",button.getStringExtra(BBNotificationClickReceiver.EXTRA_BUTTON_ID));
		assertNull(tap("plain","m_deeplink","bb://message","m_interactive",BUTTONS).getData());
		assertEquals("https://example.org/shop",tap("site","m_url","https://example.org/news","m_interactive",BUTTONS).getDataString());
	}

	@Test
	public void backgroundButtonOpensNothingAndAnUnknownButtonOpensTheGame() throws Exception
	{
		// A background-activated button opens nothing. An id that matches no button falls back to
		// body-tap behaviour, so the extra is left off.
		assertNull(tap("mute","m_interactive",BUTTONS));
		Intent unknown=tap("gone","m_deeplink","bb://message","m_interactive",BUTTONS);
		assertEquals("bb://message",unknown.getDataString());
		assertFalse(unknown.hasExtra(BBNotificationClickReceiver.EXTRA_BUTTON_ID));
	}

	@Test
	public void messengerOpensTheAppOrItsBrowserFallback() throws Exception
	{
		// With no messenger app installed, the messenger tag is expected to open a browser VIEW on
		// the web address.
		Intent browser=tap(null,"m_tag","FacebookMessenger");
		assertEquals(Intent.ACTION_VIEW,browser.getAction());
		assertEquals("https://www.facebook.com/messages/t/100000000000000",browser.getDataString());

		// Once an activity with a filter for the fb-messenger scheme is registered, the same tap
		// targets that package with the app URI instead.
		ComponentName messenger=new ComponentName("com.facebook.orca","com.facebook.orca.Messenger");
		IntentFilter filter=new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("fb-messenger");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger,filter);
		Intent opened=tap(null,"m_tag","FacebookMessenger");
		assertEquals("com.facebook.orca",opened.getPackage());
		assertEquals(Uri.parse("fb-messenger://user/100000000000000/"),opened.getData());
	}
}
