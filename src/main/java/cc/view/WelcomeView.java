/*
 * Runs a swipeable welcome screen made of the raw resource pictures bk_welcome1, bk_welcome2 and
 * so on, with page dots and edge hints. isReady finds and fetches the pictures, onDraw lays out
 * the previous, current and next page around offsetX, and onLayoutViews animates offsetX to a rest
 * position, changing pageIndex when a page slides fully off. Shared state is copied under the
 * lock, worked on outside it and written back under it. Reaching the right-action-ready swipe
 * state posts message 101, whose handler stores the app version in a signal file and passes
 * message 1 to an external handler.
 */
package cc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;

import cc.sync.AppClient;

import common.apkinfo.FileCache;
import common.apkinfo.RequestSender;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ViewBase;
import common.ui.view.CacheItem;
import common.ui.view.CachePolicy;
import common.ui.view.CachedBitmap;

import java.io.File;

public class WelcomeView extends ViewBase {
	
	
	/**
	 * Horizontal shift of the current page: positive shows the previous page at the left, negative
	 * the next page at the right, and 0 is at rest.
	 */
	protected int offsetX = 0;	
	protected int pageCount = 0;	
	protected int pageIndex = 0;	
	/**
	 * Chooses how onLayoutViews steps offsetX: back to 0, past the right edge to the previous
	 * page, or past the left edge to the next page.
	 */
	protected SlideDirection direction = SlideDirection.Current; 
	protected SwipeState2 swipeState = SwipeState2.Nothing;		 
	/**
	 * onLayoutViews animates only while this is set, the event handler is running and offsetX is
	 * non-zero.
	 */
	protected boolean animating = false;	
	
	protected RequestSender callback = null;	
	
	public WelcomeView( Context context, AttributeSet attrs) {
		super(context, attrs);
		
		callback = new WelcomeEventHandler(this);
		
		float fontSize = UiStyle.textSizeFor(TextSize.HUGE);
		
		// borderPaint fills the page dots and paint draws the hints and dot outlines in a large
		// bold italic serif face.
		borderPaint = UiStyle.fillPaint( 0xf00000ff );
		paint = UiStyle.textPaint( fontSize );
		
		Typeface typeface = UiStyle.createTypeface( "serif", Typeface.BOLD_ITALIC );
		paint.setTypeface( typeface );
		
		inputHandler.setListener( callback, null );
	
	}

	/**
	 * Handles only message 101: writes the version code to the welcome signal file, then enqueues
	 * message 1 to the external handler when one is set. Any other message is left unprocessed.
	 */
	@Override
	protected boolean handleMessage( Message msg )
	{
		boolean processed = false;
		
		if(msg.what == 101 )
		{			
			processed = true;
			FileCache.writeDefault( "file://welcome.signal", String.valueOf( AppClient.versionCode ), false );
			
			if( exMessageHandler != null )
			{
				exMessageHandler.enqueue( 1, 0, 0, null, 0 );
			}
				
		}		
		
		return processed;
	}
	
	/**
	 * Posts 101 when a swipe reaches the right-action-ready state; the left state has no action.
	 * It returns false in every case.
	 */
	protected boolean onSwipeStateChanged( SwipeState2 state )
	{
		if( state == SwipeState2.LeftActionReady )
		{
			
		}
		else if( state == SwipeState2.RightActionReady )
		{
			postSimpleMessage( 101, null, 0 );
		}
		
		return false;
	}
	
	
	/**
	 * Rebuilds viewList from the welcome resources and returns checkViewsReady; an exception
	 * leaves the result false.
	 */
	@Override
	protected boolean isReady()
	{	
		boolean isAllReady = false;
		
		try
		{
			Resources resources = getContext().getResources();
			String pkgName = getContext().getPackageName();
			
			int count = 0;
			
			// count the consecutive welcome pictures in the raw resources
			for( int i = 0; i < 10; i++ )
			{
				// Counts consecutive resources from bk_welcome1, stopping at the first missing
				// number or after ten, so a gap hides every later picture.
				int resId = resources.getIdentifier( String.format( "bk_welcome%d", ( i + 1 ) ), "raw", pkgName );
				if( resId != 0 )
					count++;
				else
					break;
			}
	
			String[] bkNames = new String[count];
			for( int i = 0; i < bkNames.length; i++ )
				bkNames[i] = String.format( "bk_welcome%d", ( i + 1 ) );
			
			
			viewList = new CachedBitmap[bkNames.length];
			for( int i = 0; i < viewList.length; i++ )
			{
				String cacheUri = null;
				
				// A file of that name with a .pic suffix in the temp directory is used in place of
				// the raw resource when it exists.
				String uri = String.format( "%s/%s.pic", AppClient.tempDir, bkNames[i] );
				
				File file = new File(uri);
				if(file.exists())
					cacheUri = String.format( "%s.pic", bkNames[i] );
				else
					cacheUri = String.format( "res:%s", bkNames[i] );
				
				// Each picture is registered in the default theme with the NO_CACHE policy and
				// fetched back as the page's CachedBitmap.
				CacheItem item = new CacheItem( cacheUri, -1, -1, 0, CachePolicy.NO_CACHE );
				
				UiStyle.defaultTheme.add( item );
				viewList[i] = UiStyle.defaultTheme.fetch( cacheUri );
			}
			
			isAllReady = checkViewsReady();
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	
		return isAllReady;
	}
	

	/**
	 * Steps the slide animation until it settles, sleeping 20 ms per step, so the loop blocks
	 * whichever thread calls it until it ends.
	 */
	@Override
	protected void onLayoutViews()
	{

		while( true )
		{
	
			int offX, pageIdx, vw, navCount ; 
			int stepSize; 
			boolean isAnimating = false;
			SlideDirection animationDirection = SlideDirection.Current;
			
			synchronized( lock )
			{
				// A copy of the shared state is taken under the lock; the step is computed outside
				// it and stored back afterwards.
				isAnimating = eventHandler.running && animating && offsetX != 0;
				animationDirection = direction;
				
				offX = offsetX;
				pageIdx = pageIndex;
				vw = this.width;
				
				navCount = ( viewList != null ) ? viewList.length : 0;
			}
			
			if( isAnimating == false )
				break;
			
			// One step is a sixteenth of the width with a floor of 16: a 720-pixel view moves 45
			// pixels per step.
			stepSize = vw / 16;
			if( stepSize < 16 )
				stepSize = 16;
			
			switch( animationDirection )
			{
			// Moves offsetX toward 0 from either side without overshooting; once it is 0 the next
			// pass ends the loop.
			case Current: 
				{
					if( offX > 0 )
					{
						offX -= stepSize;
						if( offX < 0 )
							offX = 0;
					}
					else
					{
						offX += stepSize;
						if( offX > 0 )
							offX = 0;
					}
				}
				break;
			// Pushes a positive offset further right; at the full width the previous page becomes
			// current, never below index 0.
			case ToLeft: 
				{
					if( offX > 0 )
					{
						offX += stepSize;
						if( offX >= vw )
		 				{
							pageIdx--;
							
							if( pageIdx < 0 )
							{
								pageIdx = 0;
								offX = 0;
							}
							else
							{
								offX = 0;
							}
		 				}
					}
					else
						offX = 0;
				}
				break;
			// Pushes a negative offset further left; at -vw the next page becomes current, held at
			// the last index.
			case ToRight: 
				{
					if( offX < 0 )
					{
						offX -= stepSize;
						if( offX <= -vw )
		 				{
							pageIdx++;
							if( pageIdx < navCount )
		 					{
								offX = 0;
		 					}
							else
							{
								pageIdx = navCount - 1;
								offX = 0;
							}
		 				}
					}
					else
						offX = 0;
	
				}
				break;
			}
			
			synchronized( lock )
			{
				offsetX = offX;
				pageIndex = pageIdx;
			}
			
			// Message 10001 is posted after each step, then the thread waits 20 ms, about 50 steps
			// a second.
			postSimpleMessage( 10001, null, 0 );
		
			try
			{
				Thread.sleep( 20 );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
			
		}
	
		return;
	}
	
	
	/**
	 * Draws the current page shifted by offsetX with its neighbours, the page dots and, for ready
	 * swipe states, a rotated hint at one edge.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			int w = this.getWidth();
			int h = this.getHeight();
	
			boolean onSizeChanged = ( w != width ) || ( h != height );
			
			canvas.drawColor( 0xff808080 );
			
			// Pages are rebuilt and told the view size before any drawing when they are not ready.
			if( checkViewsReady() == false )
			{
				isReady();
				notifyViews( w, h );
			}
			
			if( checkViewsReady() )
			{
				// Pages are told the new size before width and height are stored, so the dot and
				// hint layout below uses the new size.
				if(onSizeChanged)
				{
					notifyViews( w, h );
	
					width = w;
					height = h;
				}
			
				int count = viewList.length;
				
				Rect dest = new Rect();
				
				CachedBitmap prev, curr, next;
				
				int pageIdx, offX;
				SwipeState2 hs = SwipeState2.Nothing;
	
				synchronized( lock )
				{
					pageIdx = this.pageIndex;
					offX = this.offsetX;
					
					hs = this.swipeState;
				}		
				
				// The previous and next pages exist only inside the list's bounds.
				curr = viewList[pageIdx];
				prev = ( pageIdx > 0 ) ? viewList[pageIdx-1] : null;
				next = ( pageIdx < count - 1) ? viewList[pageIdx+1] : null;
	
				// With w 720 and offX 200 the previous page fills -520 to 200 and the current page
				// 200 to 920.
				if( prev != null && offX > 0 )
				{
					dest.left = offX - w;
					dest.right = dest.left + w;
					dest.top = 0;
					dest.bottom = h;
				
					canvas.drawBitmap( prev.bitmap, prev.srcRect, dest, null );
				}
				
				dest.left = offX;
				dest.right = offX + w;
				dest.top = 0;
				dest.bottom = h;
				canvas.drawBitmap( curr.bitmap, curr.srcRect, dest, null );
				
				// The next page starts where the current one ends, at w + offX.
				if( next != null && offX < 0 )
				{
					dest.left = w + offX;
					dest.right = dest.left + w;
					dest.top = 0;
					dest.bottom = h;
					 
					canvas.drawBitmap( next.bitmap, next.srcRect, dest, null );
				}
				
				// page indicator dots
				int dotSize = width / 30;
				// Dot size is a thirtieth of the width kept within 16 to 48: a width of 720 gives
				// 24.
				if( dotSize < 16 )
					dotSize = 16;
				if( dotSize > 48 )
					dotSize = 48;
				
				// Dots are 1.5 sizes apart; four 24-pixel dots span 96 + 36 = 132, so the first
				// centre is at (720 - 132) / 2 + 12 = 306.
				int dotsTotalWidth = count * dotSize + ( count - 1 ) * dotSize / 2;
				int startPos = (width - dotsTotalWidth) / 2;
				int x = startPos + ( dotSize / 2 );
				int y = h * 9 / 10;
	
				Paint thePaint;
				
				for( int i = 0; i < count; i++ )
				{
					if( i == pageIdx ) 
					{
						// The current page's dot is green at rest and orange while the page is
						// shifted.
						borderPaint.setColor( offX == 0 ? 0x8000ff00 : 0x80ff9000 );
						thePaint = borderPaint;
					}
					else
					{
						borderPaint.setColor( 0x40000000 );
						thePaint = borderPaint;
					}
					canvas.drawCircle( x, y, dotSize / 2, thePaint );
					
					// Every dot is drawn a second time with the text paint in translucent black
					// over the fill.
					paint.setColor( 0x80000000 );
					canvas.drawCircle( x, y, dotSize / 2, paint );
					
					x += ( dotSize / 2 + dotSize );
				}
				
				// In the left-ready state a prompt is drawn rotated -90 degrees near the left
				// edge, a dark copy first and then a light copy 2 pixels up and left.
				if( hs == SwipeState2.LeftActionReady )
				{	
					String text1 = "请往右划动屏幕...";
					
					int col = width / 6;
					int x1 = col / 2;
					int y1 = h / 2;
					
					Paint.FontMetrics fm = paint.getFontMetrics();
					float height = fm.descent - fm.ascent;
					
					// ascent is negative, so these two steps move the baseline by ascent plus half
					// the text height around the centre line.
					y1 += (int)fm.ascent;
					y1 += (int)height / 2;
					
					canvas.save();
					canvas.rotate( -90, x1, y1 );
					
					paint.setTextAlign( Paint.Align.CENTER );
					
					paint.setColor( 0x50000000 );		
					paint.setStyle( Paint.Style.FILL_AND_STROKE);
					canvas.drawText( text1, x1, y1, paint );
					
					paint.setColor( 0xc0ffffff );
					canvas.drawText( text1, x1-2, y1-2, paint );
					
					canvas.restore();
	
					paint.setStyle( Paint.Style.STROKE);
				}
				else if( hs == SwipeState2.RightActionReady )
				{
					// In the right-ready state a prompt is drawn rotated 90 degrees near the right
					// edge, in the same shadow-then-text order.
					String text1 = "立刻体验";
					
					int col = width / 6;
					int x1 = width - col / 2;
					int y1 = h / 2;
	
					Paint.FontMetrics fm = paint.getFontMetrics();
					float height = fm.descent - fm.ascent;
					
					y1 += (int)fm.ascent;
					y1 += (int)height / 2;
					
					canvas.save();
					canvas.rotate( 90, x1, y1 );
					
					paint.setStyle( Paint.Style.FILL_AND_STROKE);
					paint.setTextAlign( Paint.Align.CENTER );
					
					paint.setColor( 0x50000000 );		
					canvas.drawText( text1, x1, y1, paint );
					
					paint.setColor( 0xf0ffffff );
					canvas.drawText( text1, x1-2, y1-2, paint );
					
					canvas.restore();
					
					paint.setStyle( Paint.Style.STROKE );
					
				}
			}	
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
}
