/*
 * Transport that NetworkClient calls for each outgoing send.
 */
package common.apkinfo;

public interface RequestSender {

    Result send(String action, int type, long id, Object data, long timeout, Object context);

}
