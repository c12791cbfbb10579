package helpers;

import android.graphics.Typeface;

/** A font: its name, asset file and, once loaded, its Typeface. */
public class FontInfo
{
	private final String name, filename;
	private Typeface typeface;

	public FontInfo(String name, String filename)
	{
		this.name = name;
		this.filename = filename;
	}

	public String getName() { return name; }
	public String getFilename() { return filename; }
	public Typeface getTypeface() { return typeface; }
	public void setTypeface(Typeface value) { typeface = value; }
}
