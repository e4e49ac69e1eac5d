/*
 * Breaks a string containing inline "{!style ...!}" tags into positioned TextRun pieces that fit a
 * given width. layout reads the text once, either character by character or, when the active style
 * has wrap set, one tag-delimited chunk at a time. Measured text collects in a buffer until a tag,
 * a newline (in character mode) or an overflow forces it out as a run. Each tag is parsed by
 * TextStyle.parseStyleTag into a new text style or an inline icon, so run styles follow the tags
 * in order. The runs, the widest line and the total height are kept in fields that the getters
 * return after layout.
 */
package common.ui.view;

import android.graphics.Paint;
import android.graphics.Typeface;

import common.apkinfo.ResultItem;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;

import java.util.ArrayList;

/**
 * Holds one piece of markup text and the result of its latest layout; the getters return zero or
 * null until layout succeeds on non-empty text.
 */
public class TextBlock {
    // 展示的文本内容
    private String text = null;
    /**
     * Runs from the latest layout in creation order, with the runs of one line next to each other;
     * null before layout or when the text is empty.
     */
    private TextRun[] lines = null;
    // 计算出来的宽度和高度
    private int maxLineWidth, totalHeight;
    // 是否已经布局过
    private boolean laidOut = false;

    /**
     * 默认构造函数
     */
    public TextBlock() {
        super();
    }

    /**
     * 初始化函数
     */
    public TextBlock(String text) {
        super();
        this.text = text;
    }

    /**
     * 是否已经布局过
     */
    public boolean isLaidOut() {
        return laidOut;
    }

    /**
     * 按照指定的宽度进行布局
     *
     * @param width        目标宽度
     * @param linePad      行间距
     * @param defaultSize  字体大小的缩放比例
     * @param defaultStyle 缺省的画笔
     * @param textSize     文字的大小，小于等于0时使用中号字体的大小
     * @param strokeWidth  描边的宽度
     * @param shadowSize   阴影的尺寸
     * @param textColor    文字的颜色
     * @param strokeColor  描边的颜色
     */
    public boolean layout(int width, int linePad, float defaultSize,
                          android.graphics.Paint defaultStyle, float textSize,
                          float strokeWidth, float shadowSize, int textColor,
                          int strokeColor) {
        // Every call starts from empty results, so a second layout with a new width replaces the
        // earlier runs; null or empty text leaves width and height at zero and returns false
        // without setting laidOut.
        try {
            this.lines = null;
            this.totalHeight = 0;
            this.maxLineWidth = 0;
            if (this.text == null || this.text.length() <= 0)
                return false;
            if (defaultStyle == null)
                defaultStyle = UiStyle.defaultPaint();

            // The paint is changed in place for each style below; its typeface is saved here so it
            // can be put back at the end.
            Typeface defaultTypeface = defaultStyle.getTypeface();
            int textLen = text.length();
            int index;
            StringBuilder sb = new StringBuilder(128);

            ArrayList<TextRun> list = new ArrayList<TextRun>(8);
            // x、y为当前段的位置，ny为下一行的起始高度，mx为积累文本的宽度，th为字体大小，mt为当前行的最大高度
            float x, y, w, mx, ny, th, mt;
            x = y = w = mx = ny = th = mt = 0.0F;
            // One-element buffer for getTextWidths, which writes the advance of the single
            // character measured in character mode.
            float[] charWidth = new float[1];
            // Lowercased copy used only to find the tag prefix in any case; substrings are still
            // cut from text, so the original case is kept.
            String mrc = text.toLowerCase();
            // A non-positive textSize falls back to the medium size scaled by defaultSize, e.g.
            // defaultSize 1.5 and a medium size of 20 give 30.
            if (textSize <= 0)
                textSize = defaultSize * UiStyle.textSizeFor(TextSize.MEDIUM);

            int line = 0;
            // Base style built from the arguments, with the strokeColor argument stored as
            // shadowColor; it is the default for every parseStyleTag call, so each tag starts from
            // these values rather than from the preceding tag's style.
            TextStyle style = new TextStyle();
            style.textColor = textColor;
            style.shadowColor = strokeColor;
            style.textSize = textSize;
            style.strokeWidth = strokeWidth;
            style.shadowRadius = shadowSize;
            // currStyle is the style of the text being collected; it starts as a copy of the base
            // style, whose wrap is false, so layout always begins in character mode.
            TextStyle currStyle = new TextStyle(style);
            // Shared in/out holder for parseStyleTag: text and offset go in, and value (the parsed
            // TextStyle) and index (the position after the closing marker) come out.
            ResultItem result = new ResultItem();

            // index is advanced inside the branches, not by the loop header; each pass uses up a
            // chunk, one character or one tag.
            for (index = 0; index < textLen; ) {
                // Wrap mode: the text up to the next style tag is measured as one word and is
                // either appended to the current line or moved whole to a new line, never split
                // inside.
                if (currStyle.wrap) {
                    //按当前样式设置画笔
                    defaultStyle.setTextSize(currStyle.textSize > 0.0F
                            ? currStyle.textSize
                            : textSize);
                    defaultStyle.setStrokeWidth(Math.max(currStyle.strokeWidth,
                            currStyle.shadowRadius));
                    if (currStyle.typeface != null) {
                        defaultStyle.setTypeface(currStyle.typeface);
                    }
                    // th is the size of this segment's font; mt tracks the largest size on the
                    // current line and is reset to 0 at each line break.
                    th = defaultStyle.getTextSize();
                    if (mt == 0.0F) {
                        mt = th;
                    } else if (mt < th) {
                        mt = th;
                    }

                    //标签的起始位置和代表的样式
                    String word;
                    // Only the "{!style " prefix is searched for here, starting at index, so a tag
                    // already consumed is not found again.
                    int pos = mrc.indexOf("{!style ", index);
                    boolean hasStyle = false;
                    // When the tag cannot be parsed, its opening brace is kept as text and index
                    // moves past it.
                    if (pos >= index) {
                        //之前的单词
                        word = text.substring(index, pos);
                        // On success result.index points just past "!}", and the text before the
                        // tag becomes the word.
                        result.text = text;
                        result.offset = pos;
                        hasStyle = TextStyle.parseStyleTag(result, style);
                        if (hasStyle) {
                            index = result.index;
                        } else {
                            word = text.substring(index, pos + 1);
                            index = pos + 1;
                        }
                    } else {
                        //剩余的字符串
                        word = text.substring(index);
                        hasStyle = false;
                        //没有了
                        index = textLen;
                    }
                    if (word != null && word.length() > 0) {
                        //计算word的占比，看目标宽度是否够用
                        w = UiStyle.measureTextWidth(word, defaultStyle);
                        // The word fits only if it ends strictly before width, counting both the
                        // runs already placed on this line (x) and the buffered text (mx).
                        if (x + mx + w < width) {
                            // Buffered text becomes a run only when a tag follows, since the next
                            // segment may use another style; without a tag the text stays in the
                            // buffer for the final run after the loop.
                            sb.append(word);
                            mx += w;
                            //标签，需要搞一个TextRun
                            if (hasStyle && mx > 0.0F) {
                                Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                                TextRun run = new TextRun();
                                run.style = currStyle;
                                run.text = sb.toString();
                                run.lineIndex = line;
                                run.width = mx;
                                run.height = th;
                                //水平方向上的对齐
                                switch (run.style.horizontalAlign) {
                                    // LEFT, CENTER and RIGHT place the run at a fixed position and
                                    // move the pen x there, while NOT_CARE keeps the run at the
                                    // pen; e.g. width 200 and run width 50 give x 75 for CENTER
                                    // and 149 for RIGHT.
                                    case LEFT:
                                        x = run.x = 0.0F;
                                        break;
                                    case CENTER:
                                        x = run.x = (width - run.width) / 2.0F;
                                        break;
                                    case RIGHT:
                                        x = run.x = width - run.width - 1.0F;
                                        break;
                                    case NOT_CARE:
                                    default:
                                        run.x = x;
                                        break;
                                }
                                // The pen moves past the run, so the next run on this line starts
                                // after it.
                                x += run.width;
                                run.y = y;
                                //记录下ascent，后面有用
                                run.ascent = -fs.ascent;
                                list.add(run);

                                //行高可能变化，重新计算同一行各段的垂直居中偏移
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    TextRun run2 = list.get(i);
                                    // Runs of one line sit together at the end of the list, so the
                                    // backward walk stops at the first run of an earlier line.
                                    if (run2.lineIndex != run.lineIndex) {
                                        break;
                                    }
                                    // Each run is centred in the line height, e.g. mt 30 and a run
                                    // height of 20 give centerOffset 5.
                                    run2.centerOffset = (mt - run2.height) / 2.0F;
                                }

                                sb.setLength(0);
                                mx = 0.0F;
                            }
                        } else {
                            // Overflow: the buffered text is flushed on the current line before
                            // the word moves down; with an empty buffer only the line break
                            // happens.
                            if (sb.length() > 0) {
                                //需要准备新行，所以先处理前面行的显示
                                Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                                TextRun run = new TextRun();
                                run.style = currStyle;
                                run.text = sb.toString();
                                run.lineIndex = line;
                                run.width = mx;
                                run.height = th;
                                //水平方向上的对齐方式
                                switch (run.style.horizontalAlign) {
                                    case LEFT:
                                        run.x = 0.0F;
                                        break;
                                    case CENTER:
                                        run.x = (width - run.width) / 2.0F;
                                        break;
                                    case RIGHT:
                                        run.x = width - run.width - 1.0F;
                                        break;
                                    case NOT_CARE:
                                    default:
                                        run.x = x;
                                        break;
                                }
                                run.y = y;
                                //记录下ascent，后面有用
                                run.ascent = -fs.ascent;
                                list.add(run);

                                //行高可能变化，重新计算同一行各段的垂直居中偏移
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    TextRun run2 = list.get(i);
                                    if (run2.lineIndex != run.lineIndex) {
                                        break;
                                    }
                                    run2.centerOffset = (mt - run2.height) / 2.0F;
                                }
                            }
                            //然后新的一行来显示word
                            ny += linePad + mt;
                            line++;
                            // The widest line is recorded only at a break and at the end; adding
                            // 0.9 before truncating rounds most fractions up, e.g. 120.3 gives 121
                            // but 120.05 gives 120.
                            if (x + mx > maxLineWidth) {
                                maxLineWidth = (int) (x + mx + 0.9);
                            }

                            // mt restarts at 0, so on the new line it is rebuilt from the next
                            // segment's size.
                            x = 0.0F;
                            mt = 0.0F;
                            sb.setLength(0);
                            sb.append(word);
                            // When a tag follows, the word must be emitted now on the new line, in
                            // the style it was measured with, before the tag's style takes over.
                            if (hasStyle && w > 0.0F) {
                                //说明是标签，因为之前已经换行了，所以需要在新行中加入新TextRun
                                Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                                TextRun run = new TextRun();
                                run.style = currStyle;
                                run.text = sb.toString();
                                run.lineIndex = line;
                                run.width = w;
                                run.height = th;
                                switch (run.style.horizontalAlign) {
                                    case LEFT:
                                        x = run.x = 0.0F;
                                        break;
                                    case CENTER:
                                        x = run.x = (width - run.width) / 2.0F;
                                        break;
                                    case RIGHT:
                                        x = run.x = width - run.width - 1.0F;
                                        break;
                                    case NOT_CARE:
                                    default:
                                        // x was just reset, so NOT_CARE starts this run at the
                                        // left edge of the new line.
                                        run.x = 0.0F;
                                        break;
                                }
                                x += run.width;
                                // This run sits at the new line's top ny rather than at y, which
                                // is only moved down afterwards.
                                run.y = ny;
                                //记录下ascent，后面有用
                                run.ascent = -fs.ascent;
                                list.add(run);

                                //行高可能变化，重新计算同一行各段的垂直居中偏移
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    TextRun run2 = list.get(i);
                                    if (run2.lineIndex != run.lineIndex) {
                                        break;
                                    }
                                    run2.centerOffset = (0.0F - run2.height) / 2.0F;
                                }

                                sb.setLength(0);
                                mx = 0.0F;
                                y = ny;
                            } else {
                                // Without a tag the word becomes the whole buffer of the new line;
                                // x is 0, so all of its width is in mx.
                                mx = w;
                                y = ny;
                            }
                        }
                    }
                    //准备开始新的单词
                    if (hasStyle) {
                        //切换到标签定义的样式
                        currStyle = (TextStyle) result.value;
                        //字体的大小 如果有定义的话，需要进行比例的调整
                        if (currStyle.textSize > 0.0F) {
                            // A size from the tag is multiplied by defaultSize when the style
                            // becomes current, e.g. size:12 with defaultSize 2 gives 24; an unset
                            // size (-1) stays negative and the base textSize is used.
                            currStyle.textSize *= defaultSize;
                        }
                    }
                } else {
                    // Character mode: each pass handles one character, or one tag starting at
                    // index.
                    char ch = text.charAt(index);
                    boolean hasStyle = false;
                    if (ch == '{') {
                        // A tag is tried only where "{" is directly followed by "!"; the bounds
                        // check keeps charAt(index + 1) inside the string.
                        if (index < textLen - 1) {
                            char ch2 = text.charAt(index + 1);
                            //下一个字符必须为"!"
                            if (ch2 == '!') {
                                result.text = text;
                                result.offset = index;
                                //解析样式标签
                                hasStyle = TextStyle.parseStyleTag(result, style);
                                // A failed parse leaves index unchanged, so the "{" is then
                                // handled below as an ordinary character.
                                if (hasStyle) {
                                    index = result.index;
                                }
                            }
                        }
                    }
                    //如果没有解析到样式标签
                    if (!hasStyle) {
                        // The paint is set for the current style before measuring, since the width
                        // depends on size, stroke and typeface.
                        defaultStyle.setTextSize(currStyle.textSize > 0.0F
                                ? currStyle.textSize
                                : textSize);
                        defaultStyle.setStrokeWidth(Math.max(currStyle.strokeWidth,
                                currStyle.shadowRadius));
                        if (currStyle.typeface != null) {
                            defaultStyle.setTypeface(currStyle.typeface);
                        }
                        th = defaultStyle.getTextSize();
                        if (mt == 0.0F) {
                            mt = th;
                        } else if (mt < th) {
                            mt = th;
                        }
                        // Measures only the character at index, writing its advance into
                        // charWidth[0].
                        defaultStyle.getTextWidths(text, index, index + 1,
                                charWidth);
                        //字符能放下并且不是回车
                        if ((x + mx + charWidth[0] < width || (x == 0.0F && mx == 0.0F))
                                && ch != '\n') {
                            //属于一个单词之中的情况，那么就要继续积累
                            sb.append(ch);
                            // mx grows by the character's advance; the buffer becomes a run only
                            // when the line breaks, a tag arrives or the text ends.
                            mx += charWidth[0];
                        } else {
                            // Reached for a newline or a character that does not fit; the buffered
                            // text is closed as a run on the current line without moving x,
                            // because x is reset right after.
                            if (sb.length() > 0) {
                                Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                                TextRun run = new TextRun();
                                run.style = currStyle;
                                run.text = sb.toString();
                                run.lineIndex = line;
                                run.width = mx;
                                run.height = th;
                                switch (run.style.horizontalAlign) {
                                    case LEFT:
                                        run.x = 0.0F;
                                        break;
                                    case CENTER:
                                        run.x = (width - run.width) / 2.0F;
                                        break;
                                    case RIGHT:
                                        run.x = width - run.width - 1.0F;
                                        break;
                                    case NOT_CARE:
                                    default:
                                        run.x = x;
                                        break;
                                }
                                run.y = y;
                                //记录下ascent，后面有用
                                run.ascent = -fs.ascent;
                                list.add(run);

                                //行高可能变化，重新计算同一行各段的垂直居中偏移
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    TextRun run2 = list.get(i);
                                    if (run2.lineIndex != run.lineIndex) {
                                        break;
                                    }
                                    run2.centerOffset = (mt - run2.height) / 2.0F;
                                }
                            }
                            //开始新的一行
                            ny += linePad + mt;
                            line++;
                            if (x + mx > maxLineWidth) {
                                maxLineWidth = (int) (x + mx + 0.9);
                            }
                            mx = 0.0F;
                            mt = 0.0F;
                            sb.setLength(0);
                            // A character that overflowed is reprocessed on the new line: the
                            // decrement cancels the index++ below. A single character wider than
                            // width is added anyway, because an empty line always accepts its
                            // first character.
                            if (ch != '\n') {
                                //当前字符放到新行中重新处理
                                index--;
                                x = 0.0F;
                                y = ny;
                            } else {
                                // A newline is used up here and added to no run; consecutive
                                // newlines each add linePad plus the current size to ny, which
                                // leaves blank lines.
                                x = 0.0F;
                                y = ny;
                            }
                        }
                        // Also reached after the decrement above, so an overflowing character is
                        // read again on the new line; continue skips the tag handling below.
                        index++;
                        continue;
                    }
                    // From here on a tag was parsed and index already points past it.
                    TextStyle tagStyle = (TextStyle) result.value;
                    // An icon tag inserts an image run but does not change currStyle, so the text
                    // after it keeps the earlier style.
                    if (tagStyle.icon != null) {
                        // Buffered text is closed first, so the icon is placed after it and the
                        // pen x includes the text's width.
                        if (sb.length() > 0) {
                            Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                            TextRun run = new TextRun();
                            run.style = currStyle;
                            run.text = sb.toString();
                            run.lineIndex = line;
                            run.width = mx;
                            run.height = th;
                            switch (run.style.horizontalAlign) {
                                case LEFT:
                                    x = run.x = 0.0F;
                                    break;
                                case CENTER:
                                    x = run.x = (width - run.width) / 2.0F;
                                    break;
                                case RIGHT:
                                    x = run.x = width - run.width - 1.0F;
                                    break;
                                case NOT_CARE:
                                default:
                                    run.x = x;
                                    break;
                            }
                            x += run.width;
                            run.y = y;
                            //记录下ascent，后面有用
                            run.ascent = -fs.ascent;
                            list.add(run);

                            //行高可能变化，重新计算同一行各段的垂直居中偏移
                            for (int i = list.size() - 1; i >= 0; i--) {
                                TextRun run2 = list.get(i);
                                if (run2.lineIndex != run.lineIndex) {
                                    break;
                                }
                                run2.centerOffset = (mt - run2.height) / 2.0F;
                            }

                            sb.setLength(0);
                            mx = 0.0F;
                        }
                        //测试一下内容有多大
                        IntOffset offset = new IntOffset();
                        // The icon's size is read back from offset for the requested iconWidth and
                        // iconHeight: offsetX becomes the run width and offsetY its height.
                        tagStyle.icon.measure(tagStyle.iconWidth,
                                tagStyle.iconHeight, 1.0F, 1.0F, offset);
                        //放不下的话开始新一行
                        if (offset.offsetX + x > width) {
                            ny += linePad + mt;
                            line++;
                            if (x + mx > maxLineWidth) {
                                maxLineWidth = (int) (1.0F + x + mx);
                            }
                            mt = 0.0F;
                            mx = 0.0F;
                            y = ny;
                            x = 0.0F;
                        }
                        // The run has empty text and the tag's style, which carries the icon; its
                        // ascent is 0 because no text baseline applies.
                        TextRun run = new TextRun();
                        run.style = tagStyle;
                        run.text = "";
                        run.lineIndex = line;
                        run.width = offset.offsetX;
                        run.height = offset.offsetY;
                        switch (run.style.horizontalAlign) {
                            case LEFT:
                                x = run.x = 0.0F;
                                break;
                            case CENTER:
                                x = run.x = (width - run.width) / 2.0F;
                                break;
                            case RIGHT:
                                x = run.x = width - run.width - 1.0F;
                                break;
                            case NOT_CARE:
                            default:
                                run.x = x;
                                break;
                        }
                        x += run.width;
                        // A tall icon raises the line height, and the loop below then re-centres
                        // every run already on this line.
                        if (mt < run.height) {
                            mt = run.height;
                        }
                        run.y = y;
                        run.ascent = 0.0F;
                        list.add(run);

                        //行高可能变化，重新计算同一行各段的垂直居中偏移
                        for (int i = list.size() - 1; i >= 0; i--) {
                            TextRun run2 = list.get(i);
                            if (run2.lineIndex != run.lineIndex) {
                                break;
                            }
                            run2.centerOffset = (mt - run2.height) / 2.0F;
                        }
                        // index already points past the tag, so the loop goes on with the text
                        // that follows.
                        continue;
                    }
                    //样式改变之前，先把积累的文本加入
                    if (sb.length() > 0) {
                        // The flushed run keeps the style its text was measured with; only after
                        // this does the new tag style take over.
                        Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                        TextRun run = new TextRun();
                        run.style = currStyle;
                        run.text = sb.toString();
                        run.lineIndex = line;
                        run.width = mx;
                        run.height = th;
                        switch (run.style.horizontalAlign) {
                            case LEFT:
                                x = run.x = 0.0F;
                                break;
                            case CENTER:
                                x = run.x = (width - run.width) / 2.0F;
                                break;
                            case RIGHT:
                                x = run.x = width - run.width - 1.0F;
                                break;
                            case NOT_CARE:
                            default:
                                run.x = x;
                                break;
                        }
                        x += run.width;
                        run.y = y;
                        //记录下ascent，后面有用
                        run.ascent = -fs.ascent;
                        list.add(run);

                        //行高可能变化，重新计算同一行各段的垂直居中偏移
                        for (int i = list.size() - 1; i >= 0; i--) {
                            TextRun run2 = list.get(i);
                            if (run2.lineIndex != run.lineIndex) {
                                break;
                            }
                            run2.centerOffset = (mt - run2.height) / 2.0F;
                        }

                        sb.setLength(0);
                        mx = 0.0F;
                    }
                    //字体的大小 如果有定义的话，需要进行比例的调整
                    if (tagStyle.textSize > 0.0F) {
                        // parseStyle builds a new object for every tag, so this multiplication
                        // applies once to each parsed size.
                        tagStyle.textSize *= defaultSize;
                    }
                    // A tag with wrap:true switches the following text to wrap mode; a tag without
                    // it stays in character mode, since each tag style starts from the base style
                    // whose wrap is false.
                    currStyle = tagStyle;
                }
            }
            // Accounts for the last line, which no break has recorded yet.
            if (x + mx > maxLineWidth) {
                maxLineWidth = (int) (x + mx + 0.9);
            }
            // The final run holds whatever is still buffered; a current style carrying an icon
            // also forces a run, whose width adds the icon's width and whose height is the larger
            // of icon and text.
            if (sb.length() > 0 || currStyle.icon != null) {
                Paint.FontMetrics fs = defaultStyle.getFontMetrics();
                // After a wrap-mode break mt is 0 until another segment sets it, so the last line
                // then uses th.
                if (mt == 0.0F) {
                    mt = th;
                }
                TextRun run = new TextRun();
                run.style = currStyle;
                run.text = sb.toString();
                run.lineIndex = line;
                run.width = mx;
                run.height = th;
                if (currStyle.icon != null) {
                    IntOffset offset = new IntOffset();
                    currStyle.icon.measure(currStyle.iconWidth, currStyle.iconHeight, 1.0F,
                            1.0F, offset);
                    run.width += offset.offsetX;
                    run.height = Math.max(offset.offsetY, run.height);
                }
                switch (run.style.horizontalAlign) {
                    case LEFT:
                        run.x = 0.0F;
                        break;
                    case CENTER:
                        run.x = (width - run.width) / 2.0F;
                        break;
                    case RIGHT:
                        run.x = width - run.width - 1.0F;
                        break;
                    case NOT_CARE:
                    default:
                        run.x = x;
                        break;
                }
                run.y = y;
                //记录下ascent，后面有用
                run.ascent = -fs.ascent;
                list.add(run);
                if (mt < run.height) {
                    mt = run.height;
                }

                //行高可能变化，重新计算同一行各段的垂直居中偏移
                for (int i = list.size() - 1; i >= 0; i--) {
                    TextRun run2 = list.get(i);
                    if (run2.lineIndex != run.lineIndex) {
                        break;
                    }
                    run2.centerOffset = (mt - run2.height) / 2.0F;
                }

                sb.setLength(0);
                if (ny > 0) {
                    ny += linePad;
                }
                ny += mt;
                line++;
            }
            // totalHeight is the lowest bottom edge (y + height) of any run, rounded with the same
            // +0.9 truncation, e.g. 47.5 gives 48.
            int len = list.size();
            if (len > 0) {
                lines = new TextRun[len];
                totalHeight = 0;
                for (int i = 0; i < len; i++) {
                    lines[i] = list.get(i);
                    float yy = lines[i].y + lines[i].height;
                    if (totalHeight < yy) {
                        totalHeight = (int) (yy + 0.9);
                    }
                }
            }
            // laidOut is set only on this path, so it keeps its earlier value when the text is
            // empty or an exception occurs.
            this.laidOut = true;
            // Only the typeface is put back; the paint keeps the text size and stroke width of the
            // last style applied.
            defaultStyle.setTypeface(defaultTypeface);
            return true;
        } catch (Exception ex) {
            // Any exception during layout is printed and turned into a false return, with the
            // fields left as this call last set them.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 获取宽度
     */
    public int getWidth() {
        // Width of the widest line in whole pixels, alignment offsets included; 0 before a layout
        // that found text.
        return maxLineWidth;
    }

    /**
     * 获取高度
     */
    public int getHeight() {
        // Bottom edge of the lowest run, so space below the last line is not included.
        return totalHeight;
    }

    /**
     * 获取所有的行实例
     */
    public TextRun[] getLines() {
        // Returns the internal array itself, not a copy; null until a layout finds text.
        return lines;
    }
}
