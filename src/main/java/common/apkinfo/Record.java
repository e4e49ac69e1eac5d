/*
 * A named, labelled entry with an optional key, tag and child list.
 */
package common.apkinfo;

import java.util.ArrayList;

public class Record {
    public String name;
    public String label;
    public String key;
    public boolean hidden;
    public Object tag;
    public ArrayList children;

    public Record() {
        name = null;
        label = null;
        key = null;
        hidden = false;
        tag = null;
        children = null;
    }

    /**
     * Equal when identical, or when both keys are non-null and match ignoring case; obj must be a
     * Record, since it is cast without a check.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {

            result = super.equals(obj);
            if (!result) {
                Record record = (Record) obj;
                String tag = record.key;

                result = this.key != null && tag != null && this.key.compareToIgnoreCase(tag) == 0;
            }
        }

        return result;
    }
}
