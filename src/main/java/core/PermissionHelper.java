package core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

/**
 * Runtime permissions by request code: 204 save image, 205 share image, 206 share video and
 * 209 save video need storage writing below API 29; 210 (pick a file) needs reading images.
 */
public class PermissionHelper
{
	private final Fragment fragment;

	public PermissionHelper(Fragment fragment)
	{
		this.fragment = fragment;
	}

	private String[] getPermissions(int code)
	{
		if (code == 210)
			return new String[] { Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE };
		return Build.VERSION.SDK_INT < 29 ? new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } : new String[0];
	}

	/** Whether the app's manifest declares every permission the code needs. */
	public boolean hasPermission(int code)
	{
		try
		{
			Context context = fragment.requireContext();
			String[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return Arrays.asList(declared == null ? new String[0] : declared).containsAll(Arrays.asList(getPermissions(code)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** True when all are granted; otherwise requests them with the code and returns false. */
	public boolean checkPermission(int code)
	{
		String[] permissions = getPermissions(code);
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED)
			{
				fragment.requestPermissions(permissions, code);
				return false;
			}
		}
		return true;
	}

	public boolean requestPermission(int code)
	{
		return checkPermission(code);
	}
}
