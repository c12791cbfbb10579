package model;

/** A local folder holding audio files. */
public class AudioLocation
{
	private final String folder;

	public AudioLocation(String folder) { this.folder = folder; }
	public String getFolder() { return folder; }
}
