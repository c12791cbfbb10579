package model;

/** Unit of a text size or position. */
public enum SizeUnit
{
	PERCENT
}
