/*
 * Loads one record store per valid chat of the signed-in user and returns them as "ChatFiles". The
 * chat ids come from the sync service setting "ValidChatsIdsStr", reached over the binder of
 * CCActivity.syncClient, and each store is read from <tempDir>/<userId>/chat_<id>.dat.
 */
package cc.sync;

import android.os.RemoteException;
import android.util.Log;

import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;

import java.io.File;
import java.util.ArrayList;

class ChatFilesListAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		// Stores that load go here; the array is built only after all ids are tried.
		ArrayList stores = new ArrayList(100);
		// A missing or unparsable user_guid gives 0, which skips everything and leaves response
		// unset.
		long selfId = ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0L);
		if (selfId != 0L) {
			String userTempPath = String.format("%s/%d", AppClient.tempDir, Long.valueOf(selfId));
			File dir = new File(userTempPath);
			if (dir.exists() && AppClient.mainActivity != null && CCActivity.syncClient != null) {
				ISyncService service = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
				if (service != null) {
					try {
						String ids = service.getSetting("ValidChatsIdsStr", flow);
						// A null id list leaves response unset; a non-null one always gets a
						// response list, even if splitting yields nothing.
						if (ids != null) {
							result.response = new KeyedList(1, KeyedList.defaultMatcher);
							String[] s = TextUtils.splitByString(ids, ",");
							if (s != null) {
								String pkg = AppClient.mainActivity.getPackageName();
								for (String sid : s) {
									String path = String.format("%s/chat_%s.dat", userTempPath, sid);
									RecordStore store = new RecordStore(path, pkg);
									if (store.load()) {
										stores.add(store);
									} else {
										Log.e(getClass().getSimpleName(), String.format("load %s in error", sid));
									}
								}
								int count = stores.size();
								// This is all-or-nothing: with ids "3,7" and chat_7.dat failing to
								// load, count is 1 but s.length is 2, so ChatFiles is null rather
								// than a partial list.
								if (count > 0 && s.length == count) {
									RecordStore[] files = new RecordStore[count];
									for (int i = 0; i < count; ++i) {
										files[i] = (RecordStore) stores.get(i);
									}
									result.response.put("ChatFiles", files);
								} else {
									result.response.put("ChatFiles", null);
								}
							}
						}
					} catch (RemoteException e) {
						// A failed remote call is only logged; the result still reports
						// completion.
						e.printStackTrace();
					}
				}
			}
		}
		result.complete = true;
		return result;
	}
}
