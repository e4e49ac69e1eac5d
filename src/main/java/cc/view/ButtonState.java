/*
 * Visual states of an input-bar button; DISABLE draws only the plain rounded background.
 */
package cc.view;

public enum ButtonState
{
	NORMAL,
	PRESSED,
	DISABLE;
}
