/*
 * Lists the push action kinds, each tied to the JSON key that selects it.
 */
package ltd.manaroom.buildyboom.android;

public enum ActionType
{
	URL("m_url"),
	SHARE("m_share"),
	DEEPLINK("m_deeplink"),
	;

	private String code;

	ActionType(String code)
	{
		this.code=code;
	}

	public String getKey()
	{
		return code;
	}
}
