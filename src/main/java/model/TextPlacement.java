package model;

/** Vertical placement of the text. */
public enum TextPlacement
{
	CENTER, NONE
}
