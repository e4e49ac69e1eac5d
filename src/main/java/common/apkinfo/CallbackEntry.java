/*
 * Holds a TaskCallback and its caller's token; TaskDispatcher and TaskWorker pass that token back
 * on every handle call.
 */
package common.apkinfo;

public class CallbackEntry {

    final NetworkClient manager;

    public TaskCallback listener;
    public Object token;

    public CallbackEntry(NetworkClient mgr, TaskCallback listener, Object token) {
        manager = mgr;
        this.listener = null;
        this.token = null;
        this.listener = listener;
        this.token = token;
    }

}
