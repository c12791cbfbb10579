package audio;

import model.AudioFileInfo;
import widgets.AudioDownloadListener;

/** A request for an audio file, with an optional listener for its download. */
public class AudioRequest
{
	private final AudioFileInfo audioFile;
	private AudioDownloadListener downloadListener;

	public AudioRequest(AudioFileInfo audioFile)
	{
		this.audioFile = audioFile;
	}

	public AudioFileInfo getAudioFile()
	{
		return audioFile;
	}

	public void setDownloadListener(AudioDownloadListener listener)
	{
		downloadListener = listener;
	}

	public AudioDownloadListener getDownloadListener()
	{
		return downloadListener;
	}

	public boolean hasDownloadListener()
	{
		return downloadListener != null;
	}
}
