/*
 * Entry activity hosting a single TextOnImageFragment, built from the launch intent's reference,
 * text and reference text when extras exist, otherwise from the configured start values. It
 * forwards menu choices and picked images to the fragment, shows a two-field dialog to edit the
 * text and reference text, and reports saved images and videos with toasts. Editing replaces the
 * fragment with a new one for the reference string kept in the field.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher activity: shows the text-on-image editor for the reference, text and reference text of the
 * intent's extras, or of the configuration's start entry, and hosts its menu, pickers and dialogs.
 */
public class MainActivity extends AppCompatActivity implements TextOnImageFragment.TextSelectionListener, ui.TextOnImageHost
{
	private TextOnImageFragment fragment;
	/** Reference string of the fragment shown. */
	private String reference;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		model.AppConfig config = ((App)getApplication()).getConfig();
		// Any extras at all switch to the intent's values; a missing key gives null instead of the
		// configured default.
		if (extras != null)
			showEditor(extras.getString("reference"), extras.getString("text"), extras.getString("ref-text"));
		else
			showEditor(config.getStartReference(), config.getStartText(), config.getStartRefText());
	}

	private void showEditor(String referenceString, String text, String refText)
	{
		reference = referenceString;
		fragment = TextOnImageFragment.newInstance(new scripture.Reference(referenceString), text, refText);
		// commitNow attaches the fragment at once, so the menu code can already query it.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 200, 0, R.string.Share_Image);
		// The two video items appear only when the fragment has a reference; share image and save
		// image are always offered.
		if (fragment.hasReference())
			menu.add(0, 201, 0, R.string.Share_Video);
		menu.add(0, 202, 0, R.string.Text_On_Image_Save_Image);
		if (fragment.hasReference())
			menu.add(0, 203, 0, R.string.Text_On_Image_Save_Video);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item id, 200 to 203, goes to the fragment, and the event always counts as handled.
		fragment.onToolbarAction(item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result of request 2000 that carries data is used; its Uri is turned
		// into a file name by the fragment's MediaFiles.
		if ((requestCode == 2000) && (resultCode == RESULT_OK) && (data != null))
			fragment.onImageChosen(fragment.getMediaFiles().getFilename(data.getData()));
	}

	@Override
	public void onImageSaved(String path)
	{
		// A saved path is handled as if the user had chosen that image.
		fragment.onImageChosen(path);
	}

	@Override
	public void onTextEditRequested(scripture.BookCollection project, scripture.Book book, String text, String refText)
	{
		final EditText textEdit = new EditText(this);
		textEdit.setText(text);
		final EditText refEdit = new EditText(this);
		refEdit.setText(refText);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textEdit);
		layout.addView(refEdit);
		// OK rebuilds the editor with the edited strings and the same reference; cancel leaves the
		// current editor untouched.
		new AlertDialog.Builder(this)
			.setTitle(R.string.Text_Edit)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, (dialog, which) ->
				showEditor(reference, textEdit.getText().toString(), refEdit.getText().toString()))
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	@Override
	public void onImageSaved(String filename, Uri uri)
	{
		Toast.makeText(this, getString(R.string.Image_Saved, filename), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onVideoSaved(String videoPath, Uri uri, String imagePath)
	{
		Toast.makeText(this, getString(R.string.Video_Saved, videoPath), Toast.LENGTH_LONG).show();
	}

	/** The screen shown: this activity. */
	public ui.TextOnImageHost getCurrentScreen() { return this; }
	/**
	 * A new Navigation on every call.
	 */
	public ui.Navigation getNavigation() { return new ui.Navigation(this); }

	public int getToolbarHeight()
	{
		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
		// Converts the theme's action bar height attribute to pixels for this screen.
		return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
	}

	public int getStatusBarHeight()
	{
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform has no status bar height resource.
		return id != 0 ? getResources().getDimensionPixelSize(id) : 0;
	}
}
