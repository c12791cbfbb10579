/*
 * Common base for the app's fragments: it creates per-fragment helpers in initialize, exposes the
 * application's configuration and screen measurements, keeps at most one progress dialog open,
 * builds export file names and paths from a scripture reference, and works out where a chapter's
 * audio comes from. Audio flows from findAudio to checkAudio, which tells a listener whether the
 * file is already in the download folder, can be fetched from the audio source's URL, or is
 * unavailable. downloadAudio then builds the URL and local path and hands them to the subclass's
 * startAudioDownload. The reference used comes from the fragment's "reference" argument.
 */
package app.textimage;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Base of the app's fragments: reaches the app and its configuration, the helpers, the dialogs, the
 * export names and the chapter audio.
 */
public abstract class BaseFragment extends Fragment
{
	/**
	 * Null until initialize runs; the getters below return these as they are, so subclasses call
	 * initialize before using them.
	 */
	private core.PermissionHelper permissions;
	private helpers.MediaFiles mediaFiles;
	private helpers.MediaProcessor mediaProcessor;
	private audio.AudioController audioController;
	private helpers.TextRenderer textRenderer;
	private helpers.FontManager fontManager;
	/** Progress dialog shown, if any. */
	private dialogs.MessageDialog progressDialog;

	/** Creates the fragment's helpers. */
	protected void initialize()
	{
		permissions = new core.PermissionHelper(this);
		mediaFiles = new helpers.MediaFiles(requireContext());
		mediaProcessor = new helpers.MediaProcessor();
		// The controller looks for downloads in the same music folder that downloadAudio writes
		// to.
		audioController = new audio.AudioController(getAudioFolder());
		textRenderer = new helpers.TextRenderer();
	}

	public App getApp() { return (App)requireActivity().getApplication(); }
	public model.AppConfig getConfig() { return getApp().getConfig(); }
	public model.PropertyList getProperties() { return getConfig().getProperties(); }
	public model.PropertyList getShareOptions() { return getConfig().getProperties(); }
	public AssetManager getAssetManager() { return requireContext().getAssets(); }
	public ContentResolver getResolver() { return requireContext().getContentResolver(); }
	public MainActivity getHostActivity() { return (MainActivity)requireActivity(); }
	public MainActivity getBaseActivity() { return getHostActivity(); }
	public core.PermissionHelper getPermissions() { return permissions; }
	public helpers.MediaFiles getMediaFiles() { return mediaFiles; }
	public helpers.MediaProcessor getMediaProcessor() { return mediaProcessor; }
	public audio.AudioController getAudioController() { return audioController; }
	public helpers.TextRenderer getTextRenderer() { return textRenderer; }

	/** The font manager, made on first use since fonts load before initialize. */
	public helpers.FontManager getFontManager()
	{
		if (fontManager == null)
			fontManager = new helpers.FontManager();
		return fontManager;
	}

	public int getScreenWidth() { return getResources().getDisplayMetrics().widthPixels; }
	public int getScreenHeight() { return getResources().getDisplayMetrics().heightPixels; }
	/**
	 * Rounded: 8 dp at density 2.0 gives 16 px, at 1.5 gives 12.
	 */
	public int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
	public String getTempFolder() { return requireContext().getCacheDir().getPath(); }

	/** The string resource named by the key, or the key when there is none. */
	public String localize(String key)
	{
		// getIdentifier returns 0 when no string resource has that name, which selects the
		// fallback to the key.
		int id = getResources().getIdentifier(key, "string", requireContext().getPackageName());
		return id != 0 ? getString(id) : key;
	}

	public void showProgressDialog(dialogs.DialogSpec spec)
	{
		// Closes any earlier progress dialog first, so the field tracks a single dialog.
		dismissProgressDialog();
		progressDialog = new dialogs.MessageDialog(requireContext(), spec);
		progressDialog.show();
	}

	public void dismissProgressDialog()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		// Cleared even when nothing was showing, so a second dismiss call does nothing.
		progressDialog = null;
	}

	public void showMessageDialog(dialogs.DialogSpec spec) { new dialogs.MessageDialog(requireContext(), spec).show(); }
	public void showMessage(String text) { Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show(); }
	public void showAudioUnavailable(String title) { showMessage(getString(R.string.Audio_Not_Available, title)); }

	/** Export file name of the reference, such as JHN-3-16; the folder name without a reference. */
	public String getExportFilename(scripture.Reference reference)
	{
		if (reference.getBookId() == null)
			return getApp().getFolderName();
		// Book JHN, chapter 3, verses "16" give JHN-3-16.
		return reference.getBookId() + "-" + reference.getChapterNumber() + "-" + reference.getVerses();
	}

	/** Full export path in the app's pictures or movies folder. */
	public String getExportPath(scripture.Reference reference, String extension)
	{
		String filename = getExportFilename(reference) + "." + extension;
		// The external files directory type comes from MediaFiles for this file name, so images
		// and videos can land in different folders; the app's folder name sits between that
		// directory and the file.
		File folder = requireContext().getExternalFilesDir(getMediaFiles().getMediaFolder(filename));
		return helpers.FileUtils.combine(helpers.FileUtils.combine(folder.getPath(), getApp().getFolderName()), filename);
	}

	public void recordShare(String type, scripture.Reference reference)
	{
		Log.i("Share", type + " " + reference.toReferenceString());
	}

	public scripture.AudioSource getAudioSource() { return getConfig().getAudioSource(); }
	public boolean isDownloadAllowed() { return getAudioSource().isDownloadAllowed(); }
	public String getDownloadUser(util.DownloadItem item) { return getAudioSource().getUser(); }
	public String getDownloadPassword(util.DownloadItem item) { return getAudioSource().getPassword(); }
	/**
	 * isAdded is checked first, so requireActivity is only reached while attached and does not
	 * throw.
	 */
	public boolean isActive() { return isAdded() && !isDetached() && !requireActivity().isFinishing(); }

	/** The reference of the fragment's arguments. */
	private scripture.Reference getReference()
	{
		// Built anew from the "reference" argument on each call; requireArguments throws when the
		// fragment has no arguments.
		return new scripture.Reference(requireArguments().getString("reference"));
	}

	/** Folder that chapter audio is downloaded to. */
	private String getAudioFolder()
	{
		return requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
	}

	public model.AudioLocation getAudioLocation(scripture.Book book) { return new model.AudioLocation(getAudioFolder()); }

	/** The audio of the reference's chapter in the book, when it comes from the source. */
	public scripture.ChapterAudio findAudio(scripture.Book book, scripture.AudioSource source)
	{
		// Uses the chapter of the fragment's own reference, not one passed in.
		scripture.Chapter chapter = book.getChapter(getReference().getChapterNumber());
		scripture.ChapterAudio audio = chapter != null ? chapter.getAudio() : null;
		// Audio recorded for a different source counts as none.
		return (audio != null) && source.getId().equals(audio.getSourceId()) ? audio : null;
	}

	/** Tells the listener whether the clip is local, must be downloaded, or can't be had. */
	public void checkAudio(scripture.ChapterAudio clip, widgets.AudioCheckListener listener)
	{
		model.AudioFileInfo info = new model.AudioFileInfo();
		requests.AudioDownloadRequest request = new requests.AudioDownloadRequest(info);
		// The title is set before the null check, so even the error callback gets a titled
		// request.
		info.setTitle(getApp().getReferenceTitle(getReference()));
		if (clip == null)
		{
			listener.onAudioError(request);
			return;
		}
		info.setFilename(clip.getFilename());
		// A null location searches the download folder; an empty result means no local file.
		String path = getAudioController().getAudioFileManager().findAudioFile(request, null);
		// When no local file exists, a download is offered only if the source has a URL; otherwise
		// the file is reported as not found.
		if (util.StringUtils.isNotEmpty(path))
		{
			// Swaps the bare file name for the full local path before reporting the audio as
			// available.
			info.setFilename(path);
			listener.onAudioAvailable(request);
		}
		else if (util.StringUtils.isNotEmpty(getAudioSource().getUrl()))
			listener.onDownloadRequired(request);
		else
			listener.onAudioNotFound(request);
	}

	public void requestAudio(media.AudioClip clip, boolean play, requests.AudioDownloadRequest request)
	{
		// Nothing is fetched here; the subclass decides what to do with the clip.
		onAudioReady(clip, play, request);
	}

	/** Downloads the clip from the audio source into the audio folder. */
	public void downloadAudio(media.AudioClip clip, boolean play, requests.AudioDownloadRequest request)
	{
		// The clip's file name is appended to the source URL after a slash, and the same name is
		// used under the audio folder.
		util.DownloadItem item = new util.DownloadItem(getAudioSource().getUrl() + "/" + clip.getFilename());
		startAudioDownload(item, helpers.FileUtils.combine(getAudioFolder(), clip.getFilename()), request);
	}

	/**
	 * Implemented by subclasses to run the actual transfer to localPath.
	 */
	protected abstract void startAudioDownload(util.DownloadItem item, String localPath, requests.AudioDownloadRequest request);

	protected abstract void onAudioReady(media.AudioClip clip, boolean play, requests.AudioDownloadRequest request);

	public abstract int getRequestCode();
}
