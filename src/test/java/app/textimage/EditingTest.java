/*
 * Robolectric tests, with native graphics so the pixels are real, that drive the editor fragment
 * through the Editor helper and inspect the preview bitmap. Most steps go through changes, which
 * snapshots the preview, runs an action and requires a sampled pixel to differ inside a rectangle
 * given as fractions of the image. That rectangle is the top-left corner for background and
 * image-colour changes and the middle band for text changes. Other tests read fields and call
 * private methods by reflection to check width capping, slider range ends and the text-size fit.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import model.TextAlignment;
import model.TextOnImageSettings;
import model.TextPlacement;

/** Each tab's controls and the gestures change the rendered image where they act, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest
{
	/**
	 * JUnit builds a new instance for each test, so every test starts with a fresh activity and
	 * fragment.
	 */
	private final Editor editor = new Editor("Blessed are the peacemakers, for they shall be called sons of God", "Matthew 5:9");

	/** Runs the action and asserts that the preview changed within the rectangle (fractions of the image). */
	private void changes(Runnable action, float left, float top, float right, float bottom)
	{
		Bitmap before = editor.image();
		action.run();
		// Editor.changed samples every second pixel each way, so a change limited to one-pixel
		// lines can be missed.
		assertTrue(Editor.changed(before, editor.image(), left, top, right, bottom) > 0);
	}

	private void click(String button)
	{
		((View)editor.get(button)).performClick();
	}

	private void slide(String slider, float x)
	{
		editor.touch(editor.get(slider), x, 0.5f);
	}

	private TextOnImageSettings settings()
	{
		return editor.get("settings");
	}

	@Test
	public void backgroundAndFontTabs()
	{
		// Selecting item 1 first makes the checked step a switch from one listed background to
		// another.
		editor.tap("backgroundAdapter", 1);
		changes(() -> editor.tap("backgroundAdapter", 2), 0, 0, 0.05f, 0.05f);
		assertEquals(0xFF2E7D32, editor.image().getPixel(1, 1));
		// A font change redraws the text, so the middle band is checked, and the third listed font
		// must end up in the settings.
		changes(() -> editor.tap("fontListAdapter", 2), 0.1f, 0.2f, 0.9f, 0.8f);
		assertEquals("DejaVu Sans Mono", settings().getFontName());
	}

	@Test
	public void sizeAndPositionTabs()
	{
		changes(() -> click("boldButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> click("italicButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> slide("sizeSlider", 0.2f), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> slide("spacingSlider", 1), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> click("alignLeftButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		assertTrue(settings().getAlignment() == TextAlignment.LEFT);
		changes(() -> click("alignRightButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> slide("offsetSlider", 0.4f), 0, 0.5f, 1, 1);
		changes(() -> slide("widthSlider", 0.2f), 0.1f, 0.2f, 0.9f, 0.8f);
	}

	@Test
	public void dragMovesTextAndEndsCentring()
	{
		View image = editor.get("imageView");
		long time = SystemClock.uptimeMillis();
		changes(() ->
		{
			// A press at y 20 dragged to y 40 moves the text 20 px down. The vertical placement
			// must then be NONE, and the text top, kept as a percentage of the image height, must
			// lie below the centred top (height − textHeight) / 2.
			image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 30, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 40, 0));
		}, 0, 0, 1, 1);
		assertEquals(TextPlacement.NONE, settings().getVerticalPlacement());
		int height = editor.<Bitmap>get("renderedBitmap").getHeight();
		assertTrue("moved down from the centre", settings().getTextTop() * height / 100 > (height - editor.<Integer>get("textHeight")) / 2);
	}

	@Test
	public void colourAndStyleTabs()
	{
		changes(() -> editor.touch(editor.get("shadeView"), 0.5f, 0.5f), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> editor.touch(editor.get("hueView"), 0.5f, 0.5f), 0.1f, 0.2f, 0.9f, 0.8f);
		// At its low end the opacity slider is expected to give 50, not 0.
		changes(() -> slide("opacitySlider", 0), 0.1f, 0.2f, 0.9f, 0.8f);
		assertEquals(50, settings().getTextOpacity());
		changes(() -> click("shadowButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> slide("effectSizeSlider", 1), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> click("glowButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> click("noEffectButton"), 0.1f, 0.2f, 0.9f, 0.8f);
	}

	@Test
	public void imageColourAndReferenceTabs()
	{
		changes(() -> slide("hueSlider", 0.9f), 0, 0, 0.05f, 0.05f);
		changes(() -> slide("saturationSlider", 0), 0, 0, 0.05f, 0.05f);
		changes(() -> slide("brightnessSlider", 0.7f), 0, 0, 0.05f, 0.05f);
		changes(() -> click("underlineButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> click("strikethroughButton"), 0.1f, 0.2f, 0.9f, 0.8f);
		changes(() -> slide("referenceSizeSlider", 1), 0.1f, 0.2f, 0.9f, 0.8f);
	}

	@Test
	public void softeningRunsTheGlideTransformation() throws Exception
	{
		Bitmap stripes = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		// Columns x and x + 1 of every four are painted with the default opaque black paint, which
		// gives a striped 400 × 400 PNG in the cache folder.
		for (int x = 0; x < 400; x += 4)
			new Canvas(stripes).drawRect(x, 0, x + 2, 400, new android.graphics.Paint());
		String path = editor.fragment.requireContext().getCacheDir() + "/stripes.png";
		try (FileOutputStream out = new FileOutputStream(path))
		{
			stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		editor.fragment.onImageChosen(path);
		Bitmap before = editor.image();
		slide("contrastSlider", 0.9f);
		// The effect completes asynchronously, so the test waits up to 100 × 50 ms for
		// scaledBitmap to be set and then 200 ms more before comparing.
		for (int i = 0; i < 100 && editor.get("scaledBitmap") == null; i++)
			Thread.sleep(50);
		Thread.sleep(200);
		assertTrue(Editor.changed(before, editor.image(), 0, 0, 0.05f, 0.05f) > 0);
		// An empty path is expected to keep the striped image: once the pending render ends, the
		// preview must still be 400 wide and painted up to its last column.
		editor.fragment.onImageChosen("");
		for (int i = 0; i < 100 && editor.<Boolean>get("renderPending"); i++)
			Thread.sleep(50);
		assertEquals(400, editor.image().getWidth());
		assertTrue("drawn to the last column", Color.alpha(editor.image().getPixel(399, 200)) > 0);
	}

	@Test
	public void doubleTapEditsTheText()
	{
		View image = editor.get("imageView");
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++)
		{
			// Two down-up pairs 100 ms apart at the same point form a double tap, which must open
			// the edit dialog.
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100 + 20, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// Both fields share the first EditText's parent: child 0 holds the text and child 1 the
		// reference.
		ViewGroup fields = (ViewGroup)Editor.find(dialog.getWindow().getDecorView(), view -> view instanceof EditText).getParent();
		((EditText)fields.getChildAt(0)).setText("Peace be with you");
		((EditText)fields.getChildAt(1)).setText("John 20:21");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Editor.idle();
		// The fragment is looked up again in the content container rather than taken from
		// editor.fragment, so the checks read whichever fragment is shown after the edit.
		TextOnImageFragment edited = (TextOnImageFragment)editor.activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Peace be with you", Editor.field(edited, "overlayText"));
		assertEquals("John 20:21", Editor.field(edited, "referenceText"));
		assertTrue(Editor.field(edited, "renderedBitmap") != null);
	}

	@Test
	public void textWidthIsCappedAndKeepsItsAlignment() throws Exception
	{
		TextOnImageSettings settings = settings();
		// Each row holds alignment, starting left, requested width, expected left and expected
		// width, all in percent, with the width reset to 40. Left 10 asking 95 is cut to 90 so it
		// ends at 100; left 0 asking 100 is capped at 97; centred 30–70 asking 60 keeps centre 50
		// as 20–80; right-aligned 30–70 asking 50 keeps edge 70 as 20–70.
		Object[][] cases = { { TextAlignment.LEFT, 10f, 95f, 10f, 90f }, { TextAlignment.LEFT, 0f, 100f, 0f, 97f },
			{ TextAlignment.CENTER, 30f, 60f, 20f, 60f }, { TextAlignment.RIGHT, 30f, 50f, 20f, 50f } };
		for (Object[] row : cases)
		{
			settings.setAlignment((TextAlignment)row[0]);
			settings.setTextLeft((float)row[1]);
			settings.setTextWidth(40);
			editor.call("applyTextWidth", new Class<?>[] { float.class }, row[2]);
			assertEquals((float)row[3], settings.getTextLeft(), 0.01);
			assertEquals((float)row[4], settings.getTextWidth(), 0.01);
		}
	}

	@Test
	public void slidersMapTheirRangeEnds()
	{
		// The offset slider's ends must map to −20 and 100, the contrast top to 10 and the
		// reference-size bottom to 40.
		slide("offsetSlider", 0);
		assertEquals(-20, settings().getTextOffset(), 0.01);
		slide("offsetSlider", 1);
		assertEquals(100, settings().getTextOffset(), 0.01);
		slide("contrastSlider", 1);
		assertEquals(10, settings().getContrast());
		slide("referenceSizeSlider", 0);
		assertEquals(40, settings().getReferenceSize());
	}

	@Test
	public void fitLoopSetsTheSizeSliderMaximum() throws Exception
	{
		int height = editor.<Bitmap>get("renderedBitmap").getHeight();
		float size = settings().getTextSize();
		// The starting size fills at most 80% of the image height, maxTextSize at least 90%, and
		// the size slider's top end must equal maxTextSize.
		assertTrue((int)editor.call("measureTextHeight", new Class<?>[0]) <= height * 0.8);
		settings().setTextSize(model.SizeUnit.PERCENT, editor.<Float>get("maxTextSize"));
		assertTrue((int)editor.call("measureTextHeight", new Class<?>[0]) >= height * 0.9);
		slide("sizeSlider", 1);
		assertEquals(editor.<Float>get("maxTextSize"), settings().getTextSize(), 0.01);
		assertTrue(size < settings().getTextSize());
	}

	@Test
	public void rendererWrapsAndCentresVertically()
	{
		helpers.FontInfo font = new helpers.FontInfo("Sans", "none");
		font.setTypeface(android.graphics.Typeface.DEFAULT);
		TextOnImageSettings settings = new TextOnImageSettings();
		settings.setImageWidth(400);
		settings.setImageHeight(400);
		helpers.TextRenderer renderer = new helpers.TextRenderer();
		String text = "Many words that need more than one line";
		int wide = renderer.measureTextHeight(settings, font, text, null);
		settings.setTextWidth(30);
		assertTrue(renderer.measureTextHeight(settings, font, text, null) > 2 * wide);
		Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		int drawn = renderer.drawText(new Canvas(image), settings, font, text, "Ref 1:1");
		int top = 0, bottom = 399;
		// One-row rectangles are scanned from each edge for white pixels to find the drawn band.
		// It must fit within the returned height, and the top and bottom margins must differ by
		// under 40 px, meaning the text is centred.
		while (top < 400 && EditorTest.count(image, Color.WHITE, 0, top / 400f, 1, (top + 1) / 400f) == 0)
			top++;
		while (bottom > 0 && EditorTest.count(image, Color.WHITE, 0, bottom / 400f, 1, (bottom + 1) / 400f) == 0)
			bottom--;
		assertTrue(bottom - top <= drawn);
		assertTrue(Math.abs(top - (399 - bottom)) < 40);
	}
}
