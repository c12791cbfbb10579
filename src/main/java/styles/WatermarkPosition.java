package styles;

import java.util.Locale;

import util.Position;

/** Where the watermark is drawn on the image. */
public enum WatermarkPosition
{
	TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER;

	/** Reads names such as "bottom-right"; unknown or null gives BOTTOM_RIGHT. */
	public static WatermarkPosition fromString(String text)
	{
		try
		{
			return valueOf(text.toUpperCase(Locale.ROOT).replace('-', '_'));
		}
		catch (RuntimeException e)
		{
			return BOTTOM_RIGHT;
		}
	}

	/** Top-left corner of a mark placed in an image, inset by the margin. */
	public static Position calculate(WatermarkPosition position, int imageWidth, int imageHeight, int markWidth, int markHeight, int margin)
	{
		if (position == CENTER)
			return new Position((imageWidth - markWidth) / 2, (imageHeight - markHeight) / 2);
		String name = position.name();
		return new Position(name.endsWith("RIGHT") ? imageWidth - markWidth - margin : margin,
			name.startsWith("BOTTOM") ? imageHeight - markHeight - margin : margin);
	}
}
