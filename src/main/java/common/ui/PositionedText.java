/*
 * Pairs a text string with an x, y position, both starting at 0.
 */
package common.ui;

public class PositionedText
{
	public String text;
	public float x = 0;
	public float y = 0;
}
