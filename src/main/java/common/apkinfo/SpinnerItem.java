/*
 * Label and value pair for a spinner; toString returns the label, so anything that renders items
 * through toString shows only the label.
 */
package common.apkinfo;

/**
 * Spinner entry: the label is shown, the value is what the selection stands for.
 */
public class SpinnerItem {
    public String label;
    public String value;

    public SpinnerItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
