package common.apkinfo;

/**
 * Lifecycle of a Task and its steps; both start at READY.
 */
public enum TaskState2 {
    READY,
    RUNNING,
    DONE,
    ERROR
}
