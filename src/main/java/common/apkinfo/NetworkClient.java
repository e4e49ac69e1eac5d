/*
 * Abstract base for a client that queues named Tasks, sends requests through a pluggable
 * RequestSender and tracks outstanding request ids so they can be cancelled. The constructor
 * creates and starts a TaskDispatcher on this instance, and subclasses supply processStep. Queue,
 * sender, callbacks and worker state are guarded by lock, while the pending list is guarded
 * separately by pendingLock.
 */
package common.apkinfo;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class NetworkClient {

    /**
     * Raw list of Task objects, kept free of duplicate names by addTask.
     */
    protected ArrayList queue;
    protected String errorMessage;
    public Object lock;
    protected long lastSent;
    protected long lastReceived;
    protected int failures;
    public RequestSender sender;
    public Object userData;
    protected ArrayList callbacks;
    protected boolean running;
    protected WorkerState state;
    protected int timeoutMs;
    protected int maxRetries;
    protected Object pendingLock;
    /**
     * PendingRequest entries with non-zero request ids; id 0 is never stored.
     */
    protected ArrayList pending;

    /**
     * The argument replaces the 0 set just above. The dispatcher is started here, before any
     * subclass constructor body runs.
     */
    public NetworkClient(int failures) {
        this.queue = new ArrayList(100);
        this.errorMessage = null;
        this.lock = new Object();
        this.lastSent = 0;
        this.lastReceived = 0;
        this.failures = 0;
        this.sender = null;
        this.userData = null;
        this.callbacks = new ArrayList(2);
        this.running = false;
        this.state = WorkerState.READY;
        this.timeoutMs = 3000;
        this.maxRetries = 5;
        this.pendingLock = new Object();
        this.pending = new ArrayList(10);

        this.failures = failures;

        TaskDispatcher dispatcher = new TaskDispatcher(this);
        dispatcher.start();
    }

    protected abstract boolean processStep(TaskItem step, int operation, char index);

    /**
     * Returns null when no sender is set, otherwise a DataResult whose fields say what happened.
     * The method string is sent as GBK bytes under action "RequestS", with arg1 as the type and
     * the char widened to the long id. A null first response element gives the same text
     * ErrorMessages has for NETWORK, an empty one counts as loaded, and other bytes are parsed as
     * GBK: unparsed gives the INVALID_DATA text, a non-OK status gives errorString or "Error =
     * <status>", and OK sets valid. An exception leaves the DataResult as far as it got.
     */
    protected DataResult sendRequest(int arg1, String method, char url2) {
        DataResult result = null;

        if (sender != null) {
            try {
                result = new DataResult();
                Result r = sender.send("RequestS", arg1, url2, method.getBytes("GBK"), 0, userData);

                if (r != null && r.response != null) {
                    byte[] data = (byte[]) r.response.getAt(0);

                    if (data == null) {
                        result.message = "网络错误";
                    } else if (data.length == 0) {
                        result.message = "";
                        result.loaded = true;
                    } else {
                        result.response = new ApiResponse(data, "GBK");
                        if (!result.response.isParsed()) {
                            result.message = "无效的数据";
                        } else if (result.response.status != ErrorCode.OK) {
                            String errorMsg = null;
                            if (result.response.errorString != null && result.response.errorString.length() > 0) {
                                errorMsg = result.response.errorString;
                            } else {
                                errorMsg = String.format("Error = %s", result.response.status);
                            }

                            result.message = errorMsg;
                        } else {
                            result.valid = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setSender(RequestSender sender, Object userData) {
        synchronized (lock) {
            this.sender = sender;
            this.userData = userData;
        }
    }

    /**
     * Null callbacks are ignored; each registration adds a new CallbackEntry, so registering the
     * same callback twice keeps both.
     */
    public void addCallback(TaskCallback callback, Object userData) {
        synchronized (lock) {
            if (callback != null) {
                callbacks.add(new CallbackEntry(this, callback, userData));
            }
        }
    }

    /**
     * Removes the first entry with this id; id 0 is never looked up.
     */
    protected boolean removePending(int id) {
        boolean result;
        if (id != 0) {
            synchronized (pendingLock) {
                int count = pending.size();
                for (int i = 0; i < count; ++i) {
                    PendingRequest item = (PendingRequest) pending.get(i);
                    if (item.requestId == id) {
                        pending.remove(i);
                        return true;
                    }
                }
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A repeated id refreshes the existing entry's timestamp instead of adding a second one; true
     * for any non-zero id, false for 0.
     */
    protected boolean addPending(int id, String name) {
        boolean result;
        if (id != 0) {
            synchronized (pendingLock) {
                boolean found = false;
                Iterator iterator = this.pending.iterator();

                while (iterator.hasNext()) {
                    PendingRequest item = (PendingRequest) iterator.next();
                    if (item.requestId == id) {
                        item.timestamp = System.currentTimeMillis();
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    pending.add(new PendingRequest(this, id, name));
                }
            }
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A task whose name equals a queued task's name, ignoring case, is not added; insert puts a
     * new task at the head instead of the tail.
     */
    public boolean addTask(Task task, boolean insert) {
        synchronized (lock) {
            boolean exist = false;
            Iterator iterator = this.queue.iterator();

            while (iterator.hasNext()) {
                Task item = (Task) iterator.next();
                if (item.name.equalsIgnoreCase(task.name)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                if (insert) {
                    queue.add(0, task);
                } else {
                    queue.add(task);
                }
            }

            exist = false;
            return exist;
        }
    }


    /**
     * Sends "RequestS2" for each pending id, then empties the list; if a send throws, the loop
     * stops there and the list is left as it is. Nothing happens without a sender.
     */
    public void shutdown() {
        try {
            if (sender != null) {
                synchronized (pendingLock) {

                    for (PendingRequest item : (ArrayList<PendingRequest>) pending) {
                        Log.w(NetworkClient.this.getClass().getSimpleName(), String.format("ShutdownNet : %s.%d", item.name, item.requestId));

                        sender.send("RequestS2", item.requestId, 0, null, 0, userData);
                    }

                    pending.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches entries whose whole name equals the argument, ignoring case; each match is sent
     * "RequestS2" and removed. Nothing is cancelled without a sender.
     */
    public boolean cancelPending(String prefix) {
        boolean result = false;
        if (prefix != null) {
            synchronized (pendingLock) {

                if (sender != null) {

                    for (int i = 0; i < pending.size(); i++) {
                        PendingRequest item = (PendingRequest) pending.get(i);
                        if (item.name != null && item.name.equalsIgnoreCase(prefix)) {
                            Log.w(NetworkClient.this.getClass().getSimpleName(), String.format("ShutdownNet : %s.%d", item.name, item.requestId));
                            sender.send("RequestS2", item.requestId, 0, null, 0, userData);
                            pending.remove(i);
                            result = true;
                            // Steps back after a removal so the entry that shifted into index i is
                            // checked too.
                            i -= 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Moves the worker state from READY to START once; later calls, or calls in any other state,
     * return false.
     */
    public boolean start2() {
        boolean result = false;
        synchronized (lock) {
            if (state == WorkerState.READY) {
                state = WorkerState.START;
                result = true;
            }
        }

        return result;
    }


}
