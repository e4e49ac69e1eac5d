/*
 * Status values that TaskInfo reports to callbacks; TaskWorker maps TaskRunState onto them.
 */
package common.apkinfo;

/**
 * 任务/项目状态
 */
public enum TaskState {
    RUNNING, DONE, ERROR
}
