/*
 * Receives a command name and parameter string, as forwarded by the Unity bridge.
 */
package ltd.manaroom.buildyboom.android;

public interface BBAndroidProxy
{
	void onMessage(String cmdName, String cmdParameter);
}
