/*
 * Static helpers for loading asset images, parsing colours, tinting drawables, converting dp to
 * pixels, applying saturation, hue and brightness through one colour matrix, and writing JPEGs to
 * a file path or the media store. The loaders and savers turn failures into null, false or a
 * default value instead of throwing.
 */
package helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Bitmap, colour and drawable helpers. */
public class ImageUtils
{
	/** The decoded asset image, or null when it is missing. */
	public static Bitmap loadAssetBitmap(AssetManager assets, String path)
	{
		try (InputStream in = assets.open(path))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing asset or a read error, gives null.
			return null;
		}
	}

	public static int parseColor(String color, int defaultColor)
	{
		try
		{
			return Color.parseColor(color);
		}
		catch (RuntimeException e)
		{
			// An unparsable colour string falls back to the default.
			return defaultColor;
		}
	}

	/** A mutated drawable drawn in the colour (SRC_IN). */
	public static Drawable tintDrawable(Drawable drawable, int color)
	{
		// mutate keeps the colour filter from being shared with other drawables from the same
		// resource.
		Drawable tinted = drawable.mutate();
		tinted.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return tinted;
	}

	public static float dpToPixels(Context context, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * A new bitmap with the effects: saturation -80..80 %, hue -100..100 (-180..180 degrees),
	 * brightness -100..100 %.
	 */
	public static Bitmap applyColorEffects(Bitmap bitmap, int saturation, int hue, int brightness)
	{
		ColorMatrix matrix = new ColorMatrix();
		// 80 gives 1.8 (stronger colour), -80 gives 0.2, 0 leaves colours as they are.
		matrix.setSaturation(1 + saturation / 100f);
		// hue * 1.8 maps -100..100 to -180..180 degrees; 50 gives 90 degrees, where c = 0 and s =
		// 1.
		double angle = Math.toRadians(hue * 1.8);
		float c = (float)Math.cos(angle), s = (float)Math.sin(angle);
		float r = 0.213f, g = 0.715f, b = 0.072f;
		// Hue rotation built from c, s and the weights r, g, b, applied after saturation; at hue 0
		// (c = 1, s = 0) each row reduces to the identity.
		matrix.postConcat(new ColorMatrix(new float[] {
			r + c * (1 - r) - s * r, g - c * g - s * g, b - c * b + s * (1 - b), 0, 0,
			r - c * r + s * 0.143f, g + c * (1 - g) + s * 0.14f, b - c * b - s * 0.283f, 0, 0,
			r - c * r - s * (1 - r), g - c * g + s * g, b + c * (1 - b) + s * b, 0, 0,
			0, 0, 0, 1, 0 }));
		// Brightness becomes an offset added to each colour channel on a 0..255 scale: 100 adds
		// 255, -40 subtracts 102.
		float o = brightness * 2.55f;
		matrix.postConcat(new ColorMatrix(new float[] { 1, 0, 0, 0, o, 0, 1, 0, 0, o, 0, 0, 1, 0, o, 0, 0, 0, 1, 0 }));
		// The effects are drawn into a new ARGB_8888 bitmap, so the input bitmap is not changed.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/** Writes the bitmap as a JPEG file; true when written. */
	public static boolean saveJpeg(Bitmap bitmap, String path, int quality)
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			// compress's own result is returned; a path that cannot be opened gives false through
			// the catch.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Saves the bitmap as a JPEG image in the media store's folder; its Uri, or null. */
	public static Uri saveToMediaStore(ContentResolver resolver, Bitmap bitmap, String filename, int quality, String relativeFolder)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// RELATIVE_PATH exists only from API 29 on.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeFolder);
		// The entry is created first; null means it could not be made.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null)
		{
			try (OutputStream out = resolver.openOutputStream(uri))
			{
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
					return uri;
			}
			catch (Exception e)
			{
			}
			// Reached when compression or the stream failed: the empty entry is removed so no
			// half-written image stays in the library.
			resolver.delete(uri, null, null);
		}
		return null;
	}
}
