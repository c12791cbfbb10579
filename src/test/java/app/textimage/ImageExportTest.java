/*
 * Robolectric tests of the activity's menu: item 202 saves the preview and item 200 shares it
 * through a chooser. Without a reference, items 201 and 203 are absent. Each test gets a fresh
 * Editor from the field.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Saving and sharing the rendered image from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExportTest
{
	private final Editor editor = new Editor("The Lord is my shepherd", "Psalm 23:1");

	@Test
	public void saveWritesTheJpegAndTellsTheHost() throws Exception
	{
		Bitmap preview = editor.image();
		shadowOf(editor.activity).clickMenuItem(202);
		// The default reference C01.JHN.3.16 gives the file name JHN-3-16.jpg, and the first
		// media-store image is read back and must match the preview's size.
		assertEquals("Image saved: JHN-3-16.jpg", ShadowToast.getTextOfLatestToast());
		Bitmap saved = BitmapFactory.decodeStream(editor.activity.getContentResolver().openInputStream(Uri.parse("content://media/external/images/media/1")));
		assertEquals(preview.getWidth(), saved.getWidth());
		assertEquals(preview.getHeight(), saved.getHeight());
	}

	@Test
	public void shareStartsTheChooserWithTheImage() throws Exception
	{
		shadowOf(editor.activity).clickMenuItem(200);
		Intent chooser = shadowOf(editor.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent; its subject must be John 3:16, and its stream must
		// decode to an image as wide as the preview.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals("John 3:16", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(editor.image().getWidth(), BitmapFactory.decodeStream(editor.activity.getContentResolver().openInputStream(uri)).getWidth());
	}

	@Test
	public void withoutAReferenceNoVideoItemsAndNoNullInTheName()
	{
		// A null reference and null reference text must remove items 201 and 203 and fall back to
		// the name TextImage.jpg instead of one that contains null.
		Editor noReference = new Editor(null, "Be still", null);
		Menu menu = new RoboMenu(noReference.activity);
		noReference.activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(201));
		assertNull(menu.findItem(203));
		shadowOf(noReference.activity).clickMenuItem(202);
		assertEquals("Image saved: TextImage.jpg", ShadowToast.getTextOfLatestToast());
	}
}
