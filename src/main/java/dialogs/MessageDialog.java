/*
 * Turns a DialogSpec into an AlertDialog: title and message, a spinning progress bar for the
 * indeterminate style, and one button per requested DialogButton. Each click calls the spec's
 * listener with this wrapper and the button, reading the listener at click time so one set later
 * still gets the event.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import model.DialogButton;
import model.ProgressStyle;

/** An AlertDialog built from a DialogSpec; each button reports to the spec's listener. */
public class MessageDialog
{
	private final AlertDialog dialog;

	public MessageDialog(Context context, final DialogSpec spec)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(spec.getTitle())
			.setMessage(spec.getMessage());
		if (spec.getProgressStyle() == ProgressStyle.INDETERMINATE)
		{
			ProgressBar bar = new ProgressBar(context);
			bar.setIndeterminate(true);
			builder.setView(bar);
		}
		// YES and NO take the positive and negative slots; every other button uses the neutral
		// slot with a cancel label, so two such buttons share one slot and the later one wins.
		for (final DialogButton button : spec.getButtons())
		{
			DialogInterface.OnClickListener click = (d, which) ->
			{
				if (spec.getListener() != null)
					spec.getListener().onButtonClicked(this, button);
			};
			if (button == DialogButton.YES)
				builder.setPositiveButton(android.R.string.yes, click);
			else if (button == DialogButton.NO)
				builder.setNegativeButton(android.R.string.no, click);
			else
				builder.setNeutralButton(android.R.string.cancel, click);
		}
		// Built once here; show and dismiss act on this same dialog.
		dialog = builder.create();
	}

	public AlertDialog getDialog()
	{
		return dialog;
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
}
