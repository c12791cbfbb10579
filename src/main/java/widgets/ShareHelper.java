/*
 * Wraps an ACTION_SEND intent carrying a content URI and a subject in the system chooser; images
 * go as image/jpeg and videos as video/mp4.
 */
package widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Shares an image or video through the system chooser. */
public class ShareHelper
{
	private final Activity activity;

	public ShareHelper(Activity activity, model.PropertyList options)
	{
		this.activity = activity;
	}

	public void shareImage(String title, Uri uri, String subject)
	{
		share(title, uri, subject, "image/jpeg");
	}

	public void shareVideo(String title, Uri uri, String subject)
	{
		share(title, uri, subject, "video/mp4");
	}

	private void share(String title, Uri uri, String subject, String type)
	{
		// The read-grant flag lets the chosen app open the content URI.
		Intent send = new Intent(Intent.ACTION_SEND).setType(type)
			.putExtra(Intent.EXTRA_STREAM, uri)
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(send, title));
	}
}
