/*
 * TaskDispatcher moves START to WORKING and dispatches tasks only while the state is WORKING.
 */
package common.apkinfo;

public enum WorkerState {
    READY, START, WORKING
}
