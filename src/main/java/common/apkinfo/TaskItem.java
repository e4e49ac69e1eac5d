/*
 * One step of a Task, carrying a payload, a result, a run state and a retry count that starts at
 * 1. Copies take every field except result and the owning task, which the copy gets from its
 * constructor.
 */
package common.apkinfo;

public class TaskItem {

    final Task task;
    protected String label;
    protected TaskRunState state;
    protected Object payload;
    protected Object result;
    protected int retries;
    protected String name;
    protected int index;


    public TaskItem(Task task, TaskItem step2) {
        this.state = TaskRunState.READY;
        this.payload = null;
        this.result = null;
        this.retries = 1;
        this.task = task;

        copyFrom(step2);
    }


    public TaskItem(Task task, String name, int index, Object payload) {
        this.state = TaskRunState.READY;
        this.payload = null;
        this.result = null;
        this.retries = 1;
        this.task = task;

        this.name = name;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Subtracts the given amount and clamps at 0, returning what is left: with 1 retry,
     * consumeRetry(1) and consumeRetry(5) both give 0.
     */
    public int consumeRetry(int defVal) {
        retries -= defVal;

        if (retries < 0) {
            retries = 0;
        }

        return retries;
    }

    /**
     * Uses the step's name, which Task.addStep sets to the task's name.
     */
    public TaskInfo toInfo() {
        return new TaskInfo(task, name);
    }

    public void copyFrom(TaskItem step2) {
        if (step2 != null) {
            this.name = step2.name;
            this.index = step2.index;
            this.state = step2.state;
            this.payload = step2.payload;
            this.label = step2.label;
            this.retries = step2.retries;
        }
    }

    public void setState(TaskRunState state) {
        this.state = state;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    public Object getResult() {
        return result;
    }
}
