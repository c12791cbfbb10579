package model;

/** Where a background image is read from. */
public enum ImageSource
{
	ASSETS, STORAGE
}
