/*
 * Shows one picture from a file path kept in the session store, scaled to fit the view, with zoom,
 * offset clamping and an optional rotation. The first onDraw with no bitmap starts a
 * PictureLoadThread and draws the loading text until a bitmap is set. loadPicture recompresses the
 * file in place with compressPicture, decodes it, then sets the fitted scale, the zoom bounds and
 * a centred offset. Zoom and clamp steps change scale and offsets that onDraw turns into a
 * destination rectangle. Bitmap, size and thread state are read and written under the shared lock,
 * and detaching recycles the bitmap so a later draw reloads it.
 */
package cc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import cc.sync.AppClient;

import common.apkinfo.RequestSender;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ViewBase;
import common.ui.view.ImageSpec;

import java.io.File;
import java.io.FileOutputStream;

public class PictureView extends ViewBase {

	/**
	 * Degrees passed to canvas.rotate around the view centre when non-zero; onDraw resets it to 0
	 * each time a new load starts.
	 */
	protected float rotation = 0;	

	/**
	 * A PictureEventHandler built over this view, registered as the input handler's listener so
	 * input events on the view reach it.
	 */
	protected RequestSender callback = null;

	/**
	 * Drawn centred in the view as long as no bitmap is loaded.
	 */
	protected String loadingText = "加载中..."; 
	
	/**
	 * onDraw starts a loader only when both this and bitmap are null; onDetachedFromWindow clears
	 * it so a later draw starts a fresh load.
	 */
	protected PictureLoadThread loadThread = null;
	
	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		callback = new PictureEventHandler(this);
		
		inputHandler.setListener(callback, null);
	}

	
	protected Bitmap bitmap = null;	
	/**
	 * Top-left corner of the scaled picture in view pixels; it can be negative when the picture is
	 * larger than the view.
	 */
	protected int offsetX = 0; 		
	protected int offsetY = 0;		
	/**
	 * Pixel size of the decoded bitmap before scaling; onDraw and clampOffset multiply it by
	 * scale.
	 */
	protected int imageWidth = 0;	
	protected int imageHeight = 0;	
	protected float scale = 1.0f;	
	/**
	 * Amount added or removed by each zoomIn or zoomOut call; loadPicture rewrites the bounds for
	 * pictures larger than the view.
	 */
	protected float scaleStep = 0.05f; 
	protected float minScale = 0.5f; 
	protected float maxScale = 1.5f; 
	
	
	
	/**
	 * Writes a JPEG of srcFilePath, scaled so its height is longSide (capped at 1024), to
	 * destFilePath. Pictures whose height already fits are left unwritten and count as success.
	 * Returns false for a missing or undecodable file or a failed write.
	 */
	public static boolean compressPicture( String srcFilePath, String destFilePath, int longSide, int quality )
	{
		boolean success = false;
		
		// Up to three attempts; only an OutOfMemoryError leads to another pass, after the memory
		// cache is trimmed.
		int tryCount = 3;
		Bitmap bitmapSrc = null;
		Bitmap bitmapDest = null;
		
		while( tryCount-- > 0 )
		{
			try
			{
				File file = new File( srcFilePath );
				if( !file.exists() )
					break;
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
	
				// A bounds-only decode fills outWidth and outHeight without allocating pixels and
				// returns null, so bitmapSrc stays null on this path.
				opts.inJustDecodeBounds = true;
				
				bitmapSrc = BitmapFactory.decodeFile( srcFilePath, opts );
				if( opts.outWidth <= 0 || opts.outHeight <= 0 )
				{
					break;
				}
				
				if( longSide > 1024 )
				{
					longSide = 1024;
				}
				
				// Only the height is compared: a 3000x4000 picture with longSide 1920 is capped to
				// 1024, so scale is 4000/1024 ≈ 3.9 and it gets scaled.
				float scale = opts.outHeight / (float)longSide;
				if( scale > 1.0f )
				{
					// Keeps the aspect ratio: 3000 * 1024 / 4000 = 768, giving a 768x1024
					// thumbnail.
					int thumbWidth = (int) ( opts.outWidth * (float)longSide / opts.outHeight );
					int thumbHeight = longSide;
					
					opts.inJustDecodeBounds = false;
					bitmapSrc = BitmapFactory.decodeFile( srcFilePath, opts );
					bitmapDest = ThumbnailUtils.extractThumbnail( bitmapSrc, thumbWidth, thumbHeight );
					
					
					if( bitmapDest != null )
					{
						File thumbFile = new File( destFilePath );
						try
						{
						      FileOutputStream out = new FileOutputStream( thumbFile );
						      // success is set only when compress returns true, and the stream is
						      // flushed and closed on that path.
						      if( bitmapDest.compress( Bitmap.CompressFormat.JPEG, quality, out) )
						      {
						         out.flush();
						         out.close();
						         success = true;
						      }
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
						
					}
				}
				else
					success = true;
				
				// no decoded bitmap yet: try again
				if( bitmapSrc == null )
					continue;
				
				// Leaves the loop after a pass that decoded pixels.
				break;
			}
			catch( OutOfMemoryError e )
			{
				Log.e("CompressPictureFile", e.toString() );
				// Asks the shared memory cache to shrink to a size of twice the screen's pixel
				// count before retrying.
				int reqSize = UiStyle.screenWidth * UiStyle.screenHeight * 2;
				AppClient.memoryCache.trimTo( reqSize );
				try
				{
					Thread.sleep( 500 );
				}
				catch( Exception e2 )
				{
				}
			}
		}
		
		// Neither bitmap is kept; both are recycled so only the written file remains.
		if( bitmapSrc != null )
		{
			if( bitmapSrc.isRecycled() == false )
				bitmapSrc.recycle();
			
			System.gc();
		}
		
		if( bitmapDest != null )
		{
			if( bitmapDest.isRecycled() == false )
				bitmapDest.recycle();
			
			System.gc();
		}
		
		return success;
	}

	
	/**
	 * Loads the current picture into bitmap and fits it to the view, using the width and height
	 * onDraw last stored. Returns true only when a bitmap was set; a null decode trims the cache,
	 * waits and retries up to three times.
	 */
	protected boolean loadPicture()
	{
		try
		{
			int tryCount = 3;
			while( bitmap == null )
			{
				if(tryCount-- <= 0)
					break;
				
				String filePath = (String) AppClient.sessionStore.get( "CurrentPicture.FilePath" );	

				// Source and destination are the same path, so a picture taller than the screen is
				// overwritten on disk by a smaller JPEG at quality 85; a failure returns at once
				// without a retry.
				if( compressPicture( filePath, filePath, UiStyle.screenHeight,85 ) == false )
					return false;
				
				Bitmap mBitmap = ImageSpec.loadFile( filePath, null );
				if( mBitmap == null )
				{
					// Trims the cache to one screen's pixel count, smaller than the target
					// compressPicture uses.
					int reqSize = UiStyle.screenWidth * UiStyle.screenHeight;
					AppClient.memoryCache.trimTo( reqSize );
					try
					{
						Thread.sleep( 500 );
					}
					catch( Exception e )
					{
					}
					continue;
				}
					
				bitmap = mBitmap;
				
				
				this.imageWidth = bitmap.getWidth();
				this.imageHeight = bitmap.getHeight();
				
				// In a 720x1280 view a 768x1024 picture gives scaleW 0.9375 and scaleH 1.25, so
				// scale becomes 0.9375 and maxScale 1.875; minScale 0.5 is already below 0.84 and
				// stays.
				if( imageWidth > 0 && imageHeight > 0 )
				{
					// fit the picture into the view when it is larger
					float scaleW = width / (float)imageWidth;
					float scaleH = height / (float)imageHeight;
					if( scaleW < 1.0f || scaleH < 1.0f )
					{
						scale = Math.min(scaleW, scaleH);
						maxScale = 2.0f * scale;
						if( minScale > scale * 0.9f )
							minScale = scale * 0.9f;
					}
				}
				int drawWidth = (int)(imageWidth * scale);
				int drawHeight = (int)(imageHeight * scale);
				
				// Centres the scaled picture: with the example it draws at 720x960, so offsetX 0
				// and offsetY (1280 - 960) / 2 = 160.
				int offsetX = (width - drawWidth) / 2;
				int offsetY = (height - drawHeight) / 2;
				
				this.offsetX = offsetX;
				this.offsetY = offsetY;
				
				clampOffset();
				
				return true;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	protected boolean handleMessage( Message msg )
	{	
		return false;
	}
	
	/**
	 * Pulls the offsets back into range for the current scale and returns whether either changed,
	 * so callers can tell a scroll took place.
	 */
	protected boolean clampOffset()
	{
		boolean scrollHappened = false;
		
		int oldOffsetX = this.offsetX;
		int oldOffsetY = this.offsetY;
		
		int imageWidth = (int)(this.imageWidth * scale);
		int imageHeight = (int)(this.imageHeight * scale);
		
		// A picture narrower than the view is held centred: both branches move offsetX to
		// halfBorder or to width - imageWidth - halfBorder, which is the same spot up to one pixel
		// of rounding.
		if( imageWidth < width ) 
		{	

			int halfBorder = (width - imageWidth) / 2;
			if( this.offsetX < halfBorder )
				this.offsetX = halfBorder;
			else if( this.offsetX + imageWidth > this.width - halfBorder )
				this.offsetX = this.width - imageWidth - halfBorder;
		}
		else 
		{
			// A picture at least as wide as the view must cover it, so offsetX is kept between
			// width - imageWidth and 0.
			if( this.offsetX + imageWidth < width ) 
				this.offsetX = width - imageWidth;
			else if( this.offsetX > 0 )
				this.offsetX = 0;
		}
		
		if( imageHeight < height ) 
		{
			int halfBorder = (height - imageHeight) / 2;
			if( this.offsetY < halfBorder )
				this.offsetY = halfBorder;
			else if( this.offsetY + imageHeight > this.height - halfBorder )
				this.offsetY = this.height - imageHeight - halfBorder;
		}
		else 
		{
			if( this.offsetY + imageHeight < height )
				this.offsetY = height - imageHeight;
			else if( this.offsetY >= 0 )
				this.offsetY = 0;
		}
		
		scrollHappened = (oldOffsetX != this.offsetX || oldOffsetY != this.offsetY);
		
		return scrollHappened;
	}
	

	
	@Override
	protected void onLayoutViews() 
	{
	}

	
	/**
	 * Adds scaleStep up to maxScale and scales the offsets by the same ratio. Returns false when
	 * scale was already at the bound.
	 */
	protected boolean zoomIn()
	{
		float oldScale = scale;
		
		scale += scaleStep;
		if( scale > maxScale )
			scale = maxScale;
		
		// The offsets are multiplied by the ratio of new to old scale.
		offsetX *= scale / oldScale;
		// The compound assignment truncates to int: offsetY 160 at 0.9375 → 0.9875 becomes 168.
		offsetY *= scale / oldScale;
		
		return (oldScale != scale);
	}

	/**
	 * Mirror of zoomIn: subtracts scaleStep down to minScale and scales the offsets by the same
	 * ratio.
	 */
	protected boolean zoomOut()
	{
		float oldScale = scale;
		
		scale -= scaleStep;
		if( scale < minScale )
			scale = minScale;
		
		offsetX *= scale / oldScale;
		offsetY *= scale / oldScale;
		
		return (oldScale != scale);
	}
	
	
	@Override   
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Log.w( getClass().getSimpleName(), "onAttachedToWindow");
		
	}
	
	
	
	@Override   
	protected void onDetachedFromWindow() { 

		Log.w( getClass().getSimpleName(), "onDetachedFromWindow");
		
	 	// Held under the lock so onDraw cannot draw a bitmap while it is being recycled.
	 	synchronized(lock)
		{
	 		
	 		if(bitmap != null)
			{ 	
				if( bitmap.isRecycled() ==  false )
				{
					bitmap.recycle();
					System.gc();
				}
				bitmap = null;
			}
	 		// With both bitmap and loadThread null, the next onDraw starts a new load.
	 		loadThread = null;
		}
	}

	
	@Override 
	protected void onDraw(Canvas canvas) {

		try
		{
			int w = this.getWidth();
			int h = this.getHeight();
			
			canvas.drawColor( 0xFF000000 );
	 	
			synchronized( lock )
			{
				// width and height are updated here from the real view size; loadPicture's fit and
				// clampOffset depend on them.
				boolean isCurrentSizeChanged = ( w != this.width ) || ( h != this.height );
				
				if( isCurrentSizeChanged )
				{
					
					this.width = w;
					this.height = h;

				}
				
				// start loading the picture in the background
				if( bitmap == null && loadThread == null )
				{
					// A new load always begins unrotated.
					rotation = 0;
					loadThread = new PictureLoadThread(this);
					loadThread.start();
				}
				
				// save and rotate are paired with the restore at the end, so the rotation affects
				// only this frame.
				int rotate = ( rotation != 0 ) ? 1 : 0; 
				if( rotate != 0 )
				{
					canvas.save();
					canvas.rotate( rotation, w / 2, h / 2 );
				}
				
				
				if( bitmap != null )
				{	
					// The whole bitmap is drawn into a rectangle of its scaled size at the
					// offsets; parts outside the view are clipped by the canvas.
					Rect src = new Rect( 0,0,imageWidth, imageHeight);
				
					RectF dest = new RectF();
					int drawWidth = (int)(this.imageWidth * scale);
					int drawHeight = (int)(this.imageHeight * scale);
					int left = this.offsetX;
					int top = this.offsetY;
					dest.left = left;
					dest.top = top;
					dest.right = dest.left + drawWidth;
					dest.bottom = dest.top + drawHeight;

					

					canvas.drawBitmap( bitmap, src, dest, null );

				}
				else
				{
					String text = loadingText;
				
					paint.setStrokeWidth( 0.0f );
					paint.setTextSize( UiStyle.textSizeFor( TextSize.NORMAL ) );
					paint.setTextAlign( Paint.Align.CENTER );
					
					int x = w / 2;
					int y = h / 2;
					
					// shadow first, then the text itself
					paint.setColor( 0x90101010 ); 
		
					paint.setStyle( Paint.Style.FILL_AND_STROKE);
					// A dark copy one pixel down and right acts as a shadow under the light text
					// drawn next.
					canvas.drawText( text, x + 1, y + 1, paint );
					
					paint.setColor( 0xa0f0f0f0 );
					canvas.drawText( text, x, y, paint );
					
					// Puts the shared paint back to STROKE after the filled text.
					paint.setStyle( Paint.Style.STROKE );
				}
				
				
				if( rotate != 0 )
					canvas.restore();
			}
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
	}

}
