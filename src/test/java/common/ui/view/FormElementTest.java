/*
 * Tests the form view layer end to end: form text is parsed into pages of elements, laid out,
 * drawn onto real bitmaps in native graphics mode and hit-tested for touches. Most tests build a
 * Page from entity text with the page helper. Each element's placed rectangle is then compared
 * with values worked out from the page size, padding and gaps. Drawing tests read back pixels or
 * intercept Canvas calls. The first test goes through ItemStore instead, covering tab and content
 * pages, action lookup on a tap and gesture dispatch from TouchDetector.
 */
package common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import common.apkinfo.ActionItem;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormElementTest {

    // Written the way cc/sync/MainFormInitAction writes a form: a title tab with a back button
    // and an "About" content page with an upgrade button and its caption.
    static final String FORM = "type='KEYWORDS';PageType='Title';PageId='Bar';[!entity!]"
            + "type='Rect';id='BtnBackRc';layout='RIGHT_TOP';width='100';height='80';[!entity!]"
            + "type='Rect';id='BtnBack';layout='CENTER_MIDDLE:BtnBackRc';width='60';height='40';sizes='1,5';"
            + "colors='0xFF00FF00,0xFF0000FF';OnClicked='[!action!][!action!]Form.Close[!action!][!action!]"
            + "NoFocusAction[!action!][!action!]';[!entity!]"
            + "[!page!]type='KEYWORDS';PageType='Content';PageId='About';[!entity!]"
            + "type='Rect';id='Upgrade';layout='LEFT_TOP';width='120';height='60';sizes='0,0';"
            + "colors='0xFF0000FF,0';OnClicked='[!action!][!action!]Dialog.Upgrade[!action!][!action!]"
            + "a.apk[!action!][!action!]';[!entity!]"
            + "type='Text';id='Caption';layout='BELOW_CENTER:Upgrade';text='Upgrade';sizes='20,0';"
            + "colors='0xFFFF0000,0';[!entity!]";

    /**
     * Element bounds shifted by the element's scroll offsets, giving the position in page
     * coordinates that the expected rectangles use.
     */
    static Rect placed(ViewElement e) {
        Rect r = e.getBounds();
        r.offset(e.scrollX, e.scrollY);
        return r;
    }

    static Page page(int w, int h, Margin padding, String text) {
        Page p = new Page("form", text);
        p.setWidth(w);
        p.setHeight(h);
        if (padding != null)
            p.setPadding(padding);
        // Layout runs before the page is returned, so callers can read element bounds at once.
        p.layout(1, 1, null);
        return p;
    }

    @Test
    public void formTextParsesLaysOutDrawsAndAnswersTouches() {
        ItemStore store = new ItemStore();
        // The 400 by 300 set here is the room the form lays out in: BtnBackRc, RIGHT_TOP and 100
        // wide, lands at 300 to 400.
        store.setScrollX(400);
        store.setScrollY(300);
        store.setContent("form", FORM);
        store.prepare(null);
        store.measureAll(null, null);
        Page bar = store.getTab(0), about = store.getItem(0);
        ViewElement[] b = bar.getElements(), a = about.getElements();
        assertEquals(2, b.length);
        assertTrue(b[0] instanceof RectShape && b[1] instanceof RectShape);
        assertTrue(a[0] instanceof RectShape && a[1] instanceof TextElement);
        assertEquals("form::About::Upgrade", a[0].getQualifiedId());

        // BtnBack is centered in BtnBackRc: x = 300 + (100 - 60) / 2 = 320 and y = (80 - 40) / 2 =
        // 20. The caption sits just below Upgrade, with its top at 60 and centered on Upgrade's
        // middle at x 60.
        assertEquals(new Rect(300, 0, 400, 80), placed(b[0]));
        assertEquals(new Rect(320, 20, 380, 60), placed(b[1]));
        assertEquals(new Rect(0, 0, 120, 60), placed(a[0]));
        Rect caption = placed(a[1]);
        assertEquals(60, caption.top);
        assertTrue(Math.abs(caption.centerX() - 60) <= 1);

        // The bar is drawn at the top, the content page 80 px below it.
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        bar.draw(canvas, 0, 0, 1, 1, UiStyle.textPaint(-1), UiStyle.fillPaint(0));
        about.draw(canvas, 0, 80, 1, 1, UiStyle.textPaint(-1), UiStyle.fillPaint(0));
        // Inside BtnBack the first color fills the box. At (305, 5) only the bare BtnBackRc lies,
        // and it has no colors, so the pixel stays transparent. (60, 110) is Upgrade at 30 px down
        // its page, plus the page's offset of 80.
        assertEquals(0xFF00FF00, bmp.getPixel(350, 40));
        assertEquals(0, bmp.getPixel(305, 5));
        assertEquals(0xFF0000FF, bmp.getPixel(60, 110));
        // Every pure red pixel must come from the caption text, so each one, moved back up by 80,
        // has to fall inside the caption's laid-out rectangle.
        int red = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                if (bmp.getPixel(x, y) == 0xFFFF0000) {
                    red++;
                    assertTrue(x + "," + y, caption.contains(x, y - 80));
                }
        assertTrue(red > 0);

        // A tap on the back button yields its action; the bare Rect around it answers nothing.
        Rect hit = new Rect();
        // The hit rect is filled with the bounds of the element that answered.
        ActionItem act = store.hitTest(TouchEvent.CLICK, 350, 40, null, hit);
        assertEquals("Form.Close", act.tag);
        assertEquals("NoFocusAction", act.target);
        assertEquals("form::Bar::BtnBack", act.parentId);
        assertEquals(new Rect(320, 20, 380, 60), hit);
        assertNull(store.hitTest(TouchEvent.CLICK, 305, 5, null, null));

        // Gestures from the detector reach the content element under the finger.
        final List<String> seen = new ArrayList<String>();
        final ItemStore s = store;
        TouchDetector detector = new TouchDetector();
        // The listener receives each gesture's name as the action and the detector itself as data,
        // and records what dispatchTouch returns for it.
        detector.setListener((action, type, id, data, timeout, ctx) -> {
            seen.add(action + "=" + s.dispatchTouch(TouchEvent.valueOf(action), (TouchDetector) data));
            return null;
        }, null);
        RectShape upgrade = (RectShape) a[0];
        // The down event at (60, 110) lies on Upgrade as drawn below the bar, so it presses that
        // rect. The up event 10 ms later releases it and completes a click.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 110, 0));
        assertTrue(upgrade.pressed);
        detector.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 60, 110, 0));
        assertFalse(upgrade.pressed);
        assertEquals(Arrays.asList("DOWN=1", "CLICK=1"), seen);
    }

    @Test
    public void sizesResolveByUnitAgainstThePage() {
        // One unit is the pixel size of normal text, so the expected rectangles are written in
        // terms of it.
        int unit = (int) UiStyle.textSizeFor(TextSize.NORMAL);
        Page p = page(400, 300, null,
                "type='Rect';id='r1';layout='FLOW_LEFT';width='100';height='50';[!entity!]"
                + "type='Rect';id='r2';layout='FLOW_LEFT';width='REMAIN';height='50%';[!entity!]"
                + "type='Rect';id='r3';layout='LEFT_BOTTOM';width='PERCENT:r1,50';height='UNIT,2';[!entity!]"
                + "type='Rect';id='r4';layout='TO_RIGHT_MIDDLE:r3';width='WRAP_CONTENT';height='10';[!entity!]");
        // Worked: r2 starts where r1 ends, at 100, and takes the remaining 300. r3 is 50 wide,
        // half of r1's 100. r4 starts at r3's right edge, 50, and its 10 px height is centered on
        // r3's middle at 300 - unit.
        ViewElement[] e = p.getElements();
        assertEquals(new Rect(0, 0, 100, 50), placed(e[0]));
        // REMAIN takes the room the flow line has left; 50% is half the page height.
        assertEquals(new Rect(100, 0, 400, 150), placed(e[1]));
        // PERCENT:r1 follows r1's width; UNIT counts normal text sizes.
        assertEquals(new Rect(0, 300 - 2 * unit, 50, 300), placed(e[2]));
        // WRAP_CONTENT takes the size of the element laid out just before.
        assertEquals(new Rect(50, 300 - unit - 5, 100, 300 - unit + 5), placed(e[3]));
    }

    @Test
    public void alignmentUsesPaddingGapsAndAnchors() {
        // The expected rectangles show the Margin arguments as left 10, top 20, right 30, bottom
        // 40, horizontal gap 4 and vertical gap 6.
        Page p = page(400, 300, new Margin(10, 20, 30, 40, 4, 6),
                "type='Rect';id='a';layout='LEFT_TOP';width='100';height='50';[!entity!]"
                + "type='Rect';layout='BELOW_LEFT:a';width='40';height='10';[!entity!]"
                + "type='Rect';layout='TO_RIGHT_TOP:a';width='40';height='10';[!entity!]"
                + "type='Rect';layout='RIGHT_BOTTOM';width='50';height='50%';[!entity!]"
                + "type='Rect';layout='CENTER_MIDDLE:a';width='20';height='10';[!entity!]"
                + "type='Text';points='200,150';align='CENTER';valign='MIDDLE';text='Mid';sizes='20,0';colors='-1,0';[!entity!]");
        // Worked for the right-bottom rect: right = 400 - 30 = 370 and bottom = 300 - 40 = 260.
        // Its height is 50% of 240, which is 120, so its top is 140. Centered in a (10..110,
        // 20..70), the 20 by 10 rect gets 50..70 and 40..50.
        ViewElement[] e = p.getElements();
        assertEquals(new Rect(10, 20, 110, 70), placed(e[0]));
        // Below/beside an anchor the vertical and horizontal gaps of the padding apply.
        assertEquals(new Rect(10, 76, 50, 86), placed(e[1]));
        // Worked: below a, the top is 70 + 6 = 76; to the right of a, the left edge is 110 + 4 =
        // 114, level with a's top at 20.
        assertEquals(new Rect(114, 20, 154, 30), placed(e[2]));
        // Page alignment keeps inside the padding; percent counts the inner height (300-60).
        assertEquals(new Rect(320, 140, 370, 260), placed(e[3]));
        // Inside an anchor the rect shrinks by one gap on each side.
        assertEquals(new Rect(50, 40, 70, 50), placed(e[4]));
        // Text placed by points with CENTER and MIDDLE is centered on that point; a pixel of
        // rounding is allowed.
        Rect t = placed(e[5]);
        assertTrue(t.toString(), Math.abs(t.centerX() - 200) <= 1 && Math.abs(t.centerY() - 150) <= 1);
    }

    @Test
    public void flowLinesWrapBelowTheTallestAndAlignToTheirBottom() {
        Page p = page(400, 300, new Margin(0, 0, 0, 0, 4, 6),
                "type='Rect';layout='FLOW_LEFT';width='100';height='40';[!entity!]"
                + "type='Rect';layout='FLOW_BOTTOM';width='100';height='40';[!entity!]"
                + "type='Rect';layout='FLOW_LEFT';width='250';height='60';[!entity!]");
        // Worked: the second element follows the first after the 4 px gap, at 104. The third would
        // end at 208 + 250 = 458, past 400, so it wraps to 40 + 6 = 46.
        ViewElement[] e = p.getElements();
        // as tall as its line, a bottom-aligned element shares its top
        assertEquals(new Rect(104, 0, 204, 40), placed(e[1]));
        // the wrapped element starts one gap below the line it leaves, however tall it is
        assertEquals(new Rect(0, 46, 250, 106), placed(e[2]));
    }

    @Test(timeout = 10000)
    public void styledTextLaysOutToItsWidthAndPastATagItCannotRead() {
        // layout returns true for plain text and gives it a width.
        TextBlock one = new TextBlock("abc");
        assertTrue(one.layout(500, 0, 1, null, 20, 0, 0, 0xFF000000, 0));
        assertTrue(one.getWidth() > 0);
        // The second text ends inside a style tag that is never closed. The timeout guards against
        // layout looping on it, and layout is still expected to return true.
        assertTrue(new TextBlock("{!style wrap:1!}ab {!style c").layout(500, 0, 1, null, 20, 0, 0, 0xFF000000, 0));
    }

    @Test
    public void aDashedOutlineIsStrokedDashed() {
        Page p = page(400, 300, null, "type='Message';layout='LEFT_TOP';width='200';height='80';sizes='2,MEDIUM';"
                + "lengths='0,0,0';colors='0xFFFFFFFF,0xFF000000';dash='10,5';text='hi';[!entity!]"
                + "type='Rect';layout='LEFT_BOTTOM';width='200';height='80';sizes='2,0';colors='0xFFFFFFFF,0xFF000000';dash='10,5';[!entity!]");
        Paint pen = UiStyle.textPaint(-1);
        // The canvas records the path effect of the shared pen whenever that pen outlines a path
        // or a rect, for the Message entity and the Rect alike.
        List<Object> outlines = new ArrayList<Object>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint == pen)
                    outlines.add(paint.getPathEffect());
                super.drawPath(path, paint);
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint == pen)
                    outlines.add(paint.getPathEffect());
                super.drawRect(rect, paint);
            }
        };
        p.draw(canvas, 0, 0, 1, 1, pen, UiStyle.fillPaint(0));
        // Two dashed outlines are expected, one for each entity, and the dash must not stay on the
        // pen after drawing.
        assertEquals(2, outlines.size());
        assertTrue(outlines.get(0) instanceof DashPathEffect && outlines.get(1) instanceof DashPathEffect);
        assertNull(pen.getPathEffect());
    }

    @Test
    public void relativeSizesDrawTheBoxTheyLayOut() {
        // as the login form sizes its buttons
        Page p = page(400, 300, null, "type='Rect';id='Btn';layout='CENTER_TOP';offsetY='UNIT,1';width='PERCENT,80';"
                + "height='UNIT,2.5';sizes='1,0';colors='0xFFD8E4F0,0xFF101010';[!entity!]");
        Rect box = placed(p.getElements()[0]);
        // PERCENT,80 of the 400-wide page is 320.
        assertEquals(320, box.width());
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        p.draw(new Canvas(bmp), 0, 0, 1, 1, UiStyle.textPaint(-1), UiStyle.fillPaint(0));
        // The pixel 3 px in from the bottom-right corner, inside the 1 px border, and the center
        // pixel both carry the fill color, so the drawn box matches the laid-out one.
        assertEquals(0xFFD8E4F0, bmp.getPixel(box.right - 3, box.bottom - 3));
        assertEquals(0xFFD8E4F0, bmp.getPixel(box.centerX(), box.centerY()));
    }
}
