/*
 * Describes a rectangle outline by width, colour and an optional dash pattern, and keeps a Paint
 * for it. The value and property-text constructors end by calling updatePaint(), which rebuilds
 * paint from the current fields. The no-argument constructor leaves paint null, and changing a
 * field directly needs another updatePaint() call.
 */
package common.ui;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * 矩形边框
 */
public class Border
{
	/** 边宽(像素) */
	public float width = 0;
	/** 边框色 */
    public int color = UiStyle.defaultStyle.border;
    /** 虚线节距，如{ 10, 10 }表示画10像素再留空10像素，如果不写则表示实线 */
    public float[] dashIntervals = null;
    
    public Paint paint = null;
    
    /** 构建边框 */
    public Border() {}
    
    /** 构建边框 */
    public Border(float aWidth, int aColor, float[] anIntervals) {
    	width = aWidth;
    	color = aColor;
    	dashIntervals = anIntervals;
    	updatePaint();
    }
    
    /** 从属性描述构建边框 */
    public Border( String propertyText ){
    	if( propertyText == null )
    		return;    	
    	String[] items = common.apkinfo.TextUtils.splitByString(propertyText, ",");
    	// The text is width, colour, then dash lengths. An empty colour item keeps the default
    	// colour.
    	if( items != null && items.length >= 2){
    		width = common.apkinfo.ValueParser.parseFloat(items[0], width);
    		if(items[1].length() > 0)
    			color = common.apkinfo.ValueParser.parseIntOrColor(items[1], color);
    		
    		// Dashes are read only when there are at least two of them, that is more than three
    		// items. An unparseable dash length becomes 1.
    		if( items.length > 3 ){
    			dashIntervals = new float[items.length - 2];
    			for(int i=0;i<dashIntervals.length; i++){
    				dashIntervals[i] = common.apkinfo.ValueParser.parseFloat(items[i+2], 1);
    			}
    		}
    	}
    	updatePaint();
    }

    public void updatePaint(){
    	paint = UiStyle.strokePaint( -1, width );
    	paint.setColor(color);
    	// A stroke width of 0 draws a hairline, so width only affects the inset in
    	// Background.draw(), not the stroke thickness.
    	paint.setStrokeWidth(0);    
        if(dashIntervals != null){
        	paint.setPathEffect(new DashPathEffect(dashIntervals, 1));
        }    				
    }
    
}
