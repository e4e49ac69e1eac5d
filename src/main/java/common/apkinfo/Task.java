/*
 * A named, ordered list of TaskItem steps with a run state. Steps are numbered from 1 in the order
 * added and each refers back to its Task; copying a task copies every step into new items bound to
 * the copy, sharing their payload objects.
 */
package common.apkinfo;

import java.util.ArrayList;

public class Task {

    protected ArrayList steps;
    protected TaskRunState state;
    protected String name;


    public Task(Task task2) {
        steps = new ArrayList(4);
        state = TaskRunState.READY;

        if (task2 != null) {
            copyFrom(task2);
        }
    }

    public Task(String name) {
        steps = new ArrayList(4);
        state = TaskRunState.READY;
        this.name = name;
    }

    public TaskInfo snapshot() {
        return new TaskInfo(this, name);
    }

    public TaskItem addStep(Object payload) {
        return addStep(payload, -1);
    }

    /**
     * Index is the step count plus one, so the first step gets 1; retries stays at the TaskItem
     * default of 1 unless a positive value is passed, which is why addStep(payload) passes -1.
     */
    public TaskItem addStep(Object data, int retries) {
        TaskItem step = new TaskItem(this, name, steps.size() + 1, data);
        if (retries > 0) {
            step.retries = retries;
        }
        steps.add(step);

        return step;
    }


    public void copyFrom(Task task2) {
        if (task2 != null) {
            this.name = task2.name;

            this.steps = new ArrayList(task2.steps.size());

            for (TaskItem item2 : (ArrayList<TaskItem>) task2.steps) {
                TaskItem task = new TaskItem(this, item2);
                this.steps.add(task);
            }

            this.state = task2.state;
        }
    }


    /**
     * The copy is bound to this task but not added to steps.
     */
    public TaskItem copyStep(TaskItem step) {
        return new TaskItem(this, step);
    }

    /**
     * Only the first step with a matching index is changed; a negative retries leaves its count as
     * it was.
     */
    boolean updateStep(int index, TaskRunState state, int retries) {

        boolean updated = false;
        for (TaskItem item : (ArrayList<TaskItem>) steps) {

            if (item.index != index) {
                continue;
            }

            item.state = state;
            if (retries >= 0) {
                item.retries = retries;
            }
            break;
        }

        return updated;
    }
}
