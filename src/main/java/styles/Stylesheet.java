package styles;

import org.json.JSONObject;

/** Colour themes of the app and the current theme. */
public class Stylesheet
{
	private final ColorSet colors;
	private final String colorTheme;

	public Stylesheet(JSONObject config)
	{
		colors = new ColorSet(config.optJSONObject("colors"));
		colorTheme = config.optString("color-theme");
	}

	public ColorSet getColors() { return colors; }
	public String getColorTheme() { return colorTheme; }
}
