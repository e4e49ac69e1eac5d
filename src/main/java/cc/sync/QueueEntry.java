package cc.sync;

/**
 * A queued resource download with its retry count.
 */
public class QueueEntry
{
    /**
     * Back reference to the downloader that queued this entry; set once at construction.
     */
    final ResourceDownloader owner;
    public long id = 0;
    public int retries = 0;

    public QueueEntry(ResourceDownloader owner, long id)
    {
        super();
        this.owner = owner;
        this.id = id;
    }

}
