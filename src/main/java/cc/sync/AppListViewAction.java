/*
 * Builds a popup grid menu of apps from a cached list and queues it for display. The cached text
 * named by the target is split into entries, each parsed into a RequestInfo whose url is either an
 * action or a package name. Package names are checked against installed packages and downloaded
 * APK files. Valid entries get one to three columns sized from the normal text size. Two passes
 * over the same list then append each item's clickable rect, icon and label, and the finished
 * configuration goes to the owner's listener.
 */
package cc.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;

import cc.ui.ConfigFactory;
import cc.ui.ItemConfig;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;

class AppListViewAction implements HandlerFactory {
	final ActionRouter owner;

    AppListViewAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		// Overwritten with OK at the end on every path, so callers cannot tell whether a menu was
		// built.
		Status status = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null) {
			ArrayList<RequestInfo> apps = new ArrayList<RequestInfo>(20);

			NamedValue entry = FileCache.readCached(String.format("efile://%s", target), null, false);
			if (entry != null && AppClient.mainActivity != null) {
				Context context = AppClient.mainActivity;

				if (entry != null && entry.value != null && entry.value.length() > 0) {
					// Entries are separated by ';' and fields by '|': label|key|url, then
					// optionally three comma-separated numbers, then description|note|remark.
					// Entries with fewer than three fields are skipped.
					String[] items = TextUtils.splitByString(entry.value, ";");
					if (items != null && items.length > 0) {
						String[] fields = null;
						RequestInfo rb = null;
						for (String item : items) {
							fields = TextUtils.splitByString(item, "|");
							if (fields != null && fields.length >= 3) {
								rb = new RequestInfo();
								rb.label = fields[0].trim();
								rb.key = fields[1].trim();
								rb.url = fields[2].trim();
								// A url that parses as an action is run as that action; otherwise
								// it is treated as a package name below.
								rb.location = ActionItem.parseSingle(rb.url);
								if (fields.length >= 4) {
									String[] values = TextUtils.splitByString(fields[3], ",");
									if (values != null && values.length > 0) {
										// Each number keeps the field's current value when it does
										// not parse; the three later become the rect color and the
										// label's two text colors.
										rb.width = ValueParser.parseIntOrColor(values[0], rb.width);
										if (values.length >= 2) {
											rb.height = ValueParser.parseIntOrColor(values[1], rb.height);
											if (values.length >= 3) {
												rb.timeout = ValueParser.parseIntOrColor(values[2], rb.timeout);
											}
										}
									}
									if (fields.length >= 7) {
										rb.description = fields[4].trim();
										rb.note = fields[5].trim();
										rb.remark = fields[6].trim();
									}
								}
								
								if (rb.location == null) {
									try {
										// A package that is not installed makes getApplicationInfo
										// throw, leaving the flag false.
										rb.secure = context.getPackageManager().getApplicationInfo(rb.url, PackageManager.GET_UNINSTALLED_PACKAGES) != null;
									} catch (Exception e) {
									}
									
									// Only uninstalled packages try the remark as an alternative
									// package and look for tempDir/<url>.apk, the path
									// LaunchOrInstallAppAction installs from.
									if (!rb.secure) {
										if (rb.remark != null) {
											try {
												rb.cached = context.getPackageManager().getApplicationInfo(rb.remark, PackageManager.GET_UNINSTALLED_PACKAGES) != null;
											} catch (Exception e) {
											}
										}
										String localName = String.format("%s/%s.apk", AppClient.tempDir, rb.url);
										rb.enabled = new File(localName).exists();
									}
								}
								
								if (rb.isValid()) {
									apps.add(rb);
								}
							}
						}

						// One item or none gives 1 column, 2 to 4 give 2, 5 or more give 3;
						// lineCount rounds up, so 5 items take (5+2)/3 = 2 lines.
						int itemCountPerLine = 1;
						int count = apps.size();
						if (count > 4) {
							itemCountPerLine = 3;
						} else if (count > 1) {
							itemCountPerLine = 2;
						}
						int lineCount = (count + itemCountPerLine - 1) / itemCountPerLine; 
						
						float ts = UiStyle.textSizeFor(TextSize.NORMAL);
						// The cast applies before dividing, so a text size of 30.7 gives 30/2 =
						// 15, which is also the gap between cells.
						int spans = (int)ts / 2;
						Margin margin = new Margin(spans * 2, spans * 2, spans * 2, spans * 2, spans, spans);
						// Each cell is 5 text sizes wide and 5.5 high, matching the UNIT,5 and
						// UNIT,5.5 rects below, plus one gap, minus the last gap. With size 30 and
						// 3 columns: (150+15)*3-15 = 480 before margins.
						float width = (ts * 5 + spans) * itemCountPerLine - spans + margin.getHorizontal();
						float height = (ts * 5.5f + spans) * lineCount - spans + margin.getVertical();
						// A size that reaches the screen's falls back to the full screen.
						String formWidth = width < UiStyle.screenWidth ? String.format("%d", (int)width) : "PERCENT,100";
						String formHeight = height < UiStyle.screenHeight ? String.format("%d", (int)height) : "PERCENT,100";

						String message = null;
						StringBuilder sb = new StringBuilder(4096);
						sb.append(String.format("<?xml version='1.0' encoding='gb2312'?><configuration><form><values>" +
								"  <value id='_FormWidth'>%s</value>" +
								"  <value id='_FormHeight'>%s</value>" +
								"</values><views><view id='AppView' type='Chart' width='PERCENT,100' height='%s' layout='LEFT_TOP' BkFace='FILL,%d,0x%08X,0x%08X' BkColor='0xFFF0F0F0' BkBorder='1,0x%08X' Margin='%d,%d,%d,%d,%d,%d'>" + 
								" <action type='view.initialize'><![CDATA[type='KEYWORDS';PageType='Content';PageId='apps';[!entity!]",
								formWidth, formHeight, formHeight,
								(int)ts / 2, -252645136,
								-252645136,
								1343229968,
								margin.left, margin.top, margin.right, margin.bottom, margin.offset.pointX, margin.offset.pointY));

						// row and col form ids Rc<row><col>; col never exceeds 2, so its single
						// last digit keeps ids unique.
						RequestInfo item = null;
						int col = 0;
						int row = 0;
						for (int i = 0; i < count; i++) {
							item = apps.get(i);

							int textColor = item.width != 0 ? item.width : 1626402960;
							String action = null;
							if (item.location != null) {
								action = item.location.serialize();
							}
							// A serialized action wins; otherwise a missing package with an
							// installed remark package runs the remark package, and an installed
							// package or downloaded APK runs the url. Anything else gets no click
							// handler and a fixed color.
							if (action == null) {
								if (!item.secure && item.cached) {
									action = String.format("[!action!][!action!]ExApp.Run[!action!]%s[!action!][!action!][!action!]", item.remark);
								} else if (item.secure || item.enabled) {
									action = String.format("[!action!][!action!]ExApp.Run[!action!]%s[!action!][!action!][!action!]", item.url);
								}
							}
							
							sb.append(String.format("type='Rect';id='Rc%d%d';layout='FLOW';width='UNIT,5';height='UNIT,5.5';ShowPressed='true';ShowFocus='true';colors='0x%08X,0x50101010';sizes='1,5';",
									row, col, action != null ? textColor : 1620086928));
							if (action != null) {
								sb.append(String.format("OnClicked='%s';", action));
							}
							sb.append("[!entity!]");
							col++;
							if (col >= itemCountPerLine) {
								col = 0;
								row++;
							}
						}
						
						// Reset so the second pass walks the same order and its ids point at the
						// rect made for the same item.
						col = 0;
						row = 0;
						for (int i = 0; i < count; i++) {
							item = apps.get(i);
							
							int iconColor = item.height != 0 ? item.height : -535818224;
							int labelColor = item.timeout != 0 ? item.timeout : -2139062144;
							boolean hasIconPkg = false;
							// Description and note replace label and key only when the item's
							// package is missing but the remark package is installed.
							if (item.location == null) {
								if (!item.secure && item.cached) {
									hasIconPkg = true;
								}
							}
							
							boolean enabled = false;
							if (item.location != null || item.secure || item.enabled || item.cached) {
								enabled = true;
							}
							int iconAlpha = enabled ? 192 : 96; 
								
							sb.append(String.format("type='Rect';id='IconRc%d%d';layout='CENTER_TOP:Rc%d%d';width='UNIT,2.9';height='UNIT,2.9';[!entity!]",
									row, col, row, col));
							sb.append(String.format("type='Picture';id='Icon%d%d';layout='CENTER_MIDDLE:IconRc%d%d';" +
									"width='UNIT,2.5';height='UNIT,2.5';picture='%s,STRETCH,0x%X,0,,,0,0';[!entity!]", 
									row, col, row, col, hasIconPkg ? item.description : item.label, iconAlpha));
							// Apostrophes become backquotes because the text sits inside a
							// single-quoted attribute.
							sb.append(String.format("type='Text';layout='BELOW_CENTER:Icon%d%d';sizes='MEDIUM:90,0,0';colors='0x%08X,0x%08X';text='%s';[!entity!]", 
									row, col, enabled ? iconColor : -2138009456,
											enabled ? labelColor : 0,
									hasIconPkg ? item.note.replace('\'', '`') : item.key.replace('\'', '`')));
							col++;
							if (col >= itemCountPerLine) {
								col = 0;
								row++;
							}
						}
						
						sb.append("]]></action></view></views></form></configuration>");
						
						ItemConfig config = new ConfigFactory().newItemConfig();
						config.title = String.format("direct:ExAppMenu");
						message = sb.toString();
						config.message = message;
						// Queued even when no entry was valid, giving an empty grid; a missing or
						// empty cached list queues nothing.
						owner.listener.enqueue(5, config, 0);
					}
				}
			}
		}

		status.type = ErrorCode.OK;
		return status;
	}

}
