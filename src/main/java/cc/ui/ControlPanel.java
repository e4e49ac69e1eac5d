/*
 * Lays out the native controls of a set of pages over a destination ViewGroup. buildControls
 * gathers a ControlHolder for each VIEW or EDIT element, takes down the panels from the previous
 * call, then places each control's view in its own full-size FrameLayout at its page position plus
 * the given offsets. A view already attached to an element is reused and only re-placed. A missing
 * view is created from the element's view name, or as a PropertyEditText for an edit field. The
 * layouts list carries these panels from one call to the next and to clearText.
 */
package cc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.view.ChartTabView;
import cc.view.ChartView;

import common.apkinfo.DelayedHandler;
import common.apkinfo.RequestSender;
import common.apkinfo.NamedValue;
import common.apkinfo.ValueParser;
import common.ui.Margin;
import common.ui.view.EditField;
import common.ui.view.ViewElement;
import common.ui.view.PropertyEditText;
import common.ui.view.PropertyHolder;
import common.ui.view.Page;
import common.ui.view.ItemStore;
import common.ui.view.NativeViewElement;

import java.util.ArrayList;
import java.util.Iterator;

import map.view.MapView;

public class ControlPanel {
	
	/**
	 * Panels added to the destination by the last buildControls call, each tagged with its
	 * ControlHolder.
	 */
	protected ArrayList layouts = new ArrayList(10);
	
	/**
	 * Blanks the "Text" property of every tracked control that is a PropertyHolder; other views are
	 * left alone.
	 */
	public void clearText() {
	    for(int i = 0; i < layouts.size(); i++) {
	    	FrameLayout panel = (FrameLayout) layouts.get(i);
	    	ControlHolder holder = (ControlHolder) panel.getTag();
	    	if(holder != null) {
	    		View view = holder.getView();
		    	if(view != null && view instanceof PropertyHolder) {
		    		PropertyHolder editor = (PropertyHolder) view;
		    		editor.setProperty("Text", "");
		    	}
	    	}
	    }
	}

	/**
	 * destWidth and destHeight size every panel; offsetX and offsetY shift every control from its
	 * page coordinates.
	 */
	public boolean buildControls(ItemStore scrollpages, ViewGroup dest, Context context, RequestSender client, DelayedHandler eventHandler,
			 int destWidth, int destHeight, int offsetX, int offsetY) {
		// A zero-size destination leaves the current panels in place.
		if(destWidth == 0 || destHeight == 0) return false;
		
		try {
		
			int scrollPgCount = scrollpages.getItemCount();
			if(scrollPgCount <= 0 || dest == null) return false;
			
			ArrayList ctlHolders = new ArrayList(10);
			for(int i = 0; i < scrollPgCount; i++) {	
				Page scrollpg = scrollpages.getItem(i);
				
				ViewElement[] elements = scrollpg.getElements();
				if(elements != null) {
					for(ViewElement element : elements) {
						ControlHolder ctlHolder = null;
						// Elements of other types get no holder and are not shown.
						switch(element.getType()) {
						case VIEW: ctlHolder = new ControlHolder(this, scrollpg.getPageId(), element); break;
						case EDIT: ctlHolder = new ControlHolder(this, scrollpg.getPageId(), element); break;
						}
						
						if(ctlHolder != null) {
							ctlHolders.add(ctlHolder);
						}
					}	
				}	
			}
			
			// Drop the old panels; views that are part of the new set of controls are kept for reuse
			for(int n = 0; n < layouts.size(); n++) {
		    	FrameLayout panel = (FrameLayout) layouts.get(n);
		    	ControlHolder holder = (ControlHolder) panel.getTag();
		    	if(holder != null) {
		    		View view = holder.getView();
		    		if(view != null) {
		    			boolean found = false;
		    			
		    			Iterator iter = ctlHolders.iterator();
		    			while(iter.hasNext()) {
		    				ControlHolder holder2 = (ControlHolder) iter.next();
		    				View view2 = holder2.getView();
		    				
		    				// The old view is hidden whether or not it is reused; a reused one is
		    				// shown again when it is placed below.
		    				if(view.equals(view2)) {
		    					view2.setVisibility(View.INVISIBLE);
		    					found = true;
		    					break;
		    				}
		    			}
		    		
		    			if(!found) {
		    				view.setVisibility(View.INVISIBLE);
		    			}
		    			if(panel.getParent() instanceof ViewGroup) {
		    				final ViewGroup panelParent = (ViewGroup) panel.getParent();
		    				final FrameLayout oldPanel = panel;
		    				// Removed after this drawing pass, in which dest may be drawing its children
		    				panelParent.post(() -> panelParent.removeView(oldPanel));
		    			}
		    			// Stepping n back keeps the next panel from being skipped after a removal;
		    			// panels whose holder or view is null stay in the list.
		    			layouts.remove(n); n--;
		    		}
		    	}
		    }
			
			for(ControlHolder ctlHolder : (ArrayList<ControlHolder>) ctlHolders) {
				Rect bounds = ctlHolder.item.getBounds();	
				
				// Example: bounds.left 10 and scroll X 5 give x 15; with offsetX 100 the view's
				// left margin becomes 115.
				int x = bounds.left + ctlHolder.item.getScrollX();
				int y = bounds.top + ctlHolder.item.getScrollY();
				int width = bounds.width();
				int height = bounds.height();			
				
				View view = ctlHolder.getView();
				
				if(view != null) {
					view.setVisibility(View.INVISIBLE);
					
					// A reused view must leave its old panel before it can be added to a new one,
					// since a view can have only one parent.
					ViewParent p = view.getParent();
					if(p != null && p instanceof ViewGroup) {
						((ViewGroup)p).removeView(view);
					}
				}
				{
					// Used only by VIEW controls, whose final placement below matches this
					// rectangle.
					Rect screenRect = new Rect(x + offsetX, y + offsetY, x + offsetX + width, y + offsetY + height);
					
					switch(ctlHolder.item.getType()) {
					case VIEW:
						NativeViewElement dataitem = (NativeViewElement) ctlHolder.item;
						// A reused view took its control value when it was made; it only gets its new rectangle
						NamedValue controlValue = view == null ? dataitem.getControlValue() : null;
						// For a new view this does nothing because view is still null; a new view
						// gets ScreenRect together with its control value below.
						if(view instanceof PropertyHolder) {
							((PropertyHolder)view).setProperty("ScreenRect", screenRect);
						}
						String viewName = dataitem.getViewName();
						
						// Names are matched ignoring case; a name matching none of the four leaves
						// a new control with no view, so no panel is made for it, while a reused
						// view passes through unchanged.
						if(viewName.equalsIgnoreCase("Map")) {
							if(view == null) {
								view = new MapView(context, null);
							}
							
							MapView mapview = (MapView) view;		
							// The listener and the map setup run on every call, reused views
							// included.
							mapview.setEventListener(client);
							mapview.initMap(AppClient.mainActivity.getActivity());

							if(controlValue != null) {	
								mapview.setProperty("ControlValue", controlValue);
								mapview.setProperty("ScreenRect", screenRect);
							}
						}
						else if(viewName.equalsIgnoreCase("Chart")) {
							if(view == null) {
								view = new ChartView(context, null);
							}
							
							ChartView chartview = (ChartView) view;							
							
							if(controlValue != null) {	
								chartview.setProperty("ControlValue", controlValue);
								chartview.setProperty("ScreenRect", screenRect);
							}
						}
						else if(viewName.equalsIgnoreCase("ChartTab")) {
							if(view == null) {
								view = new ChartTabView(context, null);
							}
							
							ChartTabView tabview = (ChartTabView) view;							
							tabview.setActionListener(client);
							
							if(controlValue != null) {	
								tabview.setProperty("ControlValue", controlValue);
								tabview.setProperty("ScreenRect", screenRect);
							}
						}
						else if(viewName.equalsIgnoreCase("Web")) {
							if(view == null) {
								view = new WebView(context, null);
							}
							
							WebView webview = (WebView) view;
							WebSettings webSettings = webview.getSettings();      
							webSettings.setJavaScriptEnabled(true);                  
							// Keeps followed links inside this WebView.
							webview.setWebViewClient(new InlineWebViewClient(this));
							
							if(controlValue != null) {	
								// Only a value keyed url is loaded; any other key is ignored.
								if(controlValue.matchesKey("url")) {
									webview.loadUrl(controlValue.value);
								}
							}
						}
							
						// Stores the view so the next call finds and reuses it through the holder.
						dataitem.setView(view);
						break;
					case EDIT:
						PropertyEditText editItem = null;
						if(view == null) {
							view = editItem = new PropertyEditText(context);
						}
						else {
							editItem = (PropertyEditText) view;
						}
						// The edit view carries its element as its tag.
						view.setTag(ctlHolder.item);
						editItem.setText(ctlHolder.item.lookupText("text"));
						editItem.setHint(ctlHolder.item.lookupText("hint"));
						editItem.setBackgroundColor(Color.TRANSPARENT);
						((EditField) ctlHolder.item).setView(editItem);
						
						// Password mode sets its own input type, so the multi-line check is
						// skipped.
						boolean isPWorEndViewText = false;
						String modeStr = ctlHolder.item.lookupText("Mode");
						if(modeStr != null && modeStr.equalsIgnoreCase("PASSWORD")) {
							editItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							editItem.setTransformationMethod(PasswordTransformationMethod.getInstance());
							isPWorEndViewText = true;
						}
					
						if(!isPWorEndViewText) {
							String mlineStr = ctlHolder.item.lookupText("multiline");
							boolean mline = ValueParser.parseBoolean(mlineStr, false);
							if(mline) {
								editItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							}
							else {
								editItem.setInputType(InputType.TYPE_CLASS_TEXT);
							}
							
							// Removes any masking a reused view could keep from an earlier
							// password setting.
							editItem.setTransformationMethod(null);
						}
						
						int textColorValue = 0;
						String textColorStr = ctlHolder.item.lookupText("TextColor");
						if(textColorStr != null && textColorStr.length() > 0) {
							// Parsed by ValueParser; an empty string leaves the current color.
							textColorValue = ValueParser.parseIntValue(textColorStr);
							editItem.setTextColor(textColorValue);
						}
						
						float fontSize = 0;
						String fontSizeStr = ctlHolder.item.lookupText("FontSize");
						if(fontSizeStr != null && fontSizeStr.length() > 0) {
							fontSize = ValueParser.parseFloatValue(fontSizeStr);
							// The size is in pixels, not scaled units.
							editItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						}
						
						float lineSize = 0;
						String lineSizeStr = ctlHolder.item.lookupText("LineSize");
						if(lineSizeStr != null) {
							lineSize = ValueParser.parseFloatValue(lineSizeStr);
						}
						
						Margin margin = null;
						String marginStr = ctlHolder.item.lookupText("Margin");
						if(marginStr != null) {
							margin = new Margin(marginStr);
						}
						
						// Shrink the edit area by the border line and the margin
						width -= (int)(lineSize * 2);
						height -= (int)(lineSize * 2);
						// Only the width takes the margin; height is reduced by the line size
						// alone, and y moves by the top margin.
						if(margin != null) {
							x += margin.left;
							y += margin.top;
							width -= margin.getHorizontal();
						}	
						// x += lineSize truncates the float sum to int. Example: x 15, margin left
						// 4 and LineSize 2.5 give x 19, then 21; width 200 loses 5 and then the
						// margin's horizontal total.
						x += lineSize;
						break;
					}
				}
				
				if(view != null) {
					// Every placed view that is a PropertyHolder gets the event handler, whether
					// new or reused.
					if(view instanceof PropertyHolder) {
						((PropertyHolder)view).setProperty("ExMessageHandler", eventHandler);
					}
					
					view.setVisibility(View.VISIBLE);
					
					// The view keeps its own size and is positioned by margins inside a panel that
					// fills the destination.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
			    	layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			    	layoutParams.leftMargin = x + offsetX;
			    	layoutParams.topMargin = y + offsetY;
			    	layoutParams.rightMargin = 0;
			    	layoutParams.bottomMargin = 0;
			    	view.setLayoutParams(layoutParams);
					
					// One panel per control; the panel's tag lets clearText and the next call find
					// the holder.
					FrameLayout panel = new FrameLayout(context);
					panel.setTag(ctlHolder);
					panel.setLayoutParams(new ViewGroup.LayoutParams(destWidth, destHeight));
					panel.addView(view, layoutParams);
					dest.addView(panel);
					
					layouts.add(panel);
				}
			}
			
		}
		catch(Exception e) {
			// An exception stops placement midway; panels added so far stay in the destination.
			e.printStackTrace();
		}
		
		return false;
	}

}
