package util;

/** A file to download, by its URL. */
public class DownloadItem
{
	private final String url;

	public DownloadItem(String url) { this.url = url; }
	public String getUrl() { return url; }
}
