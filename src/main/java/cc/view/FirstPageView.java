/*
 * Plays a splash animation: a car bitmap slides from beyond the right edge to just below the
 * centre, then the background dims while a logo fades in. Bitmaps load lazily from onDraw through
 * isReady, which also posts the first frame message 102. Each 102 moves the car or raises alpha
 * under lock, reposts itself after frameDelay and invalidates; onDraw reads the same step,
 * position and alpha under that lock. Once alpha reaches 255, message 101 compares a cached value
 * with AppClient.versionCode once and enqueues code 1 on a match, otherwise 3.
 */
package cc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import cc.sync.AppClient;

import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ViewBase;
import common.ui.view.CacheItem;
import common.ui.view.CachePolicy;
import common.ui.view.CachedBitmap;

import icar.app.ECM.HCXY.CCActivity;

import java.io.File;

public class FirstPageView extends ViewBase
{
	protected int shadowColor = 0xb0ffffff;
	protected int highlightColor = 0x50000000;
	protected boolean welcomeShown = false;
	// negative until the car animation has finished and the fade-in starts
	protected int alpha = -1;
	protected int lastPressed = -1;

	protected android.graphics.PointF position = new android.graphics.PointF(0, 0);
	protected int step = 0;
	protected int totalSteps = 20;
	protected float speedX = -30;
	protected float speedY = 20;
	protected int logoWidth = 480;
	protected int logoHeight = 320;
	protected int titleWidth = 200;
	protected int titleHeight = 200;
	protected IntOffset pointSize = new IntOffset(0, 0);
	protected long frameDelay = 50;

	protected android.graphics.Rect bounds = new android.graphics.Rect();


	public FirstPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The logo is drawn with this paint, whose alpha is set on each frame.
		this.paint = UiStyle.textPaint(UiStyle.textSizeFor(TextSize.HUGE) * 1.3f);
		this.paint.setTypeface(UiStyle.createTypeface("serif", Typeface.BOLD_ITALIC));

		this.inputHandler.setListener(new FirstPageTouchHandler(this), this);
	}

	@Override
	protected boolean isReady()
	{
		try
		{
			releaseViews(UiStyle.defaultTheme);
			// onDraw relies on this order: 0 background, 1 logo, 2 lights, 3 and 4 alternating car
			// frames.
			String names[] = {
				"ex_car_bk01", "icon_logo", "ex_car_lights_480", "ex_car_anim1_480", "ex_car_anim2_480" };
			// The larger variants are used only when the shorter screen side exceeds 480.
			if(Math.min(UiStyle.screenWidth, UiStyle.screenHeight) > 480)
			{
				names = new String[]{
					"ex_car_bk01", "icon_logo", "ex_car_lights_720", "ex_car_anim1_720", "ex_car_anim2_720" };
			}
			int len = names.length;
			viewList = new CachedBitmap[len];
			for(int i = 0; i < len; i++)
			{
				// prefer a downloaded picture, fall back to the bundled resource
				String path = String.format("%s/%s.pic", AppClient.tempDir, names[i]);
				if(new java.io.File(path).exists())
					names[i] = String.format("%s.pic", names[i]);
				else
					names[i] = String.format("res:%s", names[i]);
				UiStyle.defaultTheme.add(new CacheItem(names[i], -1, -1, 0, CachePolicy.NO_CACHE));
				viewList[i] = UiStyle.defaultTheme.fetch(names[i]);
			}
			// False here, including after an exception, makes onDraw call isReady again on its
			// next pass.
			return checkViewsReady();
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	@Override
	protected void onLayoutViews()
	{
	}

	@Override
	protected boolean handleMessage(Message msg)
	{
		boolean handled = false;
		if(msg.what == 101)
		{
			// animation finished: leave the welcome page once
			if(this.welcomeShown == false)
			{
				NamedValue item = FileCache.readCached("file://welcome.signal", "", false);
				// A missing cached item gives 0, so it matches only if versionCode is 0.
				int version = (item != null) ? ValueParser.parseIntValue(item.value) : 0;
				boolean signOk = (version == AppClient.versionCode);
				if(signOk)
				{
					if(exMessageHandler != null)
						exMessageHandler.enqueue(1, 0, 0, null, 0);
				}
				else
				{
					if(exMessageHandler != null)
						exMessageHandler.enqueue(3, 0, 0, null, 0);
				}
				// Setting this also stops the frame loop, because message 102 returns early once
				// it is true.
				this.welcomeShown = true;
			}
			handled = true;
		}
		else if(msg.what == 102)
		{
			// one animation frame
			if(this.welcomeShown)
				return handled;
			synchronized(this.lock)
			{
				// Runs only on the first frame, since step is incremented afterwards.
				if(this.step == 0)
				{
					speedX = -8.f;
					speedY = 2.f;
					// Example with a 800x480 view and titleHeight 200: start (1040, 240), target
					// (380, 350), dx -660, dy 110, totalSteps 82, and speedY is 110 / 82 = 1 by
					// integer division, so the car ends near (384, 322).
					int x0 = (int)(this.width * 1.3f);
					int y0 = this.height / 2;
					int x1 = this.width / 2 - 20;
					int y1 = this.height / 2 + titleHeight / 2 + 10;
					int dx = x1 - x0;
					int dy = y1 - y0;
					totalSteps = (int)Math.abs(dx / speedX);
					// Keeps the divisor for speedY nonzero.
					if(totalSteps < 2)
						totalSteps = 2;
					speedY = dy / totalSteps;
					position.x = x0;
					position.y = y0;
				}
				if(step < totalSteps)
				{
					position.x += speedX;
					position.y += speedY;
					step++;
					postSimpleMessage(102, null, this.frameDelay);
				}
				else
				{
					// From -1, alpha rises by 12 for eleven frames to 131, then by 2 for 62 frames
					// to exactly 255.
					if(this.alpha < 255)
					{
						if(this.alpha < 128)
							this.alpha += 12;
						else
							this.alpha += 2;
						postSimpleMessage(102, null, this.frameDelay);
					}
					// Clamps any overshoot so the equality test below can still fire.
					if(this.alpha > 255)
					{
						this.alpha = 255;
						postSimpleMessage(102, null, this.frameDelay);
					}
					if(this.alpha == 255)
						postMessage(101, 0, 0, null, 0);
				}
				// Asks for a redraw so onDraw shows the new position or alpha.
				this.invalidate();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			int w = getWidth();
			int h = getHeight();
			// A size change refreshes the view rectangles and fills in the screen size if it was
			// still unset.
			if(w != this.width || h != this.height)
			{
				this.width = w;
				this.height = h;
				notifyViews(w, h);
				if(UiStyle.screenWidth <= 0)
				{
					UiStyle.screenWidth = w;
					UiStyle.screenHeight = h;
				}
				Log.e(this.getClass().getSimpleName(), String.format("view (%d, %d)", UiStyle.screenWidth, UiStyle.screenHeight));

				// With a pending action the animation is skipped and the finish message is posted
				// at once.
				if(CCActivity.pendingAction != null)
				{
					this.postSimpleMessage(101, null, 0);
					return;
				}
			}
			canvas.drawColor(0xff000000);
			// Lazy load on first draw, which also starts the frame loop with no delay.
			if(checkViewsReady() == false)
			{
				isReady();
				notifyViews(w, h);
				this.postSimpleMessage(102, null, 0);
			}
			if(checkViewsReady())
			{
				synchronized(this.lock)
				{
					CachedBitmap curView = viewList[0];
					// During the fade-in the background dims as the logo brightens: at alpha 255
					// its alpha is 255 - 170 = 85.
					if(this.alpha > 0)
					{
						this.borderPaint.setAlpha(0xff - alpha * 2 / 3);
						canvas.drawBitmap(curView.bitmap, curView.srcRect, curView.dstRect, this.borderPaint);
						curView = viewList[3];
						this.logoWidth = curView.entry.getWidth();
						this.logoHeight = curView.entry.getHeight();
						if(step > 0)
							canvas.drawBitmap(curView.bitmap, position.x - logoWidth / 2, position.y - logoHeight / 2, null);
					}
					else
					{
						canvas.drawBitmap(curView.bitmap, curView.srcRect, curView.dstRect, null);
						// Alternating the two car frames on each step gives the moving car its
						// motion.
						switch(step % 2)
						{
						case 0:		curView = viewList[3]; break;
						default:	curView = viewList[4]; break;
						}
						if(curView != null)
						{
							this.logoWidth = curView.entry.getWidth();
							this.logoHeight = curView.entry.getHeight();
							if(step > 0)
								canvas.drawBitmap(curView.bitmap, position.x - logoWidth / 2, position.y - logoHeight / 2, null);
						}
						curView = viewList[2];
						// The lights bitmap is drawn twice, with its right edge placed at two
						// offsets scaled from the car size.
						float x = position.x - logoWidth * 0.30f;
						float y = position.y + logoHeight * 0.04f;
						float w1 = curView.bitmap.getWidth();
						float h1 = curView.bitmap.getHeight();
						canvas.save();
						canvas.drawBitmap(curView.bitmap, x - w1, y - h1 / 2.f, null);
						canvas.restore();
						x = position.x - logoWidth * 0.015f;
						y = position.y + logoHeight * 0.09f;
						canvas.save();
						canvas.drawBitmap(curView.bitmap, x - w1, y - h1 / 2.f, null);
						canvas.restore();
					}
					curView = viewList[1];
					titleWidth = curView.entry.getWidth();
					titleHeight = curView.entry.getHeight();
					if(this.alpha > 0)
					{
						this.paint.setAlpha(this.alpha);
						if(step > 0)
						{
							// The logo fills a square four times the normal text size, centred
							// horizontally with its centre on the upper third line.
							int iw = (int)UiStyle.textSizeFor(TextSize.NORMAL) * 4;
							Rect src = new Rect(0, 0, titleWidth, titleHeight);
							float logoX = (this.width - iw) / 2;
							float logoY = this.height / 3 - iw / 2;
							android.graphics.RectF rect = new android.graphics.RectF(logoX, logoY, logoX + iw, logoY + iw);
							canvas.drawBitmap(curView.bitmap, src, rect, this.paint);
						}
					}
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
}
