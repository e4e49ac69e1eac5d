/*
 * Builds the About page's initialization content and pushes it to the form through the sender.
 * When the main activity exists, it first asks the server for app info on this package. A reported
 * version code above the running one adds an upgrade button carrying the new version's details.
 * The page's entries are appended as one string of attribute lists, each closed by [!entity!], and
 * sent as the view.initialize value of the target view. Without a sender nothing is queried or
 * sent.
 */
package cc.sync;

import cc.jni.JNIMain;
import common.apkinfo.DataResult;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.UiStyle;

class MainFormInitAction implements HandlerFactory {
	final ActionRouter owner;

    MainFormInitAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);

		if (pSender != null) {
			// 检测最新版本
			String fileName = null;
			// Stays empty when no version name comes back, leaving the newVersion text blank.
			String newVersion = "";
			DataResult result = null;
			if (AppClient.mainActivity != null) {
				boolean newHandle = false;
				// A zero handle means the caller has none, so a standalone request is created here
				// and released right after the reply.
				if (userHandle == 0) {
					userHandle = JNIMain.CreateRequestAlone(0);
					newHandle = true;
				}

				String packageName = AppClient.mainActivity.getPackageName();
				Object sessionIdObj = 0L;
				// SessionId64 is always sent as 0. quotedChar frames the two field values matching
				// FieldNames, so with quotedChar q the tail reads qAppInfoq<package name>q.
				String req = String.format("Target=\"Sync.QueryInfo\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"Type,Target\";Version=\"%d\";%c%s%c%s%c",
						sessionIdObj, AppClient.versionCode, quotedChar, "AppInfo", quotedChar, packageName, quotedChar);
				result = SyncHelper.sendRequest(userHandle, req, quotedChar, "GBK");

				if (newHandle) {
					// 释放
					JNIMain.ReleaseRequestAlone(userHandle);
				}

				// A missing reply, or one that is not a string table, skips the version check and
				// leaves no upgrade button.
				if (result != null && result.isStringTable()) {
					String type = null;
					String value = null;
					int versionCode = 0;
					int fileSize = 0;
					int fileCrc = 0;
					// Stays -1 when the reply has no MinVersionCode key.
					int minVersionCode = -1;
					String versionName = "";
					String introduce = "";
					// Only the first field named InfoStr, matched without case, is read; the break
					// after it ends the scan.
					for (int i = 0; i < result.response.fieldNames.length; i++) {
						type = result.response.fieldNames[i];
						value = result.response.strings.get(i);
						if (type.equalsIgnoreCase("InfoStr")) {
							NamedValue[] nvs = TextUtils.parseQuotedAttributes(value);
							if (nvs != null) {
								for (NamedValue nv : nvs) {
									if (nv.matchesKey("VersionCode")) {
										versionCode = ValueParser.parseInt(nv.value, 0);
									} else if (nv.matchesKey("VersionName")) {
										versionName = nv.value;
										// The version name is shown even when it is not newer than
										// the running version.
										newVersion = versionName;
									} else if (nv.matchesKey("Introduce")) {
										introduce = nv.value;
									}
									if (nv.matchesKey("FileSize")) {
										fileSize = ValueParser.parseInt(nv.value, 0);
									}
									if (nv.matchesKey("FileCRC32")) {
										fileCrc = ValueParser.parseInt(nv.value, 0);
									}
									if (nv.matchesKey("MinVersionCode")) {
										minVersionCode = ValueParser.parseInt(nv.value, 0);
									}
								}
							}

							// fileName doubles as the upgrade flag and is set only for a newer
							// version code. Fields are joined by [!attr!] as name, code, minimum
							// code, size, CRC, introduction; name 2.0 with code 20 and nothing
							// else gives 2.0[!attr!]20[!attr!]-1[!attr!]0[!attr!]0[!attr!].
							if (versionCode > 0 && versionCode > AppClient.versionCode) {
								fileName = String.format("%s[!attr!]%d[!attr!]%d[!attr!]%d[!attr!]%d[!attr!]%s", versionName, versionCode, minVersionCode, fileSize, fileCrc, introduce);
							}

							break;
						}
					}
				}
			}

			StringBuilder message = new StringBuilder(4 * 1024);
			message.append("type='KEYWORDS';PageType='Content';PageId='About';[!entity!]");

			// The upgrade button hands fileName to Dialog.Upgrade, with apostrophes turned into
			// backquotes so the single-quoted attribute stays intact.
			if (fileName != null) {
				message.append("type='Rect';id='BtnUpgradeRc';layout='RIGHT_TOP';width='UNIT,3';height='UNIT,4.5';[!entity!]");

				message.append(String.format("type='Rect';id='BtnUpgrade';layout='CENTER_MIDDLE:BtnUpgradeRc';width='UNIT,3';height='UNIT,2.5';sizes='1,5';colors='0x%08X,0x%08X';OnClicked='[!action!][!action!]Dialog.Upgrade[!action!][!action!]%s[!action!][!action!]';[!entity!]",
						822079488, UiStyle.defaultStyle.buttonBorder, fileName.replace('\'', '`')));

				message.append("type='Picture';id='BtnUpgradeIcon';layout='CENTER_MIDDLE:BtnUpgrade';width='UNIT,1.5';height='UNIT,1.5';picture='res:icon_update,BOX,0xF0,0,,,0,-0.25';[!entity!]");
				message.append("type='Text';layout='BELOW_CENTER:BtnUpgradeIcon';text='升级';offsetY='UNIT,-0.35';sizes='SMALL,0,0';colors='0xC0101010,0x80909090';[!entity!]");
			}

			// The back button moves left of the upgrade rect when that exists, otherwise takes the
			// right top itself.
			message.append(String.format("type='Rect';id='BtnBackRc';layout='%s';width='UNIT,2.6';height='UNIT,4.5';[!entity!]", fileName != null ? "TO_LEFT_TOP:BtnUpgradeRc" : "RIGHT_TOP"));

			message.append(String.format("type='Rect';id='BtnBack';layout='CENTER_MIDDLE:BtnBackRc';width='UNIT,2.5';height='UNIT,2.5';sizes='1,5';colors='0x%08X,0x%08X';OnClicked='[!action!][!action!]Form.Close[!action!][!action!]NoFocusAction[!action!][!action!]';[!entity!]",
					UiStyle.defaultStyle.buttonBegin, UiStyle.defaultStyle.buttonBorder));

			message.append("type='Picture';layout='CENTER_MIDDLE:BtnBack';width='UNIT,1.8';height='UNIT,1.8';picture='res:icon_back,BOX,0xF0,0,,,0,0';[!entity!]");

			message.append("type='Rect';id='titleRc';layout='CENTER_TOP';width='PERCENT,95';height='UNIT,5';[!entity!]");
			message.append("type='Rect';id='iconRc';layout='LEFT_TOP:titleRc';width='UNIT,4.5';height='UNIT,4.5';[!entity!]");
			message.append("type='Picture';id='Icon';layout='CENTER_MIDDLE:iconRc';width='UNIT,3.5';height='UNIT,3.5';picture='res:icon_logo,BOX,0xF0,0,,,0,0';[!entity!]");
			// Text in {#...#} is sent as written; nothing here fills it in.
			message.append("type='Text';id='TitleLabel';layout='TO_RIGHT_MIDDLE:iconRc';text='{#AppName#}';offsetY='UNIT,-0.5';sizes='BIG,0,0';colors='0xE0000000,0x80909090'[!entity!]");
			message.append("type='Text';id='version';layout='BELOW_LEFT:TitleLabel';text='版本: {#VersionName#}';offsetY='UNIT,-0.3';sizes='SMALL,0,0';colors='0xB0101010,0x80909090';[!entity!]");
			message.append(String.format("type='Text';id='newVersion';layout='BELOW_LEFT:version';text='最新: %s';offsetY='UNIT,-0.3';sizes='SMALL,0,0';colors='0xF0000000,0x80909090';[!entity!]", newVersion.replace('\'', '`')));
			message.append("type='Text';id='userName';layout='BELOW_LEFT:Icon';text='登录用户: {#Session:name#}';sizes='MEDIUM,0,0';colors='0xD0101010,0x80909090'[!entity!]");

			message.append("type='Rect';id='spaceRc';layout='BELOW_LEFT:titleRc';width='PERCENT:titleRc,100';height='UNIT,0.3';[!entity!]");
			message.append("type='HLine';id='line';layout='BELOW_LEFT:spaceRc';width='PERCENT:spaceRc,100';sizes='1';colors='0x40000000';[!entity!]");
			message.append("type='Rect';id='spaceRc2';layout='BELOW_LEFT:line';width='PERCENT:titleRc,100';height='UNIT,0.1';[!entity!]");

			message.append("type='Message';id='welcome';layout='BELOW_LEFT:spaceRc2';width='PERCENT:titleRc,100';height='WRAP_CONTENT';Sizes='1,MEDIUM:30,MEDIUM';Lengths='0,0,0';Colors='0,0,0xA0101010,0x30909090';shadow='0,0,0';textmargin='MIN,MIN,MIN,MIN,MIN,MIN';text='{#String:welcome_text#}';");

			// The value is keyed as <target>::#action#view.initialize, so target names the view
			// receiving this content.
			pSender.send("Form.SetViewValue", 0, 0, new NamedValue(
					String.format("%s::#action#view.initialize", target),
					message.toString()), 0, pInvoking);
		}

		status.type = ErrorCode.OK;
		return status;
	}
}
