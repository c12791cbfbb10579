/*
 * Glide bitmap transformation that scales each bitmap to a fixed width, with the height from the
 * aspect ratio. Equality, hash and disk cache key depend only on the width, so Glide caches
 * results per width.
 */
package transforms;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/** Scales a bitmap to a given width, keeping its aspect ratio. */
public class ImageTransformation extends BitmapTransformation
{
	private static final String ID = "transforms.ImageTransformation.";
	private final int width;

	public ImageTransformation(int width)
	{
		this.width = Math.max(1, width);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight)
	{
		// The requested output size is not used; 1200x800 at width 600 gives height 400, at least
		// 1.
		int height = Math.max(1, Math.round((float)bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	@Override
	public void updateDiskCacheKey(MessageDigest digest)
	{
		// "transforms.ImageTransformation.600" for width 600, encoded with Glide's CHARSET.
		digest.update((ID + width).getBytes(CHARSET));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ImageTransformation && ((ImageTransformation)o).width == width;
	}

	@Override
	public int hashCode()
	{
		return ID.hashCode() + width;
	}
}
