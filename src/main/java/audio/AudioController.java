package audio;

/** Holds the audio file manager for the download folder. */
public class AudioController
{
	private final AudioFileManager audioFileManager;

	public AudioController(String downloadFolder)
	{
		audioFileManager = new AudioFileManager(downloadFolder);
	}

	public AudioFileManager getAudioFileManager()
	{
		return audioFileManager;
	}
}
