package model;

/** Horizontal alignment of the text. */
public enum TextAlignment
{
	LEFT, CENTER, RIGHT
}
