package ltd.manaroom.buildyboom.android;

/**
 * Deserialized from the JSON that the bridge's initialize receives.
 */
public class BBPluginsInitializeData
{
	// region [SETTINGS]
	public boolean isDevelop;
	// endregion [SETTINGS]
}
