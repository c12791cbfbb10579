package model;

/** Buttons of a message dialog. */
public enum DialogButton
{
	YES, NO, CANCEL
}
