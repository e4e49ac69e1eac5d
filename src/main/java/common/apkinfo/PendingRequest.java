/*
 * Records an outstanding request's id, name and creation time for NetworkClient; addPending
 * refreshes timestamp when the same id comes again.
 */
package common.apkinfo;

public class PendingRequest {
    final NetworkClient owner;
    public int requestId;
    public long timestamp;
    public String name;

    public PendingRequest(NetworkClient owner, int id, String name) {
        this.requestId = 0;
        this.timestamp = 0;
        this.owner = owner;
        requestId = id;
        this.name = name;
        timestamp = System.currentTimeMillis();
    }
}
