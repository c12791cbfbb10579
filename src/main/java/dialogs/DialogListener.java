package dialogs;

/** Told which button of a message dialog was pressed. */
public interface DialogListener
{
	void onButtonClicked(MessageDialog dialog, model.DialogButton button);
}
