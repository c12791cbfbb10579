/*
 * Runs one ffmpeg process per execute call on a new background thread and reads its merged output
 * line by line. A "Duration:" line sets the total length, and each later "time=" line becomes a
 * progress percent of that total. Listener calls are posted to the main looper. Exit code 0 gives
 * onSuccess with the output path; a non-zero exit or any thrown error gives onFailure with the
 * last output line or the error text.
 */
package helpers;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.Loader;

/** Runs one ffmpeg command on a background thread and reports to the listener on the main thread. */
public class MediaTask
{
	public interface Listener
	{
		void onProgress(String message, int percent);
		void onSuccess(String outputPath);
		void onFailure(String message);
	}

	/**
	 * Group 1 tells duration lines from progress lines; groups 2 to 4 are hours, minutes and
	 * seconds with an optional fraction, as in "time=00:01:02.75".
	 */
	private static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):(\\d+\\.?\\d*)");
	private final String[] args;
	private final String outputPath;
	private final Listener listener;

	public MediaTask(String[] ffmpegArgs, String outputPath, Listener listener)
	{
		args = ffmpegArgs;
		this.outputPath = outputPath;
		this.listener = listener;
	}

	public void execute()
	{
		// Bound to the main looper whatever thread calls execute, so listener code runs on the
		// main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			String message = "";
			try
			{
				List<String> command = new ArrayList<>();
				command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
				command.add("-nostdin");
				command.addAll(Arrays.asList(args));
				// Merges ffmpeg's log on standard error into the one stream read below.
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				double duration = 0;
				String line;
				while ((line = reader.readLine()) != null)
				{
					// The last line read is kept so a failure can report it.
					message = line;
					Matcher m = TIME.matcher(line);
					if (m.find())
					{
						// "Duration: 00:02:05.50" gives 0*3600 + 2*60 + 5.5 = 125.5 seconds.
						double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Double.parseDouble(m.group(4));
						if (m.group(1).startsWith("D"))
							duration = seconds;
						else if (duration > 0)
						{
							final String text = line;
							// Progress lines are skipped until a duration is known, so this never
							// divides by zero; time=00:01:02.75 against 125.5 gives 50, capped at
							// 100.
							final int percent = (int)Math.min(100, seconds * 100 / duration);
							main.post(() -> listener.onProgress(text, percent));
						}
					}
				}
				// The output has been read to its end before the wait, and return keeps onFailure
				// from also being posted.
				if (process.waitFor() == 0)
				{
					main.post(() -> listener.onSuccess(outputPath));
					return;
				}
			}
			catch (Throwable e)
			{
				message = e.toString();
			}
			final String error = message;
			main.post(() -> listener.onFailure(error));
		}).start();
	}
}
