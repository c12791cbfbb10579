/*
 * Holds the abstract DownloadTask, which fetches a URL into a local file on a new thread and
 * reports success on the main thread. Subclasses supply buffer size, timeout, optional basic-auth
 * credentials and whether partial files are kept and resumed. execute starts the thread; download
 * opens the connection, asks for the remaining byte range when resuming, and appends or overwrites
 * depending on the reply.
 */
package dialogs;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.DownloadItem;

/** Holds the background download task. */
public class Downloader
{
	/** Downloads a URL to a local file on a background thread, then calls onDownloadFinished on the main thread. */
	public abstract static class DownloadTask
	{
		private final DownloadItem item;

		public DownloadTask(DownloadItem item)
		{
			this.item = item;
		}

		public DownloadItem getItem()
		{
			return item;
		}

		protected abstract long getBufferSize();

		/** Connect and read timeout in seconds. */
		protected abstract long getTimeout();

		protected abstract String getPassword();

		protected abstract String getUserName();

		protected abstract boolean isResumable();

		protected abstract void onDownloadFinished();

		/** Downloads args[0] (URL) to args[1] (local path). */
		public void execute(final String[] args)
		{
			new Thread(() ->
			{
				File file = new File(args[1]);
				try
				{
					download(args[0], file);
					// Only a successful download reaches the callback; failures are just logged on
					// the worker thread.
					new Handler(Looper.getMainLooper()).post(this::onDownloadFinished);
				}
				catch (IOException e)
				{
					// A partial file is kept only when the task can resume from it.
					if (!isResumable())
						file.delete();
					Log.e("Downloader", "Download failed: " + args[0], e);
				}
			}).start();
		}

		private void download(String url, File file) throws IOException
		{
			// Creates any missing parent folders of the target.
			file.getAbsoluteFile().getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try
			{
				// Seconds to milliseconds: 30 gives 30000.
				int timeout = (int)getTimeout() * 1000;
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				String user = getUserName();
				// Credentials are sent only when a user name is set.
				if (user != null && !user.isEmpty())
					connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((user + ":" + getPassword()).getBytes("UTF-8"), Base64.NO_WRAP));
				// With 5000 bytes already on disk this asks for bytes=5000-.
				if (isResumable() && file.length() > 0)
					connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
				int code = connection.getResponseCode();
				// Any non-2xx status fails: 404 / 100 is 4.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code);
				// 206 means the server resumed where the partial file ends.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, code == 206))
				{
					// Allocated per download with the subclass's size.
					byte[] buffer = new byte[(int)getBufferSize()];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}
			}
			finally
			{
				// Runs even when the status check throws, so the connection is released either
				// way.
				connection.disconnect();
			}
		}
	}
}
