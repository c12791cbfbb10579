/*
 * Robolectric check that the editor opened with a reference shows text, a watermark and nine tabs,
 * and only eight tabs without reference text; count is the pixel counter that EditingTest also
 * uses.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Opening the editor from MainActivity renders background, watermark, text and reference, with its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest
{
	@Test
	public void startShowsTextWatermarkAndTabs()
	{
		Editor editor = new Editor("Grace and peace to you", "Romans 1:7");
		Bitmap image = editor.image();
		int background = image.getPixel(1, 1);
		// Text shows as more than 100 pure white pixels in the middle band; the watermark shows as
		// fewer background-coloured pixels in the bottom-right band than in the bottom-left one.
		assertTrue("text", count(image, Color.WHITE, 0.1f, 0.3f, 0.9f, 0.7f) > 100);
		assertTrue("watermark", count(image, background, 0.7f, 0.85f, 0.95f, 0.95f) < count(image, background, 0.05f, 0.85f, 0.3f, 0.95f));
		assertEquals(9, ((TabLayout)editor.activity.findViewById(common.R.id.tab_layout)).getTabCount());

		Editor plain = new Editor("Grace and peace to you", "");
		assertEquals(8, ((TabLayout)plain.activity.findViewById(common.R.id.tab_layout)).getTabCount());
	}

	/** Pixels of the colour within the rectangle given in fractions of the image. */
	static int count(Bitmap image, int color, float left, float top, float right, float bottom)
	{
		int count = 0;
		// Rectangle starts are truncated to whole pixels and ends are exclusive; every pixel is
		// compared exactly, alpha included.
		for (int y = (int)(top * image.getHeight()); y < bottom * image.getHeight(); y++)
			for (int x = (int)(left * image.getWidth()); x < right * image.getWidth(); x++)
				if (image.getPixel(x, y) == color)
					count++;
		return count;
	}
}
