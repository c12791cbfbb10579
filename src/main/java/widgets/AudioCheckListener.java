package widgets;

import audio.AudioRequest;

/** Told the outcome of checking for a chapter's audio. */
public interface AudioCheckListener
{
	void onAudioNotFound(AudioRequest request);
	void onAudioAvailable(AudioRequest request);
	void onAudioError(AudioRequest request);
	void onDownloadRequired(AudioRequest request);
}
