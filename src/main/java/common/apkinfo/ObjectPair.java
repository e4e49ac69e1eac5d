/*
 * Holds two untyped objects; matches ignores case when the argument is a String, and then first
 * must also be a String or the cast throws.
 */
package common.apkinfo;

public class ObjectPair {
    public Object first;
    public Object second;

    public ObjectPair() {
        first = null;
        second = null;
    }

    public ObjectPair(Object obj1, Object obj2) {
        first = obj1;
        second = obj2;
    }

    public boolean matches(Object other) {
        boolean matched =
                this.first != null && other != null && (other.getClass() == String.class ?
                        ((String) this.first).equalsIgnoreCase(((String) other)) : this.first.equals(other));

        return matched;
    }

}
