/*
 * Runs a hold-to-record voice control inside a drawn form: pressing starts a VoiceRecordThread,
 * sliding outside switches to a cancel state, and releasing ends or discards the take by elapsed
 * time and that state. measure() drives this from touch events and enqueues Prompt.Show and
 * Prompt.Update actions on themeCache, tagged "owner::element", so the host can draw the recording
 * prompt. draw() and updateBounds() scale the element's size and offsets to the screen and paint
 * whichever picture fits the current state. Pictures, file name and time limit arrive as
 * attributes through applyAttribute and handleAction.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import common.apkinfo.ActionItem;
import common.apkinfo.ValueParser;
import common.ui.AudioRecorder;
import common.ui.IntOffset;

public class VoiceRecorderView extends ViewElement {
	/**
	 * A shared static drawer; the activity also uses it to paint its recording prompt.
	 */
	public static Drawer defaultStyle = new VoiceIndicatorPainter();
	/**
	 * The picture draw() paints; null makes draw() fall back to normalPicture.
	 */
	protected ImageSpec currentPicture = null;
	protected ImageSpec normalPicture = null;
	protected ImageSpec pressedPicture = null;
	protected ImageSpec movingPicture = null;
	protected ImageSpec cancelPicture = null;
	protected int maxSeconds = 30;
	protected String fileName = "tmprec.voc";
	/**
	 * Press time in milliseconds; 0 means no press is in progress, so MOVE and LONGPRESSED events
	 * are ignored.
	 */
	protected long startTime = 0;
	/**
	 * True while the finger is outside the control; it decides whether a release keeps the take.
	 */
	protected boolean cancelled = false;
	AudioRecorder popup = new AudioRecorder();
	
	VoiceRecordThread recordTask = null;
	public VoiceRecorderView() {
		type = ElementType.VOICERECORDER;
	}

	// Press starts recording, leaving the control switches to cancel mode, release stops or discards the recording; a long press while held keeps the gesture.
	@Override
	public int measure(TouchEvent e, TouchDetector l, boolean inside, int x, int y) {
		// Returns 2 for a press inside, for MOVE during a press and for LONGPRESSED during a
		// press; returns 1 for a press outside and for a release; returns 0 otherwise.
		int result = 0;
		ActionItem action = null;
		if(e == TouchEvent.DOWN) {
			if(pressedPicture != null && pressedPicture.source != null && pressedPicture.source.length() > 0) {
				currentPicture = pressedPicture;
			}
			result = 1;
			// Show is enqueued here, ahead of the shared enqueue at the end, so the prompt exists
			// before the Update built below reaches it.
			ActionItem showAction = new ActionItem("", "Prompt.Show", "VioceRecorder", "Show");
			if(themeCache != null) {
				showAction.parentId = String.format("%s::%s", ownerName, elementId);
				themeCache.enqueue(viewCount, showAction, 0);
			}
			// Fields split on "[!attr!]" into text, an empty seconds line, "done" and an empty
			// level, so the prompt shows its normal state and keeps its level.
			action = new ActionItem("", "Prompt.Update", "VioceRecorder",
					String.format("松开完成录音[!attr!][!attr!]done[!attr!]"));
			if(inside) {
				result = 2;
			}
			
			startTime = System.currentTimeMillis();
			cancelled = false;
			
			// A thread left over from an earlier press is stopped first, so only one recordTask
			// runs at a time.
			if(recordTask != null) {
				recordTask.requestStop();
			}
			
			recordTask = new VoiceRecordThread(this);
			recordTask.start();
		} else if(e == TouchEvent.MOVE) {
			if(startTime == 0) return result;
			if(inside) {
				// An update is built only when the inside/outside state flips, so a stream of MOVE
				// events does not flood the queue with prompts.
				if(cancelled) {
					action = new ActionItem("", "Prompt.Update", "VioceRecorder",
							String.format("松开完成录音[!attr!][!attr!]done[!attr!]"));
					if(movingPicture != null && movingPicture.source != null && movingPicture.source.length() > 0) {
						currentPicture = movingPicture;
					}
					cancelled = false;
				}
			} else {
				if(!cancelled) {
					action = new ActionItem("", "Prompt.Update", "VioceRecorder",
							String.format("松开取消录音[!attr!][!attr!]cancel[!attr!]"));
					if(cancelPicture != null && cancelPicture.source != null && cancelPicture.source.length() > 0) {
						currentPicture = cancelPicture;
					}
					cancelled = true;
				}
			}
			result = 2;
		} else if(e == TouchEvent.LONGPRESSED && startTime != 0) {
			result = 2;
		} else if(e == TouchEvent.UP || e == TouchEvent.CLICK || e == TouchEvent.STROKE) { // a release before the long press comes as CLICK, or as STROKE after a flick
			currentPicture = normalPicture;
			long duration = System.currentTimeMillis() - startTime;
			// A take is kept only if the finger ended inside and the press lasted at least a
			// second; for example, 800 ms gives duration 800, which is below 1000, so saveFile is
			// false.
			boolean saveFile = !cancelled && duration >= 1000;
			if(recordTask != null) {
				if(saveFile) {
					recordTask.cancel();
				} else {
					recordTask.requestStop();
				}
			}
			// Resetting to 0 makes later MOVE and LONGPRESSED events ignored until the next DOWN.
			startTime = 0;
			action = new ActionItem("", "Prompt.Show", "VioceRecorder", "hide");
			if(themeCache != null) {
				action.parentId = String.format("%s::%s", ownerName, elementId);
				themeCache.enqueue(viewCount, action, 0);
			}
			result = 1;
		}
		
		// Each branch only builds its action; this shared step tags it with "owner::element" and
		// enqueues it.
		if(action != null && themeCache != null) {
			action.parentId = String.format("%s::%s", ownerName, elementId);
			themeCache.enqueue(viewCount, action, 0);
		}
		return result;
	}

	@Override
	public void draw(Canvas c, float l, float t, float density, float xResolution,
			float yResolution, Paint p, Paint bk) {
		if(!isInteractive() || !isVisible()) return;
		
		// Size the Image according to the resolution.
		if(!measured || normalPicture.getIntrinsicWidth() <= 0 || normalPicture.getIntrinsicHeight() <= 0) {
		    updateBounds(density, xResolution, yResolution, p);
			if(!measured) {
				return;
			}
		}
		
		if(currentPicture == null) {
			currentPicture = normalPicture;
		}
		
		ImageSpec drawer = currentPicture;
		if(drawer == null) {
			return;
		}
		
		// Only PIXEL units are scaled by the resolution; for example, a width of 40 at xResolution
		// 1.5 gives 60, and other units are used unscaled.
		int actualWidth = width.getValue();
		if(width.getUnit() == DimensionUnit.PIXEL) actualWidth = (int) (actualWidth * xResolution);
		int actualHeight = height.getValue();
		if(height.getUnit() == DimensionUnit.PIXEL) actualHeight = (int) (actualHeight * yResolution);
		
		float offsetX = 0, offsetY = 0;
		
		if(this.offsetX != null) { 
			offsetX = this.offsetX.resolve(anchorX);
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL) {
				offsetX *= xResolution;
			}
		}
		if(this.offsetY != null) {
			offsetY = this.offsetY.resolve(anchorY);
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL) {
				offsetY *= yResolution;
			}
		}
	
		// The offsets shift the picture from the element's origin at (l, t).
		drawer.draw(c, (int) (l + 0 + offsetX), (int) (t + 0 + offsetY), 
				actualWidth, actualHeight, 
				xResolution, yResolution, 
				bk, null);
	}

	@Override
	public boolean hitTest(float l, float t) {
		return bounds.contains(l, t);
	}

	@Override
	public boolean updateBounds(float density, float xResolution,
			float yResolution, Paint p) {
		if(!isInteractive()) {
			return false;
		}

		// The compound assignment truncates back to int; for example, 33 at 1.5 gives 49.
		int maxWidth = width.resolve(anchorX);
		if(width.getUnit() == DimensionUnit.PIXEL) maxWidth *= xResolution;
		int maxHeight = height.resolve(anchorY);
		if(height.getUnit() == DimensionUnit.PIXEL) maxHeight *= yResolution;
		
		IntOffset intrinsic = new IntOffset();
		
		float offsetX = 0, offsetY = 0;
		if(this.offsetX != null) { 
			offsetX = this.offsetX.resolve(anchorX);
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL) {
				offsetX *= xResolution;
			}
		}
		if(this.offsetY != null) {
			offsetY = this.offsetY.resolve(anchorY);
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL) {
				offsetY *= yResolution;
			}
		}
		
		this.normalPicture.measure(maxWidth, maxHeight, xResolution, yResolution, intrinsic);
		
		Rect temp = new Rect();
		// The normal picture is drawn with a null canvas so that it fills temp with its rectangle,
		// which becomes the hit area; it holds only the offsets, not the element's position.
		this.normalPicture.draw(null, (int) (0 + offsetX), (int) (0 + offsetY), maxWidth, maxHeight, xResolution, yResolution, null, temp);
		bounds.left = temp.left;
		bounds.top = temp.top;
		bounds.right = temp.right;
		bounds.bottom = temp.bottom;
		
		measured = true;
		return true;
	}
	
	@Override
	public boolean handleAction(String type, String value) {
		if(type == null) return false;
		// Each picture is measured at scale 1 as soon as it is set, so its intrinsic size exists
		// before the first draw.
		if(type.equalsIgnoreCase("picture")) {
			normalPicture = new ImageSpec(value);
			IntOffset intrinsic = new IntOffset();
			normalPicture.measure(0, 0, 1f, 1f, intrinsic);
		} else if(type.equalsIgnoreCase("picturePressed")) {
			pressedPicture = new ImageSpec(value);
			IntOffset intrinsic = new IntOffset();
			pressedPicture.measure(0, 0, 1f, 1f, intrinsic);
		} else if(type.equalsIgnoreCase("pictureMoving")) {
			movingPicture = new ImageSpec(value);
			IntOffset intrinsic = new IntOffset();
			movingPicture.measure(0, 0, 1f, 1f, intrinsic);
		} else if(type.equalsIgnoreCase("pictureCancel")) {
			cancelPicture = new ImageSpec(value);
			IntOffset intrinsic = new IntOffset();
			cancelPicture.measure(0, 0, 1f, 1f, intrinsic);
		} else if(type.equalsIgnoreCase("FileName")) {
			fileName = value;
			// A missing or blank name falls back to the default file.
			if(fileName == null || fileName.trim().length() == 0) {
				fileName = "tmprec.voc";
			}
		} else if(type.equalsIgnoreCase("MaxSeconds")) {
			int maxSec = ValueParser.parseIntValue(value);
			// Only 1 to 60 seconds is taken; for example, "90" is ignored and the limit stays at
			// its default of 30.
			if(maxSec > 0 && maxSec <= 60) {
				maxSeconds = maxSec;
			}
		}
		// Always returns false, even for a type it handled.
		return false;
	}

	
	@Override
	protected boolean applyAttribute(String key, String value) {
		if(key == null) {
			return false;
		}
		
		if(key.compareToIgnoreCase("picture") == 0 ||
				key.compareToIgnoreCase("picturePressed") == 0 ||
				key.compareToIgnoreCase("pictureMoving") == 0 ||
				key.compareToIgnoreCase("pictureCancel") == 0 ||
				key.compareToIgnoreCase("FileName") == 0 ||
				key.compareToIgnoreCase("MaxSeconds") == 0) {
			// Recorder keys are handled here and are still passed to the base class.
			handleAction(key, value);
		}
		return super.applyAttribute(key, value);
	}

	@Override
	public boolean isInteractive() {
		// Without a size or a normal picture with a source, the control neither measures nor
		// draws.
		if(width == null || height == null || 
				normalPicture == null || normalPicture.source == null ||
				normalPicture.source.length() <= 0) {
			return false;
		}
		return true;
	}
}
