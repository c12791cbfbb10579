package helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Shared file Uris, media folders, and local copies of content Uris. */
public class MediaFiles
{
	private final Context context;
	private final Map<Uri, String> cache = new HashMap<>();

	public MediaFiles(Context context)
	{
		this.context = context;
	}

	public Uri getUriForFile(File file)
	{
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** Movies for .mp4 files, else Pictures. */
	public String getMediaFolder(String filename)
	{
		return filename.toLowerCase().endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
	}

	/** A readable path for the Uri: a content Uri is copied into the cache folder once; null on failure. */
	public String getFilename(Uri uri)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = cache.get(uri);
		if (path == null)
		{
			ContentResolver resolver = context.getContentResolver();
			String name = uri.getLastPathSegment();
			try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
					name = cursor.getString(0);
			}
			catch (RuntimeException e)
			{
			}
			File file = new File(context.getCacheDir(), name == null ? "media" : new File(name).getName());
			try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file))
			{
				in.transferTo(out);
				path = file.getPath();
				cache.put(uri, path);
			}
			catch (Exception e)
			{
			}
		}
		return path;
	}

	/** Forgets the copies made, so the next lookups copy again. */
	public void clearCache()
	{
		cache.clear();
	}

	/** Copies the video file into the media store's folder; its Uri, or null. */
	public Uri copyToMediaStore(String path, String folder, String filename)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null)
		{
			try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri))
			{
				in.transferTo(out);
				return uri;
			}
			catch (Exception e)
			{
				resolver.delete(uri, null, null);
			}
		}
		return null;
	}
}
