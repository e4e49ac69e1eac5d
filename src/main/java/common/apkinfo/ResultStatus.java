/*
 * Holds a task's state, error code and message; a code given without a message gets its text from
 * ErrorMessages.messageFor.
 */
package common.apkinfo;

public class ResultStatus {

    public TaskState status = TaskState.RUNNING;
    public ErrorCode code = ErrorCode.UNKNOWN;
    public String message = null;

    public void setCode(ErrorCode code) {
        setCodeAndMessage(code, null);
    }

    public void setCodeAndMessage(ErrorCode code, String msg) {
        this.code = code;
        if (msg == null || msg.length() <= 0)
            msg = ErrorMessages.messageFor(code);
        message = msg;
    }

}
