/*
 * Settings holder that a MessageDialog reads when it is built: title and message are fixed, while
 * progress style, buttons and listener can be set afterwards.
 */
package dialogs;

import java.util.EnumSet;

import model.DialogButton;
import model.ProgressStyle;

/** What a message dialog shows: title, message, optional progress bar, buttons and listener. */
public class DialogSpec
{
	private final String title;
	private final String message;
	/**
	 * Null shows no progress bar; only INDETERMINATE adds one in MessageDialog.
	 */
	private ProgressStyle progressStyle;
	/**
	 * Starts empty, so a dialog has no buttons until setButtons is called.
	 */
	private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
	/**
	 * May stay null; button clicks are then ignored.
	 */
	private DialogListener listener;

	public DialogSpec(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public ProgressStyle getProgressStyle()
	{
		return progressStyle;
	}

	public void setProgressStyle(ProgressStyle progressStyle)
	{
		this.progressStyle = progressStyle;
	}

	public EnumSet<DialogButton> getButtons()
	{
		return buttons;
	}

	public void setButtons(EnumSet<DialogButton> buttons)
	{
		this.buttons = buttons;
	}

	public DialogListener getListener()
	{
		return listener;
	}

	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}
}
