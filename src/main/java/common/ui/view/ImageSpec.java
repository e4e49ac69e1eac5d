/*
 * Describes one image layer and draws it. The string constructor reads the fields from a comma
 * list. measure loads the image once through UiStyle.defaultTheme to learn its size. draw fetches
 * a cached bitmap (primary source first, then fallback), places it in the box according to
 * ScaleMode, paints it with the layer's alpha and releases the cache entry. renderToFile puts
 * several layers together into a PNG, and the static helpers decode files or named resources,
 * parse mode names and fit one aspect ratio inside a box.
 */
package common.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Alignment;
import common.ui.IntOffset;
import common.ui.UiStyle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Describes one image layer: where its bitmap comes from, how it is scaled into a box, and its
 * alpha and offsets. Intrinsic size is learned lazily from the loaded image.
 */
public class ImageSpec
{
	/**
	 * Key passed to the theme cache's fetch and load; null means there is no primary image.
	 */
	public String source = null;
	/**
	 * Fetched by draw and loaded by measure only when the primary source gives nothing.
	 */
	public String fallbackSource = null;
	public ScaleMode mode = ScaleMode.POINT;
	public Alignment hAlign = Alignment.LEFT; //LEFT:default; CENTER;RIGHT
	public Alignment vAlign = Alignment.TOP; //TOP:default; MIDDLE;BOTTOM
	/**
	 * Applied to the paint or tiled drawable: 0 is transparent and 255 is opaque.
	 */
	public int alpha = 255;
	public int borderWidth = 0;
	public float offsetX = 0f;
	public float offsetY = 0f;
	/**
	 * Positive slice values passed on to the theme's load call; null when none were given.
	 */
	protected int[] stretchSlices = null;
	/**
	 * -1 means the size has not been read yet; measure() and draw() fill these in from the first
	 * image that loads.
	 */
	protected int intrinsicWidth = -1;
	protected int intrinsicHeight = -1;
	/**
	 * Cache policy passed to load; stays AUTO unless the tenth field sets it.
	 */
	protected CachePolicy loadMode = CachePolicy.AUTO;

	/**
	 * Keeps every default: no source, POINT mode, fully opaque and no offsets.
	 */
	public ImageSpec()
	{
	}

	/**
	 * Parses a comma list in fixed order: source, mode, alpha, border, hAlign, vAlign, offsetX,
	 * offsetY, slices, cache policy, fallback. Each field is read only if all fields before it are
	 * present, so hAlign and vAlign need both entries and the offsets need both as well.
	 */
	public ImageSpec(String xmlString)
	{
		if (xmlString != null)
		{
			String[] args = TextUtils.splitByString(xmlString, ",");
			if (args != null && args.length >= 1)
			{
				int size = args.length;
				source = args[0];
				// An empty first field means no image, so hasSource() and the load paths treat it
				// as unset.
				if (source != null && source.length() == 0)
				{
					source = null;
				}
				// Example: "a.png,align,128" gives ALIGN mode at about half opacity, with every
				// later field at its default.
				if (size >= 2)
				{
					mode = parseMode(args[1]);
					if (size >= 3)
					{
						alpha = ValueParser.parseInt(args[2], alpha);
						if (size >= 4)
						{
							borderWidth = ValueParser.parseInt(args[3], borderWidth);
							if (size >= 6)
							{
								hAlign = UiStyle.parseAlignment(args[4]);
								vAlign = UiStyle.parseAlignment(args[5]);
								if (size >= 8)
								{
									offsetX = ValueParser.parseFloat(args[6], offsetX);
									offsetY = ValueParser.parseFloat(args[7], offsetY);
									// Offsets are fractions of the draw box, clamped to -1..1. For
									// example, 0.5 on a width of 200 shifts the image by 100
									// pixels.
									if (offsetX < -1f)
										offsetX = -1f;
									else if (offsetX > 1f)
										offsetX = 1f;
									if (offsetY < -1f)
										offsetY = -1f;
									else if (offsetY > 1f)
										offsetY = 1f;
									if (size >= 9)
									{
										// Slices are a "|" list. Entries that are zero, negative
										// or unparsable are dropped, and if none are left the
										// field stays null.
										String[] subs = TextUtils.splitByString(args[8], "|");
										if (subs != null && subs.length > 0)
										{
											ArrayList<Integer> slices = new ArrayList<Integer>(4);
											for (String sub : subs)
											{
												// Example: "12|0|x|8" gives slices {12, 8}.
												int value = ValueParser.parseInt(sub, 0);
												if (value > 0)
												{
													slices.add(Integer.valueOf(value));
												}
											}
											int count = slices.size();
											if (count > 0)
											{
												stretchSlices = new int[count];
												for (int i = 0; i < count; i++)
												{
													stretchSlices[i] = slices.get(i);
												}
											}
										}
										if (size >= 10)
										{
											loadMode = CacheItem.parsePolicy(args[9]);
											if(size >= 11)
											{
												fallbackSource = args[10];
												if(fallbackSource != null)
												{
													// Only the fallback is trimmed; the primary source
													// is kept exactly as written.
													fallbackSource = fallbackSource.trim();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null on a null name, a decode failure or out-of-memory. On OOM the memory cache is
	 * asked to demote about two bytes per screen pixel so a later load has room.
	 */
	public static Bitmap loadFile(final String fileName, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		if (fileName != null)
		{
			try
			{
				// options goes straight to BitmapFactory, so callers can set sampling or
				// bounds-only decoding.
				bitmap = BitmapFactory.decodeFile(fileName, options);
			}
			catch (OutOfMemoryError e)
			{
				Log.e("LoadFile", e.toString());
				// Example: on a 1080x1920 screen the trim target is 1080*1920*2 = 4147200.
				if (ImageCache.memoryCache != null)
					ImageCache.memoryCache.trimTo(UiStyle.screenWidth * UiStyle.screenHeight * 2);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Looks the resource up by name in the app's own package; an id of 0 means not found and gives
	 * null, as do failures.
	 */
	public static Bitmap loadResource(String resName, String resType, Context context, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		if (resName != null && context != null)
		{
			try
			{
				Resources res = context.getResources();
				// The name is looked up under the given type, such as "drawable" or "raw", in this
				// app's own package.
				int resID = res.getIdentifier(resName, resType, context.getPackageName());
				if (resID != 0)
				{
					InputStream is = res.openRawResource(resID);
					bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
				}
			}
			catch (OutOfMemoryError e)
			{
				Log.e("LoadResource", e.toString());
				if (ImageCache.memoryCache != null)
					ImageCache.memoryCache.trimTo(UiStyle.screenWidth * UiStyle.screenHeight * 2);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Case-insensitive match on enum names. Null or unknown text gives POINT.
	 */
	public static ScaleMode parseMode(String text)
	{
		ScaleMode result = ScaleMode.POINT;
		if (text != null)
		{
			for (ScaleMode mode : ScaleMode.values())
			{
				if (text.equalsIgnoreCase(mode.name()))
				{
					result = mode;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Sets result to the largest centred box inside dst that has src's aspect ratio. Returns false
	 * and leaves result untouched if any size is non-positive or result is null. Example: dst
	 * 100x100, src 200x100 gives a ratio of 2, top=(100-50)/2=25 and bottom=75.
	 */
	public static boolean fitRect(int dst_width, int dst_height, int src_width, int src_height, Rect result)
	{
		boolean fit = false;
		if (dst_width > 0 && dst_height > 0 && src_width > 0 && src_height > 0 && result != null)
		{
			fit = true;
			result.left = 0;
			result.top = 0;
			result.right = dst_width;
			result.bottom = dst_height;
			float src_ratio = (float) src_width / (float) src_height;
			float dst_ratio = (float) dst_width / (float) dst_height;
			// Equal ratios leave result as the whole dst box.
			if (src_ratio > dst_ratio)
			{
				//src较宽，截定上下，保留左右。
				result.top = (int) ((dst_height - dst_width / src_ratio) / 2f);
				result.bottom -= result.top;
			}
			else if (src_ratio < dst_ratio)
			{
				//src较高，截定左右，保留上下。
				result.left = (int) ((dst_width - dst_height * src_ratio) / 2f);
				result.right -= result.left;
			}
		}
		return fit;
	}

	/**
	 * Draws each picture at full size onto a new ARGB bitmap and writes it as PNG. Returns true
	 * only if the file write finished. The bitmap is always recycled before returning.
	 */
	public static boolean renderToFile(ImageSpec[] pictures, int width, int height, int backColor, String fileName)
	{
		boolean done = false;
		if (pictures != null && fileName != null)
		{
			Bitmap screen = null;
			try
			{
				// ARGB_8888 keeps the transparent background in the PNG.
				screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(screen);
				// A backColor of 0 clears to fully transparent; other colours are painted
				// normally.
				if (backColor == 0)
				{
					canvas.drawColor(backColor, PorterDuff.Mode.CLEAR);
				}
				else
				{
					canvas.drawColor(backColor);
				}
				IntOffset offset = new IntOffset();
				// Pictures are drawn in array order, so later ones paint over earlier ones.
				for (ImageSpec picture : pictures)
				{
					// Pictures that cannot be measured are skipped, for example ALIGN or POINT
					// pictures whose size is unknown.
					if (picture.measure(width, height, 1f, 1f, offset))
					{
						// Each picture gets the whole canvas as its box at scale 1 and uses its
						// own default paint.
						picture.draw(canvas, 0, 0, width, height, 1f, 1f, null, null);
					}
				}
				try
				{
					FileOutputStream output = new FileOutputStream(fileName);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					screen.compress(Bitmap.CompressFormat.PNG, 100, output);
					output.flush();
					output.close();
					done = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The canvas is detached before the bitmap is recycled below, so it no longer
				// refers to it.
				canvas.setBitmap(null);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (screen != null && !screen.isRecycled())
			{
				screen.recycle();
			}
		}
		return done;
	}

	/**
	 * Draws into the box (left, top, width, height). If innerRect is given, it receives the drawn
	 * area relative to left and top, even when no image is available.
	 */
	public void draw(Canvas canvas, int left, int top, int width, int height, float scaleX, float scaleY, Paint paint, Rect innerRect)
	{
		// Each fetch is paired with the release at the end of the image branch.
		CachedBitmap cached = UiStyle.defaultTheme.fetch(source);
		if (cached == null || cached.bitmap == null)
		{
			// Falls back only when the primary image is missing or has no bitmap.
			cached = UiStyle.defaultTheme.fetch(fallbackSource);
		}
		if (cached != null && cached.bitmap != null)
		{
			try
			{
				// When measure has not set the intrinsic size, the first successful draw sets it.
				if (intrinsicWidth < 0)
					intrinsicWidth = cached.entry.width;
				if (intrinsicHeight < 0)
					intrinsicHeight = cached.entry.height;

				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The cached entry can change, so the stored intrinsic size is kept in step
					// with it.
					if (intrinsicWidth != cached.entry.width || intrinsicHeight != cached.entry.height)
					{
						intrinsicWidth = cached.entry.width;
						intrinsicHeight = cached.entry.height;
					}

					int offsetX = 0;
					int offsetY = 0;
					// Only ALIGN and POINT draw at the scaled size; STRETCH, BOX and TILE fill the
					// box.
					int scaled_width = (int) (intrinsicWidth * scaleX);
					int scaled_height = (int) (intrinsicHeight * scaleY);
					// border and paddingY are the fractional offsets turned into pixels.
					int border = (int) (width * this.offsetX);
					int paddingY = (int) (height * this.offsetY);
					Rect srcRect = new Rect(0, 0, intrinsicWidth, intrinsicHeight);
					Rect dstRect = new Rect(left, top, left + width, top + height);
					switch (mode)
					{
					// STRETCH draws the whole image into the box, shifted only by the fractional
					// offsets.
					case STRETCH:
						dstRect.left = left + border;
						dstRect.top = top + paddingY;
						dstRect.right = dstRect.left + width;
						dstRect.bottom = dstRect.top + height;
						break;
					// Example: box width 200 and an image 80 wide at scale 1 give offsetX 60 for
					// CENTER and 120 for RIGHT.
					case ALIGN:
						switch (hAlign)
						{
						default:
						case LEFT:
							offsetX = 0;
							break;
						case CENTER:
							offsetX = (width - scaled_width) / 2;
							break;
						case RIGHT:
							offsetX = width - scaled_width;
							break;
						}
						switch (vAlign)
						{
						default:
						case TOP:
							offsetY = 0;
							break;
						case MIDDLE:
							offsetY = (height - intrinsicHeight) / 2;
							break;
						case BOTTOM:
							offsetY = height - intrinsicHeight;
							break;
						}
						dstRect.left = left + border + offsetX;
						dstRect.top = top + paddingY + offsetY;
						dstRect.right = dstRect.left + scaled_width;
						dstRect.bottom = dstRect.top + scaled_height;
						break;
					case POINT:
						// POINT centres the image on (left, top); width and height are used only
						// by the offsets.
						offsetX = left - intrinsicWidth / 2 + border;
						offsetY = top - intrinsicHeight / 2 + paddingY;
						// Example: a 40x20 image at (100, 50) with no offsets covers x 80 to 120
						// and y 40 to 60.
						dstRect.left = offsetX;
						dstRect.top = offsetY;
						dstRect.right = dstRect.left + scaled_width;
						dstRect.bottom = dstRect.top + scaled_height;
						break;
					case BOX:
						// BOX crops the source to the aspect ratio of the box rather than
						// letterboxing it.
						fitRect(scaled_width, scaled_height, width, height, srcRect);
						dstRect.left = left + border;
						dstRect.top = top + paddingY;
						dstRect.right = dstRect.left + width;
						dstRect.bottom = dstRect.top + height;
						break;
					}
					// TILE has no case in the switch above; its branch below sets its own bounds
					// and ignores dstRect.
					if (mode != ScaleMode.TILE)
					{
						if (paint == null)
						{
							// A fresh paint is used when none is passed in, so setAlpha never
							// changes a null caller paint.
							paint = UiStyle.fillPaint(0xFF000000);
						}
						// setAlpha changes the paint that was passed in, so a caller's paint keeps
						// this alpha afterwards.
						paint.setAlpha(alpha);
						if (canvas != null)
						{
							canvas.drawBitmap(cached.bitmap, srcRect, dstRect, paint);
						}
						if (innerRect != null)
						{
							// innerRect is relative to the box origin; POINT, for example, gives a
							// negative left and top for an image centred on that origin.
							innerRect.left = dstRect.left - left;
							innerRect.top = dstRect.top - top;
							innerRect.right = dstRect.right - left;
							innerRect.bottom = dstRect.bottom - top;
						}
					}
					else
					{
						offsetX = left + border;
						offsetY = top + paddingY;
						if (canvas != null)
						{
							// The drawable repeats the bitmap in both directions inside the box,
							// and its callback is cleared after drawing.
							BitmapDrawable drawable = new BitmapDrawable(cached.bitmap);
							drawable.setAlpha(alpha);
							drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							drawable.setBounds(offsetX, offsetY, offsetX + width, offsetY + height);
							drawable.draw(canvas);
							drawable.setCallback(null);
						}
						if (innerRect != null)
						{
							innerRect.left = offsetX - left;
							innerRect.top = offsetY - top;
							innerRect.right = innerRect.left + width;
							innerRect.bottom = innerRect.top + height;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Every fetched entry is released here, including after an exception, so the cache
			// reference count stays balanced.
			UiStyle.defaultTheme.release(cached);
		}
		else
		{
			// With no image, this path only computes innerRect and nothing is drawn.
			int scaled_width = (int) (width * scaleX);
			// With no bitmap, sizes come from the box scaled by scaleX and scaleY, plus the
			// intrinsic size where a mode uses it, which is -1 if it was never read.
			int scaled_height = (int) (height * scaleY);
			try
			{
				int offsetX = 0;
				int offsetY = 0;
				int border = (int) (width * this.offsetX);
				int paddingY = (int) (height * this.offsetY);
				Rect srcRect = new Rect(0, 0, width, height);
				Rect dstRect = new Rect(left, top, left + scaled_width, top + scaled_height);
				switch (mode)
				{
				case STRETCH:
					dstRect.left = left + border;
					dstRect.top = top + paddingY;
					dstRect.right = dstRect.left + width;
					dstRect.bottom = dstRect.top + height;
					break;
				case ALIGN:
					switch (hAlign)
					{
					default:
					case LEFT:
						offsetX = 0;
						break;
					case CENTER:
						offsetX = (width - scaled_width) / 2;
						break;
					case RIGHT:
						offsetX = width - intrinsicWidth;
						break;
					}
					switch (vAlign)
					{
					default:
					case TOP:
						offsetY = 0;
						break;
					case MIDDLE:
						offsetY = (height - intrinsicHeight) / 2;
						break;
					case BOTTOM:
						offsetY = height - intrinsicHeight;
						break;
					}
					dstRect.left = left + border + offsetX;
					dstRect.top = top + paddingY + offsetY;
					dstRect.right = dstRect.left + scaled_width;
					dstRect.bottom = dstRect.top + scaled_height;
					break;
				case POINT:
					offsetX = left - intrinsicWidth / 2 + border;
					offsetY = top - intrinsicHeight / 2 + paddingY;
					dstRect.left = offsetX;
					dstRect.top = offsetY;
					dstRect.right = dstRect.left + scaled_width;
					dstRect.bottom = dstRect.top + scaled_height;
					break;
				case BOX:
					fitRect(scaled_width, scaled_height, width, height, srcRect);
					dstRect.left = left + border;
					dstRect.top = top + paddingY;
					dstRect.right = dstRect.left + width;
					dstRect.bottom = dstRect.top + height;
					break;
				}
				if (mode != ScaleMode.TILE)
				{
					if (innerRect != null)
					{
						innerRect.left = dstRect.left - left;
						innerRect.top = dstRect.top - top;
						innerRect.right = dstRect.right - left;
						innerRect.bottom = dstRect.bottom - top;
					}
				}
				else
				{
					offsetX = left + border;
					offsetY = top + paddingY;
					if (innerRect != null)
					{
						innerRect.left = offsetX - left;
						innerRect.top = offsetY - top;
						innerRect.right = innerRect.left + width;
						innerRect.bottom = innerRect.top + height;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the primary source only; a fallback alone does not count.
	 */
	public boolean hasSource()
	{
		return source != null && source.length() > 0;
	}

	/**
	 * Writes the size the picture needs into dstOffset and returns whether it could be found. Fill
	 * modes take the whole box. ALIGN and POINT need a known intrinsic size and return false until
	 * an image has loaded.
	 */
	public boolean measure(int width, int height, float scaleX, float scaleY, IntOffset dstOffset)
	{
		boolean measured = false;
		if ((source != null || fallbackSource != null) && dstOffset != null)
		{
			// The load runs only while the size is unknown, so later calls skip it; source may be
			// null here and is still tried before the fallback.
			if (intrinsicWidth < 0 || intrinsicHeight < 0)
			{
				//单次加载获取所需宽高，暂忽略image变化的情况
				CacheItem bitmap = UiStyle.defaultTheme.load(source, true, stretchSlices, loadMode);
				if (bitmap != null)
				{
					intrinsicWidth = bitmap.getWidth();
					intrinsicHeight = bitmap.getHeight();
				}
				else if(fallbackSource != null && fallbackSource.length() > 0)
				{
					bitmap = UiStyle.defaultTheme.load(fallbackSource, true, stretchSlices, loadMode);
					if(bitmap != null)
					{
						intrinsicWidth = bitmap.getWidth();
						intrinsicHeight = bitmap.getHeight();
					}
				}
			}
			switch (mode)
			{
			// Fill modes report the whole box even when no image has loaded.
			case STRETCH:
			case TILE:
			case BOX:
				measured = true;
				dstOffset.offsetX = width;
				dstOffset.offsetY = height;
				break;
			case ALIGN:
			case POINT:
				// A zero size counts as measured here, while hasIntrinsicSize needs positive
				// values.
				if (intrinsicWidth >= 0 && intrinsicHeight >= 0)
				{
					measured = true;
					// Example: a 64x32 image at scale 1.5 measures 96x48.
					dstOffset.offsetX = (int) (intrinsicWidth * scaleX);
					dstOffset.offsetY = (int) (intrinsicHeight * scaleY);
				}
				break;
			}
		}
		return measured;
	}

	/**
	 * True only after a positive size has been read from an image.
	 */
	public boolean hasIntrinsicSize()
	{
		return intrinsicWidth > 0 && intrinsicHeight > 0;
	}

	/**
	 * Returns -1 until measure or draw has read a size.
	 */
	public int getIntrinsicWidth()
	{
		return intrinsicWidth;
	}

	public int getIntrinsicHeight()
	{
		return intrinsicHeight;
	}
}
