package model;

/** An image by its file name. */
public class ImageItem
{
	private final String filename;

	public ImageItem(String filename) { this.filename = filename; }
	public String getFilename() { return filename; }
}
