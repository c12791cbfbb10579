/*
 * Wraps the main text and the reference into StaticLayouts sized from percentage settings and
 * stacks the reference directly under the text. measureTextHeight and drawText share one render
 * path, so a measured height matches the drawn one; a null canvas only measures.
 */
package helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import model.TextEffect;
import model.TextOnImageSettings;
import model.TextPlacement;

/** Lays out the text and its reference below it on an image, as the settings say. */
public class TextRenderer
{
	public int measureTextHeight(TextOnImageSettings settings, FontInfo font, String text, String refText)
	{
		return render(null, settings, font, text, refText);
	}

	/** Draws the text and reference; returns their height in pixels. */
	public int drawText(Canvas canvas, TextOnImageSettings settings, FontInfo font, String text, String refText)
	{
		return render(canvas, settings, font, text, refText);
	}

	private int render(Canvas canvas, TextOnImageSettings s, FontInfo font, String text, String refText)
	{
		int width = s.getImageWidth();
		int height = s.getImageHeight();
		// Sizes are percent of the image width: width 1080 with text size 8 gives 86.4 px, and
		// text width 80 gives an 864 px wrap box, kept at least 1.
		float size = s.getTextSize() * width / 100;
		int boxWidth = Math.max(1, (int)(s.getTextWidth() * width / 100));
		Layout.Alignment align;
		switch (s.getAlignment())
		{
		case LEFT:
			align = Layout.Alignment.ALIGN_NORMAL;
			break;
		case RIGHT:
			align = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		default:
			align = Layout.Alignment.ALIGN_CENTER;
		}
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(font.getTypeface(), (s.isBold() ? Typeface.BOLD : 0) | (s.isItalic() ? Typeface.ITALIC : 0)));
		paint.setTextSize(size);
		paint.setColor(ImageUtils.parseColor(s.getTextColor(), Color.WHITE));
		// Set after setColor, which also sets alpha; opacity 50 gives 50*255/100 = 127 with
		// integer division.
		paint.setAlpha(s.getTextOpacity() * 255 / 100);
		// Effect size 0.05 at 86.4 px gives a 4.32 px radius; a shadow is offset half that down
		// and right, a glow is centred.
		float radius = s.getEffectSize() * size;
		if (s.getTextEffect() != TextEffect.NONE && radius > 0)
		{
			float offset = s.getTextEffect() == TextEffect.SHADOW ? radius / 2 : 0;
			paint.setShadowLayer(radius, offset, offset, Color.BLACK);
		}
		StaticLayout main = layout(text, paint, boxWidth, align, s.getLineSpacing() * size);
		// Copies typeface, colour, alpha and shadow, so only size, underline and strikethrough
		// differ, and those two apply to the reference alone.
		TextPaint refPaint = new TextPaint(paint);
		// 86.4 px at reference size 70 gives 60.48 px.
		refPaint.setTextSize(size * s.getReferenceSize() / 100);
		refPaint.setUnderlineText(s.isUnderline());
		refPaint.setStrikeThruText(s.isStrikethrough());
		StaticLayout ref = layout(refText, refPaint, boxWidth, align, s.getLineSpacing() * refPaint.getTextSize());
		int mainHeight = main == null ? 0 : main.getHeight();
		int total = mainHeight + (ref == null ? 0 : ref.getHeight());
		if (canvas != null)
		{
			// Centred text with image height 1920 and total 400 starts at 760; otherwise textTop
			// is percent of height, and textOffset is added in both cases.
			float top = s.getVerticalPlacement() == TextPlacement.CENTER ? (height - total) / 2f : s.getTextTop() * height / 100;
			canvas.save();
			canvas.translate(s.getTextLeft() * width / 100, top + s.getTextOffset() * height / 100);
			if (main != null)
				main.draw(canvas);
			// Moves down by the text's height so the reference starts right below it; save and
			// restore undo both moves for the caller.
			canvas.translate(0, mainHeight);
			if (ref != null)
				ref.draw(canvas);
			canvas.restore();
		}
		return total;
	}

	/** A wrapped layout of the text, or null when there is none. */
	private StaticLayout layout(String text, TextPaint paint, int width, Layout.Alignment align, float spacing)
	{
		// Empty text yields no layout and adds no height.
		if (text == null || text.isEmpty())
			return null;
		// The spacing is extra pixels added to each line, with the multiplier left at 1.
		return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
			.setAlignment(align)
			.setLineSpacing(spacing, 1f)
			.build();
	}
}
