/*
 * Four states a task or step can be in: ready, running, done or failed.
 */
package common.apkinfo;

/**
 * Lifecycle of a Task and its steps; both start at READY.
 */
public enum TaskRunState {
    READY,
    RUNNING,
    DONE,
    ERROR
}
