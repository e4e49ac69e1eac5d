/*
 * Summary of a task: its name and a reference to the task, with count, size and priority starting
 * at 0.
 */
package common.apkinfo;

public class TaskInfo extends ResultStatus {
    final Task task;
    public String name;
    public int count;
    public int size;
    public int priority;

    public TaskInfo(Task task, String name) {
        this.name = null;
        this.count = 0;
        this.size = 0;
        this.priority = 0;
        this.task = task;
        this.name = name;
    }
}
