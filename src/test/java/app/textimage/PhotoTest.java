/*
 * Robolectric tests of choosing a background photo. photo inserts a one-colour 300 × 200 PNG into
 * the media store, and pick taps the first background tile and answers the started picker with
 * RESULT_OK and that URI. The preview must then take the photo's size and colour, while a null URI
 * followed by an empty path must leave every pixel unchanged.
 */
package app.textimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

/** A photo of the user's own, from the photo picker or the file picker, becomes the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest
{
	private final Editor editor = new Editor("Be still, and know", "Psalm 46:10");

	/** A PNG of one colour in the media store. */
	private Uri photo(int color) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo" + color + ".png");
		Uri uri = editor.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = editor.activity.getContentResolver().openOutputStream(uri))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uri;
	}

	/** Taps the photo tile and answers the picker with the uri. */
	private void pick(Uri uri)
	{
		editor.tap("backgroundAdapter", 0);
		// The tile is expected to start an activity for a result, and the answer goes back through
		// that same request.
		ShadowActivity.IntentForResult request = shadowOf(editor.activity).getNextStartedActivityForResult();
		shadowOf(editor.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void pickedPhotoBecomesTheBackground() throws Exception
	{
		pick(photo(Color.RED));
		Bitmap image = editor.image();
		// The preview takes the photo's width of 300.
		assertEquals(300, image.getWidth());
		assertEquals(Color.RED, image.getPixel(1, 1));
		// A result with request code 2000 delivered straight to the activity must also replace the
		// background.
		editor.activity.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(photo(Color.BLUE)));
		assertEquals(Color.BLUE, editor.image().getPixel(1, 1));
	}

	@Test
	public void noPhotoKeepsTheBackground()
	{
		Bitmap before = editor.image();
		pick(null);
		// The null pick is followed by an empty path, and comparing the full pixel arrays shows
		// that no pixel changed.
		editor.fragment.onImageChosen("");
		Bitmap after = editor.image();
		int[] beforePixels = new int[before.getWidth() * before.getHeight()];
		int[] afterPixels = new int[beforePixels.length];
		before.getPixels(beforePixels, 0, before.getWidth(), 0, 0, before.getWidth(), before.getHeight());
		after.getPixels(afterPixels, 0, after.getWidth(), 0, 0, after.getWidth(), after.getHeight());
		assertArrayEquals(beforePixels, afterPixels);
	}
}
