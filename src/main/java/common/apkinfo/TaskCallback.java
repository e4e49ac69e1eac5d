/*
 * Receives a step, a task summary and caller-supplied data.
 */
package common.apkinfo;

public interface TaskCallback {
    boolean handle(TaskItem step, TaskInfo task, Object userData);
}
