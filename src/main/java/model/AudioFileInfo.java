package model;

/** An audio file: its path or name, title and whether it was downloaded. */
public class AudioFileInfo
{
	private String filename, title;
	private boolean downloaded;

	public String getFilename() { return filename; }
	public void setFilename(String value) { filename = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value; }
	public boolean isDownloaded() { return downloaded; }
	public void setDownloaded(boolean value) { downloaded = value; }
}
