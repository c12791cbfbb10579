package model;

/** Effect drawn behind the text. */
public enum TextEffect
{
	NONE, SHADOW, GLOW
}
