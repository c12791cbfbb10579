package ui;

import android.net.Uri;

/** The screen told when the text-on-image fragment has saved an image or a video. */
public interface TextOnImageHost
{
	void onImageSaved(String filename, Uri uri);

	void onVideoSaved(String videoPath, Uri uri, String imagePath);
}
