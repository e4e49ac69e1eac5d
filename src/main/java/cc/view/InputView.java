/*
 * Draws a chat-style input bar with a text mode and a voice mode, and places real child widgets
 * (an edit box, an emotion tab panel and a chart panel) in frame layers added to the parent group
 * given through "ExParentView". measureHeight sizes the buttons and the bar for the current mode
 * and open panels. onDraw runs initViews whenever needInit is set, then paints each enabled
 * button. layoutItems positions buttons and widgets and enables those that fit the mode and the
 * edit content. Voice input records to a temporary file while a counting thread runs and a
 * microphone overlay shows, and a submitted recording is sent with a key built from form values.
 */
package cc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.sync.MessageType;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.ValueParser;
import common.ui.AudioRecorder;
import common.ui.EmojiTextWatcher;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ViewBase;
import common.ui.view.ImageSpec;
import common.ui.view.DrawView;
import common.ui.view.Drawer;
import common.ui.view.ElementStyle;
import common.ui.view.Page;
import common.ui.view.PropertyEditText;
import common.util2.AndroidUtils;

import java.io.File;

public class InputView extends ViewBase {
	
	/**
	 * Shared by every instance and set once in the static block; startRecording gives it to the
	 * microphone overlay.
	 */
	public static Drawer defaultStyle;
	
	static{
		defaultStyle = new PageIndicatorDrawer();
	}
	
	/**
	 * Chooses which buttons measureHeight, layoutItems and onDraw treat as active; only TEXT and
	 * VOICE are handled.
	 */
	protected InputMode inputType = InputMode.TEXT;
	
	/**
	 * When true, the next onDraw calls initViews and clears it; message 10001 with a non-zero arg1
	 * sets it again, so the children are rebuilt or reattached on the following draw.
	 */
	protected boolean needInit = true;
	/**
	 * Either flag adds one fixed panel height in measureHeight, whichever panel is open; in VOICE
	 * mode the emotion panel is hidden even when its flag is set.
	 */
	protected boolean emoTabVisible = false;
	protected boolean chartVisible = false;
	
	/**
	 * Set through the "ExParentView" property; initViews and startRecording add layers to it and
	 * removeFromParent takes them off again.
	 */
	protected ViewGroup parentView = null;
	protected PropertyEditText inputEdit = null;
	protected ChartTabView emoTabView = null;
	protected ChartView chartView = null;

	/**
	 * All six buttons, in a fixed order; hitItem and onDraw walk this order, so where enabled
	 * buttons overlap the earlier one wins a hit.
	 */
	protected InputButton[] items = null;
	protected InputButton voiceItem = null;
	protected InputButton faceItem = null;
	protected InputButton textItem = null;
	protected InputButton moreItem = null;
	protected InputButton triggerItem = null;
	protected InputButton sendItem = null;
	
	/**
	 * Width left for the middle element (trigger button or edit box) after two buttons and four
	 * margins; measureHeight computes it and it is not clamped, so a very narrow bar gives a
	 * negative value.
	 */
	protected int itemWidth = 0;
	protected int barCount = 1;
	/**
	 * Zero means unset; measureHeight replaces it with the button size in TEXT mode and keeps any
	 * larger value, so a taller edit box grows the bar.
	 */
	protected int editHeight = 0;
	
	/**
	 * Mirrors what the recorder returned on start; message 10005 stops the recorder only while it
	 * is true.
	 */
	protected boolean recording = false;
	AudioRecorder recorder = new AudioRecorder();
	
	protected DrawView micView = null;
	RecordingThread recordTask = null;
	ElementStyle micIconConfig = new ElementStyle();
	
	/**
	 * Registered with the base class input handler in the constructor.
	 */
	RequestSender actionHandler = new InputEventHandler(this);
	
	/**
	 * Held only by layoutItems, separate from the base class lock that guards the other state.
	 */
	protected Object layoutLock = new Object();
	
	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inputHandler.setListener(actionHandler, null);
		
		// The four icon buttons take an image spec; the trigger and send buttons take a null image
		// and two text strings instead.
		items = new InputButton[]{
				    new InputButton(this, "Voice", "res:emo_icon_voice,STRETCH,0xF0,0,CENTER,MIDDLE,0,0", null, null),
				    new InputButton(this, "Face", "res:emo_icon_face,STRETCH,0xF0,0,CENTER,MIDDLE,0,0", null, null),
				    new InputButton(this, "Text", "res:emo_icon_keyboard,STRETCH,0xF0,0,CENTER,MIDDLE,0,0", null, null),
				    new InputButton(this, "More", "res:emo_icon_more,STRETCH,0xF0,0,CENTER,MIDDLE,0,0", null, null),
				    new InputButton(this, "Trigger", null, "按住 说话", "松开 发出"),
				    new InputButton(this, "Send", null, "发送", "发送")
				};
		// These fixed indices tie each named field to its slot in items; reordering the array
		// changes which button each field refers to.
		voiceItem = items[0];
		faceItem = items[1];
		textItem = items[2];
		moreItem = items[3];
		triggerItem = items[4];
		sendItem = items[5];
		
		// The icon buttons get fully transparent backgrounds; only the send and trigger buttons
		// get filled base and pressed backgrounds.
		voiceItem.backgroundColor = 0x00000000;
		faceItem.backgroundColor = 0x00000000;
		textItem.backgroundColor = 0x00000000;
		moreItem.backgroundColor = 0x00000000;
		
		sendItem.setBaseBackground("FILL,4,0xE0FFA080");
		sendItem.setPressedBackground("FILL,4,0xF0FF8080");
		
		triggerItem.setBaseBackground("FILL,4,0xE0FFA080");
		triggerItem.setPressedBackground("FILL,4,0xF0FF8080");
	}
	
	/**
	 * Also resizes every button and the trigger width, so layoutItems depends on it having run.
	 * Example: text size 40 gives margin 10 and buttons of 100; for width 1080, itemWidth is 1080
	 * - 200 - 40 = 840. TEXT mode with editHeight 0 sets it to 100 and returns 100 + 20 = 120; an
	 * open panel adds (int)(40 * 2.5 * 3) + 10 = 310, giving 430.
	 */
	protected int measureHeight(int contentWidth){
		synchronized (lock) {
			float textSize = UiStyle.textSizeFor(TextSize.NORMAL);
			int margin = (int)(textSize / 4);
			
			int buttonSize = (int)(2.5F * textSize);
			for (int i = 0; i < items.length; i++) {
				items[i].height = buttonSize;
				items[i].width = buttonSize;
			}

			itemWidth = contentWidth - buttonSize * 2 - margin * 4;
			triggerItem.width = itemWidth;
			
			int height = 0;
			// There is no default branch, so any mode other than TEXT and VOICE yields a height of
			// 0.
			switch (inputType) {
				case TEXT:{
					if(editHeight == 0){
						editHeight = buttonSize;
					}
					
					height = Math.max(buttonSize, editHeight) + margin * 2;
					if(emoTabVisible || chartVisible){
						height += (int)(textSize * 2.5 * 3) + margin;
					}
					
					break;
				}
				
				case VOICE:{
					height = buttonSize + margin * 2;
					if(emoTabVisible || chartVisible){
						height += (int)(textSize * 2.5 * 3) + margin;
					}
					
					break;
				}
			}
			
			return height;
		}
	}
	
	/**
	 * Returns the first enabled button, in items order, whose rectangle holds the point, or null;
	 * skipping disabled buttons lets send and more share one position. Rect.contains excludes the
	 * right and bottom edges.
	 */
	protected InputButton hitItem(int x, int y){
		Rect rc = new Rect();
		for (int i = 0; i < items.length; i++) {
			InputButton button = items[i];
			if (!button.enabled) {
				continue;
			}
			
			rc.left = button.x; rc.top = button.y;
			rc.right = rc.left + button.width;
			rc.bottom = rc.top + button.height;
			if(rc.contains(x, y)){
				return button;
			}
		}
		
		return null;
	}

	@Override
	public Object getProperty(String propName){
		Object propVal = null;
		boolean processed = false;
		
		// Single-pass loop used so each branch can leave with break; unknown names and a null name
		// fall through to the base class.
		while(true){
			if(propName == null){
				break;
			}
			
			if (propName.equalsIgnoreCase("ContentSize")) {
				synchronized (lock) {
					IntOffset offset = new IntOffset(0, 0);
					offset.offsetX = width;
					// Uses measureHeight, so reading this property also resizes the buttons.
					offset.offsetY = measureHeight(width);
					propVal = offset;
					processed = true;
					break;
				}
			}
			
			if(propName.equalsIgnoreCase("PostbackValues")){
				synchronized (lock) {
					// Needs inputEdit, which exists only after initViews has run.
					propVal = new NamedValue[]{
							              new NamedValue("Text", inputEdit.getText().toString())
							              };
					processed = true;
					
					break;
				}
			}
			
			break;
		}
		
		if(processed){
			return propVal;
		}
		return super.getProperty(propName);
	}
	
	/**
	 * Reads "<formId>::SuperID" and "<formId>::SuperType" through Form.GetFormValue; without a
	 * request sender they stay 0 and "". Example: type "Group", content type "VOICE", id 42 and
	 * info "type:VOICE;time:3" give
	 * "ContentType[!attr!]Group::VOICE[!item!]SuperID[!attr!]42[!item!]Info[!attr!]type:VOICE;time:3".
	 */
	protected String buildContentKey(String contentType, String contentInfo){
		long superId = 0;
		String superType = "";
		
		RequestSender requestor = AppClient.mainLogic.getRequestSender();
		if(requestor != null){
			String propertyName = String.format("%s::SuperID", formId);
			Result retSuperID = requestor.send("Form.GetFormValue", 0, 0L, propertyName, 0L, null);
			if(retSuperID != null && retSuperID.response != null){
				String value = (String)retSuperID.response.get(propertyName);
				superId = ValueParser.parseLong(value, 0L);
			}
			
			propertyName = String.format("%s::SuperType", formId);
			Result retSuperType = requestor.send("Form.GetFormValue", 0, 0L, propertyName, 0L, null);
			if(retSuperType != null && retSuperType.response != null){
				// A response without this key leaves superType null, which String.format prints as
				// "null".
				superType = (String)retSuperType.response.get(propertyName);
			}
		}
		
		String contentKey = String.format("ContentType[!attr!]%s::%s[!item!]SuperID[!attr!]%d", superType, contentType, superId);
		if(contentInfo != null && contentInfo.length() > 0){
			contentKey += String.format("[!item!]Info[!attr!]%s", contentInfo);
		}
		
		return contentKey;
	}
	
	/**
	 * Starts the recorder on "rec.tmp" in the app temp directory, then, only when parentView is
	 * set, shows the overlay and starts a new counting thread. Exceptions are printed and
	 * swallowed, and the result is false either way.
	 */
	protected boolean startRecording(){
		try {
			synchronized (lock) {
				recorder.setOutputDir(AppClient.tempDir);
				recording = recorder.startRecording("rec.tmp");
				
				if(parentView != null){
					Context context = parentView.getContext();

					// A reused overlay is first detached with its old layer, because Android
					// refuses to add a view that still has a parent.
					if (micView != null) {
						removeFromParent(micView);
					} else {
						micView = new DrawView(context);
						micView.setDrawer(defaultStyle, micIconConfig);
						
						// The images go into the same config object already handed to setDrawer.
						micIconConfig.normalImage = new ImageSpec("res:icon_mic,BOX,0xE0,0,,,0,0");
						micIconConfig.pressedImage = new ImageSpec("res:icon_cancel,BOX,0xA0,0,,,0,0");
					}

					FrameLayout miclayer = new FrameLayout(context);
					miclayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					int width = parentView.getWidth();
					int height = parentView.getHeight();

					float fontSize = UiStyle.textSizeFor(TextSize.NORMAL);
					// The overlay is a square of ten text sizes centred in the parent; text size
					// 40 gives 400, and a 1080 by 1920 parent gives margins of 340 and 760.
					int interval = (int) (fontSize * 10);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(interval, interval);
					lp.gravity = Gravity.TOP | Gravity.LEFT;
					lp.leftMargin = (width - interval) / 2;
					lp.topMargin = (height - interval) / 2;

					miclayer.addView(micView, lp);
					parentView.addView(miclayer);
					
					// Flags any earlier counting thread to stop before a new one replaces the
					// reference.
					if(recordTask != null){
						recordTask.setStopped(true);
					}
					
					recordTask = new RecordingThread(this);
					recordTask.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true only for a redraw request or a handled "view.initialize" action. Message 10001
	 * matches neither of the later branches, so after redrawing it is also forwarded to the
	 * external handler.
	 */
	@Override
	protected boolean handleMessage(Message msg){
		boolean process = false;
		
		try {
			// redraw request
			if(msg.what == 10001){
				if(msg.arg1 != 0){
					synchronized (lock) {
						needInit = true;
					}
				}
				invalidate();
				
				process = true;
			}
			
			// Message 10005 stops recording without sending the file.
			if(msg.what == 10005){
				synchronized (lock) {
					if(recording){
						stopRecording(false);
					}
				}
				
			} else if(msg.what == 10004){
				// Each text field of the action is run through translate before initAttributes; a
				// "view.initialize" tag initializes with the target, or with the value looked up
				// by AppClient.getValue when the value is not blank, and any other action goes to
				// the external handler as code 30.
				ActionItem action = (ActionItem)msg.obj;
				if(action != null){
					action = action.copy();
					action.id = translate(action.id);
					action.tag = translate(action.tag);
					action.value = translate(action.value);
					action.target = translate(action.target);
					action.extra = translate(action.extra);
					action.label = translate(action.label);
					action.attrText = translate(action.attrText);
					
					action.initAttributes();
					
					if(action.tag.equalsIgnoreCase("view.initialize")){
						String target = action.target;
						if(action.value != null && action.value.trim().length() > 0){
							target = AppClient.getValue(action.value.trim());
						}
						
						initialize(target);
						invalidate();
						process = true;
						
					} else {
						if(exMessageHandler != null){
							exMessageHandler.enqueue(
									        30,
											action,
											0L);
						}
					}
				}
				
			} else {
				if(exMessageHandler != null){
					exMessageHandler.enqueue(
							        msg.what,
							        msg.arg1,
							        msg.arg2,
							        msg.obj,
							        0L);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return process;
	}
	
	/**
	 * Each child here lives in its own FrameLayout layer added to parentView, so after taking v
	 * out of its layer the layer itself is removed from parentView. Returns true when v had a
	 * ViewGroup parent.
	 */
	protected boolean removeFromParent(View v){
		boolean removed = false;
		if(v != null){
			ViewParent parent = v.getParent();
			if(parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(v);
				
				if(parentView != null){
					parentView.removeView((ViewGroup)parent);
				}
				
				removed = true;
			}
		}
		return removed;
	}
	
	@Override
	public boolean setProperty(String propName, Object propVal){
		boolean processed = false;
		
		// Single-pass loop used as a jump target; a handled property returns false, and anything
		// not handled here goes to the base class.
		while(true){
			if(propName == null){
				break;
			}
			
			if(propName.equalsIgnoreCase("ExParentView")){
				// the base class is given the parent view as well
				synchronized (lock) {
					parentView = (ViewGroup)propVal;
				}
				
				break;
			} else if(propName.equalsIgnoreCase("Action")){
				ActionItem action = (ActionItem)propVal;
				if(action != null){
					if(action.matchesTag("view.set.page")){
						// Only the null check on the parsed pages is made; the view is redrawn
						// whether or not parsing succeeds.
						if(Page.parsePages(String.format("%s::%s", formId, viewId), action.target) != null){
							synchronized (lock) {
							}
						}
						
						invalidate();
						processed = true;
						
					} else if(action.matchesTag("view.initialize")){
						String target = action.target;
						if(action.value != null && action.value.trim().length() > 0){
							target = AppClient.getValue(action.value.trim());
						}
						
						initialize(target);
						invalidate();
						processed = true;
						
						break;
					}
				}
				
				break;
			} else if(propName.equalsIgnoreCase("ControlValue")){
				if(propVal != null && (propVal instanceof NamedValue)){
					NamedValue nv = (NamedValue)propVal;
					// key format: "#action#<tag>#<value>"
					if(nv.key.startsWith("#action#")){
						// Strip the 8-character "#action#" prefix. The last '#' splits tag from
						// value, so a tag may itself contain '#'. For example,
						// "#action#forms/a#b#go" gives tag "forms/a#b" and value "go". With no
						// '#' left, the whole rest is the tag and the value is null.
						String buffer = nv.key.substring(8);
						int pos = buffer.lastIndexOf('#');
						
						String tag = buffer;
						String value = null;
						if(pos >= 0){
							tag = buffer.substring(0, pos);
							value = buffer.substring(pos + 1);
						}
						
						postSimpleMessage(
								       10004,
								       new ActionItem("", tag, value, nv.value),
								       0L);
						
						processed = true;
						
						break;
					}
					
					// The emotion panel's cells set this through an action on a task thread; the
					// edit box is changed on its own thread.
					if (nv.matchesKey("_Emotion") && android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
						// Looper.myLooper() is null on a thread without a looper, which also
						// differs from the main looper, so such threads re-post the call as well.
						post(() -> setProperty(propName, propVal));
						processed = true;
						
						break;
					}
					
					synchronized (lock) {
						if (nv.matchesKey("_Emotion")) {
							String str = nv.value;
							if (str != null) {
								// After an image span the whole span is deleted; otherwise the
								// selection, or one character before the caret. Example: "ab" with
								// an image over 2 to 4 and caret at 4 deletes 2 to 4. A caret at 0
								// does nothing.
								if (str.equalsIgnoreCase("backspace")) {
									int start = inputEdit.getSelectionStart();
									int end = inputEdit.getSelectionEnd();
									
									if (start > 0) {
										boolean handled = false;
										
										Editable editable = inputEdit.getText();
										ImageSpan[] spans = editable.getSpans(0, start, ImageSpan.class);
										if(spans != null){
											// Walks the spans found up to the caret from the end
											// of the array, looking for one that ends exactly at
											// the caret.
											for (int i = spans.length - 1; i >= 0; i--) {
												ImageSpan span = spans[i];
												
												int left = editable.getSpanStart(span);
												int right = editable.getSpanEnd(span);
												if(start == right){
													editable.removeSpan(span);
													editable.delete(left, right);
													
													handled = true;
													
													break;
												}
											}
										}
										
										if (!handled) {
											if (end > start) {
												editable.delete(start, end);

											} else {
												editable.delete(start - 1, start);
											}
										}
									}
									
								} else {
									int index = inputEdit.getSelectionStart();
									Editable editable = inputEdit.getEditableText();
									
									// A caret of -1 or one at the end both append; for example
									// length 5 with caret 5 appends rather than inserts.
									if (index < 0 || index >= editable.length()) {
										editable.append(str);

									} else {
										editable.insert(index, str);
									}
								}
							}
						}
					}
				}
				
				// Any ControlValue, even one that is not a NamedValue, counts as handled and never
				// reaches the base class.
				processed = true;
				
				break;
			}
			
			break;
		}
		
		if(processed){
			return false;
		}
		return super.setProperty(propName, propVal);
	}
	
	/**
	 * Stops the recorder and the counting thread in every case; only with submit and an existing
	 * output file is the recording sent, and only then is recordTask cleared. Always removes the
	 * overlay and returns false.
	 */
	protected boolean stopRecording(boolean submit){
		try {
			synchronized (lock) {
				recorder.stopRecording();
				if(recordTask != null){
					recordTask.setStopped(true);
				}
				
				recording = false;
				if(submit){
					File file = recorder.getOutputFile();
					if(file != null && file.exists()){
						String path = file.getAbsolutePath();
						String type = MessageType.VOICE.toString();
						
						String contentInfo = null;
						if (recordTask != null) {
							int seconds = recordTask.getElapsedSeconds();
							// Reports at least one second, so a recording shorter than a second is
							// sent as time 1.
							if(seconds == 0){
								seconds = 1;
							}
							
							contentInfo = String.format("type:%s;time:%d", type, seconds);
							recordTask = null;
						}

						String contentKey = buildContentKey(type, contentInfo);
						AppClient.syncWorker.sendFile(0L, contentKey, path);
					}
				}
				
				if(micView != null){
					removeFromParent(micView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Positions buttons and widgets in this view's coordinates and shifts the widget margins by
	 * screenRect so they land right inside the parent's layers. Uses items[0].height, so
	 * measureHeight must have run; both branches need the widgets created by initViews.
	 */
	protected boolean layoutItems(boolean notifyParent, boolean applyLayout){
		boolean processed = false;
		
		float textSize = UiStyle.textSizeFor(TextSize.NORMAL);
		int margin = (int)(textSize / 4);
		
		int buttonSize = items[0].height;
		int translationX = screenRect.left;
		int translationY = screenRect.top;
		
		synchronized (layoutLock) {
			String content = null;
			if(inputEdit != null){
				content = inputEdit.getText().toString();
			}

			switch (inputType) {
				case TEXT:{
					voiceItem.enabled = true;
					faceItem.enabled = true;
					textItem.enabled = false;
					triggerItem.enabled = false;
					
					// The send and more buttons share one position; which one is enabled depends
					// on whether the edit box has text.
					if(content != null && content.length() > 0){
						sendItem.enabled = true;
						moreItem.enabled = false;
					} else {
						sendItem.enabled = false;
						moreItem.enabled = true;
					}
					
					int visibility = View.INVISIBLE;
					
					if(inputEdit.getVisibility() != View.VISIBLE){
						inputEdit.setVisibility(View.VISIBLE);
					}
					
					visibility = emoTabVisible ? View.VISIBLE : View.INVISIBLE;
					emoTabView.setVisibility(visibility);
					
					visibility = chartVisible ? View.VISIBLE : View.INVISIBLE;
					chartView.setVisibility(visibility);
					
					voiceItem.y = voiceItem.x = margin;
					
					// With margin 10, itemWidth 840 and buttons of 100: buttonStart 750, face at
					// 850, send or more at 960, and the edit box 730 wide starting at 120.
					int buttonStart = itemWidth - faceItem.width + margin;
					
					voiceItem.y = margin;
					faceItem.x = voiceItem.width + buttonStart;
					faceItem.y = margin;
					
					sendItem.x = moreItem.x = faceItem.x + (faceItem.width + margin);
					sendItem.y = moreItem.y = margin;
					
					int editStart = 0;
					int editWidth = itemWidth - faceItem.width - margin;
					int editHeight = this.editHeight;
					
					int editWidgetX = voiceItem.x + voiceItem.width + margin + editStart;
					
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)inputEdit.getLayoutParams();
					
					lp.width = editWidth;
					lp.height = editHeight;
					
					lp.leftMargin = editWidgetX + translationX;
					lp.topMargin = margin + translationY;
					
					// With applyLayout false the fields of the existing params object are still
					// changed, but setLayoutParams, which requests a new layout, is skipped.
					if(applyLayout){
						inputEdit.setLayoutParams(lp);
					}
					
					inputEdit.requestFocus();
					
					int itemOffset = margin;
					// Panels sit below the bar row: with margin 10 and row height 100 the emotion
					// panel starts at 120, and when both are open the chart starts one further row
					// down, at 230, each filling the remaining height.
					if(emoTabVisible){
						itemOffset += margin + Math.max(buttonSize, this.editHeight);
						
						int itemWidth = width;
						int itemHeight = height - itemOffset;
						
						lp = (FrameLayout.LayoutParams)emoTabView.getLayoutParams();
						lp.width = itemWidth;
						lp.height = itemHeight;
						lp.leftMargin = 0 + translationX;
						lp.topMargin = itemOffset + translationY;
						
						emoTabView.setLayoutParams(lp);
						
						int left = screenRect.left;
						int top = screenRect.top;
						
						Rect rcScreen = new Rect(
								                left + 0,
								                top + itemOffset,
								                left + 0 + itemWidth,
								                top + itemOffset + itemHeight);
						
						emoTabView.setProperty("ScreenRect", rcScreen);
					}
					
					if(chartVisible){
						itemOffset += margin + Math.max(buttonSize, this.editHeight);
						
						int itemWidth = width;
						int itemHeight = height - itemOffset;
						
						lp = (FrameLayout.LayoutParams)chartView.getLayoutParams();
						lp.width = itemWidth;
						lp.height = itemHeight;
						lp.leftMargin = 0 + translationX;
						lp.topMargin = itemOffset + translationY;
						
						chartView.setLayoutParams(lp);
						
						int left = screenRect.left;
						int top = screenRect.top;
						
						Rect rcScreen = new Rect(
								                left + 0,
								                top + itemOffset,
								                left + 0 + itemWidth,
								                top + itemOffset + itemHeight);
						
						chartView.setProperty("ScreenRect", rcScreen);
					}
					
					processed = true;
					
					break;
				}
				
				case VOICE:{
					voiceItem.enabled = false;
					faceItem.enabled = false;
					textItem.enabled = true;
					sendItem.enabled = false;
					triggerItem.enabled = true;
					moreItem.enabled = true;
					
					inputEdit.setVisibility(View.INVISIBLE);
					emoTabView.setVisibility(View.INVISIBLE);
					
					int visibility = chartVisible ? View.VISIBLE : View.INVISIBLE;
					chartView.setVisibility(visibility);
					
					// With margin 10, itemWidth 840 and buttons of 100: text at 10, trigger at 120
					// and 840 wide, more at 970.
					textItem.y = textItem.x = margin;
					triggerItem.x = textItem.x + textItem.width + margin;
					triggerItem.y = margin;
					triggerItem.width = itemWidth;
					moreItem.x = triggerItem.x + (triggerItem.width + margin);
					moreItem.y = margin;
					
					int itemOffset = margin + (buttonSize + margin);
					if(chartVisible){
						int itemWidth = width;
						int itemHeight = height - itemOffset;
						
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)chartView.getLayoutParams();
						lp.width = itemWidth;
						lp.height = itemHeight;
						lp.leftMargin = 0 + translationX;
						lp.topMargin = itemOffset + translationY;
						
						chartView.setLayoutParams(lp);
						
						int left = screenRect.left;
						int top = screenRect.top;
						
						Rect rcScreen = new Rect(
								                left + 0,
								                top + itemOffset,
								                left + 0 + itemWidth,
								                top + itemOffset + itemHeight);
						
						chartView.setProperty("ScreenRect", rcScreen);
					}
					
					// The edit box is hidden in voice mode, so the soft keyboard is closed as
					// well.
					AndroidUtils.setSoftKeyboardVisible(getContext(), inputEdit, false);
					
					processed = true;
					
					break;
				}
			}
			
			// With notifyParent and an external handler, code 11 and formId go to that handler;
			// otherwise a redraw message is posted to this view.
			if(processed){
				if(notifyParent && exMessageHandler != null){
					exMessageHandler.enqueue(
							        11,
							        formId,
							        0L);
					
				} else {
					postSimpleMessage(10001, null, 0L);
				}
			}
		}
		
		return processed;
	}
	
	public boolean initialize(String formId){
		synchronized (lock) {
			return true;
		}
	}
	
	/**
	 * Null and empty strings come back unchanged; others are trimmed and sent with formId to
	 * Form.TranslateString, whose first response element replaces them. Without a sender or
	 * response the trimmed text is returned.
	 */
	protected String translate(String target){
		if(target == null || target.length() == 0){
			return target;
		}
		
		target = target.trim();
		
		RequestSender requestor = AppClient.mainLogic.getRequestSender();
		if(requestor != null){
			Result result = requestor.send("Form.TranslateString", 0, 0L, new NamedValue(formId, target), 0L, null);
			if(result != null && result.response != null){
				target = (String)result.response.getAt(0);
			}
		}
		
		return target;
	}
	
	/**
	 * The first call creates the chart panel, emotion panel and edit box; later calls reuse them
	 * and only detach them with their old layers. Each is wrapped in a new FrameLayout of this
	 * view's size and added to parentView. Exceptions, including a null parentView, are printed
	 * and swallowed.
	 */
	protected boolean initViews(){
		try {
			Context context = getContext();
			
			if (chartView != null) {
				removeFromParent(chartView);
				
			} else {
				ChartView cv = new ChartView(context, null);
				cv.setProperty("ExMessageHandler", exMessageHandler);
				cv.setProperty("ExParentView", parentView);
				cv.setProperty("FormId", formId);
				cv.setProperty("ViewId", String.format("%s", viewId));
				
				DelayedHandler handler = cv.getMessageHandler();
				if(handler != null){
					handler.enqueue(
							10003, 
							1, 
							0, 
							Integer.valueOf(-2039584), 
							0L);
				}
				
				chartView = cv;
				ActionItem action = new ActionItem("", "view.initialize", "application:forms/data_ex_input", null);
				chartView.setProperty("action", action);
			}
			
			// Arg1 of 1 makes the child rebuild on its next draw, the same way needInit works
			// here.
			chartView.postMessage(10001, 1, 0, null, 0L);
			
			if (emoTabView != null) {
				removeFromParent(emoTabView);

			} else {
				ChartTabView cv = new ChartTabView(context, null);
				cv.setProperty("ExMessageHandler", exMessageHandler);
				cv.setProperty("ExParentView", parentView);
				cv.setProperty("FormId", formId);
				cv.setProperty("ViewId", String.format("%s", viewId));
				
				cv.setProperty("Styles", new NamedValue[] {
					new NamedValue("ItemIntervalH", "2"),
					new NamedValue("ItemIntervalV", "2"),
					new NamedValue("TabLineColor", "0"),
				});
				
				DelayedHandler handler = cv.getMessageHandler();
				if(handler != null){
					handler.enqueue(
							10003, 
							1, 
							0, 
							Integer.valueOf(-2043760), 
							0L);
				}
				
				cv.setProperty("action", new ActionItem("", "view.initialize", "application:forms/data_emotion", null));
				emoTabView = cv;
			}
			
			emoTabView.postMessage(10001, 1, 0, null, 0L);
			
			if(inputEdit != null){
				removeFromParent(inputEdit);
				
			} else {
				PropertyEditText et = new PropertyEditText(context);
				et.setText("");
				et.setHint("");
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				et.setTransformationMethod(null);
				et.addTextChangedListener(new EmojiTextWatcher(context));
				et.addTextChangedListener(new InputTextWatcher(this));
				inputEdit = et;
			}
			
			{
				FrameLayout layout = new FrameLayout(context);
				layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
				
				// Reusing the existing params keeps sizes set by an earlier layoutItems; the first
				// time the widget is placed at 0 by 0 until layoutItems sizes it.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)inputEdit.getLayoutParams();
				if(lp == null){
					lp = new FrameLayout.LayoutParams(0, 0);
				}
				
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				layout.addView(inputEdit, lp);
				parentView.addView(layout);
			}
			
			{
				FrameLayout layout = new FrameLayout(context);
				layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)emoTabView.getLayoutParams();
				if(lp == null){
					lp = new FrameLayout.LayoutParams(0, 0);
				}
				
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				layout.addView(emoTabView, lp);
				parentView.addView(layout);
			}

			{
				FrameLayout layout = new FrameLayout(context);
				layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)chartView.getLayoutParams();
				if(lp == null){
					lp = new FrameLayout.LayoutParams(0, 0);
				}
				
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				layout.addView(chartView, lp);
				parentView.addView(layout);
			}
			
			// Runs without applying params, since addView has just attached the same params
			// objects, and ends by posting a redraw.
			layoutItems(false, false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	protected void onLayoutViews(){
	}
	
	@Override
	protected void onDraw(Canvas cvs){
		try {
			cvs.save();
			
			int newWidth = getWidth();
			int newHeight = getHeight();
			
			// Keeps width and height in step with the real size, which layoutItems and initViews
			// read.
			boolean needLayout = (newWidth != width || newHeight != height);
			if (needLayout) {
				width = newWidth;
				height = newHeight;
			}
			
			cvs.clipRect(0, 0, newWidth, newHeight);
			
			if(bkFace != null){
				borderPaint.setColor(bkColor);
				bkFace.draw(
						  cvs, 
						  0.0F, 
						  0.0F, 
						  newWidth, 
						  newHeight, 
						  bkBorder, 
						  borderPaint
						  );
			} else {
				cvs.drawColor(bkColor);
			}
			
			synchronized (lock) {
				// Redraws once more after initViews, so the buttons are painted with the positions
				// layoutItems has just set.
				if(needInit){
					initViews();
					needInit = false;
					
					invalidate();
				}
				
				for (int i = 0; i < items.length; i++) {
					InputButton button = items[i];
					if(button.enabled){
						button.draw(cvs, paint, borderPaint);
					}
				}
			}
			
			cvs.restore();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Takes the spec width whatever its mode and ignores the height spec in favour of
		// measureHeight.
		int intrinsicWidth = MeasureSpec.getSize(widthMeasureSpec);
		int intrinsicHeight = MeasureSpec.getSize(heightMeasureSpec);
		int contentHeight = measureHeight(intrinsicWidth);
		setMeasuredDimension(intrinsicWidth, contentHeight);
	}
	
}
