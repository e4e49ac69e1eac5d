/*
 * Which way a horizontal tab drag or stroke is heading.
 */
package cc.view;

enum ScrollDirection {
	Current,
	ToLeft,
	ToRight
}
