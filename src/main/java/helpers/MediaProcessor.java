package helpers;

import java.io.File;

import model.AudioLocation;
import scripture.ChapterAudio;
import scripture.Reference;

/** Finds chapter audio and builds audio tracks and videos with ffmpeg. */
public class MediaProcessor
{
	/** The path of the file in the location's folder, or "" when it is not there. */
	public String findAudioFile(String filename, AudioLocation location, String bookId)
	{
		if (location == null || filename == null)
			return "";
		File file = new File(location.getFolder(), new File(filename).getName());
		return file.exists() ? file.getPath() : "";
	}

	/** Encodes the chapter audio as an AAC track (the whole chapter; verse clipping is not supported). */
	public void createAudioTrack(Reference reference, ChapterAudio audio, String audioPath, String trackPath, MediaTask.Listener listener, boolean clipToVerses)
	{
		new MediaTask(new String[] { "-y", "-i", audioPath, "-vn", "-c:a", "aac", trackPath }, trackPath, listener).execute();
	}

	/** Makes an H.264 mp4 showing the image for the length of the audio. */
	public void createVideo(String imagePath, String audioPath, String videoPath, MediaTask.Listener listener)
	{
		new MediaTask(new String[] { "-y", "-loop", "1", "-i", imagePath, "-i", audioPath,
			"-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libx264", "-tune", "stillimage",
			"-pix_fmt", "yuv420p", "-c:a", "copy", "-shortest", videoPath }, videoPath, listener).execute();
	}
}
