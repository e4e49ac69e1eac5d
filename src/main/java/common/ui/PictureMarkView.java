/*
 * Shows a bitmap scaled into a scrollable viewport, with speech-bubble marks placed at percentage
 * positions on it. setScale rebuilds scaledBitmap from sourceBitmap and then re-derives every mark
 * anchor through setPictureItems, so marks follow the current scale. onDraw records the view size,
 * lays out the marks against it, centres on the first mark once, and draws the image and then the
 * visible marks at the same image origin. Touch input pinch-zooms in steps of 0.1, pans by
 * changing offset (always kept in bounds by clampOffset), or hit-tests marks. In "SelectPoint"
 * mode, a tap away from every mark replaces the marks with one new mark at that point.
 */
package common.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 图片视图
 */
public class PictureMarkView extends View {
	private PositionedText[] pictureItems = null; // 图片上标记点列表
	private String mode = "View"; // "View": 显示模式，可显示标记点。"SelectPoint": 选择标出点后返回

	private ArrayList itemList = new ArrayList(4); // 标记图元列表

	private Bitmap sourceBitmap = null; // 原图
	private Bitmap scaledBitmap = null; // 缩放后图
	private String label = null;

	/**
	 * Size of sourceBitmap, read in setScale.
	 */
	private int sourceWidth = 0;
	private int sourceHeight = 0;

	/**
	 * Size of scaledBitmap; releaseBitmap sets both to 0, so marks set before the first scale all
	 * get anchors at 0,0.
	 */
	private int scaledWidth = 0;
	private int scaledHeight = 0;

	private float scale = 1.0f; // 缩放比例
	/**
	 * The image origin is the centred position minus offset, so a positive x moves the image left.
	 */
	private Point offset = new Point(0, 0); // 偏移位置
	/**
	 * Stays -1 until onDraw runs; layoutItems does nothing while either value is not positive.
	 */
	private int viewWidth = -1; // 视图宽度
	private int viewHeight = -1; // 视图高度
	private boolean pressed = false; // 是否按住
	/**
	 * Screen point of the last DOWN or MOVE, used as the reference for the next drag step.
	 */
	private Point downPoint = new Point(0, 0);
	/**
	 * Starts at -1; an event with fewer than two pointers sets it to 0, and 0 means no pinch
	 * baseline is recorded yet.
	 */
	private float lastPinchDistance = -1; // 上一次收缩手指间的距离

	/**
	 * True at first, so the first onDraw takes the view size, zeroes offset and lays out the
	 * marks.
	 */
	private boolean needsResize = true;
	/**
	 * Text size given to every SpeechBubble built in setPictureItems.
	 */
	private float itemTextSize = 24.0f;

	/**
	 * Both paints are passed to SpeechBubble.draw; fillPaint is set to FILL style in the
	 * constructor.
	 */
	private Paint paint = new Paint();
	private Paint fillPaint = new Paint();

	private float minScale = 0.8f; // 最小缩放比例
	private boolean needsCenter = true; // 需要显示在中心的条件

	/**
	 * Only the paints are set up here; sourceBitmap starts null, so setScale cannot build an image
	 * until one is assigned.
	 */
	public PictureMarkView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setAntiAlias(true);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
	}

	/**
	 * Called after each change to offset or scale, so the image can never be dragged past its
	 * edges.
	 */
	private void clampOffset() {
		if (viewWidth < scaledWidth) {
			// When the scaled image is wider than the view, n0 is negative, so offset.x is kept
			// between n0 and -n0. Example: view 400, image 1000 gives n0 -300, so offset.x stays
			// in [-300, 300]. A narrower image is always centred with offset 0.
			int n0 = (viewWidth - scaledWidth) / 2;
			if (offset.x > scaledWidth - viewWidth + n0) {
				offset.x = scaledWidth - viewWidth + n0;
			}
			if (offset.x < n0) {
				offset.x = n0;
			}
		} else {
			offset.x = 0;
		}

		if (viewHeight < scaledHeight) {
			// Same rule vertically: offset.y is kept within plus or minus half the overflow, and
			// is 0 when the image fits.
			int n0 = (viewHeight - scaledHeight) / 2;
			if (offset.y > scaledHeight - viewHeight + n0) {
				offset.y = scaledHeight - viewHeight + n0;
			}
			if (offset.y < n0) {
				offset.y = n0;
			}
		} else {
			offset.y = 0;
		}
	}

	/**
	 * 释放图象等占内存的资源
	 */
	public void releaseBitmap() {
		if (scaledBitmap != null) {
			// A bitmap is recycled only once; the reference is dropped either way so later draws
			// see null.
			if (!scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
				System.gc();
			}
			scaledBitmap = null;
		}

		// The sizes are zeroed along with the bitmap, so clampOffset and mark placement see no
		// image.
		scaledWidth = 0;
		scaledHeight = 0;
	}

	/**
	 * 设置要显示的图片上标记点列表
	 * 
	 * @param items 要显示的标记点
	 */
	public void setPictureItems(PositionedText[] items) {
		// The array is kept so setScale can rebuild the marks at a new scale.
		pictureItems = items;
		// Old marks are dropped even when items is null, so passing null clears every mark.
		itemList.clear();
		if (pictureItems != null) {
			for (PositionedText mi : pictureItems) {
				SpeechBubble pm = new SpeechBubble();
				// Mark positions are percentages of the scaled size, so this has to run after
				// scaledWidth and scaledHeight are set. Example: xPercent 50 on a 900 pixel wide
				// image gives x 450.
				pm.anchor.x = (int) (mi.x * scaledWidth / 100.0f);
				pm.anchor.y = (int) (mi.y * scaledHeight / 100.0f);
				pm.text = mi.text;
				pm.textSize = itemTextSize;
				itemList.add(pm);
			}

			// Layout is skipped until onDraw has recorded a positive view size.
			layoutItems();
		}
	}

	/**
	 * 设置图片显示比例
	 * 
	 * @param scale 缩放比例
	 */
	public boolean setScale(float scale) {
		try {
			// The requested scale is clamped to [minScale, maxScale] before the bitmap is rebuilt.
			float ms0 = minScale();
			float ms = maxScale();
			if (scale < ms0)
				scale = ms0;
			if (scale > ms)
				scale = ms;

			// The field takes the clamped value before the bitmap is built, so it holds the new
			// scale even if creation fails.
			this.scale = scale;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);

			// The old scaled bitmap is freed before the new one is allocated, so both are never
			// held at once. If createBitmap fails, scaledBitmap stays null and nothing is drawn.
			releaseBitmap();
			// When sourceBitmap is null this throws, the catch below logs it, and scaledBitmap
			// stays null from releaseBitmap.
			sourceWidth = sourceBitmap.getWidth();
			sourceHeight = sourceBitmap.getHeight();
			// The last argument turns on filtering, which smooths the result while scaling.
			scaledBitmap = Bitmap.createBitmap(//
					sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
			scaledWidth = scaledBitmap.getWidth();
			scaledHeight = scaledBitmap.getHeight();

			// Marks are rebuilt from their stored percentages so they follow the new scale.
			setPictureItems(pictureItems);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError error) {
			Log.e(this.getClass().getSimpleName(), error.getMessage());
		}
		// The result is always false, whether or not the scale was applied.
		return false;
	}

	/**
	 * 获得最大的缩放比例
	 * 
	 * @return 最大的图片缩放比例
	 */
	public float maxScale() {
		float scale0 = 3.0f;
		// The shorter side sets the limit; a null bitmap or a zero side gives 1.0.
		int sw = sourceBitmap == null ? 0 : Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		if (sourceBitmap == null || sw <= 0) {
			scale0 = 1.0f;
		} else {
			// Caps the scaled short side at about 1600 pixels, within the range 1 to 3. Example: a
			// short side of 800 gives 2.0, and 400 is capped at 3.0.
			scale0 = 1600.0f / sw;
			if (scale0 > 3.0f)
				scale0 = 3.0f;
			if (scale0 < 1.0f)
				scale0 = 1.0f;
		}
		return scale0;
	}

	/**
	 * 获取最小的缩放比例
	 * 
	 * @return 最小的缩放比例
	 */
	public float minScale() {
		return this.minScale;
	}

	/**
	 * Gives every mark the full view bounds, with origin 0,0, as its layout rectangle.
	 */
	void layoutItems() {
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}

		Rect r00 = new Rect(0, 0, viewWidth, viewHeight);
		for (Object pi1 : itemList) {
			SpeechBubble pi = (SpeechBubble) pi1;
			pi.layout(r00);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int view1Width = getWidth();
		int view1Height = getHeight();
		// A change in view size resets the offset and lays out the marks again.
		if (view1Width != viewWidth || view1Height != viewHeight) {
			needsResize = true;
		}
		if (needsResize) {
			viewWidth = view1Width;
			viewHeight = view1Height;
			offset.x = 0;
			offset.y = 0;
			needsResize = false;
			layoutItems();
		}

		// 第一次绘制时，显示到中心
		if (needsCenter) {
			// Centring waits for at least one mark; until then the flag stays set and is tried
			// again on each draw.
			if (itemList.size() > 0) {
				SpeechBubble pi1 = (SpeechBubble) itemList.get(0);
				// ix1, iy1 are the image origin; ix2, iy2 are the view centre in image
				// coordinates; ix3, iy3 are how far that centre is from the first mark. Example:
				// view 400, image 1000, offset 0 gives ix1 -300 and ix2 500; an anchor at 700
				// gives ix3 -200, so offset.x becomes 200 and the mark sits at the view centre.
				int ix1 = (viewWidth - scaledWidth) / 2 - offset.x;
				int iy1 = (viewHeight - scaledHeight) / 2 - offset.y;
				int ix2 = viewWidth / 2 - ix1;
				int iy2 = viewHeight / 2 - iy1;

				int ix3 = ix2 - pi1.anchor.x;
				int iy3 = iy2 - pi1.anchor.y;

				offset.x -= ix3;
				offset.y -= iy3;

				clampOffset();
				needsCenter = false;
			}
		}

		if (scaledBitmap != null) {
			// This is the image's top-left corner in view coordinates: centred, then shifted by
			// offset. The touch code uses the same formula to map screen points onto the image.
			int x2 = (viewWidth - scaledWidth) / 2 - offset.x;
			int y2 = (viewHeight - scaledHeight) / 2 - offset.y;
			canvas.drawBitmap(scaledBitmap, x2, y2, null);

			// 在位图上显示标记图元
			for (Object pic1 : itemList) {
				SpeechBubble pi1 = (SpeechBubble) pic1;
				if (pi1.visible) { // 在可视区域内部
					pi1.draw(canvas, x2, y2, paint, fillPaint);
				}
			}
		}
	}

	/**
	 * These overrides only call View; size changes are picked up in onDraw by comparing getWidth
	 * and getHeight.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/*
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			boolean invalid = false;
			boolean handled = false;
			// *************************************************************
			// 处理多点手势操作(Pinch Zoom手势)
			// *************************************************************
			int an = event.getAction();
			int pn = event.getPointerCount();
			if (pn >= 2) {
				// getAction includes the pointer index, so secondary pointer down and up events
				// fail these tests and go to the else branch, where they are only consumed.
				if (an == MotionEvent.ACTION_MOVE || an == MotionEvent.ACTION_DOWN || an == MotionEvent.ACTION_UP) {
					float ld = 0.0f; // 最大的两点之间的距离

					// Every pair of pointers is compared, and ld keeps the largest spread.
					for (int i = 0; i < pn - 1; i++) {
						float x0 = event.getX(i);
						float y0 = event.getY(i);

						for (int j = i + 1; j < pn; j++) {
							float x1 = event.getX(j);
							float y1 = event.getY(j);

							// Spread is measured as the larger of the x and y gaps, not as a
							// Euclidean distance.
							float d = Math.max(Math.abs(x0 - x1), Math.abs(y0 - y1));
							if (d > ld)
								ld = d;
						}
					}
					// lastPinchDistance is reset to 0 whenever fewer than two pointers are down,
					// so the first multi-touch event only records a baseline.
					if (lastPinchDistance == 0.0f) {
						lastPinchDistance = ld;
						handled = true;
					} else {
						float d1 = Math.abs(ld - lastPinchDistance);
						// Changes of 8 pixels or less are ignored. Each larger step changes the
						// scale by a fixed 0.1 and sets a new baseline.
						if (d1 > 8.0f) {
							handled = true;
							float lastScale = scale;
							// Example: baseline 200 and spread 230 raise scale from 1.0 to 1.1,
							// and 230 becomes the new baseline; a spread of 205 is ignored and the
							// baseline stays at 200.
							if (ld > lastPinchDistance) {
								float ms = maxScale();
								scale += 0.1f;
								if (scale > ms)
									scale = ms;
							} else {
								scale -= 0.1f; // 缩小
								if (scale < minScale()) {
									scale = minScale();
								}
							}
							if (lastScale != scale) {
								// setScale clamps the scale again and rebuilds the scaled bitmap
								// and the mark anchors.
								setScale(scale);
								// setScale rebuilds the bitmap at a new size, so the offset is
								// clamped again to the new bounds.
								clampOffset();
								invalid = true;
							}
							lastPinchDistance = ld;
						} else {
							handled = true;
						}
					}
				} else {
					// Any other multi-pointer action is consumed so the single-touch code below
					// does not act on it.
					handled = true;
				}
			} else {
				lastPinchDistance = 0.0f;
			}

			// *************************************************************
			// 处理单点手势操作
			// *************************************************************
			if (!handled) {
				// Only single-pointer events reach this block, because every multi-pointer path
				// sets handled.
				int xp = (int) event.getX(); // 屏幕坐标
				int yp = (int) event.getY();

				int n = an;
				switch (n) {
				case MotionEvent.ACTION_DOWN: // 屏幕坐标
					Log.v(this.getClass().getSimpleName(), String.format("down (%d, %d)", xp, yp));
					downPoint.x = xp;
					downPoint.y = yp;
					pressed = true;

					// Touch points are converted to image coordinates by subtracting the image
					// origin, the same value onDraw computes.
					int tx1 = (viewWidth - scaledWidth) / 2 - offset.x;
					int ty1 = (viewHeight - scaledHeight) / 2 - offset.y;
					// Highlights are cleared first, so at most one mark is highlighted after a
					// press.
					for (Object mi1 : itemList) {
						SpeechBubble pm1 = (SpeechBubble) mi1;
						if (pm1.highlighted) {
							pm1.highlighted = false;
							invalid = true;
						}
					}
					// The search stops at the first visible mark that contains the point, so
					// overlapping marks favour the earlier one in itemList.
					for (Object mi1 : itemList) {
						SpeechBubble pm1 = (SpeechBubble) mi1;
						if (pm1.visible) { // 在可视区域内部
							if (pm1.contains(xp - tx1, yp - ty1)) {
								pm1.highlighted = true;
								invalid = true;
								break;
							}
						}
					}

					break;
				case MotionEvent.ACTION_UP:
					Log.v(this.getClass().getSimpleName(), String.format("up (%d, %d)", xp, yp));

					// A drag past 4 pixels clears pressed, so a pan never counts as a tap on
					// release.
					if (pressed) {
						int tx2 = (viewWidth - scaledWidth) / 2 - offset.x;
						int ty2 = (viewHeight - scaledHeight) / 2 - offset.y;

						// In View mode, a tap on a mark only asks for a redraw.
						if (mode.compareToIgnoreCase("View") == 0) {
							for (Object pic1 : itemList) {
								SpeechBubble pi1 = (SpeechBubble) pic1;
								if (pi1.visible) {
									if (pi1.contains(xp - tx2, yp - ty2)) {
										invalid = true;
										break;
									}
								}
							}
						} else if (mode.compareToIgnoreCase("SelectPoint") == 0) {
							// A tap on a visible mark builds an intent that carries the point as
							// an "x,y" percentage string.
							Boolean handled2 = false;
							for (Object pic1 : itemList) {
								SpeechBubble pi1 = (SpeechBubble) pic1;
								if (pi1.visible) {
									int xp2 = xp - tx2;
									int yp2 = yp - ty2;
									if (pi1.contains(xp2, yp2)) {
										Log.i("PhotoView", "return result");
										Intent data = new Intent("PhotoView.return");
										// The point is converted back to percentages of the scaled
										// size, matching what PositionedText stores.
										float xf = 100.0f * xp2 / scaledWidth;
										float yf = 100.0f * yp2 / scaledHeight;
										data.putExtra("selected.point", String.format("%f,%f", xf, yf));
										handled2 = true;
										invalid = true;
										if (handled2) {
											break;
										}
									}
								}
							}

							// 如果没有选中标记点，则设置一个新的标记点
							if (!handled2) {
								PositionedText mi = new PositionedText();
								// This uses integer division, so the percentage is truncated.
								// Example: x 333 on a width of 1000 gives 33.
								mi.x = (xp - tx2) * 100 / scaledWidth;
								mi.y = (yp - ty2) * 100 / scaledHeight;
								mi.text = "选择此点并返回";
								// The new mark replaces all existing ones, so the next tap on it
								// takes the branch above.
								setPictureItems(new PositionedText[] { mi });
								invalid = true;
							}
						}
					}

					// A release always ends the press and clears highlights, whatever the mode.
					pressed = false;
					for (Object mi1 : itemList) {
						SpeechBubble pm1 = (SpeechBubble) mi1;
						if (pm1.highlighted) {
							pm1.highlighted = false;
							invalid = true;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE: // 屏幕坐标
					Log.v(this.getClass().getSimpleName(), String.format("move (%d, %d)", xp, yp));
					int dx = xp - downPoint.x;
					int dy = yp - downPoint.y;
					// 忽略不超过4像素的移动
					if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
						int lastOffsetX = offset.x;
						int lastOffsetY = offset.y;

						// Subtracting the drag moves the image with the finger: dragging 10 pixels
						// right lowers offset.x by 10, which moves the origin 10 pixels right.
						offset.x -= dx;
						offset.y -= dy;
						clampOffset();

						if (lastOffsetX != offset.x || lastOffsetY != offset.y) {
							invalid = true;
						}

						// Once the finger has moved past the threshold, the press no longer counts
						// as a tap.
						pressed = false;
						for (Object mi1 : itemList) {
							SpeechBubble pm1 = (SpeechBubble) mi1;
							if (pm1.highlighted) {
								pm1.highlighted = false;
								invalid = true;
							}
						}
					}
					// The reference point moves on every MOVE, so each pan uses the change since
					// the last event.
					downPoint.x = xp;
					downPoint.y = yp;
					break;
				}
			}

			// 重绘视图
			if (invalid) {
				// A redraw is requested only when a highlight, the offset, the scale or the marks
				// changed.
				invalidate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Every event is reported as consumed, even when an exception was caught.
		return true;
	}
}
