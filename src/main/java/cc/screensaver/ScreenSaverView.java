/*
 * Draws a slide-to-unlock screen and holds the state that TouchHandler edits: a full-view
 * background image, a knob near the bottom centre, and a target on each side. onDraw runs
 * layoutKnobs whenever the size changes, loads icons through isReady, then paints the image,
 * targets, knob and labels. A release over a target posts 101 or 102 to handleMessage, which snaps
 * the knob onto the target and enqueues a code on exMessageHandler. Fields shared with
 * TouchHandler and onLayoutViews are accessed under lock.
 */
package cc.screensaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;

import cc.sync.AppClient;

import common.apkinfo.RequestSender;
import common.ui.Dimensions;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.BitmapLoader;
import common.ui.view.CacheItem;
import common.ui.view.CachePolicy;
import common.ui.view.CachedBitmap;
import common.ui.view.ImageCache;
import common.ui.view.ViewBase;

import java.io.File;

public class ScreenSaverView extends ViewBase {

	
	/**
	 * The icon cache: isReady adds every icon to it, and onDetachedFromWindow releases it.
	 */
	protected ImageCache screenView = null;

	public ScreenSaverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The loader and touch handler must exist before setListener and setLoader below receive
		// them.
		bitmapProvider = new ScreenSaverBitmapLoader(this);
		eventHandler2 = new TouchHandler(this);
		
		float textSize = UiStyle.textSizeFor(TextSize.HUGE); 

		borderPaint = UiStyle.fillPaint(0xF00000FF);
		paint = UiStyle.textPaint(textSize);

		inputHandler.setListener(eventHandler2, null);
		screenView = new ImageCache(context);
		screenView.setLoader(bitmapProvider);
	}

	
	/**
	 * Scroll state for onLayoutViews: a positive offset moves back toward earlier pages, a
	 * negative one moves forward, and pageIndex is the current page.
	 */
	protected int scrollOffset = 0;
	protected int pageAnchor = 0;
	protected int pageIndex = 0;
	protected ScrollDirection scrollDirection = ScrollDirection.Current;
	
	/**
	 * Picks the knob diameter from the shorter screen side: up to 540 gives 72, up to 720 gives
	 * 96, and anything larger gives 128, so a 1080x1920 screen gets 128.
	 */
	protected int pickDensity(int criterionA, int criterionB) {
		int target = Math.min(criterionA, criterionB);

		if (target <= 540) return 72;
		if (target <= 720) return 96;
		return 128;
	}
	
	
	protected int distance(int aX, int aY, int bX, int bY) {
		int XPart = bX - aX;
		int YPart = bY - aY;
		return (int)Math.sqrt(XPart * XPart + YPart * YPart);
	}
	
	/**
	 * Touch state set by TouchHandler: dragging while the knob follows the finger, near flags
	 * while it is within capture range of a target, unlockTriggered once a release on a target has
	 * posted its message, and pressed only after an UP.
	 */
	protected SwipeState swipeState = SwipeState.Nothing;
	protected boolean pressed = false;
	protected boolean dragging = false;
	protected boolean nearRightTarget = false;
	protected boolean nearLeftTarget = false;
	protected boolean unlockTriggered = false;
	
	/**
	 * Geometry that layoutKnobs fills in; every value stays zero until the first onDraw.
	 */
	protected int knobRadius = 0;
	protected int knobSize = 0;
	protected int ringSize = 0;
	protected int strokeWidth = 0;
	protected int knobSpread = 0;
	protected int inset = 0;
	protected int borderWidth = 0;
	protected Margin margins = new Margin();
	
	protected Point centerPoint = new Point();
	protected Point knobPosition = new Point();
	protected Point rightTarget = new Point();
	protected Point leftTarget = new Point();
	/**
	 * In each Dimensions pair, width holds the light colour and height the dark one, used for text
	 * versus shadow, ring edges and border versus fill.
	 */
	protected int backgroundColor = 0;
	protected Dimensions textColors = new Dimensions();
	protected Dimensions borderColors = new Dimensions();
	protected Dimensions ringColors = new Dimensions();
	
	/**
	 * Derives all knob geometry from the view size. It must run before isReady, because icon file
	 * names contain knobRadius * 2. At 1080x1920: knobRadius 64, knobSize 128, ringSize 204,
	 * knobSpread 540 - 96 = 444, so the targets sit at x 96 and 984.
	 */
	protected void layoutKnobs() {
		
		float textSize = UiStyle.textSizeFor(TextSize.NORMAL); 
		
		knobRadius = pickDensity(UiStyle.screenWidth, UiStyle.screenHeight) / 2;
		knobSize = (int)(knobRadius * 2.0f);
		ringSize = (int)(knobSize * 1.6f);
		strokeWidth = Math.max(2, (int)(textSize / 6.0f));
		knobSpread = width / 2 - (int)(knobRadius * 1.5f);
		inset = 0;
		borderWidth = 0;
		
		margins.left = 0;
		margins.top = 0;
		margins.right = 0;
		margins.bottom = 0;

		centerPoint.x = width / 2;
		// The knob centre sits above the bottom edge by one knob radius, half a knob and one line
		// of normal text.
		centerPoint.y = height - knobRadius - knobSize / 2 - (int)(textSize * 1.0f);
		rightTarget.x = centerPoint.x + knobSpread;
		rightTarget.y = centerPoint.y;
		leftTarget.x = centerPoint.x - knobSpread;
		leftTarget.y = centerPoint.y;

		knobPosition.x = centerPoint.x;
		knobPosition.y = centerPoint.y;
		backgroundColor = 0xFFA0A0A0;
		textColors.width = 0xD0FFFFFF;
		textColors.height = 0x80000000;
		ringColors.width = 0xE0FFFFFF;
		ringColors.height = 0x40000000;
		borderColors.width = 0xD0FFFFFF;
		borderColors.height = 0xA0000000;
	}
	
	@Override
	protected boolean handleMessage(Message message) {
		boolean result = true;
		if (message.what == 101) {
			synchronized (lock) {
				knobPosition.x = rightTarget.x;
				knobPosition.y = rightTarget.y;
				unlockTriggered = true;
			}
			invalidate();
			playSoundEffect(0);
			if (exMessageHandler != null) {
				exMessageHandler.enqueue(100, 200);
			}
		} else if (message.what == 102) {
			synchronized (lock) {
				knobPosition.x = leftTarget.x;
				knobPosition.y = leftTarget.y;
				unlockTriggered = true;
			}
			invalidate();
			playSoundEffect(0);
			if (exMessageHandler != null) {
				exMessageHandler.enqueue(101, 200);
			}
		} else {
			result = false;
		}
		return result;
	}

	
	@Override
	protected boolean isReady() {

		try {
			boolean result = false;
			String[] iconNames = new String[] { 
					"ex_ad_main1", "ex_ad_icon_up", "ex_ad_icon_down", "ex_ad_icon_left", "ex_ad_icon_right",
					"ex_ad_icon_unlock*", "ex_ad_icon_enter*", "ex_ad_icon_lock*" };
			viewList = new CachedBitmap[iconNames.length];
			
			for (int i = 0; i < iconNames.length; i++) {
				String iconName = iconNames[i];
				// A trailing star marks a size-specific icon: with knobRadius 64,
				// ex_ad_icon_unlock* becomes ex_ad_icon_unlock_128.
				if (iconName.endsWith("*")) {
					iconName = String.format("%s_%d", iconName.replace("*", ""), knobRadius * 2);
				}
				// A .pic file under AppClient.tempDir overrides the built-in resource, and the
				// cache key records which source was chosen.
				String localPicPath = String.format("%s/%s.pic", AppClient.tempDir, iconName);
				File localPicFile = new File(localPicPath);
				if (localPicFile.exists()) {				// use custom image
					iconName = String.format("%s.pic", iconName);
				} else {									// use resource image
					iconName = String.format("res:%s", iconName);
				}
				CacheItem item = new CacheItem(iconName, -1, -1, 0, CachePolicy.NO_CACHE);
				screenView.add(item);
				viewList[i] = screenView.fetch(iconName);
			}
			result = checkViewsReady();
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Consecutive codes 0 to 7, each one above the previous, so inserting a code shifts every
	 * later value.
	 */
	protected final int idleCode = 0;
	protected final int upCode = idleCode + 1;
	protected final int downCode = upCode + 1;
	protected final int leftCode = downCode + 1;
	protected final int rightCode = leftCode + 1;
	protected final int clickCode = rightCode + 1;
	protected final int moveCode = clickCode + 1;
	protected final int strokeCode = moveCode + 1;
	

	@SuppressWarnings("unused")
	protected CacheItem spareSlotB = null;
	@SuppressWarnings("unused")
	protected CacheItem spareSlotC = null;
	@SuppressWarnings("unused")
	protected CacheItem spareSlotD = null;
	@SuppressWarnings("unused")
	protected CacheItem spareSlotE = null;
	@SuppressWarnings("unused")
	protected CachedBitmap[] fallbackIcons = null;
	
	protected BitmapLoader bitmapProvider = null;
	protected RequestSender eventHandler2 = null;
	
	/**
	 * The pattern {0, 100} with repeat -1 means: start at once, vibrate 100 ms, and do not repeat.
	 */
	protected void vibrate() {
		Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	    vibrator.vibrate(new long[] {0, 100}, -1);
	}

	@Override
	protected void onLayoutViews() {
		while (true) {
			boolean shouldContinue = false;
			int currentScrollOffset = 0;
			int currentPageIndex = 0;
			int viewWidth = 0;
			int imageCount = 0;
			ScrollDirection currentScrollDirection = ScrollDirection.Current;
			synchronized (lock) {
				if (eventHandler.running) {
					shouldContinue = pressed && (scrollOffset != 0);
				}
				currentScrollDirection = scrollDirection;
				currentScrollOffset = scrollOffset;
				currentPageIndex = pageIndex;
				viewWidth = width;
				if (viewList != null) {
					imageCount = viewList.length;
				}
			}
			if (!shouldContinue) {
				return;
			}

			// The step is a sixteenth of the width but at least 16 pixels: width 720 gives 45, and
			// width 200 gives 12, which is raised to 16.
			int deltaStep = viewWidth / 16;
			deltaStep = deltaStep < 16 ? 16 : deltaStep;
			
			switch (currentScrollDirection) {
			case ToUp:
				// Moving back: the offset grows until it reaches the width, then the page index
				// drops by one, clamped at 0.
				if (currentScrollOffset > 0) {
					currentScrollOffset += deltaStep;
					if (currentScrollOffset >= viewWidth) {
						currentPageIndex -= 1;
						if (currentPageIndex >= 0) {
							currentScrollOffset = 0;
						} else {
							currentScrollOffset = 0;
							currentPageIndex = 0;
						}
					}
				} else {
					currentScrollOffset = 0;
				}
				break;
			case ToDown:
				// Moving forward: the offset falls to minus the width, then the page index rises,
				// clamped at imageCount - 1.
				if (currentScrollOffset < 0) {
					currentScrollOffset -= deltaStep;
					if (currentScrollOffset <= -viewWidth) {
						currentPageIndex += 1;
						if (currentPageIndex < imageCount) {
							currentScrollOffset = 0;
						} else {
							currentScrollOffset = 0;
							currentPageIndex = imageCount - 1;
						}
					}
				} else {
					currentScrollOffset = 0;
				}
				break;
			default:
				// Current eases the offset toward zero without overshoot: 30 with a step of 45
				// gives -15, which is clamped to 0.
				if (currentScrollOffset > 0) {
					currentScrollOffset -= deltaStep;
					if (currentScrollOffset < 0) {
						currentScrollOffset = 0;
					}
				} else {
					currentScrollOffset += deltaStep;
					if (currentScrollOffset > 0) {
						currentScrollOffset = 0;
					}
				}
				break;
			}
			synchronized (lock) {
				scrollOffset = currentScrollOffset;
				pageIndex = currentPageIndex;
			}
			postSimpleMessage(10001, null, 0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The icon cache is released before the superclass detaches the view.
		releaseViews(screenView);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			int newWidth = getWidth();
			int newHeight = getHeight();
			boolean needResetView = ((newWidth != width) || (newHeight != height));

			width = newWidth;
			height = newHeight;
			canvas.drawColor(backgroundColor);
			if (needResetView) {
				layoutKnobs();
			}
			
			if (!checkViewsReady()) {
				isReady();
				needResetView = true;
			}

			int targetImageWidth, targetImageHeight, index, offset;
			Rect destRect;
		
			// This is the area left for the background image after inset, border and margins;
			// since layoutKnobs zeroes all of these, it is the whole view.
			targetImageWidth = width - inset * 2 - borderWidth - margins.getHorizontal();
			targetImageHeight = height - inset * 2 - borderWidth - margins.getVertical();	
			if (checkViewsReady()) {
				if (needResetView) {
					viewList[0].fitToSize(targetImageWidth, targetImageHeight);
				}

				destRect = new Rect();
				SwipeState currentSwipeState = SwipeState.Nothing;
				// Copied under lock because TouchHandler and onLayoutViews change these fields
				// under the same lock.
				synchronized (lock) {
					index = pageIndex;
					offset = scrollOffset;
					currentSwipeState = swipeState;
				}

				// PhaseDraw borderColor background
				if ((borderWidth > 0) && (borderColors.height != 0)) {
					destRect.left = margins.left + offset + inset;
					destRect.top = margins.top + inset;
					destRect.right = destRect.left + targetImageWidth + inset * 2 + borderWidth / 2;
					destRect.bottom = destRect.top + targetImageHeight + inset * 2 + borderWidth / 2;
					borderPaint.setColor(borderColors.height);
					canvas.drawRect(destRect, borderPaint);
				}
				
				// PhaseDraw image
				CachedBitmap cacheItem = viewList[0];
				// The background image is shifted horizontally by the scroll offset.
				if (cacheItem != null) {
					destRect.left = margins.left + offset + inset;
					destRect.top = margins.top + inset;
					destRect.right = destRect.left + targetImageWidth;
					destRect.bottom = destRect.top + targetImageHeight;
					canvas.drawBitmap(cacheItem.bitmap, cacheItem.srcRect, destRect, null);
				}
				
				// PhaseDraw border
				if (inset > 0 && (borderColors.width != 0)) {
					destRect.left = offset + margins.left + inset / 2;
					destRect.top = margins.top + inset / 2;
					destRect.right = destRect.left + targetImageWidth + inset;
					destRect.bottom = destRect.top + targetImageHeight + inset;
					paint.setStrokeWidth(inset);
					paint.setColor(borderColors.width);
					canvas.drawRect(destRect, paint);
					paint.setStrokeWidth(0);
				}

				CachedBitmap cacheBitmap;
				
				// PhaseDraw left target
				cacheBitmap = viewList[6];
				if (cacheBitmap != null) {
					// A target the knob is near is drawn at full knob size; otherwise it is drawn
					// at half size, centred on the same point.
					if (nearLeftTarget) {
						destRect.left = leftTarget.x - knobRadius;
						destRect.top = leftTarget.y - knobRadius;
						destRect.right = destRect.left + knobRadius * 2;
						destRect.bottom = destRect.top + knobRadius * 2;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					} else {
						destRect.left = leftTarget.x - knobRadius / 2;
						destRect.top = leftTarget.y - knobRadius / 2;
						destRect.right = destRect.left + knobRadius * 1;
						destRect.bottom = destRect.top + knobRadius * 1;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					}
				}

				// PhaseDraw right target
				cacheBitmap = viewList[5];
				if (cacheBitmap != null) {
					if (nearRightTarget) {
						destRect.left = rightTarget.x - knobRadius;
						destRect.top = rightTarget.y - knobRadius;
						destRect.right = destRect.left + knobRadius * 2;
						destRect.bottom = destRect.top + knobRadius * 2;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					} else {
						destRect.left = rightTarget.x - knobRadius / 2;
						destRect.top = rightTarget.y - knobRadius / 2;
						destRect.right = destRect.left + knobRadius * 1;
						destRect.bottom = destRect.top + knobRadius * 1;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					}
				}
				
				// PhaseDraw center target
				if (!dragging && !unlockTriggered) {
					// The centre icon shows only while the knob is at rest, and is hidden during a
					// drag and after an unlock.
					cacheBitmap = viewList[7];
					if ((cacheBitmap != null)) {
						destRect.left = centerPoint.x - knobRadius / 2;
						destRect.top = centerPoint.y - knobRadius / 2;
						destRect.right = destRect.left + knobRadius * 1;
						destRect.bottom = destRect.top + knobRadius * 1;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					}
				}
				
				// PhaseDraw knob
				int ringSize = dragging ? this.ringSize : knobSize;
				// Drawing a wider dark stroke first leaves a thin dark outline around the white
				// stroke drawn over it.
				paint.setStrokeWidth(strokeWidth + strokeWidth / 3);		// dark edge
				paint.setColor(ringColors.height);
				canvas.drawCircle(knobPosition.x, knobPosition.y, ringSize / 2, paint);
				paint.setStrokeWidth(strokeWidth);						// white edge
				paint.setColor(ringColors.width);
				canvas.drawCircle(knobPosition.x, knobPosition.y, ringSize / 2, paint);
				paint.setStrokeWidth(0);
				// Text is drawn filled; STROKE is restored at the end so the next frame's circles
				// are rings again.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				// PhaseDraw swipe label right of center
				if (!dragging || (knobPosition.x < centerPoint.x - 5)) {
					// During a drag, the right label shows only when the knob is more than 5
					// pixels left of centre.
					int targetSize = knobRadius / 2;
					paint.setStrokeWidth(0);
					paint.setTextSize(UiStyle.textSizeFor(TextSize.SMALL));
					paint.setTextAlign(Paint.Align.LEFT);
					Paint.FontMetrics fontMetrics = paint.getFontMetrics();
					float lineHeight = fontMetrics.descent - fontMetrics.ascent;
					String text = "右滑解锁";
					float textWidth = paint.measureText(text);
					int textLeft = centerPoint.x + knobSize / 2 + (int)(lineHeight * 1.0f);
					// This baseline centres the text line on the knob centre, since ascent is
					// negative.
					int textTop = (int)(centerPoint.y - fontMetrics.ascent - lineHeight * 0.5f); 
					paint.setColor(textColors.height);
					// A dark copy drawn one pixel down and right first gives the light text a
					// shadow.
					canvas.drawText(text, textLeft + 1, textTop + 1, paint);
					paint.setColor(textColors.width);
					canvas.drawText(text, textLeft, textTop, paint);
					// The layout order is text, a 4-pixel gap, then the arrow icon.
					int targetIconLeft = (int)textWidth + 4 + textLeft;
					cacheBitmap = viewList[4];
					if (cacheBitmap != null) {
						destRect.left = targetIconLeft;
						destRect.top = centerPoint.y - targetSize / 2;
						destRect.right = destRect.left + targetSize;
						destRect.bottom = destRect.top + targetSize;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					}
				}

				// PhaseDraw swipe label left of center
				if (!dragging || (knobPosition.x > centerPoint.x + 5)) {
					// During a drag, the left label shows only when the knob is more than 5 pixels
					// right of centre.
					int targetSize = knobRadius / 2;
					paint.setStrokeWidth(0);
					paint.setTextSize(UiStyle.textSizeFor(TextSize.SMALL));
					paint.setTextAlign(Paint.Align.LEFT);
					Paint.FontMetrics fontMetrics = paint.getFontMetrics();
					float lineHeight = fontMetrics.descent - fontMetrics.ascent;
					String text = "左滑进入";
					float textWidth = paint.measureText(text);
					// textLeft is placed so that icon, 4-pixel gap and text end one line height
					// before the knob's edge; the icon is drawn at textLeft and the text after it.
					int textLeft = (int)(centerPoint.x - (knobSize / 2) - (int)(lineHeight * 1.0f) - textWidth - targetSize - 4);
					cacheBitmap = viewList[3];
					if (cacheBitmap != null) {
						destRect.left = textLeft;
						destRect.top = centerPoint.y - targetSize / 2;
						destRect.right = destRect.left + targetSize;
						destRect.bottom = destRect.top + targetSize;
						canvas.drawBitmap(cacheBitmap.bitmap, cacheBitmap.srcRect, destRect, null);
					}
					int targetIconLeft = textLeft + (targetSize + 4);
					int textTop = (int)(centerPoint.y - fontMetrics.ascent - lineHeight * 0.5f); 
					paint.setColor(textColors.height);
					canvas.drawText(text, targetIconLeft + 1, textTop + 1, paint);
					paint.setColor(textColors.width);
					canvas.drawText(text, targetIconLeft, textTop, paint);
				}
		
				paint.setStyle(Paint.Style.STROKE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
