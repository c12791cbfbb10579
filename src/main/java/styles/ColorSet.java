package styles;

import org.json.JSONObject;

/** Colours by theme and key. */
public class ColorSet
{
	private final JSONObject themes;

	ColorSet(JSONObject themes) { this.themes = themes; }

	/** The colour of that key in that theme, or null. */
	public String getColor(String key, String theme)
	{
		JSONObject colors = themes.optJSONObject(theme);
		return colors != null ? colors.optString(key, null) : null;
	}
}
