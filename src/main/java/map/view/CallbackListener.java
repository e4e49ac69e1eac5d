/*
 * Receives notifications, each carrying an untyped object, when one is added or removed.
 */
package map.view;

public interface CallbackListener {
    public void onAdded(Object roomObj);
    public void onRemoved(Object roomObj);
}
