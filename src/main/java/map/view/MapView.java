/*
 * Shows a map together with stacked overlay pages, and keeps both in step with command messages,
 * XML scene descriptions and location fixes. Messages posted to handleMessage drive the view.
 * Message 110 creates the map widget through initMap, 101 sets up the tile grid and starts a
 * poller, 300 feeds location fixes, and 10004 runs named view actions. Actions that arrive before
 * the map is ready are queued. Scene XML is read by parseState into a Scene and merged into
 * mapState by applyFlags, which also pushes the changes to the widget. onDraw shows a plain
 * message screen until the map is ready, and the live map with its pages afterwards. Most shared
 * state is guarded by lock2, and the last good fix is saved to a small text file.
 */
package map.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cc.sync.AppClient;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.Record;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.ColorTheme;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ElementType;
import common.ui.view.ImageSpec;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.ViewBase;
import common.ui.view.ViewElement;
import common.util2.AndroidUtils;

import map.service.MapCallback;
import map.service.MapDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapView extends ViewBase {
	
    public static ColorTheme sharedList = new ColorTheme();
    
	/**
	 * Guards ready, pendingActions, viewContainer, mapState and the scroll and layout fields,
	 * which both onDraw and message handling read and change.
	 */
	protected Object lock2 = new Object();
	/**
	 * Holds two groups of pages. Items are stacked vertically at the scroll offset. Tabs are drawn
	 * at their own positions, and a "Location" tab is centred on a map point.
	 */
	protected ItemStore viewContainer = new ItemStore();
	/**
	 * Set when pages are replaced. The next onDraw measures the pages again, recomputes the
	 * content size and clears this flag.
	 */
	protected boolean needsLayout = false;
	protected long lastTime = 0;
	protected ViewElement pendingState = null;
	protected long lastEventTime = 0;
	/**
	 * Offset of the page content, which clampOffset keeps between view size minus content size and
	 * 0.
	 */
	protected int scrollX = 0, scrollY = 0;
	protected int offsetX = 0, offsetY = 0;
	protected int contentWidth = 0, contentHeight = 0;
	/**
	 * Stays false until initMap(Scene) finishes. Until then onDraw shows only the message screen
	 * and 10004 actions are queued in pendingActions.
	 */
	protected boolean ready = false;
	/**
	 * Makes sure the input listener is installed and the converter is bound only on the first
	 * attach, even when the view is attached again.
	 */
	protected boolean attached = false;
	
	/**
	 * Text shown on the grey screen while the map is not ready. It is set by message 102.
	 */
	protected String message = null;
	/**
	 * Copies of ActionItem received before ready. initMap posts them again as 10004 messages, in
	 * order, and then clears the list.
	 */
	protected ArrayList pendingActions = new ArrayList();
	protected MapWidget mapWidget = null;
	/**
	 * Accumulated scene state. applyFlags merges each incoming Scene into it, and initMap hands it
	 * to the widget as its overlay.
	 */
	protected Scene mapState = new Scene();
	/**
	 * Last accepted location fix together with its converted map coordinates. It is loaded from
	 * the data file in initMap and rewritten whenever a more accurate fix arrives.
	 */
	protected SavedPosition lastPosition = new SavedPosition();
	/**
	 * Frame counter passed to mapWidget.update and incremented on every drawn frame of the ready
	 * map.
	 */
	protected int frameCount = 0;
	protected Activity activity = null;
	protected MapCallback service = null;
	/**
	 * Poller started by message 101. A new 101 tells the previous poller to stop before replacing
	 * it.
	 */
	protected PollThread worker = null;
	protected ServiceConnection serviceConnection = new MapServiceConnection(this);
	
	private String serviceAction = null;
	private Scene requestState = new Scene();
	
	protected Icon[] pages = null;
	/**
	 * Handed to TileScaleGrid as its helper. The XML parsers also receive it when the map
	 * element's origin attribute is true.
	 */
	protected Projection tileListener = new ViewPointAdapter(this);
	/**
	 * Bound to the context on first attach. Its service converts a longitude and latitude pair
	 * into map coordinates.
	 */
	protected DataLoader converter = new DataLoader(messageHandler);
	/**
	 * Cached reference conversion used by toPoint, so the conversion service is asked only while
	 * this holds no valid point.
	 */
	protected SavedPosition convertedPos = new SavedPosition();
	
	protected RequestSender eventListener = null;
	/**
	 * Installed on inputHandler the first time the view is attached.
	 */
	RequestSender defaultListener = new GestureHandler(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only code 101 does any work. It takes the world range (used only when exactly four ints
	 * arrive) and the scale levels from the service, registers tileListener, and starts a fresh
	 * PollThread. Code 105 falls through to the default branch. If anything throws, the exception
	 * is logged and the poller is not replaced.
	 */
	private void handleServiceMessage(int code, MapDataService data) {
		switch (code) {
		case 101:
			if (data != null) {
				try {
					int[] bounds = data.getWorldRange();
					if (bounds != null && bounds.length == 4) {
						TileScaleGrid.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
					}
					TileScaleGrid.setScaleLevels(data.getMapScaleLevels());
					TileScaleGrid.helper = tileListener;
					
					// Stops the old poller before the reference to it is overwritten, so the old
					// one does not keep running unreachable beside the new one.
					if (worker != null) {
						worker.setStopped(true);
					}
					
					worker = new PollThread(this);
					worker.start();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Keeps the hosting activity; ControlPanel calls this when it places the view.
	 */
	public void initMap(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Builds the map widget at the view's current size, lays it out and merges every group of
	 * scene into mapState. It then installs mapState as the overlay, restores the saved fix, and
	 * only then marks the view ready. Returns false if any step throws. An exception before the
	 * synchronized block leaves ready false, and actions keep queuing.
	 */
	private boolean initMap(Scene scene) {
		boolean r = false;
		
		try {
			mapWidget = new MapWidget(getContext(), converter);
			mapWidget.setListener(this.messageHandler);			
			mapWidget.setSize(getWidth(), getHeight());
			mapWidget.applySettings("center=\"11639142,3990763\";");
			mapWidget.applyStyle("BorderSize='0';BkColor='0xFFDBD3BF';");

			mapWidget.initLayout();			
			// Runs after the widget exists, because several flag groups in applyFlags call
			// mapWidget directly.
			applyFlags(scene, Integer.MAX_VALUE);
			mapWidget.setOverlay(mapState);
			
			// Restoring the saved fix here means the accuracy test in message 300 compares new
			// fixes against the last persisted one.
			loadSavedPosition(lastPosition);
			
			// Flipping ready and draining the queue under the same lock means each queued action
			// is posted once. Reposting puts them behind this message, so they run after
			// initialisation with ready already true.
			synchronized (lock2) {
				ready = true;
				
				if (pendingActions.size() != 0) {
					for (ActionItem it : (ArrayList<ActionItem>)pendingActions) {
						postSimpleMessage(10004, it, 0);
					}
					
					pendingActions.clear();
				}
			}
			
			r = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return r;
	}
	
	/**
	 * Reads the whole file, decodes it as GBK and splits it on commas. Exactly six fields are
	 * expected, in the order longitude, latitude, mapX, mapY, accuracy, time. For example,
	 * "1.00000,2.00000,3.00000,4.00000,5.0,1000" fills out with those values. With any other field
	 * count the method returns false and out is untouched. If a field fails to parse, the file is
	 * deleted, out keeps the fields already set, and the method still returns true.
	 */
	private boolean loadSavedPosition(SavedPosition out) {
		boolean isOK = false;
		
		try {
			PackageInfo pi = AndroidUtils.getPackageInfo2(getContext());
			String fileName = String.format("%s/lt_lcd.dt", pi.applicationInfo.dataDir);
			File f = new File(fileName);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(fileName);
				byte[] data = new byte[fis.available()];
				fis.read(data);
				fis.close();
				
				String text = new String(data, "GBK");
				ArrayList<String> values = TextUtils.splitByChar(text, ',');
				
				if (values.size() == 6) {
					if (out != null) {
						try {
							out.longitude = Double.valueOf(values.get(0));
							out.latitude = Double.valueOf(values.get(1));
							out.mapX = Double.valueOf(values.get(2));
							out.mapY = Double.valueOf(values.get(3));
							out.accuracy = Float.valueOf(values.get(4));
							out.time = Long.valueOf(values.get(5));
						}
						catch (Exception ex) {
							ex.printStackTrace();
							f.delete();
						}
					}
					
					isOK = true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return isOK;
	}
	
	private boolean handleCommand(map.view.ActionItem cmd) {
		return false;
	}
	
	/**
	 * Each menu record carries the command itself in tag, so the callback gets the chosen
	 * map.view.ActionItem back. A null cmds shows the dialog with no items.
	 */
	private boolean showCommandMenu(map.view.ActionItem[] cmds, String msg) {
		ActionDialog dlg = new ActionDialog(getContext(), msg);
		if (cmds != null) {
			int count = cmds.length;
			ArrayList<Record> items = new ArrayList<Record>(count);
			
			for (int i = 0; i < count; i++) {
				Record r = new Record();
				map.view.ActionItem it = cmds[i];
				r.label = it.label;
				r.name = null;
				r.tag = it;
				items.add(r);
				
			}
			
			dlg.setItems(items);			
		}
		
		dlg.setListener(new MessageCallback(this), dlg);
		dlg.show();
		return true;
	}
	
	
	/**
	 * Writes info only when it reports valid, in the same six-field layout that loadSavedPosition
	 * reads. Coordinates are written with five decimals, accuracy with one and time as an integer,
	 * so 1.234567 is stored as "1.23457". Returns false when nothing was written or the write
	 * threw.
	 */
	private boolean saveSavedPosition(SavedPosition info) {
		boolean isOK = false;
		
		try {
			PackageInfo pi = AndroidUtils.getPackageInfo2(getContext());
			String fileName = String.format("%s/lt_lcd.dt", pi.applicationInfo.dataDir);
			if (info != null && info.isValid()) {
				String text = String.format("%.5f,%.5f,%.5f,%.5f,%.1f,%d",
						new Object[] {
							info.longitude, info.latitude, info.mapX, info.mapY, info.accuracy, info.time
						});
				byte[] buf = text.getBytes("GBK");
				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(buf);
				fos.flush();
				fos.close();
				
				isOK = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return isOK;
	}
	
	
	/**
	 * Records the new size and lays the widget out again when one exists. It always returns true,
	 * so onDraw asks for another frame at the new size.
	 */
	private boolean resize(int w, int h) {
		width = w;
		height = h;
		
		if (mapWidget != null) {
			mapWidget.setSize(w, h);
			mapWidget.initLayout();
		}
		
		return true;
	}

	final boolean checkBounds(int x, int y) {
		boolean dragged = false;
		
		return dragged;
	}
	
	/**
	 * Turns a fixed-point position into map coordinates by applying a constant offset. The offset
	 * comes from a single reference point converted by the service. The result is mapX + (x -
	 * longitude) on each axis. For example, with reference longitude 10.0 and mapX 10.5, an input
	 * of 10.2 gives 10.7 before it is turned back into fixed point. Without a valid reference
	 * point, the input point is returned unchanged.
	 */
	protected Point toPoint(int fx, int fy) {
		Point pt = new Point(fx, fy);
		
		try {
			double x = TileScaleGrid.fixedToDouble(fx);
			double y = TileScaleGrid.fixedToDoubleAlt(fy);
			
			// The service is asked only while convertedPos is not yet valid. After that, every
			// call reuses the same reference point.
			if (!convertedPos.isValid() && converter.service != null) {
				double[] src = new double[2];
				src[0] = x;
				src[1] = y;
				Log.i(getClass().getSimpleName(), String.format("call convert(%.5f, %.5f) ...", new Object[] { x, y }));
				double[] result = converter.service.getDoubles(src);
				if (result != null && result.length == 2) {
					convertedPos.longitude = x;
					convertedPos.latitude = y;
					convertedPos.mapX = result[0];
					convertedPos.mapY = result[1];
					convertedPos.accuracy = 0;
					Log.i(getClass().getSimpleName(), String.format("call convert return (%.5f, %.5f)...", new Object[] { result[0], result[1] }));
				}
				else {
					Log.w(getClass().getSimpleName(), String.format("call convert return invalid data"));
				}
			}
			
			if (convertedPos.isValid()) {
				float dx = (float)(convertedPos.longitude - x);
				float dy = (float)(convertedPos.latitude - y);
				
				float fx2 = (float)((convertedPos.mapX - dx));
				float fy2 = (float)((convertedPos.mapY - dy));
				
				pt.x = TileScaleGrid.doubleToFixed(fx2);
				pt.y = TileScaleGrid.doubleToFixedInt(fy2);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return pt;
	}
	

	@SuppressWarnings("unchecked")	
	@Override
	public Object getProperty(String name) {
		Object r = null;
		
		if (name != null) {
			// Collects interactive, visible elements of type VIEW from every page. The result
			// stays null unless at least one page returns a non-null element array; in that case
			// the list is returned even if it is empty.
			if (name.equalsIgnoreCase("ViewEntities")) {
				ArrayList<ViewElement> list = new ArrayList<ViewElement>(10);
				
				synchronized (lock2) {
					int count = viewContainer.getItemCount();
					
					for (int i = 0; i < count; i++) {
						Page page = viewContainer.getItem(i);
						ViewElement[] elements = page.getElements();
						if (elements != null) {
							for (ViewElement el : elements) {
								if (el.isInteractive() && el.isVisible() &&
										el.getType() == ElementType.VIEW) {
									list.add(el);
								}
							}
							
							// the filtered list is what gets returned
							r = list;
						}
					}
				}
			}
			else if (name.equalsIgnoreCase("PickedPos")) {
				if (mapWidget != null) {
					OverlayStyle st = mapWidget.getStartPin();
					if (st != null && st.visible) {
						double x = TileScaleGrid.fixedToDouble(st.position.x);
						double y = TileScaleGrid.fixedToDoubleAlt(st.position.y);
						r = String.format("%.6f,%.6f,%s", new Object[] {
							x, y, (st.label != null ? st.label : "")
						});
					}
				}
			}
			else if (name.equalsIgnoreCase("LocationPos")) {
				if (mapWidget != null) {
					OverlayStyle st = mapWidget.getTargetPin();
					if (st != null && st.visible) {
						double x = TileScaleGrid.fixedToDouble(st.position.x);
						double y = TileScaleGrid.fixedToDoubleAlt(st.position.y);
						r = String.format("%.6f,%.6f,%s", new Object[] {
							x, y, (st.label != null ? st.label : "")
						});
					}
				}
			}
			else if (name.equalsIgnoreCase("PostbackValues")) {
				// Bundles both pin strings as NamedValue pairs named PickedPos and LocationPos.
				// Returns null when neither pin is visible.
				synchronized (lock2) {
					if (mapWidget != null) {
						ArrayList<NamedValue> list = new ArrayList<NamedValue>(32);
						
						OverlayStyle st = mapWidget.getStartPin();
						if (st != null && st.visible) {
							double x = TileScaleGrid.fixedToDouble(st.position.x);
							double y = TileScaleGrid.fixedToDoubleAlt(st.position.y);
							String msg = String.format("%.6f,%.6f,%s", new Object[] {
								x, y, (st.label != null ? st.label : "")
							});
							list.add(new NamedValue("PickedPos", msg));
						}
						
						OverlayStyle st2 = mapWidget.getTargetPin();
						if (st2 != null && st2.visible) {
							double x = TileScaleGrid.fixedToDouble(st2.position.x);
							double y = TileScaleGrid.fixedToDoubleAlt(st2.position.y);
							String msg = String.format("%.6f,%.6f,%s", new Object[] {
								x, y, (st2.label != null ? st2.label : "")
							});
							list.add(new NamedValue("LocationPos", msg));
						}
						
						int count = list.size();
						if (count > 0) {
							NamedValue[] values = new NamedValue[count];
							for (int i = 0; i < count; i++) {
								values[i] = list.get(i);
							}
							r = values;
						}
					}
				}
			}
		}
	
		return r;
	}	
	
	
	/**
	 * Recycles every bitmap not yet recycled, empties each slot and drops the array. Because pages
	 * ends up null, a second call does nothing.
	 */
	protected void releaseBitmaps() {
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				Icon icon = pages[i];
				if (icon != null) {
					if (icon.bitmap != null) {
						if (!icon.bitmap.isRecycled()) {
							icon.bitmap.recycle();
							icon.bitmap = null;
						}
					}
				}
				
				pages[i] = null;
			}
			
			pages = null;
			System.gc();
		}
	}
	
	public void setEventListener(RequestSender listener) {
		this.eventListener = listener;
	}
	
	public void setService(MapCallback service) {
		this.service = service;
	}

	@Override
	protected boolean handleMessage(Message message) {
		try {
			switch (message.what) {
			case 101:
			case 105:
				handleServiceMessage(message.what, (MapDataService)message.obj);
				break;
				
			case 102:
				{
					// An arg1 of -1 clears the message whatever the object holds. Any other value
					// shows the object's text.
					String text = (String)message.obj;
					switch (message.arg1) {
					case -1:
						text = null;
						break;
					default:
						break;
					}
					
					this.message = text;
					
					invalidate();
					break;
				}
				
			case 103:
				// Posts map initialisation with requestState first. The service binding happens
				// only when that scene names a non-empty service action.
				postSimpleMessage(110, requestState, 0);
				if (requestState.serviceAction != null && requestState.serviceAction.length() > 0) {
					serviceAction = requestState.serviceAction;
					getContext().bindService(new Intent(serviceAction), serviceConnection, Context.BIND_AUTO_CREATE);
				}
				break;
				
			case 104:
				break;
				
			case 110:
				initMap((Scene)message.obj);
				invalidate();
				break;
				
			case 111:
				{
					String text = (String)message.obj;
					if (text != null && text.length() > 0) {
						// An arg1 of 0 gives a long toast and anything else a short one. Null or
						// empty text shows nothing.
						Toast toast = Toast.makeText(getContext(), text, message.arg1 == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
						toast.show();
					}
					
					break;
				}
				
			case 112:
				invalidate();
				break;
				
			case 200:
				{
					// A command with content is forwarded to exMessageHandler as message 30. A
					// command without content goes to handleCommand.
					map.view.ActionItem cmd = (map.view.ActionItem)message.obj;
					if (cmd != null) {
						if (cmd.content != null) {
							if (exMessageHandler != null) {
								exMessageHandler.enqueue(30, cmd.content, 0);
							}
						}
						else {
							handleCommand(cmd);
						}
					}					
					break;
				}
				
			case 201:
				{
					String params = (String)message.obj;
					Scene scene = new Scene();
					synchronized (lock2) {
						// Limits of -1 let parseState keep every tag and drawing. The whole parsed
						// scene is then merged with every flag group.
						this.parseState(scene, params, -1, -1, getContext());
						this.applyFlags(scene, Integer.MAX_VALUE);
					}
					invalidate();
					break;
				}
				
			case 300:
				{
					// Handles a location fix. The fix moves the map when it is the first one or
					// when the locationEnabled field (loaded from traceEnabled in applyFlags) is
					// set. It is saved only when it is better than the saved one. A fix whose
					// fixed-point x or y is 0 is ignored apart from the final redraw.
					Location loc = (Location)message.obj;
					
					if (loc != null) {
						synchronized (lock2) {
							currentLocation = loc;
							
							double x = loc.getLongitude();
							double y = loc.getLatitude();
							float accuracy = loc.getAccuracy();
							
							int fx = TileScaleGrid.doubleToFixed((float)x);
							int fy = TileScaleGrid.doubleToFixedInt((float)y);
							
							if (fx != 0 && fy != 0) {
								if (firstFix || locationEnabled) {
									mapWidget.setCenter(fx, fy);
									this.firstFix = false;
								}
								
								
								boolean valid = true;
								
								// A new fix is rejected when the saved fix is valid, has a
								// non-negative accuracy, and the new accuracy is not strictly
								// smaller. For example, with a saved accuracy of 20, a fix of 15
								// is stored but a fix of 20 or 25 is not.
								if (lastPosition.isValid()) {
									if (lastPosition.accuracy >= 0 && accuracy >= lastPosition.accuracy) {
										valid = false;
									}
								}
								
								if (valid) {
									try {
										if (converter.service != null) {
											double[] src = new double[2];
											src[0] = x;
											src[1] = y;
											
											double[] dest = converter.service.getDoubles(src);
											if (dest != null && dest.length == 2) {
												lastPosition.longitude = x;
												lastPosition.latitude = y;
												lastPosition.mapX = dest[0];
												lastPosition.mapY = dest[1];
												lastPosition.accuracy = accuracy;
												lastPosition.time = loc.getTime();
												saveSavedPosition(lastPosition);
											}
										}
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								
								// The widget receives every fix, paired with the last accepted
								// position and its map coordinates.
								if (lastPosition.isValid()) {
									mapWidget.updateLocation(loc, lastPosition);
								}
							}
						}
						
						invalidate();
					}
					break;
				}
				
			case 10004:
				{
					// The item is copied, so translating its fields leaves the caller's object
					// unchanged. Before ready, the copy is only queued.
					ActionItem item = (ActionItem)message.obj;
					if (item == null) {
						break;
					}
					
					ActionItem cmd = item.copy();
					if (!ready) {
						synchronized (lock2) {
							pendingActions.add(cmd);
						}
						break;
					}
					
					// Every text field goes through translate, and each non-empty one costs a
					// Form.TranslateString request. initAttributes runs after translation, so it
					// sees the translated attribute text.
					cmd.id = translate(cmd.id);
					cmd.tag = translate(cmd.tag);
					cmd.value = translate(cmd.value);
					cmd.target = translate(cmd.target);				
					cmd.extra = translate(cmd.extra);				
					cmd.label = translate(cmd.label);
					cmd.attrText = translate(cmd.attrText);
					cmd.initAttributes();
					
					if (cmd.tag.equalsIgnoreCase("view.initialize")) {
						String params = cmd.target;
						
						// A non-blank value names an AppClient value that holds the scene XML.
						// Otherwise target itself is the XML.
						if (cmd.value != null && cmd.value.trim().length() > 0) {
							params = AppClient.getValue(cmd.value.trim());
						}
						
						Scene scene = new Scene();
						synchronized (lock2) {
							this.parseState(scene, params, -1, -1, getContext());
							this.applyFlags(scene, Integer.MAX_VALUE);
						}
					}
					else if (cmd.matchesTag("view.set.ClickSpaceAction")) {
						this.clickSpaceAction = ActionItem.parseSingle(cmd.target);
					}
					else if (cmd.matchesTag("view.set.DoubleClickSpaceAction")) {
						this.doubleClickSpaceAction = ActionItem.parseSingle(cmd.target);
					}
					else if (cmd.tag.equalsIgnoreCase("view.set.page")) {
						// Page ids are scoped as "formId::viewId". With the value "typed" the
						// pages replace the tabs; otherwise they replace the stacked items.
						Page[] pages = Page.parsePages(String.format("%s::%s", formId, viewId), cmd.target);
						if (pages != null) {
							synchronized (lock2) {
								if (cmd.matchesValue("typed")) {
									this.viewContainer.replaceTabs(pages);
									this.viewContainer.prepare(paint);
								}
								else {
									this.viewContainer.replaceItems(pages);
									this.viewContainer.measureAll(paint, null);
								}
								
								this.needsLayout = true;
							}
						}	
						
						invalidate();
					}
					else if (cmd.tag.equalsIgnoreCase("view.init.page")) {
						// Unlike view.set.page, this always clears the stacked items and appends
						// the new pages, and never touches the tabs.
						Page[] pages = Page.parsePages(String.format("%s::%s", formId, viewId), cmd.target);
						if (pages != null) {
							synchronized (lock2) {
								this.viewContainer.clearItems();
								this.viewContainer.appendItems(pages);
								this.viewContainer.measureAll(paint, null);
								this.needsLayout = true;
							}
						}	
						
						invalidate();
					}
					else if (cmd.tag.equalsIgnoreCase("view.update.params")) {
						String params = cmd.target;
						Scene scene = new Scene();
						synchronized (lock2) {
							this.parseState(scene, params, -1, -1, getContext());
							this.applyFlags(scene, Integer.MAX_VALUE);
						}
						
						invalidate();
					}
					else {
						// Any tag not handled above is forwarded to the outer handler as message
						// 30, carrying the translated copy.
						if (exMessageHandler != null) {
							exMessageHandler.enqueue(30, cmd, 0);
						}	
					}
					
					break;
				}
				
			case 10006:
				if (message.arg1 == 0) {
					message.arg1 = 0;
				}
				
				// The sound effect constant is taken directly from arg1.
				playSoundEffect(message.arg1);
				break;
			
			default:
				if (exMessageHandler != null) {
					exMessageHandler.enqueue(message.what, message.arg1, message.arg2, message.obj, 0);
				}
				break;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}

	@Override
	public boolean setProperty(String name, Object value) {
		boolean r = false;
		
		if (name != null) {
			if (name.equalsIgnoreCase("Action")) {
				ActionItem item = (ActionItem)value;
				if (item != null) {
					if (item.matchesTag("view.set.ClickSpaceAction")) {
						clickSpaceAction = ActionItem.parseSingle(item.target);
						r = true;
					}
					else if (item.matchesTag("view.set.DoubleClickSpaceAction")) {
						doubleClickSpaceAction = ActionItem.parseSingle(item.target);
						r = true;
					}
				}	
			}
			else if (name.equalsIgnoreCase("ControlValue")) {
				if (value != null && value instanceof NamedValue) {
					NamedValue con = (NamedValue)value;
					
					// A key such as "#action#view.set.page#typed" is split at its last '#' into
					// the tag "view.set.page" and the key "typed". A tag can therefore contain
					// '#'. With no '#' left, the whole rest is the tag and the key is null. The
					// resulting action is posted as 10004, so it is translated and queued like any
					// other.
					if (con.key.startsWith("#action#")) {
						String key2 = con.key.substring("#action#".length());
						int pos = key2.lastIndexOf('#');
						String tag = null;
						
						if (pos >= 0) {						
							tag = key2.substring(0, pos);
							key2 = key2.substring(pos + 1, key2.length());
						}
						else {
							tag = key2;
							key2 = null;
						}
						
						ActionItem action = new ActionItem("", tag, key2, con.value);
						postSimpleMessage(10004, action, 0);
					}
					else {
						// A key such as "Main::btn1#click" targets element btn1, on pages matching
						// Main, with action click. Without the "::" prefix, every page is
						// searched. Only the first matching element is updated, and a key without
						// '#' changes nothing.
						String key2 = con.key;
						String pageType = null;
						
						String[] parts = TextUtils.splitByString(key2, "::");
						if (parts != null && parts.length == 2) {
							pageType = parts[0];
							key2 = parts[1];
						}
						
						int pos = key2.lastIndexOf('#');
						if (pos >= 0) {
							String elId = key2.substring(0, pos);
							String action = key2.substring(pos + 1, key2.length());
							
							int count = viewContainer.getItemCount();
							for (int i = 0; i < count; i++) {
								Page pg = viewContainer.getItem(i);
								
								if (pageType == null || pg.matchesPageId(pageType)) {
									ViewElement el = pg.findElement(elId);
									if (el != null) {
										el.handleAction(action, con.value);
										r = true;
										break;
									}
								}
							}
						}
					}
				}
			}	
		}
		
		if (!r) {
			r = super.setProperty(name, value);
		}
		
		return r;
	}
	
	/**
	 * Merges the parts of scene selected by flags into mapState and pushes them to mapWidget.
	 * Integer.MAX_VALUE selects every group. Bit 1 is markers, 2 overlays, 4 position and angle, 8
	 * scale (a scene without a current scale keeps the zoom and its limits), 0x10 location, 0x20 pick, 0x40 timers, 0x80 commands, 0x100 return prompt, 0x200
	 * cancel prompt and 0x400 caller. Groups 4 and 8 dereference mapWidget, so they need initMap
	 * to have created it.
	 */
	public boolean applyFlags(Scene scene, int flags) {
		// All merging happens under lock2, so onDraw never sees a half-merged mapState.
		boolean r = false;
		
		synchronized (lock2) {
			if (scene != null) {
				try {
					if ((flags & 1) != 0 && scene.markers != null) {
						int total = scene.markers.length;
						ArrayList<Marker> newItems = new ArrayList<Marker>(total);
						int count = 0;
						
						for (int i = 0; i < total; i++) {
							Marker m = scene.markers[i];
							if (m == null) {
								continue;
							}
							
							// ADD always appends. UPDATE replaces each stored entry with the same
							// id in place, or appends when none matches. REMOVE marks entries with
							// the same id as removed, or every entry when the id is -1.
							switch (m.change) {
							case ADD:
								newItems.add(m);
								break;
								
							case UPDATE:
								boolean found = false;
								
								if (mapState.markers != null) {
									int count2 = mapState.markers.length;
									
									for (int j = 0; j < count2; j++) {
										if (mapState.markers[j].id == m.id) {
											found = true;
											mapState.markers[j] = m;
											count++;
										}
									}
								}
								
								if (!found) {
									newItems.add(m);
								}
								
								break;
								
							case REMOVE:
								if (mapState.markers != null) {
									int count2 = mapState.markers.length;
									
									for (int j = 0; j < count2; j++) {
										if (m.id == -1 || mapState.markers[j].id == m.id) {
											mapState.markers[j].removed = true;
										}
									}
								}
								break;
							}
						}
						
						int count2 = 0;
						int count3 = 0;
						
						if (mapState.markers != null) {
							int count4 = mapState.markers.length;
							
							for (int i = 0; i < count4; i++) {
								Marker m = mapState.markers[i];
								if (!m.removed) {
									count2 = count2 + 1;
								}
								else {
									count3++;
								}
							}
						}
						
						count2 += newItems.size();
						
						// Compacts the array: surviving entries keep their order and new items
						// follow with their removed flag cleared. For example, stored ids [1,2,3]
						// with REMOVE 2, ADD 4 and UPDATE 5 become [1,3,4,5]. An empty result
						// becomes null.
						if (count2 > 0) {
							Marker[] array = new Marker[count2];
							
							count2 = 0;
							
							if (mapState.markers != null) {
								int count4 = mapState.markers.length;
								
								for (int i = 0; i < count4; i++) {
									Marker m = mapState.markers[i];
									if (!m.removed) {
										array[count2] = m;
										count2++;
									}
								}
							}
							
							for (Iterator it = newItems.iterator(); it.hasNext(); ) {
								Marker m = (Marker)it.next();
								m.removed = false;
								array[count2] = m;
								count2++;
							}
							
							mapState.markers = array;
						}
						else {
							mapState.markers = null;
						}
					}
					
					// Overlays are merged with the same add, update, remove and compaction rules
					// as markers.
					if ((flags & 2) != 0 && scene.overlays != null) {
						int total = scene.overlays.length;
						ArrayList<Overlay> newItems = new ArrayList<Overlay>(total);
						int count = 0;
						
						for (int i = 0; i < total; i++) {
							Overlay m = scene.overlays[i];
							
							switch (m.change) {
							case ADD:
								newItems.add(m);
								break;
								
							case UPDATE:
								boolean found = false;
								
								if (mapState.overlays != null) {
									int count2 = mapState.overlays.length;
									
									for (int j = 0; j < count2; j++) {
										if (mapState.overlays[j].id == m.id) {
											found = true;
											mapState.overlays[j] = m;
											count++;
										}
									}
								}
								
								if (!found) {
									newItems.add(m);
								}
								
								break;
								
							case REMOVE:
								if (mapState.overlays != null) {
									int count2 = mapState.overlays.length;
									
									for (int j = 0; j < count2; j++) {
										if (m.id == -1 || mapState.overlays[j].id == m.id) {
											mapState.overlays[j].removed = true;
										}
									}
								}
								break;
							}
						}
						
						int count2 = 0;
						int count3 = 0;
						
						if (mapState.overlays != null) {
							int count4 = mapState.overlays.length;
							
							for (int i = 0; i < count4; i++) {
								Overlay m = mapState.overlays[i];
								if (!m.removed) {
									count2 = count2 + 1;
								}
								else {
									count3++;
								}
							}
						}
						
						count2 += newItems.size();
						
						if (count2 > 0) {
							Overlay[] array = new Overlay[count2];
							
							count2 = 0;
							
							if (mapState.overlays != null) {
								int count4 = mapState.overlays.length;
								
								for (int i = 0; i < count4; i++) {
									Overlay m = mapState.overlays[i];
									if (!m.removed) {
										array[count2] = m;
										count2++;
									}
								}
							}
							
							for (Iterator it = newItems.iterator(); it.hasNext(); ) {
								Overlay m = (Overlay)it.next();
								m.removed = false;
								array[count2] = m;
								count2++;
							}
							
							mapState.overlays = array;
						}
						else {
							mapState.overlays = null;
						}
					}
					
					if ((flags & 4) != 0) {
						this.mapState.position = scene.position;
						this.mapState.range = scene.range;
						this.mapState.angle = scene.angle;
						
						if (Scene.isValidPoint(this.mapState.position)) {
							mapWidget.setCenter(mapState.position.x, mapState.position.y);
						}
						// A non-zero angle is shifted by 90 degrees before rotating, so 180
						// becomes 90. An angle of 0 resets the rotation to 0.
						if (this.mapState.angle != 0) {
							mapWidget.setRotation((int)mapState.angle - 90);
						}
						else {
							mapWidget.setRotation(0);
						}
					}
					
					if ((flags & 8) != 0 && scene.scale >= 0) {
						this.mapState.scale = scene.scale;
						this.mapState.minScale = scene.minScale;
						this.mapState.maxScale = scene.maxScale;
						
						mapWidget.viewport.setMinIndex(this.mapState.minScale);
						mapWidget.viewport.setMaxIndex(this.mapState.maxScale);
						mapWidget.viewport.setCurrentIndex((int)mapState.scale);
						// Centering again on the widget's current centre applies the new zoom
						// index without moving the view.
						mapWidget.setCenter(mapWidget.viewState.center.x, mapWidget.viewState.center.y);
					}
					
					if ((flags & 0x10) != 0 && scene.locationStyle != null) {
						this.mapState.locationEnabled = scene.locationEnabled;
						this.mapState.traceEnabled = scene.traceEnabled;
						this.mapState.locationMinTime = scene.locationMinTime;
						this.mapState.locationMinDistance = scene.locationMinDistance;
						this.mapState.traceColor = scene.traceColor;
						this.mapState.traceWidth = scene.traceWidth;
						this.mapState.traceStyle = scene.traceStyle;
						this.mapState.traceMaxPoints = scene.traceMaxPoints;
						this.mapState.locationStyle = scene.locationStyle;
						
						// The tracking field follows the scene's locationEnabled, and the
						// locationEnabled field follows traceEnabled; message 300 uses the latter
						// to keep the map centred. Location updates are started or stopped to
						// match tracking.
						tracking = mapState.locationEnabled;
						locationEnabled = mapState.traceEnabled;
						
						if (tracking) {
							mapWidget.setPin(-2147483646, mapState.locationStyle);
						}
						
						if (tracking) {
							LocationDialog.startLocationUpdates(getContext(), trackStyle, this.locationListener);
						}
						else {
							LocationDialog.removeLocationUpdates(getContext(), this.locationListener);
						}
					}
					
					if ((flags & 0x20) != 0 && scene.pickStyle != null) {
						this.mapState.pickEnabled = scene.pickEnabled;
						this.mapState.pickStyle = scene.pickStyle;
						mapWidget.setPin(-2147483647, scene.pickStyle);
					}
					
					if ((flags & 0x80) != 0) {
						this.mapState.commandComment = scene.commandComment;
						this.mapState.commands = scene.commands;
						this.mapState.enterPrompt = scene.enterPrompt;
						
						if (this.mapState.enterPrompt != null && this.mapState.enterPrompt.length() > 0) {
							postSimpleMessage(111, this.mapState.enterPrompt, 0);
						}
						
						if (this.mapState.commands != null) {
							int count = this.mapState.commands.length;
							// A single command runs straight away as message 200. Two or more
							// commands are offered in a menu. No commands means nothing runs.
							if (count == 1) {
								postSimpleMessage(200, this.mapState.commands[0], 0);
							}
							else if (count > 1) {
								showCommandMenu(this.mapState.commands, this.mapState.commandComment);
							}
						}
					}
					
					if ((flags & 0x100) != 0) {
						this.mapState.returnPrompt = scene.returnPrompt;
					}
					
					if ((flags & 0x200) != 0) {
						this.mapState.cancelPrompt = scene.cancelPrompt;
					}
					
					if ((flags & 0x400) != 0) {
						this.mapState.callerPackage = scene.callerPackage;
						this.mapState.serviceAction = scene.serviceAction;
					}
					
					// Timers already scheduled from the previous scene are cancelled before the
					// new set replaces them. Failures to cancel are ignored.
					if ((flags & 0x40) != 0) {
						if (this.mapState.timerEnabled && this.mapState.timers != null) {
							for (ScheduledCommand cmd : mapState.timers) {
								if (cmd.scheduled) {
									try {
										cmd.timer.cancel();
									}
									catch (Exception ex) {
										
									}
									
									cmd.scheduled = false;
								}
							}
						}
						
						this.mapState.timerEnabled = scene.timerEnabled;
						this.mapState.timers = scene.timers;
						
						if (this.mapState.timerEnabled && this.mapState.timers != null) {
							for (ScheduledCommand cmd : mapState.timers) {
								CommandTimerTask task = new CommandTimerTask(this, cmd.action);
								try {
									// A period of -1 schedules one run after the delay. Any other
									// period repeats. If scheduling throws, that command stays
									// unscheduled.
									if (cmd.period == -1) {
										cmd.timer.schedule(task, cmd.delay);
									}
									else {
										cmd.timer.schedule(task, cmd.delay, cmd.period);
									}
									
									cmd.scheduled = true;
								}
								catch (Exception ex) {
									
								}
							}
						}
					}
					
					r = true;
					invalidate();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Follows the scene's locationEnabled. While true, applyFlags keeps location updates running
	 * and sets the location pin.
	 */
	private boolean tracking = true;
	private boolean locationEnabled = true;
	/**
	 * Ensures the first valid fix always centres the map, even when locationEnabled is false.
	 */
	private boolean firstFix = true;
	private Location currentLocation = null;

    private LocationOptions trackStyle = LocationOptions.create(LocateMode.FINE.name());
	private LocationListener locationListener = new LocationUpdater(this);	
	
	/**
	 * Reads scene XML into out, taking the first element of each known tag name found anywhere
	 * under the root. Sections that are missing leave out's matching fields unchanged. The buttons
	 * section is different: it edits mapWidget.controls directly, so it needs the widget to exist.
	 * A negative maxTags or maxDrawings means no limit. Returns false on any error, possibly with
	 * out already partly filled.
	 */
	public boolean parseState(Scene out, String text, int maxTags, int maxDrawings, Context context) {
		boolean v = false;
		@SuppressWarnings("unused")
		long t1 = System.currentTimeMillis();
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// External entities are turned off where the parser supports it, so entity
				// references in the text are not fetched from outside.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ex) {
				// not every platform parser supports these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			StringReader sr = new StringReader(text);

			InputSource iSource = new InputSource(sr);

			Document doc = builder.parse(iSource);
			Element root = doc.getDocumentElement();
			boolean unsafe = false;
			String value = null;
			
			Element el2 = (Element)root.getElementsByTagName("caller").item(0);
			if (el2 != null) {
				out.callerPackage = el2.getAttribute("package");
				out.serviceAction = el2.getAttribute("service_action");
			}
			
			Element el0 = (Element)root.getElementsByTagName("map").item(0);
			if (el0 != null) {	
				Scene.parsePoint(el0.getAttribute("position"), out.position);
				Scene.parseBounds(el0.getAttribute("range"), out.range);
				if (el0.hasAttribute("angle")) {
					String angStr = el0.getAttribute("angle");
					out.angle = ValueParser.parseFloat(angStr, 0.0f);
				}
				
				// When origin is true, tileListener is passed to the pick, location, tag and
				// drawing parsers below.
				value = el0.getAttribute("origin");
				if (value != null && value.length() > 0) {
					unsafe = ValueParser.parseBoolean(value, false);
				}
			}
			
			Element el1 = (Element)root.getElementsByTagName("scale").item(0);
			if (el1 != null) {
				// Without a current attribute, scale stays -1, which makes applyFlags keep the
				// existing zoom.
				out.scale = ValueParser.parseInt(el1.getAttribute("current"), -1);
				out.parseScaleRange(el1.getAttribute("range"));
			}
			
			Element el11 = (Element)root.getElementsByTagName("buttons").item(0);
			if (el11 != null) {
				NodeList nodes = el11.getElementsByTagName("button");
				if (nodes != null) {
					int ncount = nodes.getLength();
					for (int k = 0; k < ncount; k++) {
						Element el = (Element)nodes.item(k);
						// A missing or unparsable id becomes -1. A remove, show or hide flag with
						// id -1 then acts on every control in the list.
						int ownerId = ValueParser.parseInt(el.getAttribute("id"), -1);
						boolean remove = false, show = false, hide = false;

						value = el.getAttribute("remove");
						if (value != null) {
							remove = ValueParser.parseBoolean(value, false);
						}

						value = el.getAttribute("show");
						if (value != null) {
							show = ValueParser.parseBoolean(value, false);
						}
						
						value = el.getAttribute("hide");
						if (value != null) {
							hide = ValueParser.parseBoolean(value, false);
						}
						
						if (remove || show || hide) {
							for (int i = 0; i < mapWidget.controls.size(); i++) {
								if (ownerId != -1) {
									MapBubble b = (MapBubble)mapWidget.controls.get(i);
									if (b.ownerId != ownerId) {
										continue;
									}
								}
								
								// Remove takes priority over hide, and hide over show. Stepping
								// the index back after a removal makes the loop revisit the
								// element that moved into this slot.
								if (remove) {
									mapWidget.controls.remove(i);
									i--;
								}
								else if (hide) {
									((MapBubble)mapWidget.controls.get(i)).state = VisibilityState.Hiding;
								}
								else if (show) {
									((MapBubble)mapWidget.controls.get(i)).state = VisibilityState.BeingVisible;
									// A shown button starts its fade countdown afresh, as the map's
									// own shown controls do (MapWidget.handleControlClick).
									((MapBubble)mapWidget.controls.get(i)).opacity = 100;
								}
							}
						}
						else {
							// A button without remove, show or hide replaces the control with the
							// same ownerId, or is appended when there is none.
							MapBubble b = new MapBubble();
							b.ownerId = ownerId;
							b.text = el.getAttribute("text");
							b.textSizeLevel = TextSize.MEDIUM;
							
							value = el.getAttribute("size");
							if (value != null && value.length() > 0) {
								b.textSizeLevel = UiStyle.parseSizeName(value);
							}
							
							value = el.getAttribute("colors");
							if (value != null && value.length() > 0) {
								String[] parts = TextUtils.splitByString(value, ",");
								if (parts != null && parts.length >= 1) {
									b.textColor = ValueParser.parseIntOrColor(parts[0], b.textColor);
									if (parts.length >= 2) {
										// If the second color fails to parse, the text color is
										// used for the stroke as well.
										b.strokeColor = ValueParser.parseIntOrColor(parts[1], b.textColor);
									}
								}
							}
							
							value = el.getAttribute("pic");
							if (value != null && value.length() > 0) {
								b.icon = new ImageSpec(value);
							}
							else {
								b.icon = null;
							}
							
							b.state = VisibilityState.Visible;
							
							value = el.getAttribute("layout");
							// DOM returns an empty string for a missing attribute, so layout is
							// usually "" here. The layout loop treats that, like "left", as the
							// left edge.
							if (value == null) value = "left";
							b.tip = value;
							b.hint = el.getTextContent();
							if (b.hint != null) {
								b.hint = b.hint.trim();
							}
							
							boolean found = false;
							for (int i = 0; i < mapWidget.controls.size(); i++) {
								MapBubble temp = (MapBubble)mapWidget.controls.get(i);
								if (temp.ownerId == ownerId) {
									mapWidget.controls.set(i, b);
									found = true;
									break;
								}
							}
							
							if (!found) {
								mapWidget.controls.add(b);
							}
						}
					}
					
					PointerBubble pb = (PointerBubble)mapWidget.getControl(1);
					ScaleBar sb = (ScaleBar)mapWidget.getControl(2);
					
					// buttons are stacked along the four edges, next to the fixed controls
					int offx = (int)(UiStyle.textSizeFor(TextSize.NORMAL) / 5.0f);
					int off_l = pb.anchor.y + pb.height + offx;
					int off_t = pb.anchor.x + pb.width + offx;
					int off_r = width - pb.width - offx;
					int off_b = sb.anchor.x + sb.width + offx;
					int bottomY = height - pb.height - offx * 2;
					int rightY = offx;

					for (MapBubble b : ((ArrayList<MapBubble>)mapWidget.controls)) {
						if (b.tip == null) continue;
						
						b.measure(paint);
						b.visible = false;
						
						if (b.tip.equalsIgnoreCase("top")) {
							// Anchor is the resting spot on screen, and the target position sits
							// just beyond that edge. A bubble whose anchor changed is moved to the
							// target, so it starts off screen. Bubbles whose anchor is unchanged
							// keep their current position.
							if (b.anchor.x != off_t || b.anchor.y != offx) {
								b.setAnchor(off_t, offx);
								b.setTargetPosition(off_t, -b.height - offx);
								b.setPosition(b.targetPosition.x, b.targetPosition.y);
							}
							
							off_t += b.width + offx;
						}
						else if (b.tip.equalsIgnoreCase("right")) {
							if (b.anchor.x != off_r || b.anchor.y != rightY) {
								b.setAnchor(off_r, rightY);
								b.setTargetPosition(width + offx, rightY);
								b.setPosition(b.targetPosition.x, b.targetPosition.y);
							}
							
							rightY += b.height + offx;
						}
						else if (b.tip.equalsIgnoreCase("bottom")) {
							if (b.anchor.x != off_b || b.anchor.y != bottomY) {
								b.setAnchor(off_b, bottomY);
								b.setTargetPosition(off_b, height + offx);
								b.setPosition(b.targetPosition.x, b.targetPosition.y);
							}
							
							off_b += b.width + offx;
						}
						else { // left
							if (b.anchor.x != offx || b.anchor.y != off_l) {
								b.setAnchor(offx, off_l);
								b.setTargetPosition(-b.width - offx, off_l);
								b.setPosition(b.targetPosition.x, b.targetPosition.y);
							}
							
							off_l += b.height + offx;
						}
					}
				}
			}
			
			Element el3 = (Element)root.getElementsByTagName("pick").item(0);
			if (el3 != null) {
				out.pickEnabled = ValueParser.parseBoolean(el3.getAttribute("enabled"), false);
				if (out.pickEnabled) {
					out.pickStyle = OverlayStyle.parse(el3, formId, unsafe ? tileListener : null);
				}
			}
			
			Element el4 = (Element)root.getElementsByTagName("location").item(0);
			if (el4 != null) {
				out.locationEnabled = ValueParser.parseBoolean(el4.getAttribute("enabled"), false);
				out.traceEnabled = ValueParser.parseBoolean(el4.getAttribute("trace"), false);
				
				if (out.locationEnabled) {
					out.locationStyle = OverlayStyle.parse(el4, formId, unsafe ? tileListener : null);
				}
			}
			
			Element el5 = (Element)root.getElementsByTagName("enter").item(0);
			if (el5 != null) {
				Element elPrompt = (Element)el5.getElementsByTagName("prompt").item(0);
				if (elPrompt != null) {
					// Both CRLF and a literal backslash-n in the prompt become real line breaks.
					value = elPrompt.getTextContent().replace("\r\n", "\n").replace("\\n", "\n");
					out.enterPrompt = value;
				}
				
				Element elComment = (Element)el5.getElementsByTagName("cmd_comment").item(0);
				if (elComment != null) {
					value = elComment.getTextContent();
					out.commandComment = value;
				}
				
				NodeList nodes = el5.getElementsByTagName("cmd");
				if (nodes != null) {
					int ncount = nodes.getLength();
					out.commands = new map.view.ActionItem[ncount];
					for (int i = 0; i < ncount; i++) {
						Element elCmd = (Element)nodes.item(i);						
						map.view.ActionItem action = map.view.ActionItem.fromElement(elCmd);
						out.commands[i] = action;
					}
				}
			}
			
			Element el6 = (Element)root.getElementsByTagName("return").item(0);
			if (el6 != null) {
				Element elPrompt = (Element)el6.getElementsByTagName("prompt").item(0);
				if (elPrompt != null) {
					value = elPrompt.getTextContent().replace("\r\n", "\n").replace("\\n", "\n");
					out.returnPrompt = value;
				}
			}
			
			Element el7 = (Element)root.getElementsByTagName("cancel").item(0);
			if (el7 != null) {
				Element elPrompt = (Element)el7.getElementsByTagName("prompt").item(0);
				if (elPrompt != null) {
					value = elPrompt.getTextContent().replace("\r\n", "\n").replace("\\n", "\n");
					out.cancelPrompt = value;
				}				
			}
			
			Element el8 = (Element)root.getElementsByTagName("timer").item(0);
			if (el8 != null) {
				// A present timer section always replaces the previous list, even when it has no
				// cmd children.
				out.timers = null;
				out.timerEnabled = ValueParser.parseBoolean(el8.getAttribute("enabled"), false);
				
				NodeList nodes = el8.getElementsByTagName("cmd");
				if (nodes != null) {
					int ncount = nodes.getLength();
					out.timers = new ScheduledCommand[ncount];
					for (int i = 0; i < ncount; i++) {
						Element elCmd = (Element)nodes.item(i);	
						out.timers[i] = ScheduledCommand.fromXml(elCmd);
					}
				}
			}
			
			Element el9 = (Element)root.getElementsByTagName("tags").item(0);
			if (el9 != null) {
				out.markers = null;
				NodeList nodes = el9.getElementsByTagName("tag");
				if (nodes != null) {
					int ncount = nodes.getLength();
					// With maxTags 3 and five tag elements, only the first three are read. A tag
					// that fromXml returns as null leaves a null slot, which applyFlags skips.
					if (maxTags >= 0 && ncount > maxTags) {
						ncount = maxTags;
					}
					out.markers = new Marker[ncount];					
					for (int i = 0; i < ncount; i++) {
						Element elTag = (Element)nodes.item(i);
						Marker marker = Marker.fromXml(elTag, unsafe ? tileListener : null);
						if (marker != null) {
							if (marker.iconName != null) {
								// Marker icons are looked up by name among the loaded pages, so a
								// name with no match leaves icon null.
								marker.icon = findPage(marker.iconName);
							}
							out.markers[i] = marker;
						}
					}
				}
			}
			
			Element el10 = (Element)root.getElementsByTagName("drawings").item(0);
			if (el10 != null) {
				out.overlays = null;
				NodeList nodes = el10.getElementsByTagName("drawing");
				if (nodes != null) {
					int ncount = nodes.getLength();
					if (maxDrawings >= 0 && ncount > maxDrawings) {
						ncount = maxDrawings;
					}
					out.overlays = new Overlay[ncount];					
					for (int i = 0; i < ncount; i++) {
						Element elDrawing = (Element)nodes.item(i);
						Overlay overlay = Overlay.fromXml(elDrawing, unsafe ? tileListener : null);
						out.overlays[i] = overlay;
					}
				}
			}
			
			v = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return v;
	}	
	
	/**
	 * Returns the first icon whose name matches, ignoring case. Returns null when pageId or pages
	 * is null or nothing matches.
	 */
	public Icon findPage(String pageId) {
		Icon pg = null;
		
		if (pageId != null) {
			if (pages != null) {
				for (Icon temp : pages) {
					if (temp.name != null && temp.name.compareToIgnoreCase(pageId) == 0) {
						pg = temp;
						break;
					}
				}
			}
		}
		
		return pg;
	}
	
	/**
	 * Returns null or empty text unchanged. Other text is trimmed and sent to Form.TranslateString
	 * together with this form's id, and the first response value replaces it. If there is no
	 * request sender or no response, the trimmed text is returned.
	 */
	protected String translate(String text) {
		String text2 = text;

		if (text2 == null || text2.length() == 0) {
			return text2;
		}
		
		text2 = text2.trim();

		
		RequestSender r = AppClient.mainLogic.getRequestSender();
		
		 if (r != null) {
			 Result ret = r.send("Form.TranslateString",
					 0,
					 0, new NamedValue(this.formId, text2), 0, null);
			 if (ret != null && ret.response != null) {
				 text2 = (String)ret.response.getAt(0);
			 }
		 }
	
		
		return text2;
	}	
	
	/**
	 * Keeps the scroll offset between viewSize - contentSize and 0 on each axis. An offset of
	 * exactly 0 is left alone even when the content is smaller than the view. For example, with
	 * width 480, contentWidth 600 and scrollX -200, scrollX becomes -120. Returns true if
	 * either axis changed.
	 */
	protected boolean clampOffset() {
		boolean changed = false;
		int oldX = scrollX, oldY = scrollY;
		
		if (scrollX != 0) {
			if (scrollX + contentWidth < width) {
				scrollX = width - contentWidth;
			}
			if (scrollX > 0) {
				scrollX = 0;
			}
		}
		
		if (scrollY != 0) {
			if (scrollY + contentHeight < height) {
				scrollY = height - contentHeight;
			}
			if (scrollY > 0) {
				scrollY = 0;
			}
		}
		
		if (oldX != scrollX || oldY != scrollY) {
			changed = true;
		}
		
		return changed;
	}
	
	@Override
	protected void onLayoutViews() {
		
	}	
	
	@Override
	protected void onAttachedToWindow() {
		// Runs on every attach. Only the listener setup and converter binding are limited to the
		// first one.
		super.onAttachedToWindow();
		
		Log.w(getClass().getSimpleName(), "onAttachedToWindow");
		
		try {
			if (!attached) {
				inputHandler.setListener(defaultListener, null);
				converter.bind(getContext());
				attached = true;
			}
			
			if (mapWidget != null) {
				mapWidget.initLayout();
			}
			
			// Location updates stopped at detach start again.
			if (mapState.locationEnabled) {
				LocationDialog.startLocationUpdates(getContext(), trackStyle, this.locationListener);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		Log.w(getClass().getSimpleName(), "onDetachedFromWindow");
		
		try {
			
			// Stops polling and location updates and frees the bitmaps and map resources, because
			// the view may not be drawn again after it is detached.
			if (worker != null) {
				// The worker field keeps the stopped poller until a later message 101 replaces it.
				worker.setStopped(true);
			}
			
			LocationDialog.removeLocationUpdates(getContext(), this.locationListener);
			
			releaseBitmaps();
			
			if (mapWidget != null) {
				mapWidget.release();
				// The shared memory cache is cleared only when a widget existed to release.
				AppClient.memoryCache.clear();
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		boolean bdraw = false;
		
		int w = getWidth();
		int h = getHeight();
		
		if (width != w || height != h) {
			if (resize(w, h)) {
				invalidate();
			}
		}

		int w2 = getWidth();
		int h2 = getHeight();
		
		int lineSpacing = margin.offset.pointY;
		int scrollX = 0, scrollY = 0;
		boolean ready2 = false;
		
		synchronized (lock2) {
			scrollX = this.scrollX;
			scrollY = this.scrollY;
			ready2 = this.ready;
			
			if (this.needsLayout && w2 > 0 && h2 > 0) {
				
				lineSpacing = margin.offset.pointY;
				
				this.viewContainer.setScrollX(w2);
				this.viewContainer.setScrollY(h2);
				this.viewContainer.setPadding(margin);
				viewContainer.prepare(paint);
				Rect bounds = new Rect();
				viewContainer.measureAll(paint, bounds);
				this.contentWidth = bounds.width();
				
				// Content height adds each visible page's height plus the line spacing, then the
				// vertical margin. For example, pages of 100 and 50 with spacing 8 and a margin of
				// 20 give 186.
				contentHeight = 0;
				int count = this.viewContainer.getItemCount();
				for (int i = 0; i < count; i++) {
					Page pg = this.viewContainer.getItem(i);
					if (pg.isVisible()) {
						this.contentHeight += pg.getContentHeight() + lineSpacing;
					}
				}
				
				this.contentHeight += margin.getVertical();
				
				clampOffset();
				this.needsLayout = false;
			}
		}
		
		if (!ready2) {
			canvas.drawColor(-4144960);
			
			if (message != null) {
				float baseTextSize = (UiStyle.textSizeFor(TextSize.NORMAL) + UiStyle.textSizeFor(TextSize.BIG)) / 2;
				float lineHeight = baseTextSize * 1.2f;
				int centerX = width / 2;
				int centerY = height / 2 - (int)baseTextSize;
				String[] lines = TextUtils.splitByString(message, "\n");
				
		        paint.setTextSize(baseTextSize);
		        paint.setTextAlign(Paint.Align.CENTER);
		        paint.setStrokeWidth(0);
		        paint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				for (String ln : lines) {
			        paint.setColor(-1331650400);
					canvas.drawText(ln, centerX + 1, centerY + 1, paint);
					paint.setColor(-268435456);
					canvas.drawText(ln, centerX, centerY, paint);
					centerY += (int)(lineHeight);
				}
				
		        paint.setStyle(Paint.Style.STROKE);
			}
		}
		else {
			synchronized (lock2) {
				if (mapWidget != null) {	
					mapWidget.drawBackBuffer(canvas, 0, 0, w, h, false);

					if (mapWidget.isNeedsRedraw()) {
						bdraw = true;
					}
					
					// The widget's update result decides whether another frame is requested after
					// this one.
					bdraw = mapWidget.update(frameCount++);
				}
				
				Rect bounds1 = new Rect(0, 0, w2, h2);
				Rect bounds2 = null;
				
				int cx = scrollX, cy = scrollY;

				
				int count = this.viewContainer.getTabCount();
				for (int i = 0; i < count; i++) {
					Page tab = this.viewContainer.getTab(i);
					
					if (tab.isVisible()) {
						int width = tab.getContentWidth();
						int height = tab.getContentHeight();
						
						// A Location tab is centred on the screen point of its "x,y" value. Other
						// tabs are drawn at cx, cy, which starts at the scroll offset and is moved
						// by each Location tab drawn before them.
						if (tab.matchesPageType("Location")) {
							String pos = (String)tab.getValue();
							if (pos != null) {
								int p1 = pos.indexOf(',');
								if (p1 > 0) {
									double x = ValueParser.parseDouble(pos.substring(0, p1));
									double y = ValueParser.parseDouble(pos.substring(p1 + 1));
									
									Point pt = mapWidget.geoToScreen(x, y, 0, 0);
									int ox = pt.x;
									int oy = pt.y;
									
									cx = ox - width / 2;
									cy = oy - height / 2;
									
									bounds2 = new Rect(cx, cy, cx + width, cy + height);

									if (Rect.intersects(bounds1, bounds2)) {
										tab.draw(canvas, cx, cy, 1.0f, 1.0f, paint, borderPaint);
									}
								}
							}
						}
						else {
							bounds2 = new Rect(cx, cy, cx + width, cy + height);

							if (Rect.intersects(bounds1, bounds2)) {
								tab.draw(canvas, cx, cy, 1.0f, 1.0f, paint, borderPaint);
							}
						}
						
						// Offsets are stored even for tabs and pages that are off screen and not
						// drawn.
						tab.setOffsetX(cx);
						tab.setOffsetY(cy);
					}
				}
				
				cx = scrollX;
				cy = scrollY;
				
				count = viewContainer.getItemCount();
				// Visible pages are stacked downward from the scroll offset, each followed by the
				// line spacing, matching the height summed during layout.
				for (int i = 0; i < count; i++) {
					Page pg = this.viewContainer.getItem(i);
					if (pg.isVisible()) {
						int width = pg.getContentWidth();
						int height = pg.getContentHeight();
						bounds2 = new Rect(cx, cy, cx + width, cy + height);
	
						if (Rect.intersects(bounds1, bounds2)) {
							pg.draw(canvas, cx, cy, 1.0f, 1.0f, paint, borderPaint);
						}
						
						pg.setOffsetX(cx);
						pg.setOffsetY(cy);
						cy += height + lineSpacing;
					}
				}
				
				if (mapWidget != null) {
					mapWidget.drawPinsAndPath(canvas, 0, 0, w, h);
					if (mapWidget.isNeedsRedraw()) {
						bdraw = true;					
					}
				}
			}
			
			// Invalidating again while the widget reports pending work keeps frames coming until
			// its animation settles.
			if (bdraw) {
				invalidate();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
}
