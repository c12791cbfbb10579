package styles;

import java.util.ArrayList;
import java.util.List;

import helpers.FontInfo;

/** An ordered set of fonts; the first is the default. */
public class FontSet extends ArrayList<FontInfo>
{
	public int count() { return size(); }
	public FontInfo getDefaultFont() { return isEmpty() ? null : get(0); }

	public List<String> getFontNames()
	{
		List<String> names = new ArrayList<>();
		for (FontInfo font : this)
			names.add(font.getName());
		return names;
	}

	/** The font of that name, or null. */
	public FontInfo getFont(String name)
	{
		for (FontInfo font : this)
			if (font.getName().equals(name))
				return font;
		return null;
	}
}
