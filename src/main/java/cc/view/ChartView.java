/*
 * A scrollable view that keeps a set of pages, draws them, and positions native child views
 * (embedded views and edit fields) for their elements inside a parent ViewGroup. Messages and
 * property calls replace or load pages under `lock` and set layoutDirty. The next onDraw then
 * remeasures, rebuilds controls through pageLayouter, clamps the scroll, places child views page
 * by page, and draws a fading scroll bar. It also advances a fling and keeps invalidating itself
 * until the motion and fade end. getProperty and setProperty address element attributes with keys
 * of the form "pageId::elementId#attr".
 */
package cc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.sync.AppController;
import cc.ui.ControlPanel;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.EditField;
import common.ui.view.ElementType;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.ViewBase;
import common.ui.view.ViewElement;
import common.ui.view.NativeViewElement;

import java.util.ArrayList;
import java.util.Iterator;

public class ChartView extends ViewBase {
    
	/**
	 * Scroll offset in pixels added to every page's position; clampScroll keeps it between (view
	 * size minus content size) and 0, so in range it is zero or negative.
	 */
	protected int scrollX = 0;
	protected int scrollY = 0;
	
	/**
	 * Per-frame fling step in pixels; onDraw adds it to the scroll each frame and scales it by 0.9
	 * until its magnitude falls below 3.
	 */
	protected int flingVelocityX = 0;
	protected int flingVelocityY = 0;
	
	/**
	 * Total size of all pages from measureAll, used for clamping and for the scroll bar thumb.
	 */
	protected int contentWidth = 0;
	protected int contentHeight = 0;
	
	/**
	 * Time in milliseconds of the last fling step; while nonzero, onDraw draws the scroll bar, and
	 * it resets to 0 once 3000 ms have passed.
	 */
	protected long lastScrollTime = 0;
	
	/**
	 * Set whenever pages or content change; the next onDraw with a nonzero size remeasures and
	 * rebuilds the native controls, then clears it.
	 */
	protected boolean layoutDirty = false;
	protected boolean flingEnabled = false;

	protected ItemStore pages = new ItemStore();

	/**
	 * Refilled on every onDraw with all pages; the intersection test there decides which ones are
	 * actually painted.
	 */
	protected ArrayList visiblePages = new ArrayList();
	
	/**
	 * Container the native controls are built into; set through the "ExParentView" property.
	 */
	protected ViewGroup parentView = null;

	protected ControlPanel pageLayouter = new ControlPanel();
	
    /**
     * Handler constructed with this view and registered as the input listener in the constructor.
     */
    RequestSender callback = new ChartTouchHandler(this);
    
	public ChartView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.inputHandler.setListener(callback, null);
	}
	 
	/**
	 * Answers view-specific names and falls back to the base class otherwise. "ContentSize" gives
	 * an IntOffset of the measured size, "PagesCount" the page count, and "PostbackValues" a
	 * NamedValue array keyed "pageId::elementId" for interactive elements that have a value. Any
	 * other name is treated as an element attribute key.
	 */
	@Override
	public Object getProperty(String name) {
		boolean bDone = false;
		Object result = null;

		if (name != null) {
			if (name.equalsIgnoreCase("ContentSize")) {
				bDone = true;
				synchronized (lock) {
					IntOffset o = new IntOffset(0, 0);
					Rect r = new Rect();
					
					// Padding is applied before measuring, as onDraw and onMeasure also do, so the
					// reported size includes the margin.
					pages.setPadding(margin);
					pages.measureAll(paint, r);
					
					o.offsetX = r.width();
					o.offsetY = r.height();
					
					result = o;
				}
			}
			else if (name.equalsIgnoreCase("PagesCount")) {
				bDone = true;
				synchronized (lock) {
					result = pages.getItemCount();
				}
			}
			else if (name.equalsIgnoreCase("PostbackValues")) {
				bDone = true;
				synchronized (lock) {
					ArrayList values = new ArrayList(32);
					int n = pages.getItemCount();
					for (int i = 0; i < n; i++) {
						Page page = pages.getItem(i);
						ViewElement[] elements = page.getElements();
						if (elements != null) {
							for (ViewElement element : elements) {
								if (element.isInteractive()) {
									String v = element.lookupText("value");
									if (v != null) {
										values.add(new NamedValue(String.format("%s::%s", page.getPageId(), element.getElementId()), v));
									}
								}
							}
						}
					}
					
					// When no interactive element has a value, result stays null instead of
					// becoming an empty array.
					n = values.size();
					if (n > 0) {
						NamedValue[] list = new NamedValue[n];
						result = list;
						for (int i = 0; i < n; i++) {
							list[i] = (NamedValue)values.get(i);
						}
					}
				}
			}
			else {
				// For example, "p1::chart#label" searches page "p1" for element "chart" and reads
				// its "label" text, while "chart" alone reads "value" from the first page holding
				// that element. If no element matches, bDone stays false and the base class
				// answers.
				synchronized (lock) {
					String pageId = null;
					String elementId = name;
					String attrName = "value";
					
					{
						// Only an exact two-part split counts; "a::b::c" leaves the whole name as
						// the element id.
						String[] vv = TextUtils.splitByString(name, "::");
						if (vv != null && vv.length == 2) {
							pageId = vv[0];
							elementId = vv[1];
						}
					}
					
					{
						// lastIndexOf takes the attribute after the final '#', so "a#b#c" gives
						// element "a#b" and attribute "c".
						int nLastIndex = elementId.lastIndexOf('#');
						if (nLastIndex >= 0) {
							attrName = elementId.substring(nLastIndex + 1);
							elementId = elementId.substring(0, nLastIndex);
						}
					}
					
					int n = pages.getItemCount();
					for (int i = 0; i < n; i++) {
						Page page = pages.getItem(i);
						if (pageId == null || page.matchesPageId(pageId)) {
							ViewElement element = page.findElement(elementId);
							if (element != null) {
								result = element.lookupText(attrName);
								bDone = true;
								break;
							}
						}
					}
				}
			}
		}
		
		return (bDone ? result : super.getProperty(name));
	}
	
	/**
	 * Pulls the scroll back into range and reports whether it moved; an axis sitting exactly at 0
	 * is skipped. Example: width 400, contentWidth 1000, scrollX -700 gives -700+1000=300<400, so
	 * scrollX becomes -600. If the content is narrower than the view, the first step yields a
	 * positive value that the second check resets to 0.
	 */
	protected boolean clampScroll() {
		boolean bChanged = false;
		int oldX = scrollX, oldY = scrollY;
		
		if (scrollX != 0) {
			// Horizontal
			if (scrollX + contentWidth < width) {
				scrollX = width - contentWidth;
			}
			if (scrollX > 0) {
				scrollX = 0;
			}
		}
		
		if (scrollY != 0) {
			// Vertical
			if (scrollY + contentHeight < height) {
				scrollY = height - contentHeight;
			}
			if (scrollY > 0) {
				scrollY = 0;
			}
		}
		
		if (oldX != scrollX || oldY != scrollY) {
			bChanged = true;
		}
		
		return bChanged;
	}
	
	/**
	 * Code 10001 redraws and marks the layout dirty when arg1 is nonzero, 10008 clears
	 * pageLayouter text, and 10004 carries an ActionItem. Other codes are forwarded to
	 * exMessageHandler and reported unprocessed. Exceptions are printed and also return false.
	 */
	@Override
	protected boolean handleMessage(Message message) {
		boolean bProcessed = false;
		
		try {
			bProcessed = true;
			
			if (message.what == 10001) {
				if (message.arg1 != 0) {
					synchronized (lock) {
						this.layoutDirty = true;
					}
				}
				invalidate();
			}
			else if (message.what == 10008) {
				synchronized (lock) {
					pageLayouter.clearText();
				}
				invalidate();
			}
			else if (message.what == 10004) {
				ActionItem action = (ActionItem)message.obj;
				if (action != null) {
					// Every string field of the copy passes through translate, which sends a
					// synchronous request per field.
					action = action.copy();
					
					action.id = translate(action.id);
					action.tag = translate(action.tag);
					action.value = translate(action.value);
					action.target = translate(action.target);
					action.extra = translate(action.extra);
					action.label = translate(action.label);
					action.attrText = translate(action.attrText);
					
					// Runs after translation, so it sees the translated attrText.
					action.initAttributes();
					
					// Page ids get the "formId::viewId" prefix, and the content size is updated at
					// once. An unparseable target leaves the pages unchanged and reports the
					// message unprocessed.
					if (action.tag.equalsIgnoreCase("view.set.page")) {
						Page[] pages = Page.parsePages(String.format("%s::%s", formId, viewId), action.target);
						if (pages != null) {
							synchronized (lock) {
								this.pages.replaceItems(pages);
								
								Rect r = new Rect();
								this.pages.measureAll(paint, r);
								
								this.contentWidth = r.width();
								contentHeight = r.height();
								
								this.layoutDirty = true;
							}
							invalidate();
						}
						else {
							bProcessed = false;
						}
					}
					else if (action.matchesTag("view.set.ClickSpaceAction")) {
					    synchronized (lock) {
					        clickSpaceAction = ActionItem.parseSingle(action.target);
					    }
					}
					else if (action.matchesTag("view.initialize")) {
						// A non-blank value names an AppClient value that is used as the URL in
						// place of target.
						String url = action.target;
						if (action.value != null && action.value.trim().length() > 0) {
							url = AppClient.getValue(action.value.trim());
						}
						synchronized (lock) {
							loadContent(url);
						}
						invalidate();
					}
					else {
						// Unrecognised tags are passed on to exMessageHandler as message code 30.
						bProcessed = false;
						
						if (exMessageHandler != null) {
							exMessageHandler.enqueue(30, action, 0L);
						}
					}
				}
				else {
					bProcessed = false;
				}
			}
			else {
				bProcessed = false;
				
				if (exMessageHandler != null) {
					exMessageHandler.enqueue(message.what, message.arg1, message.arg2, message.obj, 0L);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bProcessed = false;
		}
		
		return bProcessed;
	}
	
	/**
	 * Deliberately empty; child views are placed in layoutPage during onDraw.
	 */
	@Override
	protected void onLayoutViews() {
	}
	
	/**
	 * Moves each VIEW or EDIT element's native view to the element's bounds, shifted by the
	 * element's own scroll, this view's screenRect origin and the page offset. Example: element
	 * scroll 0, screenRect.left 20, bounds.left 50 and offsetX -100 give leftMargin -30. Returns
	 * false for a null page, a page without elements, or an exception.
	 */
	protected boolean layoutPage(Page page, int offsetX, int offsetY) {
		boolean bDone = false;
		
		try {
			if (page != null) {
				ViewElement[] elements = page.getElements();
				if (elements == null) {
					return bDone;
				}
				
				for (ViewElement element : elements) {
					View v = null;
					if (element.getType() == ElementType.VIEW) {
					    v = ((NativeViewElement)element).getView();
					}
					else if (element.getType() == ElementType.EDIT) {
						v = ((EditField)element).getView();
					}
					
					if (v != null) {
						Rect r = element.getBounds();
						
						// The cast requires the child's layout params to be FrameLayout params.
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
						int newX = element.getScrollX() + this.screenRect.left + r.left + offsetX;
						int newY = element.getScrollY() + this.screenRect.top + r.top + offsetY;
						int newWidth = r.width();
						int newHeight = r.height();
						// Params and visibility are touched only when position or size changed,
						// which avoids requesting a relayout on every frame.
						if (lp.leftMargin != newX || lp.topMargin != newY || lp.width != newWidth || lp.height != newHeight) {
							lp.width = r.width();
							lp.height = r.height();
							lp.leftMargin = newX;
							lp.topMargin = newY;
							
							v.setLayoutParams(lp);
							
							// Children lying wholly outside the view (screenRect in the parent, where
							// newX and newY are) are hidden rather than removed, so their state is kept.
							if (newX >= this.screenRect.left + width || newX + newWidth < this.screenRect.left
									|| newY >= this.screenRect.top + this.height || newY + newHeight < this.screenRect.top) {
								v.setVisibility(View.INVISIBLE);
							}
							else {
								v.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			else {
				return bDone;
			}
			
			bDone = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bDone;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean bContinue = false;
		
		try {
			canvas.save();
			
			int wd = this.getWidth();
			int ht = this.getHeight();
			
			// The cached width and height are what clampScroll and layoutPage compare against.
			boolean bSizeChanged = (wd != width || ht != height);
			if (bSizeChanged) {
				width = wd;
				height = ht;
			}
			
			canvas.clipRect(0, 0, wd, ht);
			if (bkFace != null) {
				borderPaint.setColor(bkColor);
				bkFace.draw(canvas, 0, 0, wd, ht, bkBorder, borderPaint);
			}
			else {
				canvas.drawColor(bkColor);
			}
			
			visiblePages.clear();
			
			synchronized (lock) {
				int n = this.pages.getItemCount();
				// The log call only reports the condition; drawing still proceeds.
				if (this.height == 0 || n == 0) {
					Log.e("ChartView", String.format("onDraw : ContentPages = %d, view height = %d", n, this.height));
				}
				for (int i = 0; i < n; i++) {
					Page page = this.pages.getItem(i);
					visiblePages.add(page);
				}
				
				float xx = this.pages.getScaleX();
				float yy = this.pages.getScaleY();
				// Scroll is read once, so every page in this frame uses the same offset.
				int sx = this.scrollX, sy = this.scrollY;
				
				this.pages.setScrollX(wd);
				this.pages.setScrollY(ht);

				// With a zero size, the remeasure is skipped and layoutDirty stays set until a
				// frame with a real size.
				if (layoutDirty && wd > 0 && ht > 0) {
					pages.setPadding(margin);
					Rect r = new Rect();
					pages.measureAll(paint, r);
					contentWidth = r.width();
					contentHeight = r.height();
					
					pageLayouter.buildControls(pages, parentView, getContext(), callback, messageHandler, wd, ht, 
							this.screenRect.left, this.screenRect.top);
					
					layoutDirty = false;
					clampScroll();
				}
			
				Rect viewRect = new Rect(0, 0, wd, ht);
				
				// Every page is laid out at the same origin (sx, sy) and painted only if its
				// rectangle there intersects the view; the offset used is stored back on the page.
				for (Iterator it = visiblePages.iterator(); it.hasNext(); ) {
					Page page = (Page)it.next();
					
					layoutPage(page, sx, sy);
					
					int pageWidth = page.getContentWidth();
					int pageHeight = page.getContentHeight();
					
					Rect pageRect = new Rect(sx, sy, sx + pageWidth, sy + pageHeight);
					
					if (Rect.intersects(viewRect, pageRect)) {
						page.draw(canvas, sx, sy, xx, yy, paint, borderPaint);
					}
					
					page.setOffsetX(sx);
					page.setOffsetY(sy);
				}
				
				// Scroll bar fades out after the last scroll
				if (this.lastScrollTime != 0) {
					long ts = System.currentTimeMillis() - lastScrollTime;
					// The bar is shown only when the content is taller than the view. Alpha stays
					// 255 for 1500 ms, then falls linearly to 0 at 3000 ms; at ts 2250,
					// 255*750/1500 is 127 in long arithmetic, giving alpha 128.
					if (this.height < this.contentHeight) {
						// The bar is 30% of the normal text size wide, with corners rounded by
						// half that.
						int nSize = (int)(0.3f * UiStyle.textSizeFor(TextSize.NORMAL));
						int nRound = nSize / 2 + 1;
						int nBarHeight = ht - 2;
						int nLeft = wd - nSize - 1;
						RectF r = new RectF(nLeft, 1, nLeft + nSize, 1 + nBarHeight);
						int nAlpha = 255;
						if (ts > 1500) {
							nAlpha = (int)(255 - 255 * (ts - 1500) / 1500);
						}
						if (nAlpha < 1) nAlpha = 0;
						
						borderPaint.setColor(UiStyle.defaultStyle.scrollLineBk);
						borderPaint.setAlpha(nAlpha);
						canvas.drawRoundRect(r, nRound, nRound, borderPaint);
						
						paint.setStrokeWidth(0);
						paint.setColor(UiStyle.defaultStyle.scrollLine);
						paint.setAlpha(nAlpha);
						canvas.drawRoundRect(r, nRound, nRound, paint);
						
						float top = 0;
						// t is the fraction of content scrolled past and s the visible fraction.
						// Example: ht 500, contentHeight 2000, scrollY -500 give t=s=0.25, so with
						// nBarHeight 498 the thumb starts at 124.5 and is 124.5 long.
						float t = (-scrollY - top) / contentHeight;
						float s = ((ht - top) / contentHeight);
						float f1, f2;
						
						f1 = nBarHeight * t;
						f2 = nBarHeight * s;
		
						// When the scroll overshoots past the top, the thumb shrinks by the
						// overshoot and stays pinned at the top.
						if (f1 < 0) {
							f2 = f2 + f1; f1 = 0;
						}
		
						r.left = r.left + 1;
						r.right = r.right - 1;
						r.top = f1 + 1;
						r.bottom = r.top + f2;
		
						borderPaint.setColor(UiStyle.defaultStyle.scrollLineFace);
						borderPaint.setAlpha(nAlpha);
						canvas.drawRoundRect(r, nRound, nRound, borderPaint);
						
						paint.setColor(UiStyle.defaultStyle.scrollLine);
						paint.setAlpha(nAlpha);								
						canvas.drawRoundRect(r, nRound, nRound, paint);
						
						borderPaint.setAlpha(255);
						paint.setAlpha(255);
						
						bContinue = true;
					}
					// After 3000 ms the bar is dropped, and one more redraw clears it.
					if (ts >= 3000) {
						lastScrollTime = 0;
						bContinue = true;
					}
				}
				
				// Check for fling move
				{
					boolean bFlinging = false;
                    int _scrollX, _scrollY;
                    int _vX, _vY;
                    
					synchronized (lock) {
						// The outer block already holds lock; this reentrant lock takes a snapshot
						// for the step.
						bFlinging = (flingEnabled && (flingVelocityX != 0 || flingVelocityY != 0));
						_scrollX = scrollX;
						_scrollY = scrollY;
						_vX = flingVelocityX;
						_vY = flingVelocityY;
					}
					
					if (bFlinging) {
						// Only one axis moves per frame, and X goes first, so Y waits until X
						// stops. The int cast truncates: 20, 18, 16, 14, 12, 10, 9, 8, 7, 6, 5, 4,
						// 3, then 2 becomes 0.
						if (_vX != 0) {
							_scrollX += _vX;
							_vX *= 0.9f;
							if (Math.abs(_vX) < 3) { _vX = 0; }
							
							bContinue = true;
						}
						else if (_vY != 0) {
							_scrollY += _vY;
							_vY *= 0.9f;
							if (Math.abs(_vY) < 3) { _vY = 0; }
							
							bContinue = true;
						}
						
                        {
                            synchronized (lock) {
                                scrollX = _scrollX;
                                scrollY = _scrollY;
                                
                                // Hitting a bound ends the fling on both axes.
                                if (clampScroll()) {
                                    bContinue = true;
                                    _vX = _vY = 0;
                                }
                                
                                // The timestamp is refreshed while motion continues, so the bar
                                // stays fully opaque during a fling.
                                if (_vX != 0 || _vY != 0) {
                                    lastScrollTime = System.currentTimeMillis();
                                }
                                
                                flingVelocityX = _vX;
                                flingVelocityY = _vY;
                            }
                        }
					}
				}
			}
		
			canvas.restore();
			
			// Invalidating here drives the fling and fade animation from frame to frame.
			if (bContinue) {
				invalidate();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * Loads content under the "formId::viewId" prefix and only marks the layout dirty, so size is
	 * measured on the next draw. Callers hold lock. Returns false if setContent throws.
	 */
	public boolean loadContent(String url) {
		boolean bDone = true;
		
		try {
			this.pages.setContent(String.format("%s::%s", formId, this.viewId), url);
			
			layoutDirty = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bDone = false;
		}
		
		return bDone;
	}

	/**
	 * "Action" handles the same three tags as handleMessage but applies them immediately, without
	 * translating them. "ControlValue" routes a NamedValue to an action or an element. Names it
	 * does not mark as done, including "ExParentView" after storing the parent, also go to the
	 * base class.
	 */
	@Override
	public boolean setProperty(String name, Object value) {
		boolean bDone = false;
		boolean bProcessed = false;
		int i;
		
		if (name != null) {
			if (name.equalsIgnoreCase("ExParentView")) {
				synchronized (lock) {
					parentView = (ViewGroup)value;
				}
			}
			else if (name.equalsIgnoreCase("Action")) {
				ActionItem action = (ActionItem)value;
				if (action != null) {
					if (action.matchesTag("view.set.page")) {
						bDone = true;
						
						Page[] pages = Page.parsePages(String.format("%s::%s", formId, this.viewId), action.target);
						if (pages != null) {
							synchronized (lock) {
								this.pages.replaceItems(pages);
								
								Rect r = new Rect();
								this.pages.measureAll(paint, r);
								
								this.contentWidth = r.width();
								contentHeight = r.height();
								
								this.layoutDirty = true;
							}
						}
						invalidate();
					}
					else if (action.matchesTag("view.initialize")) {
						bDone = true;
						
						String url = action.target;
						if (action.value != null && action.value.trim().length() > 0) {
							url = AppClient.getValue(action.value.trim());
						}
						synchronized (lock) {
							loadContent(url);
						}
						invalidate();
					}
					else if (action.matchesTag("view.set.ClickSpaceAction")) {
					    bDone = true;
					    synchronized (lock) {
					        clickSpaceAction = ActionItem.parseSingle(action.target);
					    }
					}
				}
			}
			else if (name.equalsIgnoreCase("ControlValue")) {
				bDone = true;
				
				if (value != null && value instanceof NamedValue) {
					synchronized (lock) {
						NamedValue item = (NamedValue)value;
						// A key such as "#action#view.initialize#x" becomes key "view.initialize"
						// and extra "x". It is posted as message 10004, so it is translated and
						// handled on the message path.
						if (item.key.startsWith("#action#")) {
							String key = item.key.substring("#action#".length());
							String extra = null;
							
							int n = key.lastIndexOf('#');
							if (n >= 0) {
								extra = key.substring(n + 1, key.length());
								key = key.substring(0, n);
							}
							
							ActionItem action = new ActionItem(
									"", key, extra, item.value);

							postSimpleMessage(10004, action, 0L);
						}
						else {
							// Uses the same key syntax as getProperty; only the first matching
							// element receives handleAction, and true is returned only if one was
							// found.
							String id = item.key;
							String elementId = id;
							String attrName = "value";

							{
								String pageId = null;
								String[] vv = TextUtils.splitByString(elementId, "::");
								if (vv != null && vv.length == 2) {
									pageId = vv[0];
									elementId = vv[1];
								}
								
								int n = elementId.lastIndexOf('#');
								if (n >= 0) {
									attrName = elementId.substring(n + 1);
									elementId = elementId.substring(0, n);
								}
								
								int nCount = this.pages.getItemCount();
								for (i = 0; i < nCount; i++) {
									Page page = this.pages.getItem(i);
									
									if (pageId == null || page.matchesPageId(pageId)) {
										ViewElement element = page.findElement(elementId);
										if (element != null) {
											element.handleAction(attrName, item.value);
											
											bProcessed = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return (bDone ? bProcessed : super.setProperty(name, value));
	}
	
	/**
	 * Null or empty text is returned unchanged; otherwise the trimmed text is sent as
	 * "Form.TranslateString" with formId, and the first response item replaces it. With no sender
	 * or no response, the trimmed text is returned.
	 */
	protected String translate(String value) {
		String retVal = value;
		AppController client = AppClient.mainLogic;
		
		if (value != null && value.length() != 0) {
			retVal = value.trim();
			RequestSender sender = client.getRequestSender();
			if (sender != null) {
				Result result = sender.send("Form.TranslateString", 0, 0L, new NamedValue(
						formId, retVal), 0L, null);
				if (result != null && result.response != null) {
					retVal = (String)result.response.getAt(0);
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Only the sizes of the specs are used, not their modes. A zero size is replaced by the
	 * measured content capped at screen size; for example, height 0 with contentHeight 3000 and
	 * screenHeight 1920 measures 1920. A zero width is measured against the screen width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if (widthSize <= 0 || heightSize <= 0) {
			synchronized (lock) {
				pages.setScrollX(widthSize > 0 ? widthSize : UiStyle.screenWidth);
				pages.setScrollY(heightSize);
				pages.setPadding(margin);
					
				Rect r = new Rect();
				pages.measureAll(paint, r);
				
				this.contentWidth = r.width();
				this.contentHeight = r.height();
				
				if (widthSize <= 0) {
					widthSize = Math.min(this.contentWidth, UiStyle.screenWidth);
				}
				if (heightSize <= 0) {
					heightSize = Math.min(this.contentHeight, UiStyle.screenHeight);
				}
				
				if (heightSize <= 0) {
					Log.e("ChartView.onMeasure", String.format("heightSize = %d", heightSize));
				}
			}
		}
	    
	    setMeasuredDimension(widthSize, heightSize);
	}
}
