package helpers;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/** File path helpers. */
public class FileUtils
{
	public static String combine(String folder, String name)
	{
		return new File(folder, name).getPath();
	}

	/** Adds the file to the media library. */
	public static void scanFile(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
