/*
 * An immutable pair of integer pixel coordinates, read through two getters.
 */
package util;

/** A point in pixels. */
public class Position
{
	private final int x, y;

	public Position(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX() { return x; }
	public int getY() { return y; }
}
