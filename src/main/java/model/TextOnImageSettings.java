/*
 * Mutable settings for drawing text on a background image. Positions and sizes are percentages
 * that TextRenderer converts to pixels using imageWidth and imageHeight, so those must be set
 * before rendering. copyFrom copies every instance field by reflection, so a new field is copied
 * with no change to it.
 */
package model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Text and image settings of a text-on-image picture. Sizes and positions are in percent. */
public class TextOnImageSettings
{
	/**
	 * With no path, hasBackground is false until setBackground is called.
	 */
	private ImageSource backgroundSource = ImageSource.ASSETS;
	private String backgroundPath;
	private String fontName;
	/**
	 * Starts as "#RRGGBB"; setTextColor writes eight hex digits.
	 */
	private String textColor = "#FFFFFF";
	private TextAlignment alignment = TextAlignment.CENTER;
	private TextPlacement verticalPlacement = TextPlacement.CENTER;
	private TextEffect textEffect = TextEffect.NONE;
	/**
	 * Bold and italic pick the typeface style; the renderer puts underline and strikethrough on
	 * the reference only.
	 */
	private boolean bold, italic, underline, strikethrough;
	/** Text size in percent of the image width. */
	private float textSize = 8;
	/**
	 * Width of the wrap box, in percent of the image width.
	 */
	private float textWidth = 80;
	/**
	 * Distance from the left edge, in percent of the image width.
	 */
	private float textLeft = 10;
	/**
	 * Percent of the image height; textTop counts only when placement is not CENTER, while
	 * textOffset is always added.
	 */
	private float textTop;
	private float textOffset;
	/** Extra space between lines, as a fraction of the text size. */
	private float lineSpacing;
	/** Shadow or glow radius, as a fraction of the text size. */
	private float effectSize = 0.05f;
	/**
	 * 0 to 100, mapped to alpha 0 to 255.
	 */
	private int textOpacity = 100;
	/** Reference text size in percent of the text size. */
	private int referenceSize = 70;
	/**
	 * Image adjustments; all zero means hasImageEffects is false.
	 */
	private int hue, saturation, brightness, contrast;
	/**
	 * Output size in pixels; while zero, every percentage size becomes 0 pixels.
	 */
	private int imageWidth, imageHeight;

	/** Copies every setting (each instance field) of another instance. */
	public void copyFrom(TextOnImageSettings other)
	{
		try
		{
			// Private fields can be read and set without setAccessible because the caller is the
			// declaring class; static fields are skipped and references are shared, not cloned.
			for (Field field : TextOnImageSettings.class.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers()))
					field.set(this, field.get(other));
		}
		catch (IllegalAccessException e)
		{
			// Wrapped so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public boolean hasImageEffects()
	{
		return hue != 0 || saturation != 0 || brightness != 0 || contrast != 0;
	}

	public boolean hasBackground()
	{
		// Null and empty paths both mean no background.
		return backgroundPath != null && !backgroundPath.isEmpty();
	}

	public void setBackground(ImageSource source, String path)
	{
		backgroundSource = source;
		backgroundPath = path;
	}

	public ImageSource getBackgroundSource() { return backgroundSource; }
	public String getBackgroundPath() { return backgroundPath; }
	public String getFontName() { return fontName; }
	public void setFontName(String name) { fontName = name; }
	/** The colour as "#AARRGGBB" (or "#RRGGBB"). */
	public String getTextColor() { return textColor; }
	/**
	 * %08X writes the int as unsigned hex, so 0x80FF0000 becomes "#80FF0000" and opaque white
	 * "#FFFFFFFF".
	 */
	public void setTextColor(int color) { textColor = String.format("#%08X", color); }
	public TextAlignment getAlignment() { return alignment; }
	public void setAlignment(TextAlignment value) { alignment = value; }
	public TextPlacement getVerticalPlacement() { return verticalPlacement; }
	public void setVerticalPlacement(TextPlacement value) { verticalPlacement = value; }
	public TextEffect getTextEffect() { return textEffect; }
	public void setTextEffect(TextEffect value) { textEffect = value; }
	public boolean isBold() { return bold; }
	public void setBold(boolean value) { bold = value; }
	public boolean isItalic() { return italic; }
	public void setItalic(boolean value) { italic = value; }
	public boolean isUnderline() { return underline; }
	public void setUnderline(boolean value) { underline = value; }
	public boolean isStrikethrough() { return strikethrough; }
	public void setStrikethrough(boolean value) { strikethrough = value; }
	public float getTextSize() { return textSize; }
	/**
	 * The unit is not stored; the value is kept as a percentage, the only SizeUnit, as in the two
	 * setters below.
	 */
	public void setTextSize(SizeUnit unit, float value) { textSize = value; }
	public float getTextWidth() { return textWidth; }
	public void setTextWidth(float value) { textWidth = value; }
	public float getTextLeft() { return textLeft; }
	public void setTextLeft(float value) { textLeft = value; }
	public float getTextTop() { return textTop; }
	public void setTextTop(SizeUnit unit, float value) { textTop = value; }
	public float getTextOffset() { return textOffset; }
	public void setTextOffset(SizeUnit unit, float value) { textOffset = value; }
	public float getLineSpacing() { return lineSpacing; }
	public void setLineSpacing(float value) { lineSpacing = value; }
	public float getEffectSize() { return effectSize; }
	public void setEffectSize(float value) { effectSize = value; }
	public int getTextOpacity() { return textOpacity; }
	public void setTextOpacity(int value) { textOpacity = value; }
	public int getReferenceSize() { return referenceSize; }
	public void setReferenceSize(int value) { referenceSize = value; }
	public int getHue() { return hue; }
	public void setHue(int value) { hue = value; }
	public int getSaturation() { return saturation; }
	public void setSaturation(int value) { saturation = value; }
	public int getBrightness() { return brightness; }
	public void setBrightness(int value) { brightness = value; }
	public int getContrast() { return contrast; }
	public void setContrast(int value) { contrast = value; }
	public int getImageWidth() { return imageWidth; }
	public void setImageWidth(int value) { imageWidth = value; }
	public int getImageHeight() { return imageHeight; }
	public void setImageHeight(int value) { imageHeight = value; }
}
