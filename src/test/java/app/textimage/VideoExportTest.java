/*
 * Tests the save-video menu action (item 203) of an activity built by Editor, with a local Python
 * audio server started as a child process on port 8089. Tests that need audio call serve first,
 * then answer the download question through saveVideo or by clicking dialog buttons directly.
 * stop, run after each test, kills the server. Results are judged by the latest toast text,
 * whether the downloaded chapter audio file exists, and ffprobe's report on the exported video.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Saving the video with the chapter's audio, downloaded from the audio stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest
{
	private final Editor editor = new Editor("In the beginning was the Word", "John 1:1");
	private Process server;

	/** Starts the audio stand-in on the port of config.json, serving the folder. */
	private void serve(String folder) throws Exception
	{
		// Deleting any earlier download first means the existence checks in the tests only see a
		// file written during this run.
		audioFile().delete();
		server = new ProcessBuilder("python3", "stubs/audio_server.py", folder, "8089", "reader", "listen").start();
		Thread.sleep(300);
		assertTrue("stand-in started", server.isAlive());
		// Polls up to 100 times at 100 ms, about 10 s, until a TCP connection succeeds. If none
		// ever does, the loop ends without failing and the test goes on.
		for (int i = 0; i < 100; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", 8089))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stop() throws Exception
	{
		// Tests that never call serve leave server null.
		if (server == null)
			return;
		server.destroy();
		server.waitFor();
	}

	/** Saves the video, answering the download question, and waits for the export to end. */
	private void saveVideo(int answer) throws Exception
	{
		shadowOf(editor.activity).clickMenuItem(203);
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(answer).performClick();
		// Waits up to 300 × 100 ms, about 30 s, for any toast. Calling Editor.idle each round lets
		// main-looper work posted by the export run. When no toast is expected, the full wait
		// elapses.
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++)
		{
			Thread.sleep(100);
			Editor.idle();
		}
	}

	private File audioFile()
	{
		return new File(editor.activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "JHN-003.m4a");
	}

	@Test
	public void downloadedAudioMakesTheVideo() throws Exception
	{
		serve("stubs/audio");
		saveVideo(AlertDialog.BUTTON_POSITIVE);
		// The success toast must name the same path that the fragment computes for an mp4 export.
		assertEquals("Video saved: " + editor.fragment.getExportPath(new scripture.Reference("C01.JHN.3.16"), "mp4"), ShadowToast.getTextOfLatestToast());
		File video = File.createTempFile("video", ".mp4");
		// Reads the first video entry in the media store, which this test expects to be the one
		// just exported.
		try (InputStream in = editor.activity.getContentResolver().openInputStream(android.net.Uri.parse("content://media/external/video/media/1")))
		{
			Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Process probe = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffprobe.class), "-v", "error",
			"-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", video.getPath()).start();
		// With csv=p=0, ffprobe prints one line per stream type and then the duration, so
		// splitting on whitespace and commas gives, for example, video, audio, 4.02.
		String[] lines = new String(probe.getInputStream().readAllBytes()).trim().split("[\\s,]+");
		assertEquals("video", lines[0]);
		assertEquals("audio", lines[1]);
		assertEquals(4, Double.parseDouble(lines[2]), 0.5);
	}

	@Test
	public void decliningTheDownloadWritesNothing() throws Exception
	{
		serve("stubs/audio");
		saveVideo(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(audioFile().exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioMissingOnTheServerMakesNoVideo() throws Exception
	{
		serve(Files.createTempDirectory("empty").toString());
		saveVideo(AlertDialog.BUTTON_POSITIVE);
		assertFalse(audioFile().exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chapterWithoutAudioTellsTheUserAndMakesNoVideo()
	{
		// This chapter has no audio, so the menu action should show a toast at once instead of
		// asking the download question.
		Editor jesusWept = new Editor("C01.JHN.11.35", "Jesus wept.", "John 11:35");
		shadowOf(jesusWept.activity).clickMenuItem(203);
		Editor.idle();
		assertEquals("Audio not available: John 11:35", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(new File(jesusWept.fragment.getExportPath(new scripture.Reference("C01.JHN.11.35"), "mp4")).exists());
		shadowOf(new Editor("C01.ROM.8.28", "We know", "Romans 8:28").activity).clickMenuItem(203);
		Editor.idle();
		assertEquals("Audio not available: ROM 8:28", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingCreationClosesTheEditorWithoutACrash() throws Exception
	{
		serve("stubs/audio");
		shadowOf(editor.activity).clickMenuItem(203);
		AlertDialog question = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to 100 × 50 ms for a new dialog to replace the question; its neutral button
		// cancels the creation.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == question; i++)
		{
			Thread.sleep(50);
			Editor.idle();
		}
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Editor.idle();
		assertTrue(editor.activity.isFinishing());
		// After the activity is destroyed, waits until no ffmpeg child process remains, so none
		// outlives the test.
		editor.controller.pause().stop().destroy();
		while (ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").contains("ffmpeg")))
			Thread.sleep(50);
		Thread.sleep(100);
		Editor.idle();
	}
}
