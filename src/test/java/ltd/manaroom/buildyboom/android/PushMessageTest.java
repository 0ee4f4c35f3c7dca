/*
 * Pins down how PushMessage and ActionButton parse a payload: which keys become the id, body, tag
 * and actions, and which stay as the game's data. It also fixes the JSON built for the game and
 * what each getter returns when a value is missing or invalid. message turns key and value pairs
 * into the string map PushMessage takes, through Utils.fromJsonToMap, the same path the other
 * tests use.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Application;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The payload as the game gets it back, and the parsing rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
	private static PushMessage message(String... keysAndValues) throws Exception
	{
		return new PushMessage(Utils.fromJsonToMap(PluginTestCase.json(keysAndValues),String.class,String.class));
	}

	@Test
	public void payloadForTheGame() throws Exception
	{
		// The m_ keys and the google. key are taken up by the message itself, so only reward is
		// left in getData.
		PushMessage message=message("m_id","12","m_title","Hi","m_alert","Body","m_tag","weekly","m_deeplink","bb://shop",
				"google.message_id","0:1","reward","gems","m_interactive","{\"buttons\":[{\"id\":\"buy\",\"text\":\"Buy\",\"icon\":\"cart\",\"m_url\":\"https://example.org\"}]}");
		assertEquals(12,message.getId());
		assertEquals("Body",message.getBody());
		assertEquals("weekly",message.getTag());
		Map<String,String> data=message.getData();
		assertEquals(1,data.size());
		assertEquals("gems",data.get("reward"));

		// In the game's JSON a deep link is expected as action type 3, with the link as the action
		// string, and the remaining data keys are merged in at the top level.
		JSONObject json=message.ToJSON();
		assertEquals(3,json.getInt("actionType"));
		assertEquals("bb://shop",json.getString("actionString"));
		assertEquals("gems",json.getString("reward"));

		List<ActionButton> buttons=message.getActions();
		assertEquals(1,buttons.size());
		assertEquals("cart",buttons.get(0).getIcon());
		JSONObject button=buttons.get(0).ToJSON();
		// A button with a URL has action type 1.
		assertEquals(1,button.getInt("actionType"));
		assertEquals("https://example.org",button.getString("actionString"));
		assertEquals("buy",button.getString("id"));
		assertEquals("Buy",button.getString("text"));
		// fromJsonToMap also converts the keys, so the string key 7 is found under the integer 7.
		assertEquals("x",Utils.fromJsonToMap("{\"7\":\"x\"}",Integer.class,String.class).get(7));
	}

	@Test
	public void gettersFallBackToDefaults() throws Exception
	{
		Application app=RuntimeEnvironment.getApplication();
		// Each bad value falls back: a non-numeric id to 0, a missing title to a fixed name, and
		// an unknown icon to app_icon. A bad LED gives 0 with 1000 ms on and off, and vibration
		// stays on.
		PushMessage message=message("m_id","twelve","m_led","zz","m_badge","x");
		assertEquals(0,message.getId());
		assertEquals("Buildy Boom",message.getTitle(app));
		assertEquals(app.getResources().getIdentifier("app_icon","drawable",app.getPackageName()),message.getIcon(app,"missing"));
		assertEquals(0,message.getLed());
		assertEquals(1000,message.getLedOnMs());
		assertEquals(1000,message.getLedOffMs());
		assertTrue(message.isVibrationEnabled());
		// A missing badge gives -1, while a badge that is not a number makes getBadgeCount throw
		// NumberFormatException.
		assertEquals(-1,message("m_id","1").getBadgeCount());
		assertThrows(NumberFormatException.class,message::getBadgeCount);
		// Interactive JSON that cannot be parsed yields an empty action list.
		assertTrue(message("m_interactive","{broken").getActions().isEmpty());

		assertEquals(0xFF00FF00,message("m_led","00ff00").getLed());
		// The value no also turns vibration off.
		assertFalse(message("m_vibration","no").isVibrationEnabled());
	}

	@Test
	public void bodyIsDecodedOnlyWhenMarkedBase64() throws Exception
	{
		// The base64 flag is matched regardless of case: TRUE decodes the body, yes leaves it as
		// it is, and a flagged body that is not valid base64 becomes an empty string.
		assertEquals("Built!",message("m_alert","QnVpbHQh","m_alert_is_base64","TRUE").getBody());
		assertEquals("QnVpbHQh",message("m_alert","QnVpbHQh","m_alert_is_base64","yes").getBody());
		assertEquals("",message("m_alert","*not base64*","m_alert_is_base64","true").getBody());
	}

	@Test
	public void actionTypeFollowsKeyOrderAndPayloadKeysWinInJson() throws Exception
	{
		// With both a deep link and a URL set, the type is URL but getActionString is null.
		PushMessage both=message("m_deeplink","bb://a","m_url","https://example.org");
		assertNull(both.getActionString());
		assertEquals(ActionType.URL,both.getActionType());
		// The game's JSON uses action type 0 when there is no action and 2 for share; a payload
		// key named actionType takes the place of the computed value.
		assertEquals(0,message("reward","gems").ToJSON().getInt("actionType"));
		assertEquals(2,message("m_share","text").ToJSON().getInt("actionType"));
		assertEquals("custom",message("m_share","text","actionType","custom").ToJSON().getString("actionType"));

		// For buttons, share takes precedence over a deep link and activationMode is matched
		// regardless of case. A bare button has empty text, foreground activation and type 0.
		ActionButton button=new ActionButton(new JSONObject("{\"id\":\"b\",\"m_deeplink\":\"bb://x\",\"m_share\":\"s\",\"activationMode\":\"BACKGROUND\"}"));
		assertEquals(ActionType.SHARE,button.getActionType());
		assertEquals("s",button.getActionString());
		assertTrue(button.isBackground());
		ActionButton plain=new ActionButton(new JSONObject("{\"id\":\"p\"}"));
		assertFalse(plain.isBackground());
		assertEquals("",plain.getText());
		assertEquals(0,plain.ToJSON().getInt("actionType"));
	}
}
