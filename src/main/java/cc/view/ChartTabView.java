/*
 * Shows a row of swipeable pages with a strip of tab headers above them, or below them when the
 * TabDir style is "bottom". The strip has a divider line and an underline block under the selected
 * header, and a row of fading indicator dots sits near the bottom. handleMessage turns 10004
 * actions into state changes: it loads content, replaces pages and selects a tab, then sets
 * layoutPending. onDraw later does the pending layout, builds native controls through renderer and
 * draws the current page with its left and right neighbours shifted by scrollOffset. Each frame
 * onDraw advances the scroll and fade animations and requests another frame until both end.
 * selectedIndex, scrollOffset, tabHeight, layoutPending and the fade timer are shared between
 * message handling and drawing, so all access to them is guarded by lock. getProperty and
 * setProperty reach page elements through keys of the form "pageId::elementId#type".
 */
package cc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.ui.ControlPanel;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.Dimension;
import common.ui.view.EditField;
import common.ui.view.ElementType;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.ViewBase;
import common.ui.view.ViewElement;
import common.ui.view.NativeViewElement;

import java.util.ArrayList;

public class ChartTabView extends ViewBase {
	/**
	 * Fade length in milliseconds for the indicator dots: alpha stays at 255 for the first half,
	 * then falls linearly to 0; with 1600 the midpoint is 801 ms.
	 */
	protected static int fadeDuration = 1600;
	
	protected ViewGroup			exParentView = null;
	/**
	 * Builds the native child controls during the layout pass in onDraw; message 10008 clears its
	 * text.
	 */
	protected ControlPanel		renderer = new ControlPanel();
	
	protected boolean			scrolling = false;
	/**
	 * Horizontal shift of the current page in pixels: positive reveals the previous page on the
	 * left, negative reveals the next page on the right, and 0 means settled.
	 */
	protected int				scrollOffset = 0;
	protected int				pendingOffset = 0;
	protected int				spacingUnit = 0;
	protected int				gapUnit = 0;
	protected boolean			layoutPending = false;
	protected int				selectedIndex = 0;
	protected ScrollDirection	scrollDirection = ScrollDirection.Current;
	protected SwipeState		pendingAction = SwipeState.Nothing;
	protected boolean			flinging = false;
	
	protected ItemStore			tabModel = new ItemStore();
	/**
	 * Height of the header strip: the tallest "Tab" page, or the selected header template if that
	 * is taller, plus itemIntervalV; recomputed in the layout pass of onDraw.
	 */
	protected int				tabHeight = 0;
	/**
	 * Gap between headers and also the left inset of the first header.
	 */
	protected int				itemIntervalH = 0;
	/**
	 * Top inset of the headers inside the strip; it is also added once to tabHeight.
	 */
	protected int				itemIntervalV = 0;
	
	/**
	 * Stroke width of the divider under the headers; 0 disables the line, and the value can be
	 * replaced by the TabLineSize style in the layout pass.
	 */
	protected float				tabLineSize = 0;
	protected float				tabLineBlockSize = 4;
	protected int				tabLineColor = 0x80000000;
	protected int				tabLineBlockColor = 0xD00000A0;
	protected int				tabIndexFocusLineColor = 0xA0101010;
	protected int				tabIndexFocusFaceColor = 0xA000FF00;
	protected int				tabIndexLineColor = 0xA0808080;
	protected int				tabIndexFaceColor = 0x80108010;
	/**
	 * Millisecond timestamp at which the indicator fade began; any value above 0 shows the dots,
	 * and onDraw resets it to 0 once fadeDuration has passed.
	 */
	protected long				fadeStartTime = 0;
	protected int				indicatorAlpha = 255;
	protected RequestSender		actionListener = null;
	/**
	 * Receives input events and is also handed to renderer.buildControls for the native controls
	 * it creates.
	 */
	RequestSender				viewListener = new TabTouchHandler(this);
	
	/*** 构造函数 ***/
	public ChartTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Routes input from the base view's handler to this view's touch listener.
		inputHandler.setListener(viewListener, null);
	}

	/*** 属性访问接口 ***/
	@Override
	public Object getProperty(String property) {
		// Recognises "ContentSize", "PostbackValues" and "ActivatedPage", and treats any other
		// string as an element address; anything not assigned here falls through to the base
		// class.
		Object value = null;
		boolean bAssigned = false;

		if(property != null) {
			// Computes the header height the same way the layout pass in onDraw does, then adds
			// the measured page area. For example, a tallest Tab of 40, a template of 48 and
			// itemIntervalV of 6 give 54; with an outer height of 300 the result is 54 wide by 354
			// high.
			if(property.equalsIgnoreCase("ContentSize")) {
				synchronized(lock) {
					IntOffset  size = new IntOffset(0,0);
					Page template = null;
					String[] names = tabModel.getNames();
					
					if(names != null) {
						String currentTab = (selectedIndex >= 0) ? names[selectedIndex] : "";
						int tabCount = tabModel.getTabCount();
						
						for(int i=0; i<tabCount; i++) {
							Page item = tabModel.getTab(i);
							
							// "Tab" pages are the headers; a "SelectedTab" page whose id equals
							// the current tab name replaces that header while it is selected.
							if(item.matchesPageType("Tab"))
								continue;
							else if(item.matchesPageType("SelectedTab") && item.matchesPageId(currentTab))
								template = item;
						}
					}
					
					int maxHeight = 0;

					// The full view size is set before prepare so content heights are measured
					// against it; the vertical extent is then reduced by the header height before
					// the final measure.
					tabModel.setScrollX(width);
					tabModel.setScrollY(height);
					tabModel.prepare(paint);
					
					int tabCount = tabModel.getTabCount();
					
					for(int i=0; i<tabCount; i++) {
						Page item = tabModel.getTab(i);
						
						if(item.matchesPageType("Tab")) {
							int h = item.getContentHeight();
							if(maxHeight < h) maxHeight = h;
						}
					}
					
					if((template != null) && (maxHeight < template.getContentHeight()))
						maxHeight = template.getContentHeight();
					
					maxHeight += itemIntervalV;
					tabModel.setScrollY(height - maxHeight);
					tabModel.setPadding(margin);

					Rect outer = new Rect();
					
					tabModel.measureAll(paint, outer);
					size.offsetX = outer.width();
					size.offsetY = maxHeight + outer.height();
					
					bAssigned = true;
					value = size;
				}
			}
			else if(property.equalsIgnoreCase("PostbackValues")) {
				synchronized(lock) {
					// Collects "pageId::elementId" keys paired with the "value" text of each
					// interactive element whose value is non-null; the result is null rather than
					// an empty array when nothing is found.
					ArrayList<NamedValue> vals = new ArrayList<NamedValue>(32);
					int itemCount = tabModel.getItemCount();
					
					for(int i=0; i<itemCount; i++) {
						Page item = tabModel.getItem(i);
						ViewElement[] elements = item.getElements();
						
						if(elements == null)
							continue;
						
						for(ViewElement element: elements) {
							if(element.isInteractive()) {
								String text = element.lookupText("value");
								
								if(text != null)
									vals.add(new NamedValue(String.format("%s::%s",
										item.getPageId(), element.getElementId()), text));
							}
						}
					}
					
					int size = vals.size();
					NamedValue[] ret = null;
					
					if(size > 0) {
						ret = new NamedValue[size];
						
						for(int i=0; i<size; i++)
							ret[i] = vals.get(i);
					}
					
					value = ret;
					bAssigned = true;
				}
			}
			else if(!property.equalsIgnoreCase("ActivatedPage")) {
				String value2 = property;
				String name = null;
				String split[] = TextUtils.splitByString(property, "::");
				
				if((split != null) && (split.length == 2)) {
					name = split[0];
					value2 = split[1];
				}
				
				String key = value2;
				String type = "value";
				// lastIndexOf is used so the key itself may contain '#'; only the final segment
				// becomes the type.
				int k = value2.lastIndexOf('#');
				
				if(k >= 0) {
					key = value2.substring(0, k);
					type = value2.substring(k+1);
				}
				
				synchronized(lock) {
					int itemCount = tabModel.getItemCount();
					
					for(int i=0; i<itemCount; i++) {
						Page item = tabModel.getItem(i);
						
						if((name != null) && !item.matchesPageId(name))
							continue;
						
						ViewElement element = item.findElement(key);
						
						// The first page in item order that holds the key wins; later matches are
						// ignored.
						if(element != null) {
							value = element.lookupText(type);
							bAssigned = true;
							break;
						}
					}
				}
			}
			else {
				synchronized(lock) {
					String[] names = tabModel.getNames();
					// Returns the selected tab's name, or null when there are no names or the
					// index is past the end.
					value = (names != null) && (selectedIndex < names.length) ? names[selectedIndex] : null;
					bAssigned = true;
				}
			}
		}
		
		if(!bAssigned)
			value = super.getProperty(property);
		
		return(value);
	}
	
	/*** 外部侦听器  ***/
	public void setActionListener(RequestSender listener) {
		actionListener = listener;
	}
	
	/*** 调整滚动偏移，确保页面能够完整显示 ***/
	protected boolean clampScrollOffset() {
		boolean changed = false;
		
		String[] names = tabModel.getNames();
		String pageId = (names != null) && (selectedIndex < names.length) ? names[selectedIndex] : null;
		Page[] items = tabModel.findItemsByName(pageId);
		
		if((items != null) && (items.length > 0)) {
			int oldY = items[0].getAnchorY(), offY = oldY;
			// This local holds the page's own height and shadows the header-strip field, which is
			// read as this.tabHeight below.
			int tabHeight = getTabHeight(pageId);
			
			if(tabHeight > height - this.tabHeight + 3) {
				if(offY + tabHeight < height - this.tabHeight)
					offY = height - this.tabHeight - tabHeight;
				else if(offY > 0)
					offY = 0;
				
				for(Page item: items)
					item.setAnchorY(offY);
			}

			if(oldY != offY)
				changed = true;
		}
		
		return(changed);
	}
	
	/*** 消息处理函数 ***/
	@Override
	protected boolean handleMessage(Message msg) {
		// 10001 repaints and sets layoutPending when arg1 is non-zero; 10008 clears the renderer
		// text; 10004 carries an ActionItem; any other code is forwarded unchanged to
		// exMessageHandler.
		boolean handled = false;
		
		if(msg.what == 10001) {
			if(msg.arg1 != 0) {
				synchronized(lock) {
					layoutPending = true;
				}
			}
			
			invalidate();
			handled = true;
		}
		else if(msg.what == 10008) {
			synchronized(lock) {
				renderer.clearText();
			}
			
			invalidate();
			handled = true;
		}
		else if(msg.what == 10004) {
			ActionItem action = (ActionItem)msg.obj;
			
			if(action != null) {
				// The action is copied so that translating its text fields leaves the posted
				// object untouched; initAttributes then runs on the translated values.
				action = action.copy();
				action.id = translate(action.id);
				action.tag = translate(action.tag);
				action.value = translate(action.value);
				action.target = translate(action.target);
				action.extra = translate(action.extra);
				action.label = translate(action.label);
				action.attrText = translate(action.attrText);
				action.initAttributes();
				
				Log.w(getClass().getSimpleName(), String.format("view action: %s", action.tag));
				
				if(action.tag.equalsIgnoreCase("view.select.tab")) {
					// The tab name comes from value, or from target when value is empty; names are
					// matched case-insensitively.
					String pageId = action.value;
					
					if((pageId == null) || (pageId.length() == 0))
						pageId = action.target;
					
					if((pageId != null) && (pageId.length() > 0)) {
						synchronized(lock) {
							tabModel.clearSelection();
							String[] names = tabModel.getNames();
							int tabCount = (names != null) ? names.length : 0;
							
							for(int i=0; i<tabCount; i++) {
								if(pageId.equalsIgnoreCase(names[i])) {
									// The new selection starts settled. Pages more than one slot
									// away are laid out at width*(selectedIndex-j), for example
									// -960 for a width of 480 and a distance of 2, so layoutTab
									// hides their native views. The neighbours and the current
									// page are placed by onDraw.
									selectedIndex = i;
									scrollOffset = 0;
									handled = true;
									
									for(int j=0; j<tabCount; j++) {
										if((j < selectedIndex - 1) || (j > selectedIndex + 1)) {
											Page[] tabItems = tabModel.findItemsByName(names[j]);
											
											if(tabItems != null) {
												int tabX = scrollOffset - width * (j - selectedIndex);
												
												for(Page item: tabItems)
													layoutTab(item, tabX);
											}
										}
									}
									
									break;
								}
							}
						}
					}
					
					invalidate();
				}
				else if(action.tag.equalsIgnoreCase("view.set.page")) {
					// Replaces all pages with those parsed from target and measures them against
					// the current strip height; layoutPending makes onDraw redo the full layout.
					Page[] pages = Page.parsePages(String.format("%s::%s", formId, viewId), action.target);
					
					if(pages != null) {
						synchronized(lock) {
							tabModel.clearSelection();
							tabModel.replaceItems(pages);
							tabModel.setScrollX(width);
							tabModel.setScrollY(height - tabHeight);
							tabModel.setPadding(margin);
							tabModel.measureAll(paint, null);
							layoutPending = true;
						}
					}
					
					invalidate();
					handled = true;
				}
				else if(action.matchesTag("view.set.ClickSpaceAction")) {
					synchronized(lock) {
						clickSpaceAction = ActionItem.parseSingle(action.target);
					}

					handled = true;
				}
				else if(action.tag.equalsIgnoreCase("view.initialize")) {
					synchronized(lock) {
						// The content is target, unless value is non-blank, in which case the
						// content is the AppClient value named by value.
						String content = action.target;
						
						if((action.value != null) && (action.value.trim().length() > 0))
							content = AppClient.getValue(action.value);
						
						tabModel.clearSelection();
						tabModel.setContent(String.format("%s::%s", formId, viewId), content);
						
						String style = findStyleValue("ItemIntervalH");
						
						if(style != null) {
							Dimension dim = new Dimension(style);
							itemIntervalH = dim.resolve(clickListener);
						}
						
						style = findStyleValue("ItemIntervalV");
						
						if(style != null) {
							Dimension dim = new Dimension(style);
							itemIntervalV = dim.resolve(doubleClickListener);
						}
						
						String[] names = tabModel.getNames();
						int tabCount = (names != null) ? names.length : 0;
						
						// Clamps the selection into range; with zero tabs it becomes -1, which
						// onDraw treats as no selection.
						if(selectedIndex < 0)
							selectedIndex = 0;
						else if(selectedIndex >= tabCount)
							selectedIndex = tabCount - 1;
						
						layoutPending = true;
					}
					
					invalidate();
					handled = true;
				}
				else if(exMessageHandler != null)
					exMessageHandler.enqueue(30, action, 0L);
			}
		}
		else {
			if(exMessageHandler != null)
				exMessageHandler.enqueue(msg.what, msg.arg1, msg.arg2, msg.obj, 0L);
		}
		
		return(handled);
	}

	/*** 控件布局 ***/
	protected boolean layoutTab(Page item, int offX) {
		// Places the native views of VIEW and EDIT elements as FrameLayout margins at the element
		// position plus the screenRect origin plus offX, and below the strip unless TabDir is
		// "bottom". Layout params and visibility are written only when position or size changed; a
		// view becomes invisible when its box lies wholly outside the width by height area.
		// Returns false for a null page, a page without elements, or any exception, such as layout
		// params that are not FrameLayout params.
		boolean success = false;
		
		try {
			if(item != null) {
				ViewElement[] elements = item.getElements();
				
				if(elements == null)
					return(false);
				
				String style = findStyleValue("TabDir");
				boolean bTop = (style == null) || !style.equalsIgnoreCase("bottom");
				
				for(ViewElement element: elements) {
					View view = null;
					
					if(element.getType() == ElementType.VIEW)
						view = ((NativeViewElement)element).getView();
					else if(element.getType() == ElementType.EDIT)
						view = ((EditField)element).getView();
					
					if(view != null) {
						Rect bounds = element.getBounds();
						FrameLayout.LayoutParams child = (FrameLayout.LayoutParams)view.getLayoutParams();
						int x = element.getScrollX() + screenRect.left + bounds.left + offX;
						int y = element.getScrollY() + screenRect.top  + bounds.top;
						
						if(bTop)
							y += tabHeight;
						
						int newW = bounds.width(), newH = bounds.height();
						
						if((child.leftMargin != x) || (child.topMargin != y) || (child.width != newW) || (child.height != newH)) {
							child.width = bounds.width();
							child.height = bounds.height();
							child.leftMargin = x; 
							child.topMargin = y;
							view.setLayoutParams(child);
							
							if((child.leftMargin < width) && (child.leftMargin + newW >= 0) &&
									(child.topMargin < height) && (child.topMargin + newH >= 0))
								view.setVisibility(View.VISIBLE);
							else
								view.setVisibility(View.INVISIBLE);
						}
					}
				}
				
				success = true;
			}
		}
		catch(Exception err) {
			err.printStackTrace();
		}
		
		return(success);
	}

	@Override
	public boolean setProperty(String property, Object value) {
		// ExParentView stores the parent that renderer.buildControls uses, but leaves bAssigned
		// false, so the base class also receives it. Action consumes only the ClickSpaceAction
		// tag.
		boolean bAssigned = false;
		
		if(property != null) {
			if(property.equalsIgnoreCase("ExParentView")) {
				synchronized(lock) {
					exParentView = (ViewGroup)value;
				}
			}
			else if(property.equalsIgnoreCase("Action")) {
				ActionItem action = (ActionItem)value;
				
				if((action != null) && action.matchesTag("view.set.ClickSpaceAction")) {
					synchronized(lock) {
						clickSpaceAction = ActionItem.parseSingle(action.target);
					}
					
					bAssigned = true;
				}
			}
			else if(property.equalsIgnoreCase("ControlValue") && (value != null) && (value instanceof NamedValue)) {
				NamedValue attr = (NamedValue)value;
				
				// A key of "#action#tag#elementId" posts an action with that tag and value as
				// 10004 to the ViewBase native element with that id on each page. Without the
				// trailing '#elementId' the action is posted to this view, and the base class is
				// also called.
				if(attr.key.startsWith("#action#")) {
					int k;
					String key = attr.key.substring(8);
					String type = null;
					
					if((k = key.lastIndexOf('#')) >= 0) {
						type = key.substring(k+1, key.length());
						key = key.substring(0, k);
					}

					synchronized(lock) {
						ActionItem action = new ActionItem("", key, null, attr.value);
						
						if(type != null) {
							int itemCount = tabModel.getItemCount();
							
							for(int i=0; i<itemCount; i++) {
								Page item = tabModel.getItem(i);
								ViewElement element = item.findElement(type);
								
								if((element != null) && (element.getType() == ElementType.VIEW)) {
									View view = ((NativeViewElement)element).getView();
									
									if((view != null) && (view instanceof ViewBase))
										((ViewBase)view).postSimpleMessage(10004, action, 0L);
									
									bAssigned = true;
								}
							}
						}
						else {
							postSimpleMessage(10004, action, 0L);
						}
					}
				}
				else {
					// Uses the same "page::element#type" addressing as getProperty and hands the
					// value to the first matching element's handleAction.
					String key = attr.key;
					String type = "value";
					String name = null;
					String split[] = TextUtils.splitByString(key, "::");
					
					if((split != null) && (split.length == 2)) {
						name = split[0];
						key = split[1];
					}
					
					int k = key.lastIndexOf('#');
					
					if(k >= 0) {
						type = key.substring(k+1);
						key = key.substring(0, k);
					}
					
					synchronized(lock) {
						int itemCount = tabModel.getItemCount();
						
						for(int i=0; i<itemCount; i++) {
							Page item = tabModel.getItem(i);
							
							if((name != null) && !item.matchesPageId(name))
								continue;
							
							ViewElement element = item.findElement(key);
							
							if(element != null) {
								element.handleAction(type, attr.value);
								bAssigned = true;
								break;
							}
						}
					}
				}
			}
		}
		
		if(!bAssigned)
			bAssigned = super.setProperty(property, value);
			
		return(bAssigned);
	}
	
	/**
	 * Returns the measured height (offsetY) of the named page, or 0 when it has no size; this is
	 * page height, not header height.
	 */
	protected int getTabHeight(String pageName) {
		IntOffset size = tabModel.findSize(pageName);
		
		return((size != null) ? size.offsetY : 0);
	}

	protected String translate(String text) {
		// Null or empty text is returned unchanged. Otherwise the trimmed text is sent for
		// translation under formId, and the first response item replaces it when a response
		// arrives.
		if((text != null) && (text.length() != 0)) {
			text = text.trim();
			RequestSender sender = AppClient.mainLogic.getSender();
			
			if(sender != null) {
				Result txlated = sender.send("Form.TranslateString", 0, 0L, new NamedValue(formId, text), 0L, null);
				
				if((txlated != null) && (txlated.response != null))
					text = (String)txlated.response.getAt(0);
			}
		}
		
		return(text);
	}

	/**
	 * Native views are positioned by layoutTab while drawing, so this layout hook does nothing.
	 */
	@Override
	protected void onLayoutViews() { /*NOP*/ }
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			canvas.save();

			int w = getWidth();
			int h = getHeight();
			// width and height are updated from the real size here; the layout pass uses w and h,
			// which hold the same values by then.
			boolean bSizeChanged = (w != width) || (h != height);
			
			if(bSizeChanged) {
				width = w;
				height = h;
			}
			
			if(bkFace != null) {
				borderPaint.setColor(bkColor);
				bkFace.draw(canvas, 0, 0, w, h, bkBorder, borderPaint);
			}
			else
				canvas.drawColor(bkColor);

			Page[] currents = null, lefts = null, rights = null;
			Page template = null;
			String currentTab = "";
			boolean topTab, showIndex, bIndicate;
			float zoomX, zoomY;
			int offX, tabCount = 0, tabIndex = 0;
			int itemCount;
			int maxHeight;
			
			// Style, selection and the page sets for the current tab and its two neighbours are
			// read under lock so drawing uses a consistent snapshot.
			synchronized(lock) {
				String style = findStyleValue("TabDir");
				topTab = (style == null) || !style.equalsIgnoreCase("bottom");
				showIndex = ValueParser.parseBoolean(findStyleValue("showIndex"), true);
				bIndicate = (fadeStartTime > 0);
				String[] names = tabModel.getNames();
				
				if(names != null) {
					tabCount = names.length;
					tabIndex = selectedIndex;
					
					if(selectedIndex >= 0) {
						currentTab = names[selectedIndex];
						currents = tabModel.findItemsByName(currentTab);

						if(selectedIndex > 0)
							lefts = tabModel.findItemsByName(names[selectedIndex - 1]);
						
						if(selectedIndex < tabCount - 1)
							rights = tabModel.findItemsByName(names[selectedIndex + 1]);
					}

					itemCount = tabModel.getTabCount();
					
					for(int i=0; i<itemCount; i++) {
						Page item = tabModel.getTab(i);
						
						if(item.matchesPageType("Tab"))
							continue;
						else if(item.matchesPageType("SelectedTab") && item.matchesPageId(currentTab))
							template = item;
					}
				}

				zoomX = tabModel.getScaleX();
				zoomY = tabModel.getScaleY();
				offX = scrollOffset;

				// Runs only once a size is known. It recomputes the strip height, reloads line,
				// block and dot settings from styles (the current values serve as defaults) and
				// rebuilds the controls. It then posts a select-tab action for the current tab so
				// pages farther away get their views placed off-screen.
				if(layoutPending && (w > 0) && (h > 0)) {
					tabModel.setScrollX(w);
					tabModel.setScrollY(h);
					tabModel.prepare(paint);
					tabHeight = 0;
					itemCount = tabModel.getTabCount();
					
					for(int i=0; i<itemCount; i++) {
						Page item = tabModel.getTab(i);
						
						if(item.matchesPageType("Tab")) {
							int tabHeight = item.getContentHeight();
							
							if(this.tabHeight < tabHeight)
								this.tabHeight = tabHeight;
						}
					}
					
					if((template != null) && (tabHeight < template.getContentHeight()))
						tabHeight = template.getContentHeight();
					
					tabHeight += itemIntervalV;
					tabModel.setScrollY(h - tabHeight);
					tabModel.setPadding(margin);
					tabModel.measureAll(paint, null);
					
					tabLineSize = ValueParser.parseFloat(findStyleValue("TabLineSize"), tabLineSize);
					tabLineColor = ValueParser.parseIntOrColor(findStyleValue("TabLineColor"), tabLineColor);
					
					tabIndexFocusLineColor = ValueParser.parseIntOrColor(findStyleValue("TabIndexFocusLineColor"), tabIndexFocusLineColor);
					tabIndexFocusFaceColor = ValueParser.parseIntOrColor(findStyleValue("TabIndexFocusFaceColor"), tabIndexFocusFaceColor);
					tabIndexLineColor = ValueParser.parseIntOrColor(findStyleValue("TabIndexLineColor"), tabIndexLineColor);
					tabIndexFaceColor = ValueParser.parseIntOrColor(findStyleValue("TabIndexFaceColor"), tabIndexFaceColor);
					
					tabLineBlockSize = ValueParser.parseFloat(findStyleValue("TabLineBlockSize"), tabLineBlockSize);
					tabLineBlockColor = ValueParser.parseIntOrColor(findStyleValue("TabLineBlockColor"), tabLineBlockColor);

					renderer.buildControls(tabModel, exParentView, getContext(), viewListener,
						messageHandler, w, h, -width, -height);
					
					if(selectedIndex >= 0) {
						currentTab = names[selectedIndex];
						postSimpleMessage(10004, new ActionItem("", "view.select.tab", currentTab, ""), 0L);
					}

					layoutPending = false;
				}
				
				maxHeight = tabHeight;
			}
			
			if((width > 0) && (height > 0)) {
				synchronized(lock) {
					int baseY;
					
					if(topTab)
						baseY = 0;
					else
						baseY = (int)(screenRect.height() - maxHeight - tabLineSize);
					
					canvas.save();
					canvas.clipRect(0, baseY, screenRect.width(), baseY + maxHeight + tabLineSize);
					
					int startX = -1, endX = -1;
					itemCount = tabModel.getTabCount();
					
					if(itemCount > 0) {
						// Headers run left to right from itemIntervalH, and each one advances by
						// its width plus the gap: with a gap of 8 and widths 100 and 120 they sit
						// at 8 and 116. The selected header is drawn with the template, and each
						// header's drawn position is stored on it.
						int itemX = itemIntervalH;
						int tabY = itemIntervalV;
						
						for(int i=0; i<itemCount; i++) {
							Page templateItem, item = tabModel.getTab(i);
							
							if(!item.matchesPageType("Tab"))
								continue;
							else if(item.matchesPageId(currentTab)) {
								templateItem = (template != null) ? template : item;
								startX = itemX;
							}
							else
								templateItem = item;
							
							int itemW = item.getContentWidth();
							
							if(startX >= 0)
								endX = startX + itemW;
							
							templateItem.draw(canvas, itemX, tabY + baseY, zoomX, zoomY, paint, borderPaint);
							item.setOffsetX(itemX);
							item.setOffsetY(tabY + baseY);
							itemX += itemW + itemIntervalH;
						}
					}
					
					if((tabLineSize > 0) && (tabLineColor != 0)) {
						int startX2 = margin.left;
						// The divider is centred on the strip's lower edge, so half its stroke
						// overlaps the headers.
						int startY2 = maxHeight - (int)(tabLineSize / 2.0f);
						
						paint.setStrokeWidth(tabLineSize);
						paint.setColor(tabLineColor);
						canvas.drawLine(startX2, startY2 + baseY, startX2 + width - margin.right, startY2 + baseY, paint);
					}
					
					if((startX >= 0) && (tabLineBlockSize > 0) && (tabLineBlockColor != 0)) {
						int startY2 = maxHeight - (int)((tabLineSize + tabLineBlockSize) / 2.0f);

						paint.setStrokeWidth(tabLineBlockSize);
						paint.setColor(tabLineBlockColor);
						
						// The underline block moves opposite to the swipe by scrollOffset divided
						// by the page count; for example, an offset of 240 with 4 pages shifts it
						// 60 px left.
						int offX2 = -(int)((float)scrollOffset / itemCount);
						canvas.drawLine(startX + offX2, startY2 - 1 + baseY, endX + offX2, startY2 - 1 + baseY, paint);
					}
					
					canvas.restore();
					canvas.save();
					
					// The second clip keeps pages out of the header strip.
					if(topTab)
						canvas.clipRect(0, maxHeight, screenRect.width(), screenRect.height());
					else
						canvas.clipRect(0, 0, screenRect.width(), screenRect.height() - maxHeight - tabLineSize);
					
					int pageY = 0;
					
					if(topTab)
						pageY += tabHeight;
					
					// The neighbours are drawn one view width to each side of the current page, so
					// a swipe slides the next page in; layoutTab moves their native views in step.
					if(lefts != null) {
						int pageX = offX - w;
						itemCount = lefts.length;
						
						for(int i=0; i<itemCount; i++) {
							Page item = lefts[i];
							
							layoutTab(item, pageX);
							item.draw(canvas, pageX, pageY + item.getAnchorY(), zoomX, zoomY, paint, borderPaint);
						}
					}

					if(currents != null) {
						int pageX = offX;
						itemCount = currents.length;
						
						for(int i=0; i<itemCount; i++) {
							Page item = currents[i];
							
							layoutTab(item, pageX);
							item.draw(canvas, pageX, pageY + item.getAnchorY(), zoomX, zoomY, paint, borderPaint);
						}
					}

					if(rights != null) {
						int pageX = w + offX;
						itemCount = rights.length;
						
						for(int i=0; i<itemCount; i++) {
							Page item = rights[i];
							
							layoutTab(item, pageX);
							item.draw(canvas, pageX, pageY + item.getAnchorY(), zoomX, zoomY, paint, borderPaint);
						}
					}
					
					if(bIndicate && showIndex && (tabIndex >= 0) && (tabCount > 0)) {
						// Dot size is 0.8 of the small text size, clamped to 6 to 64 px, and dots
						// are spaced 1.5 sizes apart. With size 12 and 5 tabs the row is 84 px
						// wide; on a 480 px view it starts at 198, with centres from 204 in steps
						// of 18.
						float size = UiStyle.textSizeFor(TextSize.SMALL);
						int lineSize = (int)(size * 0.8);
						
						if(lineSize < 6) lineSize = 6;
						if(lineSize > 64) lineSize = 64;
						int itemX = tabCount * lineSize + (tabCount - 1) * lineSize / 2;
						int startX2 = (width - itemX) / 2;
						int startY2 = height - lineSize * 2;
						int itemX2 = lineSize / 2 + startX2;
						
						for(int i=0; i<tabCount; i++) {
							int radius = 0;
							
							if(i == tabIndex) {
								// The selected dot is 2 px larger once settled and 1 px larger
								// while the view is scrolling.
								if(offX == 0) {
									paint.setColor(tabIndexFocusLineColor);
									borderPaint.setColor(tabIndexFocusFaceColor);
									radius = lineSize/2 + 2;
								}
								else {
									paint.setColor(tabIndexLineColor);
									borderPaint.setColor(tabIndexFocusFaceColor);
									radius = lineSize/2 + 1;
								}
							}
							else {
								paint.setColor(tabIndexLineColor);
								borderPaint.setColor(tabIndexFaceColor);
								radius = lineSize/2;
							}
							
							paint.setStrokeWidth(1.0f);
							paint.setAlpha(indicatorAlpha);
							borderPaint.setAlpha(indicatorAlpha);
							// The face is filled with borderPaint first, then outlined with paint.
							canvas.drawCircle(itemX2, startY2, radius, borderPaint);
							canvas.drawCircle(itemX2, startY2, radius, paint);
							itemX2 += lineSize/2 + lineSize;
						}
						
						paint.setAlpha(255);
						borderPaint.setAlpha(255);
					}
					
					canvas.restore();
				}

				// The animation step works on local copies of the fields and writes them back
				// under lock, so drawing does not hold lock while computing.
				ScrollDirection scrollDirection = ScrollDirection.Current;
				boolean bAnimating = false, bRedraw = false;
				int scrollOffset = 0, selectedIndex = 0;
				
				synchronized(lock) {
					bAnimating = scrolling && this.flinging;
					scrollDirection = this.scrollDirection;
					scrollOffset = this.scrollOffset;
					selectedIndex = this.selectedIndex;
					String[] names = tabModel.getNames();
					tabCount = (names != null) ? names.length : 0;
					
					if((fadeStartTime > 0) && (fadeDuration >= 0)) { // 处理指示点渐变淡出动画
						// Alpha stays at 255 until the midpoint, then falls. With 1600 ms the
						// midpoint is 801, and at 1200 ms alpha is 255 - 399*255/801 = 128; at
						// 1600 ms the timer is cleared.
						long startTime = System.currentTimeMillis() - fadeStartTime;
						long timeMid = fadeDuration / 2 + 1;
						
						indicatorAlpha = 255;
						
						if(startTime >= timeMid) {
							indicatorAlpha = 255 - (int)((startTime - timeMid) * 255 / timeMid);
							
							if(indicatorAlpha < 1)
								indicatorAlpha = 0;
							
							if(startTime >= fadeDuration)
								fadeStartTime = 0;
						}
					
						bRedraw = true;
					}
					
					// Recomputed after the fade update so the last faded frame still schedules one
					// more redraw.
					bIndicate = (fadeStartTime > 0);
				}
				
				if(bAnimating || bIndicate) {
					// Auto-scroll runs only while both scrolling and flinging are set.
					if(bAnimating) { // 处理自动滚动动画
						bRedraw = true;
						// Each frame moves a fifth of the width, at least 8 px, so a full page
						// change takes about five frames.
						int spaceX = w/5;
						if(spaceX < 8) spaceX = 8;

						switch(scrollDirection) {
						case ToLeft: {
							// For example, with w 480 and a step of 96, offset 300 goes to 396 and
							// then to 492, which is at least 480, so it wraps to 0. Once the
							// offset is 0 the previous tab is selected, clamped at 0.
							if(scrollOffset > 0) {
								scrollOffset += spaceX;
								if(scrollOffset >= w) scrollOffset = 0;
							}

							if(scrollOffset == 0) {
								if(--selectedIndex < 0) selectedIndex = 0;
							}
						} break;
						
						case ToRight: {
							// Mirrors ToLeft: the negative offset runs down to -w, resets to 0,
							// and then the next tab is selected, clamped at the last one.
							if(scrollOffset < 0) {
								scrollOffset -= spaceX;
								if(scrollOffset <= -w) scrollOffset = 0;
							}

							if(scrollOffset == 0) {
								if(++selectedIndex >= tabCount) selectedIndex = tabCount - 1;
							}
						} break;
						
						case Current: {
							// Returns the offset toward 0 by one step from either side without
							// overshooting.
							if(scrollOffset > 0) {
								scrollOffset -= spaceX;
								if(scrollOffset < 0) scrollOffset = 0;
							} else {
								scrollOffset += spaceX;
								if(scrollOffset > 0) scrollOffset = 0;
							}
						} break;
						}

						synchronized(lock) {
							this.scrollOffset = scrollOffset;
							this.selectedIndex = selectedIndex;
							
							// Scrolling ends only when the offset settles at 0.
							if(this.scrollOffset == 0)
								scrolling = false;
						}
					}
				}
				
				// Requests the next frame while an animation or fade is still running.
				if(bRedraw)
					invalidate();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
