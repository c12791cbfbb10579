package helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import app.textimage.App;
import styles.FontSet;

/** Gives the configured fonts with their Typefaces, loading each from the assets once. */
public class FontManager
{
	private final Map<String, FontInfo> fonts = new HashMap<>();

	/** The named font, or the default font when there is no such font. */
	public FontInfo getFont(Context context, App app, String name)
	{
		FontInfo font = fonts.get(name);
		if (font == null)
		{
			FontSet set = app.getConfig().getFonts();
			font = set.getFont(name);
			if (font == null)
				font = set.getDefaultFont();
			if (font.getTypeface() == null)
			{
				try
				{
					font.setTypeface(Typeface.createFromAsset(context.getAssets(), font.getFilename()));
				}
				catch (RuntimeException e)
				{
					font.setTypeface(Typeface.DEFAULT);
				}
			}
			fonts.put(name, font);
		}
		return font;
	}
}
