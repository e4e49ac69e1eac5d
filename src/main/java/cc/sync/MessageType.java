/*
 * Kinds of chat message payload: voice, text, picture, video, file and track.
 */
package cc.sync;

public enum MessageType {
	VOICE,
	TEXT,
	PICTURE,
	VIDEO,
	FILE,
	TRACK
}
