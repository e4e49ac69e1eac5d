/*
 * Performs a form postback: it reads the page's postback values through the UI sender, sends them
 * to the server as a string-table request, and applies each returned field. Depending on the
 * field's key prefix, the value goes to a local store, a file or the form. create sends on the
 * caller's separate request handle, or on one created and released just for this call. Afterwards
 * it queues any returned actions on the router's listener with their delay. isInsideDir keeps
 * tempfile writes under the app's temp directory.
 */
package cc.sync;

import cc.jni.JNIMain;

import common.apkinfo.ActionItem;
import common.apkinfo.DataResult;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.apkinfo.ValueParser;
import common.util.CrcUtil;

import icar.app.ECM.HCXY.CCActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class PostbackRequestHandler implements HandlerFactory
{
    // 构造
    PostbackRequestHandler(ActionRouter router) {
        owner = router;
    }

    final ActionRouter owner;       // 主处理器

    @Override
    public Status create(String pageid, String target, String params, int createType, char sep, DelayedHandler progress, RequestSender uisender, Object data) {
        // Starts as NETWORK, so every break before a response arrives reports a network error.
        Status ret = new Status(ErrorCode.NETWORK);
        do
        {
            if(uisender == null) break;     // 没有界面Sender，无法继续
            // 显示请求中画面
            owner.listener.enqueue(15, 0, 0, null, 0);
            if(progress != null) 
                progress.enqueue(103, "连接服务器...", 0);
            // 从页面获取返回数据
            Result qret = uisender.send("Form.GetPostbackValues", 0, 0, pageid, 0, data);
            // Without the page's values nothing is sent and the status stays NETWORK.
            if(qret == null) 
                break;
            // 构造Postback请求字符串
            StringBuilder names = new StringBuilder(256);
            StringBuilder values = new StringBuilder(4096);
            // names and values stay in parallel: the first field is _params, holding the caller's
            // params, and every value, the last included, ends with sep. With params a, one
            // postback value x=1 and sep '|', names is _params,x and values is a|1|.
            names.append("_params");
            values.append(String.format("%s%c", params, sep));
            // 获取返回值并存入请求字符串
            NamedValue[] pbvs = (NamedValue[])qret.response.get("PostbackValues");
            if(pbvs != null) 
            for(NamedValue pbv : pbvs)
            {
                // names already holds _params, so every postback key gets a leading comma.
                if(names.length() > 0)
                    names.append(',');
                names.append(pbv.key);
                values.append(String.format("%s%c", pbv.value, sep));
            }
            // 构造请求字符串
            long sessionId = ValueParser.parseLongValue((String)AppClient.sessionStore.get("session_id"));
            // The header ends with sep and the values follow it, e.g.
            // Target="postback::T";…;Version="3";|a|1|. The session id is read from the session
            // store now, and is compared later to detect a change.
            String sreq = String.format("Target=\"postback::%s\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"%s\";Version=\"%d\";%c%s",
                target, sessionId, names.toString(), AppClient.versionCode, sep, values.toString());
            // 如果需要创建新的独立请求，创建它
            boolean makeAlone = false;
            // createType 0 means the caller supplied no handle, so one is made from a CRC of the
            // GBK bytes of target.pageid, with a null pageid becoming empty text.
            if(createType == 0) {
                int target_crc = 0;
                // If encoding fails the CRC stays 0 and a handle is still requested.
                try {
                    target_crc = CrcUtil.checksum(String.format("%s.%s", target, pageid == null ? "" : pageid).getBytes("GBK"));
                } catch(Exception ee) {}
                // 创建一个新的请求句柄
                createType = JNIMain.CreateRequestAlone(target_crc);
                // The flag ensures only a handle made here is released, right after sendRequest
                // and before any result check, so failure paths free it too.
                makeAlone = true;
            }
            // 执行请求
            DataResult areq = owner.sendRequest(createType, sreq, sep);
            // 如果需要，请求完成后释放请求句柄
            if(makeAlone)
                JNIMain.ReleaseRequestAlone(createType);
            // Both failure paths break before fields and actions are processed, so a failed
            // response changes nothing locally and only reports to progress.
            if(areq == null || areq.response == null) {
                // 不执行任何动作，Progress画面需要的话自己关闭
                ret.type = ErrorCode.NETWORK;
                if(progress != null) 
                    progress.enqueue(103, "网络错误！", 0);
                break;      // 请求失败时返回
            } else if(areq.response.status != ErrorCode.OK) {
                // The server's message becomes the status message, so callers can show why the
                // postback was rejected.
                ret.type = ErrorCode.INVALID_RESULT;
                ret.message = areq.message;         // 错误信息转换
                // 出现错误时，Progress画面上也显示一下
                if(progress != null) 
                    progress.enqueue(103, ret.message, 0);
                // 应答失败，跳出处理
                break;
            }
            // 该请求应答为字符串表
            if(areq.isStringTable())
            {
                // INVALID_RESULT is kept only for an empty field list; each processed field sets
                // OK.
                ret.type = ErrorCode.INVALID_RESULT;
                // 取得数据结果
                for(int i = 0; i < areq.response.fieldNames.length; i ++)
                {
                    // fieldNames[i] pairs with strings.get(i); the key keeps its case for storage,
                    // while test is lowercased only for the prefix checks.
                    String key = areq.response.fieldNames[i];
                    String test = (key != null ? key.toLowerCase() : "");
                    String value = areq.response.strings.get(i);
                    // Cache keys are checked first, so a cache key that also carries a known
                    // prefix never reaches the prefix branches.
                    if(FileCache.isCacheKey(key)) {
                        // 将该缓存数据写入对应的文件
                        FileCache.writeCached(key, value, false, null, false);
                    } else if(test.startsWith("tempfile:")) {
                        // 该数据为临时文件数据，写入指定临时文件路径
                        String tfile = key.substring(9);
                        // tfile drops the 9-character tempfile: prefix, so tempfile:a.txt gives
                        // a.txt; a null value writes nothing.
                        if(value != null) {
                            String tempFile = String.format("%s/%s", AppClient.tempDir, tfile);
                            try {
                                // Names such as ../x that resolve outside tempDir fail this check
                                // and are skipped silently.
                                if(isInsideDir(String.format("%s/", AppClient.tempDir), tempFile)) {
                                    // Content is written as GBK bytes and replaces any existing
                                    // file of that name.
                                    byte[] tdata = value.getBytes("GBK");
                                    FileOutputStream os = new FileOutputStream(tempFile);
                                    os.write(tdata);
                                    os.flush();
                                    os.close();
                                }
                            } catch(Exception se) { se.printStackTrace(); }
                        }
                    } else if(test.startsWith("application:")) {
                        // 该变量为Application级变量，存放的时候不加前缀
                        key = key.substring(12);
                        // application: is 12 characters; the key Clear empties the store when the
                        // value is all (any case), otherwise it removes the single key the value
                        // names.
                        if(key.equalsIgnoreCase("Clear")) {
                            if(value.equalsIgnoreCase("all"))
                                AppClient.appStore.clear();        // Clear所有
                            else
                                AppClient.appStore.remove(value);  // 指定关键字Remove
                        } else
                            AppClient.appStore.put(key, value);    // 改存key
                    } else if(test.startsWith("session:")) {
                        // 该变量为Session级变量，存放的时候不加前缀
                        boolean chgsess64 = false;
                        // session: is 8 characters, and Clear behaves as for the application
                        // store.
                        key = key.substring(8);
                        if(key.equalsIgnoreCase("Clear")) {
                            // Clearing everything drops the stored session_id, so it counts as a
                            // session change.
                            if(value.equalsIgnoreCase("all")) {
                                AppClient.sessionStore.clear();    // Clear所有
                                // 原版SessionId64将被清空
                                chgsess64 = true;
                            } else
                                AppClient.sessionStore.remove(value);  // 指定关键字Remove
                        } else
                            AppClient.sessionStore.put(key, value);    // 改存key
                        // 检查本次SessionId64有没有被变更
                        if(key.equalsIgnoreCase("session_id"))
                            chgsess64 = (sessionId != ValueParser.parseLongValue(value));
                        // A returned session_id counts as changed only when it parses to a
                        // different number than the id sent: sent 5, returned "5" is no change,
                        // "6" is.
                        if(chgsess64) {
                            try {
                                // 变更SessionId64，必须通知到同步层去
                                if(CCActivity.syncClient != null) {
                                    // The sync service is reached through its binder and told via
                                    // the UserSessionChanged property; any failure is printed and
                                    // the remaining fields are still applied.
                                    ISyncService snc = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
                                    if(snc != null)
                                        snc.setProperty("UserSessionChanged", "true");
                                }
                            } catch(Exception ce) { ce.printStackTrace(); }
                        }
                    } else if(test.startsWith("value:")) {
                        // 设置表单值
                        key = key.substring(6);
                        // value: is 6 characters; the rest names a form value set via
                        // Form.SetFormValue, while unprefixed keys go to Form.SetViewValue.
                        uisender.send("Form.SetFormValue", 0, 0, new NamedValue(key, value), 0, data);
                    } else {
                        // 普通表单项直接设置值
                        uisender.send("Form.SetViewValue", 0, 0, new NamedValue(key, value), 0, data);
                    }
                    ret.type = ErrorCode.OK;
                }
            }
            // 如果返回有执行语句，就处理一下
            if(areq.response.action != null)
            {
                // Actions are queued whether or not the response was a string table, but never
                // after either failure break.
                ActionItem[] items = ActionItem.parseArray(areq.response.action);
                if(items != null && owner.listener != null)
                {
                    for(ActionItem item : items)
                    {
                        String sdel = item.getAttribute("delay");
                        // Each item is queued in array order with its own delay attribute as the
                        // delay, 0 being the fallback.
                        long idel = ValueParser.parseLong(sdel, 0L);
                        owner.listener.enqueue(30, 0, 0, item, idel);
                    }
                }
            }
        } while(false);
        return ret;
    }

    // 判断文件路径是否位于指定目录之下
    private static boolean isInsideDir(String dir, String path) throws IOException {
        // Both paths are made canonical, resolving .. and any symbolic links that exist, before
        // comparing.
        String base = new File(dir).getCanonicalPath();
        String full = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling directory from matching: base /data/temp becomes
        // /data/temp/, so /data/temp2/a fails.
        if(!base.endsWith(File.separator))
            base = base + File.separator;
        // The directory itself also fails, since /data/temp does not start with /data/temp/.
        return full.startsWith(base);
    }
}
