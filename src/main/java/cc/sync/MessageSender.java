/*
 * Queues outgoing chat messages as record files named msg_<id>.dat under <dataDir>/sending and
 * uploads them from the worker thread. queueMessage writes the record, which holds the header
 * entries, fixed fields and the body as extra data. It may also write the body to a resource file
 * with a thumbnail, adds the id to the chat's "sending" list, and sets wakeRequested so the run
 * loop's wait ends early. transfer, called by SyncWorker.run, uploads each queued file over one
 * request handle. It deletes files that were sent and raises a per-file error count on failure.
 * channel, listener and the user directory are shared with other threads through lock.
 */
package cc.sync;

import android.util.Log;

import cc.jni.JNIMain;
import cc.ui.ThumbnailUtil;

import common.apkinfo.DateTime;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.ui.UiStyle;
import common.util.CrcUtil;
import common.util.IdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores outgoing messages in the "sending" directory and uploads them.
 */
public class MessageSender extends SyncWorker
{
    /**
     * Receives "SyncRightNow"="true" after each successful upload; it is read and written only
     * under lock because transfer runs on the worker thread.
     */
    protected ISyncService listener = null;

    public MessageSender()
    {
        // The sending directory is checked every 3 seconds between passes unless queueMessage
        // wakes the thread sooner.
        setInterval(3000);
    }

    public void setListener(ISyncService listener)
    {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * @see cc.sync.SyncWorker#transfer(long, long, int)
     */
    protected boolean transfer(long uid, long sid, int ver)
    {
        // Every path through the while loop ends in break, so it runs once per call and serves as
        // a block that can be left early while still reaching the handle release after it.
        try {
            int net = 0;
            while (uid != 0L) {
                String chnl = null;
                synchronized (lock) {
                    chnl = channel;
                }

                // At most 500 files are taken per pass; any others wait for a later pass.
                ArrayList files = new ArrayList(500);

                // 获取发送列表消息
                String outdir = null;
                String sdir = getDataDir();
                if (sdir != null) {
                    sdir = String.format("%s/%s", sdir, "sending");
                    File f = new File(sdir);
                    // If the sending directory cannot be created, the pass ends with nothing sent.
                    if (!f.exists()) {
                        f.mkdirs();
                        if (!f.exists()) {
                            Log.e(getClass().getSimpleName(), String.format("mkdirs : %s", sdir));
                            break;
                        }
                    }
                    outdir = sdir;
                    if (outdir != null) {
                        String[] names = f.list();
                        if (names != null) {
                            for (int i = 0; i < names.length; i++) {
                                String name = names[i];
                                // Only names of the form msg_*.dat are taken, which is the form
                                // queueMessage writes.
                                if (!name.startsWith("msg_")) {
                                    continue;
                                }
                                if (!name.endsWith(".dat")) {
                                    continue;
                                }
                                String sfn = String.format("%s/%s", sdir, name);
                                f = new File(sfn);
                                if (f.exists()) {
                                    files.add(name);
                                    if (files.size() >= 500) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                int count = files.size();
                if (count == 0) {
                    break;
                }
                // The network handle is created only once at least one file is found, and it is
                // released after the loop.
                if (net == 0) {
                    net = JNIMain.CreateRequestAlone(0);
                    if (net == 0) {
                        Log.w(getClass().getSimpleName(), "net error");
                        break;
                    }
                }

                ArrayList superIds = new ArrayList();
                long sid2 = 0L;
                for (int p = 0; p < count; p++) {
                    String fn = (String)files.get(p);
                    String sfn = String.format("%s/%s", sdir, fn);
                    File f = new File(sfn);
                    if (!f.exists()) {
                        continue;
                    }
                    RecordStore rs = new RecordStore(sfn, chnl);
                    // A record that fails to load is deleted, so an unreadable file is not retried
                    // on every pass.
                    if (!rs.load()) {
                        f.delete();
                        continue;
                    }
                    sid2 = ValueParser.parseLong(rs.getValue("SuperId"), 0L);

                    boolean ok = true;
                    // A file whose error count has reached 20 is not uploaded again and stays in
                    // the directory.
                    int cnt = ValueParser.parseInt(rs.getValue("Error"), 0);
                    if (cnt < 20) {
                        StringBuilder sb = new StringBuilder(1024);
                        // The CRC covers the same extra data that is passed to Upload, so the
                        // DataTotalCRC32 field matches the body that is sent.
                        int crc = CrcUtil.checksum(rs.getExtraData());
                        // Header fields are written as key="value" and joined by ';'. For example,
                        // sid=5 and ver=12 give SessionId64="5";Version="12"; together with the
                        // target, format and CRC fields.
                        String reqHead = String.format(""
                                + "Target=\"Resource.Upload\";"
                                + "DataFormat=\"Binary\";"
                                + "SessionId64=\"%d\";"
                                + "Version=\"%d\";"
                                + "DataTotalCRC32=\"%d\";"
                                + "",
                                sid,
                                ver,
                                crc
                        );
                        sb.append(reqHead);

                        int n = rs.size();
                        NamedValue e = null;

                        String chtp = "";

                        // Each record entry with a non-empty key and a non-null value is appended.
                        // Double quotes in the value become U+201C so they cannot end the quoted
                        // value early.
                        for (int i = 0; i < n ; i++) {

                            e = rs.getEntry(i);
                            if (e != null && e.key != null && e.key.length() > 0) {
                                String value = null;
                                if (e.value != null) {
                                    value = e.value.replace('"', '\u201C');
                                }
                                if (value != null) {
                                    sb.append(String.format("%s=\"%s\";", e.key, value));
                                }
                                if (e.matchesKey("ContentType")) {
                                    chtp = e.value;
                                    if (chtp != null) {
                                        int k = chtp.indexOf("::");
                                        if (k >= 0) {
                                            chtp = chtp.substring(k + 2);
                                        }
                                    }
                                }
                            }
                        }
                        String reply = JNIMain.Upload(
                            net,
                            false,
                            sb.toString(),
                            rs.getExtraData(),
                            8192
                        );

                        // There are three outcomes. A null reply is a failure, an empty reply is
                        // success, and a non-empty reply is a failure that is logged. In that last
                        // case a record without a SuperId is deleted at once, because there is no
                        // chat to report it to.
                        ok = (reply != null);
                        if (reply != null && reply.length() != 0) {
                            ok = false;
                            Log.w(getClass().getSimpleName(), reply);
                            if (sid2 == 0L) {
                                Log.w(getClass().getSimpleName(), String.format("%s : sid=0", fn));
                                f.delete();
                                continue;
                            }
                        }
                        if (!ok) {
                            // On failure the count is raised and saved. When it reaches 20, the
                            // record's SuperId is added to superIds once, so each chat is reported
                            // only once per pass.
                            cnt++;
                            rs.put("error", String.valueOf(cnt));
                            rs.save();
                            if (cnt >= 20) {
                                boolean added = false;
                                for (Iterator i = superIds.iterator(); i.hasNext();) {
                                    if (((Long)i.next()).longValue() == sid2) {
                                        added = true;
                                        break;
                                    }
                                }
                                if (!added) {
                                    superIds.add(Long.valueOf(sid2));
                                }
                            }
                            // A failed file stays in place and is tried again on a later pass.
                            continue;
                        }
                        // A file that was sent is removed so it is not uploaded again.
                        if (!f.delete()) {
                            Log.w(getClass().getSimpleName(), String.format("failed to delete '%s'", f.getAbsoluteFile()));
                        }

                        synchronized (lock) {
                            if (listener != null) {
                                listener.setProperty("SyncRightNow", "true");
                            }
                        }
                    }
                }
                // One ShowSendingMessage action is posted for each chat that had a message reach
                // the retry limit in this pass.
                if (superIds.size() > 0) {
                    for (Iterator i = superIds.iterator(); i.hasNext();) {
                        long sid3 = ((Long)i.next()).longValue();
                        String s = String.format("#action#notify.ShowSendingMessage#%d", sid3);
                        AppClient.mainActivity.postAction(8, s, 0L);
                    }
                }
                break;
            }
            if (net != 0) {
                JNIMain.ReleaseRequestAlone(net);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the file and queues its content as a message.
     */
    public boolean sendFile(long id, String chnl, String fn)
    {
        // A missing file or a read exception leaves data null, and false is returned without
        // queuing. The second argument is passed through to queueMessage as its header string.
        byte[] data = null;
        if (fn != null) {
            try {
                File f = new File(fn);
                if (f.exists()) {
                    FileInputStream fi = new FileInputStream(f);
                    data = new byte[fi.available()];
                    fi.read(data);
                    fi.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (data != null) ? queueMessage(id, chnl, data) : false;
    }

    /**
     * Saves a message to the sending directory and records it in the chat's sending list.
     */
    public boolean queueMessage(long id, String headers, byte[] data)
    {
        boolean ok = false;
        if (data != null) {
            try {
                // 当前操作的用户标识
                long uid = 0L, sid = 0L;
                String chnl = null;
                synchronized (lock) {
                    chnl = channel;
                    uid = userId;
                }

                // The header string is parsed only to find SuperId, which identifies the chat the
                // message belongs to.
                NamedValue items[] = TextUtils.parseItems(headers);
                sid = 0L;
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        NamedValue e = items[i];
                        if (e.matchesKey("SuperId")) {
                            sid = ValueParser.parseLong(e.value, 0L);
                            break;
                        }
                    }
                }

                // Without a logged-in user and a SuperId nothing is written, and false is
                // returned.
                if (uid == 0L || sid == 0L) {
                    Log.w(getClass().getSimpleName(), String.format("user=%d, super=%d", uid, sid));
                    return ok;
                }

                // 保存到文件
                String gid = null, outdir = null;
                if (sid != 0L) {
                    gid = "4";
                }
                // An id of 0 gets a generated one. It is built from the session's region_id (or a
                // fallback string when that is empty), gid and the user id.
                if (id == 0L && sid != 0L) {
                    String s = (String)AppClient.sessionStore.get("region_id");
                    if (s == null || s.length() == 0) {
                        s = "110000";
                    }
                    id = IdGenerator.generateId(null, s, gid, String.valueOf(uid));
                }
                String dataDir = getDataDir();
                String sdir = String.format("%s/%s", dataDir, "sending");
                File f = new File(sdir);
                if (!f.exists()) {
                    f.mkdirs();
                }
                outdir = sdir;
                // For example, id 42 gives <dataDir>/sending/msg_42.dat, a name that transfer's
                // filter accepts.
                String sfn = String.format("%s/msg_%d.dat", outdir, id);
                RecordStore rs = new RecordStore(sfn, chnl);
                // The header entries go in first, then the fixed fields for content, sender, id
                // and send time are added.
                rs.parseEntries(headers);
                rs.put("Content", String.valueOf(id));
                rs.put("Sender", String.valueOf(uid));
                rs.put("flow", "-1");
                rs.put("Id", String.valueOf(id));
                String s = DateTime.now().formatDateTime();
                rs.put("Sent", s);

                int n = rs.size();
                NamedValue e = null;
                String chtp = "";
                // Scans the entries for ContentType, keeping the part after the first "::" (for
                // example "x::PICTURE" gives "PICTURE"), and copies any ContentInfo value into
                // Info.
                for (int i = 0; i < n; i++) {
                    e = rs.getEntry(i);
                    if (e != null && e.key != null && e.key.length() > 0) {
                        if (e.matchesKey("ContentType")) {
                            chtp = e.value;
                            if (chtp != null) {
                                int k = chtp.indexOf("::");
                                if (k >= 0) {
                                    chtp = chtp.substring(k + 2);
                                }
                            }
                        } else if (e.matchesKey("ContentInfo")) {
                            rs.put("Info", e.value);
                        }
                    }
                }
                // short text is stored inline; anything else (including truncated long text) goes to a resource file
                String text = null;
                // TEXT bodies of up to 2000 bytes are decoded as GBK and stored inline as "Text".
                // Longer ones are decoded, cut to 1999 characters and re-encoded. Because text
                // stays null for them, they go to a resource file like any other body.
                if (chtp != null && chtp.equalsIgnoreCase("TEXT")) {
                    if (data != null && data.length > 2000) {
                        String truncated = new String(data, "GBK");
                        truncated = truncated.substring(0, Math.min(1999, truncated.length()));
                        data = truncated.getBytes("GBK");
                    } else {
                        text = new String(data, "GBK");
                    }
                }
                if (text == null) {
                    if (data != null) {
                        // The body is written to <tempDir>/<id>.res, the same name pattern
                        // ResourceDownloader uses for downloaded resources.
                        String fn = String.format("%s/%d.res", AppClient.tempDir, id);
                        FileOutputStream fo = new FileOutputStream(fn);
                        fo.write(data);
                        fo.flush();
                        fo.close();
                        // For PICTURE content, any old <id>.thumb is deleted and rebuilt from the
                        // .res file, and then both names are passed to the theme's demote.
                        if (chtp != null && chtp.equalsIgnoreCase("PICTURE")) {
                            String name = fn.trim();
                            int k = name.lastIndexOf('.');
                            if (k > 0) {
                                String fn2 = name.substring(0, k);
                                fn2 += ".thumb";
                                f = new File(fn2);
                                if (f.exists()) {
                                    f.delete();
                                }
                                ThumbnailUtil.createThumbnail(fn, fn2);
                            }

                            s = String.valueOf(id);
                            if (UiStyle.defaultTheme != null) {
                                UiStyle.defaultTheme.demote(s + ".thumb");
                                UiStyle.defaultTheme.demote(s + ".res");
                            }
                        }
                    }
                } else {
                    rs.put("Text", new String(data, "GBK"));
                }
                // Sent is set again so it holds the time after the resource and thumbnail files
                // were written.
                s = DateTime.now().formatDateTime();
                rs.put("Sent", s);

                // The body, possibly cut short, becomes the record's extra data. transfer later
                // uploads it and takes its CRC, and ok reflects whether the save succeeded.
                rs.setExtraData(data);
                ok = rs.save();

                // 记录发送消息列表
                String sids = "";
                // chat_<sid>.dat in the user directory keeps the chat's queued ids as a
                // comma-separated "sending" value.
                String sfn2 = String.format("%s/chat_%d.dat", dataDir, sid);
                RecordStore rs2 = new RecordStore(sfn2, chnl);
                if (rs2.load()) {
                    sids = rs2.getValue("sending");
                    sids = (sids == null) ? "" : sids.trim();
                }
                // The id is appended only if it is not already there, for example "7,9" plus 12
                // gives "7,9,12". The chat is told to show its sending messages only when the list
                // changes.
                if (!sids.contains(String.valueOf(id))) {
                    if (sids.length() > 0) {
                        sids += ",";
                    }
                    sids += String.valueOf(id);
                    rs2.put("sending", sids);
                    rs2.save();

                    s = String.format("#action#notify.ShowSendingMessage#%d", sid);
                    AppClient.mainActivity.postAction(8, s, 0L);
                }
                // A successful save cuts the worker's current wait short, so the new file is
                // uploaded on the next pass.
                wakeRequested = ok;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

}
