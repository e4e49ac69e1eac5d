/*
 * Draws a round indicator. It first paints a translucent dark disc; then, from the ElementStyle
 * passed as content, it adds a main image, a smaller centred overlay image, a vertical bar of
 * level cells beside the image and a shadowed caption below it. All sizes come from the normal
 * text size, and the style's fields are read, with cornerRadius clamped, while holding its lock.
 * Each part appears only when its flag or field is set; with null content only the disc is drawn.
 */
package cc.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import common.ui.TextSize;
import common.ui.IntOffset;
import common.ui.UiStyle;
import common.ui.view.Drawer;
import common.ui.view.ElementStyle;

class PageIndicatorDrawer implements Drawer
{
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint, Paint fillPaint, Object content)
    {
        ElementStyle data=(ElementStyle)content;
        if (fillPaint==null)
            fillPaint=UiStyle.fillPaint(0x90101010);
            
        // 绘制底色
        int rr=Math.min(width, height)/2;
        // The disc radius is half the shorter side, so a 300x200 area gets a radius of 100 centred
        // at (150,100).
        fillPaint.setColor(0x90101010);
        canvas.drawCircle(width/2, height/2, rr, fillPaint);
        
        if(null!=data)
        {
            synchronized (data.lock)
            {
                IntOffset os=new IntOffset();
                
                float txtSize=UiStyle.textSizeFor(TextSize.NORMAL);
                int pad1=(int)(txtSize/3.f);
                int pad2=(int)((txtSize)*1.1);
                int img=(int)((txtSize)*5);
                // The horizontal block (img, the bar width pad2 and two pad1) and the vertical
                // block (img, two pad1 and two text sizes) are each centred; text size 30 gives
                // pad1 10, pad2 33 and img 150, so a 300x300 area gets xPad 48 and yPad 35.
                int xPad=(width-img-pad2-pad1*2)/2;
                int yPad=(height-img-pad1*2-(int)(txtSize*2f))/2;
                
                // 绘制正常状态的图片
                if(data.showFrame&&(data.normalImage!=null)&&data.normalImage.measure(img, img, 1.f, 1.f, os))
                    data.normalImage.draw(canvas, xPad, yPad, img, img, 1.f, 1.f, fillPaint, null);
                
                // 绘制按下状态的图片
                if(data.showText&&(data.pressedImage!=null))
                {
                    // The pressed image is half size and centred in the main image square; with
                    // img 150 it is 75 wide, inset 37 from the square's edge.
                    int sz=img/2;
                    int xx=(img-sz)/2+xPad;
                    int yy=(img-sz)/2+yPad;
                    if(data.pressedImage.measure(sz, sz, 1.F, 1.F, os))
                        data.pressedImage.draw(canvas, xx, yy, sz, sz, 1.F, 1.F, fillPaint, null);
                }
                
                // 绘制分段指示条
                Paint bitmapPaint;
                if(data.showIcon)
                {
                    if(paint==null)
                        bitmapPaint=UiStyle.defaultPaint();
                    else
                        bitmapPaint=paint;
                    if(fillPaint!=null)
                        fillPaint=UiStyle.fillPaint(0xff000000);
                        
                    // data.padding is the cell count and must not be zero, since it divides img;
                    // with img 150 and 10 cells, each cell is 15 tall.
                    int cellWidth=img/data.padding;
                    
                    // cornerRadius is clamped to 0..padding-1 and written back into the style,
                    // where it serves as the highest lit cell index.
                    if (data.cornerRadius<0)
                        data.cornerRadius=0;
                    else if (data.cornerRadius>=data.padding)
                        data.cornerRadius=data.padding-1;
                        
                    int yy=yPad;
                    int xx=xPad+img+pad1/2;
                    // x runs from the top cell down: the cell where x is padding-1 sits at yPad,
                    // and the one where x is 0 sits at the bottom.
                    for(int x=data.padding-1;x>=0;x--)
                    {
                        int color=0;
                        int yStart=yy+(data.padding-x-1)*cellWidth;
                        // The top cell uses red tones, the next three use amber and the rest use
                        // green; a cell is bright when cornerRadius is at least x and dim
                        // otherwise. With 10 cells and cornerRadius 6, cells 0 to 6 are bright (6
                        // amber, 0 to 5 green) and cells 7 to 9 are dim.
                        if (x==data.padding-1)
                        {
                            if (data.cornerRadius>=x)
                                color=0xF0FF0000;
                            else
                                color=0xE05F0000;
                        }
                        else if (x==data.padding-2 || x==data.padding-3 || x==data.padding-4)
                        {
                            if (data.cornerRadius>=x)
                                color=0xF0FFC000;
                            else
                                color=0xE05F3C00;
                        }
                        else
                        {
                            if (data.cornerRadius>=x)
                                color=0xF000E000;
                            else
                                color=0xE0005100;
                        }
                            
                        if (color!=0)
                        {
                            fillPaint.setColor(color);
                            // The fill is inset by one to two pixels and starts a quarter cell
                            // down, leaving a gap above each cell.
                            canvas.drawRect(xx+1, yStart+cellWidth/4+1, xx+pad2-2, yStart+cellWidth-2, fillPaint);
                        }
                        
                        bitmapPaint.setStrokeWidth(0.f);
                        bitmapPaint.setColor(0xC0000000);
                        // The full cell rectangle is then drawn with bitmapPaint in a dark
                        // translucent colour.
                        canvas.drawRect(xx, yStart+cellWidth/4, xx+pad2, yStart+cellWidth, bitmapPaint);
                    }
                }
                else
                    bitmapPaint=paint;
            
                if(data.text!=null)
                {
                    // The caption sits in the band from pad1 below the image to pad1 above the
                    // bottom edge, centred horizontally.
                    int dstRectX=width/2;
                    int dstRectY=img+yPad+pad1;
                    int dstRectHeight=height-dstRectY-pad1;
                    float fontSize=UiStyle.textSizeFor(TextSize.NORMAL);
                    if(bitmapPaint==null)
                        bitmapPaint=UiStyle.defaultPaint();
                    bitmapPaint.setStrokeWidth(0);
                    bitmapPaint.setTextSize(fontSize);
                    bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    Paint.FontMetrics fontMetrics=bitmapPaint.getFontMetrics();
                    float fontTotalHeight=fontMetrics.bottom-fontMetrics.top;
                    // The baseline centres the font's top-to-bottom height in that band; band top
                    // 195, band height 95, font top -28, bottom 8 and ascent -26 give 195 + 29.5 +
                    // 26, truncated to 250.
                    int baseline=(int)(dstRectY+(dstRectHeight-fontTotalHeight)/2.0f-fontMetrics.ascent);
                    bitmapPaint.setTextAlign(Paint.Align.CENTER);
                    bitmapPaint.setColor(data.hintColor);
                    // A hintColor copy offset by 2 pixels is drawn first as a shadow under the
                    // textColor text.
                    canvas.drawText(data.text, dstRectX+2, baseline+2, bitmapPaint);
                    bitmapPaint.setColor(data.textColor);
                    canvas.drawText(data.text, dstRectX, baseline, bitmapPaint);
                    // The style is left as STROKE on this paint, which may be the caller's own
                    // paint.
                    bitmapPaint.setStyle(Paint.Style.STROKE);
                }
            }
        }
    }
}
