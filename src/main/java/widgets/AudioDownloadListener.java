package widgets;

/** Told when a requested audio download has finished. */
public interface AudioDownloadListener
{
	void onDownloadComplete();
}
