package model;

/** Progress indicator of a dialog. */
public enum ProgressStyle
{
	INDETERMINATE
}
