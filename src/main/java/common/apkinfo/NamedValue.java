/*
 * A string key and value pair; emptiness looks only at the value, and key matching ignores case
 * and is false when either side is null.
 */
package common.apkinfo;

public class NamedValue {
    public String key;
    public String value;

    public NamedValue() {
        key = null;
        value = null;
    }

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public boolean isEmpty() {
        return value == null || value.length() == 0;
    }


    public boolean matchesKey(String name) {
        return key != null && name != null && key.equalsIgnoreCase(name);
    }

    @Override
    public String toString() {
        return value;
    }
}
