package requests;

import audio.AudioRequest;
import model.AudioFileInfo;

/** A request for an audio file that may have to be downloaded. */
public class AudioDownloadRequest extends AudioRequest
{
	public AudioDownloadRequest(AudioFileInfo audioFile)
	{
		super(audioFile);
	}
}
