/*
 * Background thread that hands the NetworkClient queue to TaskWorker threads. Under manager.lock
 * it reads running and state, moving START to WORKING. It then claims the first READY task and
 * starts workers for it. It polls every 500 ms until the task is DONE or ERROR or ten minutes
 * pass. Finished and timed-out tasks leave the queue, callbacks hear about timeouts, and a true
 * running flag ends the thread.
 */
package common.apkinfo;

import android.util.Log;

class TaskDispatcher extends Thread {
    final NetworkClient manager;

    public TaskDispatcher(NetworkClient mgr) {
        super();
        manager = mgr;
        // Priority 3 is below Thread.NORM_PRIORITY, which is 5.
        setPriority(3);
    }

    @Override
    public void run() {
        boolean running = false;
        boolean working = false;
        while (true) {
            synchronized (manager.lock) {
                running = manager.running;
                if (manager.state == WorkerState.START)
                    manager.state = WorkerState.WORKING;
                working = (manager.state == WorkerState.WORKING);
            }
            // When not WORKING, or once running is set, the thread sleeps in timeoutMs steps. It
            // exits if running becomes true, or re-checks state if state returns to START.
            if (!working || running) {
                for (;;) {
                    synchronized (manager.lock) {
                        running = manager.running;
                        if (running) {
                            break;
                        } else if (manager.state == WorkerState.START) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(manager.timeoutMs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (running)
                    break;
                continue;
            }
            try {
                // 等待处理
                int capacity = 0;
                Task task = null;
                synchronized (manager.lock) {
                    capacity = manager.maxRetries;
                    for (Object obj : manager.queue) {
                        Task item = (Task) obj;
                        if (item.state == TaskRunState.READY) {
                            item.state = TaskRunState.RUNNING;
                            // Marking the queue entry RUNNING stops later passes from picking it
                            // again; the dispatcher keeps a copy, and workers update the queue
                            // entry.
                            task = new Task(item);
                            break;
                        }
                    }
                }
                if (task != null) {
                    TaskInfo info = task.snapshot();
                    long timeStart = 0, timeEnd = 0;
                    // Threads started are min(steps, maxRetries), e.g. 5 steps with maxRetries 3
                    // starts 3. With 0, nothing starts and the task stays RUNNING in the queue.
                    capacity = Math.min(task.steps.size(), capacity);
                    if (capacity > 0) {
                        for (int i = 0; i < capacity; i++)
                            new TaskWorker(manager, task.name).start();
                        timeStart = System.currentTimeMillis();
                        timeEnd = timeStart;
                        Log.w(getClass().getSimpleName(), String.format("%s started %d threads...",
                                task.name, capacity));
                        boolean done = false, error = false;
                        while (true) {
                            synchronized (manager.lock) {
                                for (int i = 0, count = manager.queue.size(); i < count; i++) {
                                    Task tItem = (Task) manager.queue.get(i);
                                    if (tItem.name.equalsIgnoreCase(task.name)) {
                                        // Tasks are matched by name without regard to case; the
                                        // first match decides, and it is removed once DONE or
                                        // ERROR.
                                        done = (tItem.state == TaskRunState.DONE);
                                        error = (tItem.state == TaskRunState.ERROR);
                                        if (done || error)
                                            manager.queue.remove(i);
                                        break;
                                    }
                                }
                            }
                            if (done || error) {
                                break;
                            } else {
                                timeEnd = System.currentTimeMillis();
                                // 10 * 60 * 1000 = 600000 ms, measured from when the workers
                                // started.
                                if (timeEnd - timeStart > 10 * 60 * 1000) {
                                    // 疑似超时
                                    Log.e(getClass().getSimpleName(), String.format("%s timeout",
                                            task.name));
                                    if (manager.callbacks.size() > 0) {
                                        info.setCode(ErrorCode.TIMEOUT);
                                        info.status = TaskState.ERROR;
                                        for (Object obj : manager.callbacks) {
                                            CallbackEntry ce = (CallbackEntry) obj;
                                            // Listeners get a null item plus the snapshot; one
                                            // returning false stops the listeners after it.
                                            if (!ce.listener.handle(null, info, ce.token))
                                                break;
                                        }
                                    }
                                    // The timed-out task leaves the queue; its started worker
                                    // threads are not stopped here.
                                    synchronized (manager.lock) {
                                        for (int i = 0, count = manager.queue.size(); i < count; i++) {
                                            Task tItem = (Task) manager.queue.get(i);
                                            if (tItem.name.equalsIgnoreCase(task.name)) {
                                                manager.queue.remove(i);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    Thread.sleep(500);
                                }
                            }
                        }
                        Log.w(getClass().getSimpleName(), String.format("%s spent %d ms", task.name,
                                timeEnd - timeStart));
                    }
                } else {
                    // No READY task was found, so the thread waits timeoutMs before scanning
                    // again.
                    Thread.sleep(manager.timeoutMs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
