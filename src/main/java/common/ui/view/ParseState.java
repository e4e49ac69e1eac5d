/*
 * States of parseStyleTag's scanner: before the prefix, inside the tag, finished.
 */
package common.ui.view;

enum ParseState {
    READY, KWD_START, OK
}
