/*
 * Enum with the values ADD, UPDATE and REMOVE and no behaviour.
 */
package map.view;

// ---------------------------------------------------------------------------
public enum MergeMode {
	ADD, UPDATE, REMOVE
}
