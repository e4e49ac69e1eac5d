/*
 * Outcome of a send: starts as OK with all flags false and no data; NetworkClient.sendRequest
 * reads the first element of response as a byte array.
 */
package common.apkinfo;

import common.util.KeyedList;

public class Result {
    public boolean complete;
    public boolean cancelled;
    public boolean retry;
    public ErrorCode code;
    public String message;
    public Object data;
    public KeyedList response;

    public Result() {
        complete = false;
        cancelled = false;
        retry = false;
        code = ErrorCode.OK;
        message = null;
        data = null;
        response = null;
    }

}
