package cc.sync;

import android.util.Log;

import cc.jni.JNIMain;
import cc.ui.ThumbnailUtil;

import common.apkinfo.ActionItem;
import common.apkinfo.ApiResponse;
import common.apkinfo.ErrorCode;
import common.ui.UiStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Downloads queued resources into the temp directory.
 */
public class ResourceDownloader extends SyncWorker
{
    protected String target = null;
    protected ArrayList pending = new ArrayList(100);

    public ResourceDownloader()
    {
        interval = 10000L;
    }

    public void setTarget(String target)
    {
        synchronized (lock) {
            this.target = target;
        }
    }

    /**
     * Queues a resource id; returns false if it is zero or already queued.
     */
    public boolean enqueue(long id)
    {
        boolean found;
        if (id != 0L) {
            synchronized (lock) {
                found = false;
                for (Iterator i = pending.iterator(); i.hasNext();) {
                    if (((QueueEntry)i.next()).id == id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pending.add(new QueueEntry(this, id));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see cc.sync.SyncWorker#transfer(long, long, int)
     */
    protected boolean transfer(long uid, long sid, int ver)
    {
        int net = 0;
        try {
            for (;;) {
                String t = null;
                long id = 0L;
                synchronized (lock) {
                    if (pending.size() > 0) {
                        t = this.target;
                        QueueEntry entry = (QueueEntry)pending.get(0);
                        if (entry.id == 0L) {
                            pending.remove(0);
                        } else {
                            id = entry.id;
                        }
                    }
                }
                if (id == 0L) {
                    break;
                }
                String fn = String.format("%s/%d.res", AppClient.tempDir, id);
                boolean ok = true, done2 = false;
                File f = new File(fn);
                if (f.exists()) {
                    done2 = false;
                } else if (net == 0 && (net = JNIMain.CreateRequestAlone(0)) == 0) {
                    ok = false;
                    Log.w(getClass().getSimpleName(), "net created error");
                } else {
                    long tm = System.currentTimeMillis();
                    String theRequest = String.format(""
                        + "Target=\"Resource.Download\";"
                        + "SessionId64=\"%d\";"
                        + "DataFormat=\"StringTable\";"
                        + "FieldNames=\"DataID,DataType,DataBlockOffset,DataBlockSize,DataBlockCRC32\";"
                        + "Version=\"%d\";"
                        + "%c%s%c%s%c%d%c%d%c%d%c"
                        + "",
                        sid, ver, '\u0001', String.format("guid:%d", id), '\u0001', "res", '\u0001', 0, '\u0001', -1, '\u0001', 0, '\u0001');
                    byte[] buf = JNIMain.RequestAlone(
                        net,
                        theRequest.getBytes("GBK"),
                        '\u0001'
                    );
                    Log.w(getClass().getSimpleName(), String.format("%d, %dms", id, System.currentTimeMillis() - tm));
                    if (buf == null) {
                        ok = false;
                    } else if (buf.length == 0) {
                        ok = false;
                    } else {
                        ApiResponse resp = new ApiResponse(buf, "GBK");
                        if (!resp.isParsed()) {
                            ok = false;
                        } else if (resp.status != ErrorCode.OK) {
                            ok = false;
                        } else if (resp.binaryData == null) {
                            ok = false;
                        } else if (resp.binaryData.length == 0) {
                            ok = false;
                        } else {
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(resp.binaryData);
                            fo.flush();
                            fo.close();

                            try {
                                String name = fn.trim();
                                int k = name.lastIndexOf('.');
                                if (k > 0) {
                                    String fn2 = name.substring(0, k);
                                    fn2 += ".thumb";
                                    f = new File(fn2);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    done2 = ThumbnailUtil.createThumbnail(fn, fn2);
                                }
                                String fnn = String.valueOf(id);
                                k = fnn.indexOf(':');
                                if (k > 0) {
                                    fnn = fnn.substring(k + 1, fnn.length() - 4);
                                }

                                if (UiStyle.defaultTheme != null) {
                                    UiStyle.defaultTheme.demote(fnn + ".thumb");
                                    UiStyle.defaultTheme.demote(fnn + ".res");
                                    ok = true;
                                }

                            } catch (Exception ex) {
                                // ignore
                            }

                        }
                    }
                }

                // drop the entry on success or after too many retries
                synchronized (lock) {
                    t = this.target;
                    QueueEntry entry = null;
                    for (int i = 0; i < pending.size(); i++) {
                        entry = (QueueEntry)pending.get(i);
                        if (entry.id != id) {
                            entry = null;
                        } else {
                            break;
                        }
                    }
                    if (entry != null) {
                        if (!ok) {
                            if (entry.retries++ >= 3) {
                                pending.remove(entry);
                            }
                        } else {
                            pending.remove(entry);
                        }
                    }
                }

                if (ok) {
                    if (t != null && t.length() > 0) {
                        t = String.format("%s::#action#notify.ResourceDone#%d", t, id);
                        AppClient.mainActivity.postAction(8, t, 0L);
                    }

                    if (done2) {
                        ActionItem item = new ActionItem(null, "Msg.RefreshChatsList", "form_chat::ContentView", null);
                        AppClient.mainActivity.postAction(30, item, 0L);
                    }
                    AppClient.mainActivity.postAction(9, null, 100L);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (net != 0) {
            JNIMain.ReleaseRequestAlone(net);
        }
        return true;
    }

}
