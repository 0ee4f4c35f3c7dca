/*
 * Describes one push notification button, read from a JSON object and written back to JSON. The
 * constructor reads id, icon, text and activation mode with optString, so missing keys become
 * empty strings rather than null. The action kind is whichever key of URL, SHARE or DEEPLINK is
 * present, and the action string is that key's value. ToJSON encodes the action kind as a number
 * but leaves out icon and activation mode.
 */
package ltd.manaroom.buildyboom.android;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButton
{
	// region [SETTINGS]
	public static final String ID="id";
	private String id;
	public static final String ICON="icon";
	private String icon;
	public static final String TEXT="text";
	private String text;
	private ActionType actionType;
	private String actionString;
	public static final String MODE="activationMode";
	private String activationMode;
	// endregion [SETTINGS]

	// region [PROPERTIES]
	public String getId()
	{
		return id;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getText()
	{
		return text;
	}

	public ActionType getActionType()
	{
		return actionType;
	}

	public String getActionString()
	{
		return actionString;
	}

	public boolean isBackground()
	{
		// activationMode is never null after construction, because optString returns an empty
		// string for a missing key; any value other than "background" (case ignored) counts as
		// foreground.
		return activationMode.equalsIgnoreCase("background");
	}
	// endregion [PROPERTIES]

	// region [METHODS]
	public ActionButton(JSONObject info)
	{
		try
		{
			id=info.optString(ID);
			icon=info.optString(ICON);
			text=info.optString(TEXT);
			activationMode=info.optString(MODE);

			// If a JSON object holds several action keys, the first match in this order wins: URL,
			// then SHARE, then DEEPLINK.
			if(info.has(ActionType.URL.getKey()))
				actionType=ActionType.URL;
			else if(info.has(ActionType.SHARE.getKey()))
				actionType=ActionType.SHARE;
			else if(info.has(ActionType.DEEPLINK.getKey()))
				actionType=ActionType.DEEPLINK;
			// When no action key is present, actionType and actionString stay null.
			if(actionType!=null)
				actionString=info.getString(actionType.getKey());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return "ActionButton{"+
				"id='"+id+'\''+
				", icon='"+icon+'\''+
				", text='"+text+'\''+
				", actionType="+actionType+
				", actionString='"+actionString+'\''+
				", activationMode="+activationMode+
				'}';
	}

	@Nullable
	public JSONObject ToJSON()
	{
		try
		{
			JSONObject json=new JSONObject();
			// 0 means no action, otherwise ordinal + 1
			json.put("actionType",((actionType==null)?-1:actionType.ordinal())+1);
			json.put("actionString",actionString);
			json.put("id",id);
			json.put("text",text);
			return json;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when building the JSON throws.
		return null;
	}
	// endregion [METHODS]
}
