/*
 * Handles a map message click in four steps. It parses named items out of param, asks the request
 * sender for the user's temp folder, and deletes a cached chart page entry from a record file
 * chosen by mode. It then sends an Action.Do request with either the decoded action or a default
 * popup. The status is OK whether or not any of this runs.
 */
package app.map.monitor;

import app.car.CarPlayModule;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.util.Base64Codec;

class MapMsgHandler implements HandlerFactory {
	// 调用目标
	@Override
	public Status create(String tag, String value, String param, 
        int flags, char sessionId, DelayedHandler delayedHandler, 
        RequestSender req, Object requestObject) {
		Status xStatus = new Status(ErrorCode.UNKNOWN);
        do {
            // 清除对话框缓存
        	long superId = 0;
        	long senderId = 0;
        	String mode = null;
        	String action = null;
        	// Each recognised key sets one local; if a key repeats, the later item overwrites the
        	// earlier one, and unknown keys are ignored.
        	NamedValue[] pairs = TextUtils.parseItems(param);
        	if (pairs != null) {
        		for (NamedValue pair : pairs) {
					if (pair.matchesKey("SuperId")) {
						superId = ValueParser.parseLongValue(pair.value);
					}
					else if (pair.matchesKey("SenderId")) {
						senderId = ValueParser.parseLongValue(pair.value);
					}
					else if (pair.matchesKey("mode")) {
						mode = pair.value;
					}
					else if (pair.matchesKey("action")) {
						// The action text arrives Base64-encoded and is decoded as gb2312 text.
						action = Base64Codec.decode(pair.value, "gb2312");
					}
				}
        	}
        	// All four conditions are needed; if any is missing, no temp path is fetched, nothing
        	// is cleared and no action is sent.
        	if (superId != 0 && senderId != 0 && mode != null && req != null) {
        		// 得到临时文件夹的路径
        		String root = null;
        		{
        			Result xResult 
	        			= req.send("Chat.GetTempPath", 0, 0L, null, 0L, requestObject);
	        		root = (xResult != null && xResult.response != null) 
	        				? (String)xResult.response.get("UserTempPath") : null;
        		}

    			// 清除配置数据
    			if (root != null && root.length() > 0) {
    				// Example with root "/t" and SuperId 12: mode "notify" edits
    				// "/t/chat_n_12.dat". Mode "message" with SenderId 34 edits
    				// "/t/user_12_34.dat". Any other mode clears nothing but still sends the
    				// action.
    				if (mode.equalsIgnoreCase("notify")) {
		        		// 消息
	            		String fileName = String.format("%s/chat_n_%d.dat", root, superId);

		            	RecordStore store = new RecordStore(fileName, CarPlayModule.baseUrl);
		            	// The file is saved only after a successful load, so a missing or
		            	// unreadable file is left untouched.
		            	if (store.load()) {
		            		store.remove("MapNotify.ChartsPage");
		            		store.save();
		            	}
    				} 
    				else if (mode.equalsIgnoreCase("message")) {
		        		// 消息
	            		String fileName 
	            			= String.format("%s/user_%d_%d.dat", root, superId, senderId);

		            	RecordStore store = new RecordStore(fileName, CarPlayModule.baseUrl);
		            	if (store.load()) {
		            		store.remove("MapMsg.ChartsPage");
		            		store.save();
		            	}
    				}
    			}

            	ActionItem item = null;
            	// An empty or missing action, or one that parseSingle turns into null, falls
            	// through to the default popup item.
            	if (action != null && action.length() > 0) {
                	item = ActionItem.parseSingle(action);
            	}
            	if (item == null) {
            		// 默认弹出窗口
            		item = new ActionItem();
            		// The default popup uses the command's value as its value and the whole raw
            		// param string as its target.
            		item.tag = "Form.PopupTo";
            		item.value = value;
                    item.target = param;
            	}

            	// 执行
                req.send("Action.Do", 0, 0L, item, 0L, requestObject);
        	}

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}
