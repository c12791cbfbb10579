package audio;

import java.io.File;

import model.AudioLocation;

/** Finds local audio files and tracks whether the set of them changed. */
public class AudioFileManager
{
	private final String downloadFolder;
	private boolean changed;

	public AudioFileManager(String downloadFolder)
	{
		this.downloadFolder = downloadFolder;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	public boolean isChanged()
	{
		return changed;
	}

	/** The path of the request's file in the location's folder (null: the download folder), or "" when missing. */
	public String findAudioFile(AudioRequest request, AudioLocation location)
	{
		String filename = request.getAudioFile().getFilename();
		if (filename == null)
			return "";
		File file = new File(location == null ? downloadFolder : location.getFolder(), new File(filename).getName());
		return file.exists() ? file.getPath() : "";
	}
}
