package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** Platform checks. */
public class SystemUtils
{
	/** Whether files are saved through the media store (API 29 and up). */
	public static boolean useMediaStore()
	{
		return Build.VERSION.SDK_INT >= 29;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
