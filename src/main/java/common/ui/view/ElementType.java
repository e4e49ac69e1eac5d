/*
 * Kinds of view elements, from shapes and text to inputs, media capture and buttons, with UNKNOWN
 * first.
 */
package common.ui.view;

/**
 * Kinds of view elements.
 */
public enum ElementType
{
	UNKNOWN,
	KEYWORDS,
	HLINE,
	TEXT,
	RECT,
	PICTURE,
	POINTER,
	VIEW,
	EDIT,
	DATE,
	DROPLIST,
	MESSAGE,
	TEXTSECTION,
	TETRAGON,
	POLYGON,
	POINTS,
	LINES,
	SECTOR,
	FILE,
	VOICERECORDER,
	CAMERA,
	SLIDER,
	BUTTON
}
