package util;

import java.io.File;

/** File and folder operations. */
public class FileHelper
{
	/** Creates the folder and its parents; true when it exists afterwards. */
	public static boolean createDirectory(String path)
	{
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static String getDirectory(String path) { return new File(path).getParent(); }
	public static boolean deleteFile(String path) { return new File(path).delete(); }
}
