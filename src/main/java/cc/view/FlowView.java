/*
 * Shows a chat's messages as a vertical stack of pages: each message record file is turned into
 * entity markup by buildMessageMarkup, parsed with Page.parsePages and kept in the pages store.
 * Work arrives as Android messages. Code 10004 carries actions that start a chat, append newer
 * records, rebuild one record after its resource downloads, or refresh the sending list, and code
 * 101 prepends an older batch. Each of these sets needsLayout and invalidates. The next onDraw
 * then measures the pages, scrolls to focusedIndex, clamps, rebuilds the native controls and draws
 * only the pages that intersect the view. The page store and the scroll, fling and layout fields
 * are read and written while holding lock.
 */
package cc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cc.sync.AppClient;
import cc.ui.ControlPanel;
import cc.ui.ThumbnailUtil;

import common.apkinfo.ActionItem;
import common.apkinfo.DateTime;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.util.Base64Codec;
import common.util2.PinyinUtils;
import common.ui.Emoji;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.ViewBase;
import common.ui.view.ViewElement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Scrollable view that shows the messages of a chat.
 */
public class FlowView extends ViewBase {

    /**
     * Upper bound on how many message records one load step turns into pages; the initial, older
     * and newer loads all use it. Locals named pageSize inside handleMessage hold page counts and
     * shadow this field, which is why the loops there write this.pageSize.
     */
    protected int pageSize = 50;
    protected int itemSpacing = 20;
    /**
     * Index of the page that each layout pass in onDraw scrolls to, so that its top sits at the
     * view's top minus margin.top. The loaders set it to the last page or to the last page of a
     * prepended batch. -1 matches no page, so the scroll offset is kept.
     */
    protected int focusedIndex = -1;
    /**
     * Chat whose chat_<id>.dat file the older-message load (code 101) reads; only
     * notify.ChatInitialize sets it.
     */
    protected long chatId = 0;
    /**
     * Position in the chat's msgs id list from which the older-message load keeps walking
     * backward. A negative or out-of-range value restarts the walk at the last id.
     * notify.ChatInitialize resets it to -1, and each older load subtracts the number of records
     * it took.
     */
    protected int lastLoadedIndex = -1;
    /**
     * Length of the chat's id list after the last load. setContent resets it and loadedCount to 0,
     * and loads add the number of pages they built to loadedCount.
     */
    protected int totalCount = -1;
    protected int loadedCount = -1;
    /**
     * Cleared when an older-message load builds no page; set from whether the last initial or
     * newer load built any.
     */
    protected boolean hasMore = true;
    /**
     * While this is DRAG_TOP, onDraw paints downloadIcon centred at the top of the view.
     */
    protected DragState dragState = DragState.NOTHING;

    protected ImageSpec downloadIcon = new ImageSpec("res:icon_download,BOX");

    /**
     * Offset of the content relative to the view: 0 puts the first page at the top and negative
     * values move the content up. clampScroll keeps these within the content size, and onDraw
     * starts laying pages out at them.
     */
    protected int scrollX = 0;
    protected int scrollY = 0;
    /**
     * Per-frame scroll velocities in pixels. While isFlinging is set, each onDraw adds one of them
     * to the scroll offset and shrinks it by a factor of 0.85.
     */
    protected int flingX = 0;
    protected int flingY = 0;
    /**
     * Content size that clampScroll and the scroll bar work against. After a layout pass,
     * contentHeight is the sum of the visible page heights and gaps plus the vertical margin.
     */
    protected int contentWidth = 0;
    protected int contentHeight = 0;
    /**
     * Set by every change to the page list. The next onDraw then remeasures the pages, recomputes
     * the scroll and rebuilds the controls, and clears it.
     */
    protected boolean needsLayout = false;
    protected boolean isFlinging = false;
    /**
     * Time of the last scroll change in milliseconds. While it is nonzero, onDraw shows the scroll
     * bar, and it is cleared 3000 ms after being set.
     */
    protected long lastScrollTime = 0;

    /**
     * Holds the sent times of the previous built message and of the last time separator between
     * buildMessageMarkup calls. Every record built by this view shares it, so the order in which
     * records are built decides where separators appear.
     */
    protected FlowBinding listener = new FlowBinding(this);
    /**
     * All pages, in display order. The page id holds the message's flow number, or -1 for pages
     * built from the sending list. The callers here hold lock when they touch it.
     */
    protected ItemStore pages = new ItemStore();
    protected ArrayList items = new ArrayList();
    /**
     * ViewGroup handed to layoutHelper.buildControls during layout; it is set through the
     * ExParentView property.
     */
    protected ViewGroup parentView = null;
    protected ControlPanel layoutHelper = new ControlPanel();
    /**
     * Touch handler that the constructor registers with inputHandler; it is also passed to
     * buildControls for the controls that call creates.
     */
    protected RequestSender callback = new FlowTouchHandler(this);

    /**
     * Registers the touch handler at construction and measures the download icon once at scale 1.
     */
    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputHandler.setListener(callback, null);
        IntOffset measuredSize = new IntOffset();
        downloadIcon.measure(0, 0, 1.0f, 1.0f, measuredSize);
    }

    /**
     * Formats a sent time for the separators. A time 24 hours or more ago gives the ISO date,
     * followed by the period text unless compact is set; any other time gives formatPeriod output
     * only. For example, 30 hours back yields the date, and 2 hours back on today's date yields
     * formatPeriod(false). A future time has a negative difference and takes the shorter branches.
     * Any exception is printed, and an empty string is returned.
     */
    public static String formatTime(DateTime time, boolean compact) {
        String result = "";
        try {
            DateTime now = DateTime.now();
            long diffSeconds = (now.toMillis() - time.toMillis()) / 1000L;
            // Whole hours come from whole seconds: 86399 s is 23 hours and stays on the short
            // branch, while 86400 s reaches the date branch.
            if (diffSeconds / 3600L >= 24) {
                result = time.formatDateIso();
                if (false == compact) {
                    result = result + " " + time.formatPeriod(compact);
                }
            } else if (time.sameDate(now)) {
                result = time.formatPeriod(false);
            } else {
                result = compact ? result + time.formatPeriod(compact) : result + time.formatPeriod(compact);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Answers three property names itself, each computed under lock from the page store. Any other
     * name, or a null name, goes to the base class.
     */
    @Override
    public Object getProperty(String name) {
        boolean isHandled = false;
        Object result = null;
        if (name != null) {
            // Measures all pages with the current margin as padding and reports the width and
            // height of the bounding box as an IntOffset.
            if (name.equalsIgnoreCase("ContentSize")) {
                isHandled = true;
                synchronized (lock) {
                    IntOffset size = new IntOffset(0, 0);
                    Rect bounds = new Rect();
                    pages.setPadding(margin);
                    pages.measureAll(paint, bounds);
                    size.offsetX = bounds.width();
                    size.offsetY = bounds.height();
                    result = size;
                }
            } else if (name.equalsIgnoreCase("PagesCount")) {
                isHandled = true;
                synchronized (lock) {
                    result = Integer.valueOf(pages.getItemCount());
                }
            } else if (name.equalsIgnoreCase("PostbackValues")) {
                isHandled = true;
                synchronized (lock) {
                    ArrayList results = new ArrayList(32);
                    int count = pages.getItemCount();
                    for (int i = 0; i < count; i++) {
                        Page page = pages.getItem(i);
                        ViewElement[] elements = page.getElements();
                        if (elements != null) {
                            for (ViewElement elem : elements) {
                                if (elem.isInteractive()) {
                                    String value = elem.lookupText("value");
                                    if (value != null) {
                                        results.add(new NamedValue(String.format("%s::%s", page.getPageId(), elem.getElementId()), value));
                                    }
                                }
                            }
                        }
                    }
                    // The list is copied into a NamedValue array because that array type is what
                    // callers receive.
                    int size = results.size();
                    if (size > 0) {
                        NamedValue[] values = new NamedValue[size];
                        for (int i = 0; i < size; i++) {
                            values[i] = (NamedValue) results.get(i);
                        }
                        result = values;
                    }
                }
            }
        }
        if (!isHandled) {
            result = super.getProperty(name);
        }
        return result;
    }


    /**
     * Turns one message record into page markup: each entity is a run of name='value'; settings
     * ending in [!entity!], and the first entity names the page. Returns null for notification
     * records and for records without a parseable sent time, and callers skip those. On an
     * exception it prints the error and returns what was built so far. It also writes the done and
     * read flags back to the record and queues resource downloads, so it has effects beyond the
     * returned string.
     */
    protected String buildMessageMarkup(String pageId, RecordStore record, long userId, FlowBinding binding) {
        StringBuilder sb = new StringBuilder(32768);
        try {
            int flags = ValueParser.parseInt(record.getValue("flags"), 0);//flags 1:纯文本 2:Notify
            String text = record.getValue("text");
            int flow = ValueParser.parseInt(record.getValue("flow"), 0);
            // Bit 2 marks a notification. A ResChanged notification lists resource ids after
            // [!attr!]; each nonzero id is queued for download with this view as its target, and
            // done=true is saved so later rebuilds skip parsing. A notification never produces a
            // page.
            if ((flags & 2) != 0) {
                /** 系统通知处理 **/
                boolean noNeedToParse = ValueParser.parseBoolean(record.getValue("done"), false);
                if (!noNeedToParse && text != null) {
                    // pos must be above 0, so the type before the marker cannot be empty. The
                    // value starts 8 characters later, just past the [!attr!] marker.
                    int pos = text.indexOf("[!attr!]");
                    if (pos > 0) {
                        String notifyType = text.substring(0, pos);
                        String notifyValue = text.substring(pos + 8);
                        if (notifyType.equalsIgnoreCase("ResChanged")) {
                            /** 资源改变通知 **/
                            String[] resources = TextUtils.splitByString(notifyValue, ",");
                            if (resources != null) {
                                for (String s : resources) {
                                    long resId = ValueParser.parseLong(s, 0L);
                                    if (resId != 0) {
                                        AppClient.resourceDownloader.setTarget(String.format("%s::%s", formId, viewId));
                                        AppClient.resourceDownloader.enqueue(resId);
                                    }
                                    record.put("done", "true");
                                    record.save();
                                }
                                return null;
                            }
                        }
                    }
                }
                return null;
            }
            long mid = ValueParser.parseLong(record.getValue("id"), 0L);
            long from = ValueParser.parseLong(record.getValue("sender"), 0L);
            long res = ValueParser.parseLong(record.getValue("content"), 0L);
            // A message is treated as the user's own when its sender equals the signed-in user id.
            // That decides which side the avatar and bubble go on and which bubble colours are
            // used.
            boolean fromMe = (from == userId);
            boolean justText = (flags & 1) != 0;
            String resInfo = record.getValue("info");
            boolean hasText = ((text != null) && (text.length() > 0));
            // Resource content needs both a nonzero id and an info string. When the record also
            // has text, the text branch below wins and the resource is not shown.
            boolean hasRes = ((res != 0) && (resInfo != null));
            boolean isTrack = false;
            DateTime sent = DateTime.fromString(record.getValue("sent"));
            if (sent == null) {
                return null;
            }
            int read = ValueParser.parseInt(record.getValue("read"), 0);
            // The sizes below scale with the NORMAL text size. With 40 px text, thumbnails are at
            // most 240 px, pageSpacing is 8 px and the avatar is 104 px square.
            float unitSize = UiStyle.textSizeFor(TextSize.NORMAL);
            int maxThumbSize = (int) (unitSize * 6.0f);
            int pageSpacing = (int) (unitSize / 5.0f);
            int iconSize = (int) (unitSize * 2.6f);
            int errCode = ValueParser.parseInt(record.getValue("Error"), 0);
            // The page id is the record's flow number unless the caller passes one. Records from
            // the sending list are built with -1, the same id the loaders pass to removeItems
            // before rebuilding them.
            sb.append(String.format("type='KEYWORDS';PageType='Content';PageId='%s';[!entity!]", pageId != null ? pageId : String.valueOf(flow)));
            boolean needNode = false;
            // timeDiff becomes the larger of two values: seconds since the previous built message
            // and seconds since the last separator; it is -1 when neither is known. A separator is
            // added when it is negative or over 300. Example: the first message gets one; a
            // message 200 s later does not; another 150 s after that is 350 s past the separator,
            // so it gets one. Building older records after newer ones gives a negative difference,
            // so it also adds a separator.
            long timeDiff = -1;
            if (binding.firstCallback != null) {
                timeDiff = (sent.toMillis() - binding.firstCallback.toMillis()) / 1000L;
            }
            if (binding.secondCallback != null) {
                long secondDiff = (sent.toMillis() - binding.secondCallback.toMillis()) / 1000L;
                if (secondDiff > timeDiff) {
                    timeDiff = secondDiff;
                }
            }
            // Updated before the check, so the next record is compared with this one whatever the
            // outcome.
            binding.firstCallback = sent;
            if (timeDiff < 0 || timeDiff > 300) {
                needNode = true;
                binding.secondCallback = sent;
                String timeStr = formatTime(sent, false);
                // The separator is a full-width spacer, a rounded box centred on it and the
                // formatted time inside that box. The message entities below anchor to space
                // whenever it was added.
                sb.append(String.format("type='Rect';id='space';layout='CENTER_TOP';width='PERCENT,100';height='UNIT,3';[!entity!]"));
                sb.append(String.format("type='Rect';id='timeRc';layout='CENTER_MIDDLE:space';Sizes='0,5';Colors='0x%08x,0';width='UNIT,7.5';height='UNIT,1.3';offsetY='UNIT,0.5';[!entity!]", 0x3A202020));
                sb.append(String.format("type='Text';layout='CENTER_MIDDLE:timeRc';sizes='SMALL,0,0';colors='0xF0FFFFFF,0';text='%s';[!entity!]", timeStr));
            }
            String width = "PERCENT,70";
            // Plain-text messages (flag bit 1) are a centred box 80% wide with no avatar.
            // Apostrophes become backticks because every value is wrapped in single quotes. A null
            // text prints as the word null through String.valueOf.
            if (justText) {
                sb.append(String.format("type='Message';layout='%s';width='PERCENT,80';height='WRAP_CONTENT';Sizes='1,MEDIUM:30,SMALL';Lengths='0,0,0';focusdir='';Colors='0x3A202020,0,0xF0FFFFFF,0';shadow='0,0,0';textmargin='Min,Min,Min,Min,Min:50,Min:50';text='{!style layout:center;SMALL!}%s';[!entity!]", needNode ? "BELOW_CENTER:space" : "CENTER_TOP", String.valueOf(text).replace('\'', '`')));
            } else {
                String imageSize = "PERCENT,70";
                // Tapping the avatar opens form_mine for the user's own messages or
                // form_user_detail otherwise, passing the sender id as UserId.
                String popup_id = String.format("[!action!][!action!]Form.Popup[!action!]%s[!action!]UserId[!attr!]%d[!action!][!action!]", fromMe ? "form_mine" : "form_user_detail", from);
                // The avatar box sits top right for own messages and top left for others, and
                // moves below the separator when one was added. The bubble is positioned relative
                // to it as IconRc.
                sb.append(String.format("type='Rect';id='IconRc';layout='%s';width='%d';height='%d';Colors='0xE0E0E0E0,0';OnClicked='%s';[!entity!]", fromMe ? (needNode ? "BELOW_RIGHT:space" : "RIGHT_TOP") : (needNode ? "BELOW_LEFT:space" : "LEFT_TOP"), iconSize, iconSize, popup_id));
                // Uses the sender's cached thumbnail when ensureThumbnail reports it available;
                // otherwise a default user icon at 60% size is used.
                if (ThumbnailUtil.ensureThumbnail(String.valueOf(from), true)) {
                    sb.append(String.format("type='Picture';id='Icon';layout='CENTER_MIDDLE:IconRc';width='PERCENT:IconRc,90';height='PERCENT:IconRc,90';picture='%d.thumb,BOX,0xF0,0,,,0,0,,CACHE';[!entity!]", from));
                } else {
                    sb.append("type='Picture';id='Icon';layout='CENTER_MIDDLE:IconRc';width='PERCENT:IconRc,60';height='PERCENT:IconRc,60';picture='res:icon_user_icon,BOX,0xA0,0,,,0,0';[!entity!]");
                }
                String att_id = null;
                boolean download = false;
                String single_text = text;
                boolean show_play = false;
                boolean isPicture = false;
                boolean isVideo = false;
                String check_url = null;
                String copy_id = null;
                if (hasText) {
                    String plain_text = "";
                    /** 处理表情 **/
                    for (int i = 0; i < Emoji.emojis.length; i++) {
                        int countThis = 0;
                        Emoji emoji = Emoji.emojis[i];
                        boolean foundTag = false;
                        boolean foundLabel = false;
                        boolean foundAlias = false;
                        // The length checks matter: indexOf with an empty pattern returns the
                        // start position, so the position would never advance and the loop would
                        // never end.
                        if (emoji.tag.length() > 0) {
                            int position = 0;
                            while (position >= 0) {
                                position = single_text.indexOf(emoji.tag, position);
                                if (position >= 0) {
                                    position += emoji.tag.length();
                                    foundTag = true;
                                    countThis++;
                                }
                            }
                        }
                        if (emoji.label.length() > 0) {
                            int position = 0;
                            while (position >= 0) {
                                position = single_text.indexOf(emoji.label, position);
                                if (position >= 0) {
                                    position += emoji.label.length();
                                    foundLabel = true;
                                    countThis++;
                                }
                            }
                        }
                        if (emoji.alias.length() > 0) {
                            int position = 0;
                            while (position >= 0) {
                                position = single_text.indexOf(emoji.alias, position);
                                if (position >= 0) {
                                    position += emoji.alias.length();
                                    foundAlias = true;
                                    countThis++;
                                }
                            }
                        }
                        if (countThis > 0) {
                            String tt = String.format("[!emoji:%d!]", i);
                            if (foundTag && emoji.tag.length() > 0) {
                                single_text = single_text.replace(emoji.tag, tt);
                                plain_text = plain_text.replace(emoji.tag, "");
                            }
                            if (foundLabel && emoji.label.length() > 0) {
                                single_text = single_text.replace(emoji.label, tt);
                                plain_text = plain_text.replace(emoji.label, "");
                            }
                            if (foundAlias && emoji.alias.length() > 0) {
                                single_text = single_text.replace(emoji.alias, tt);
                                plain_text = plain_text.replace(emoji.alias, "");
                            }
                        }
                    }
                    for (int i = 0; i < Emoji.emojis.length; i++) {
                        Emoji emoji = Emoji.emojis[i];
                        single_text = single_text.replace(String.format("[!emoji:%d!]", i), String.format("{!style icon:res:%s; !}", emoji.resourceName));
                    }
                    // Apostrophes are swapped after the icon markup is inserted, because the whole
                    // text goes inside a single-quoted text value.
                    single_text = single_text.replace('\'', '`');
                    // Text messages get a long-press menu with one entry that runs Msg.CopyText
                    // with the message id.
                    copy_id = String.format("[!action!][!action!]App.ChooseActions[!action!][!action!]%s[!action!][!action!]", String.format("复制[!action2!]CloseCaller:true;icon:res:icon_copy[!action2!]Msg.CopyText[!action2!]%d[!action2!][!action2!][!action2!]", mid));
                    // A URL found in the text changes the border colour and becomes the tap
                    // action. att_id is only set in the resource branch, so the two never compete.
                    check_url = PinyinUtils.extractHttpUrl(single_text);
                } else if (hasRes) {
                    // The resource's local copy is tempDir/<id>.res. Whether that file exists
                    // decides both the tap actions and whether a download is queued.
                    String resPath = String.format("%s/%d.res", AppClient.tempDir, res);
                    boolean exists = new File(resPath).exists();
                    single_text = "";
                    String resType = null;
                    // The info string is a semicolon list of name:value pairs, such as
                    // type:VOICE;time:12. Entries with no colon, or with one at the start, are
                    // ignored, and so are unknown names.
                    String[] resAttrs = TextUtils.splitByString(resInfo, ";");
                    if (resAttrs != null) {
                        int timeLength = 0;
                        int resThumbWidth = 1;
                        int resThumbHeight = 1;
                        String base64thumbData = null;
                        for (String attr : resAttrs) {
                            int ps = attr.indexOf(':');
                            if (ps > 0) {
                                String name = attr.substring(0, ps);
                                String value = attr.substring(ps + 1);
                                if (name.equalsIgnoreCase("type")) {
                                    resType = value;
                                } else if (name.equalsIgnoreCase("time")) {
                                    timeLength = ValueParser.parseInt(value, 0);
                                } else if (name.equalsIgnoreCase("thumbWidth")) {
                                    resThumbWidth = ValueParser.parseInt(value, 0);
                                } else if (name.equalsIgnoreCase("thumbHeight")) {
                                    resThumbHeight = ValueParser.parseInt(value, 0);
                                } else if (name.equalsIgnoreCase("thumbData")) {
                                    // The thumbnail is decoded and written to tempDir/<id>.thumb
                                    // only when that file is missing, so repeated builds reuse it.
                                    // A failure is printed, and the raw value is still kept for
                                    // the sizing below.
                                    try {
                                        String thumbFileName = String.format("%s/%s.thumb", AppClient.tempDir, res);
                                        File thumbFile = new File(thumbFileName);
                                        if (thumbFile.exists() == false) {
                                            byte[] thumbBytes = Base64Codec.decodeBytes(value, "GBK");
                                            if (thumbBytes != null) {
                                                FileOutputStream fos = new FileOutputStream(thumbFileName);
                                                fos.write(thumbBytes);
                                                fos.flush();
                                                fos.close();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    base64thumbData = value;
                                }
                            }
                        }
                        if (resType != null) {
                            if (resType.equalsIgnoreCase("VOICE")) {
                                // Voice text puts the duration on the outer side of the sound icon
                                // for each direction. Width grows with duration: up to 2 s is 25%,
                                // and longer is min(t,60)*50/60+25 percent in integer maths. So 3
                                // s gives 27%, 30 s gives 50%, and 60 s or more gives 75%.
                                if (fromMe) {
                                    single_text = String.format("%d\" {!style icon:res:icon_sound; !}", timeLength);
                                } else {
                                    single_text = String.format("{!style icon:res:icon_sound; !} %d\"", timeLength);
                                }
                                if (timeLength <= 2) {
                                    imageSize = "PERCENT,25";
                                } else {
                                    int minLength = Math.min(timeLength, 60);
                                    imageSize = String.format("PERCENT,%d", minLength * 50 / 60 + 25);
                                }
                                if (exists) {
                                    att_id = String.format("[!action!][!action!]Voice.Play[!action!]%d[!action!][!action!][!action!]", res);
                                }
                            } else if (resType.equalsIgnoreCase("PICTURE") || resType.equalsIgnoreCase("VIDEO")) {
                                isPicture = resType.equalsIgnoreCase("PICTURE");
                                isVideo = resType.equalsIgnoreCase("VIDEO");
                                imageSize = "PERCENT,20";
                                if (base64thumbData != null && base64thumbData.length() != 0) {
                                    // Thumbnails are scaled so the longer side equals
                                    // maxThumbSize. With 240 px, a 300x200 thumb becomes 240x160
                                    // and a 200x300 thumb becomes 160x240. The pixel bubble width
                                    // adds the MIN text size, half the MEDIUM text size and
                                    // pageSpacing to the thumbnail width. A zero dimension keeps
                                    // the 20% width and the parsed sizes.
                                    if (resThumbWidth != 0 && resThumbHeight != 0) {
                                        float aspectRatio = (float) resThumbWidth / resThumbHeight;
                                        if (resThumbWidth < resThumbHeight) {
                                            resThumbWidth = (int) (aspectRatio * maxThumbSize);
                                            resThumbHeight = maxThumbSize;
                                        } else {
                                            resThumbHeight = (int) (maxThumbSize / aspectRatio);
                                            resThumbWidth = maxThumbSize;
                                        }
                                        int valueBoxWidth = (int) (resThumbWidth + UiStyle.textSizeFor(TextSize.MIN) + UiStyle.textSizeFor(TextSize.MEDIUM) * 0.5f + pageSpacing);
                                        imageSize = String.format("PIXEL,%d", valueBoxWidth);
                                    }
                                    single_text = String.format("{!style icon:%s.thumb,0xE0,%d,%d; !}", res, resThumbWidth, resThumbHeight);
                                } else {
                                    if (isPicture) {
                                        single_text = String.format("{!style icon:res:icon_image; !}");
                                    } else if (isVideo) {
                                        single_text = String.format("{!style icon:res:icon_video_128; !}");
                                    }
                                }
                                // Tap actions are attached only when the resource file is present;
                                // videos also get a play icon drawn over the bubble.
                                if (exists) {
                                    if (isPicture) {
                                        att_id = String.format("[!action!][!action!]Picture.View[!action!]%d[!action!][!action!][!action!]", res);
                                    } else if (isVideo) {
                                        att_id = String.format("[!action!][!action!]Video.ExView[!action!]%d[!action!][!action!][!action!]", res);
                                        show_play = true;
                                    }
                                }
                            } else if (resType.equalsIgnoreCase("TRACK")) {
                                // Routes show a map icon maxThumbSize wide and three quarters as
                                // tall, for example 240x180 px, with the bubble width computed as
                                // for thumbnails.
                                isTrack = true;
                                float imageSpace = maxThumbSize * 1.0f;
                                int valueBoxWidth = (int) (UiStyle.textSizeFor(TextSize.MIN) + imageSpace + UiStyle.textSizeFor(TextSize.MEDIUM) * 0.5f + pageSpacing);
                                imageSize = String.format("PIXEL,%d", valueBoxWidth);
                                single_text = String.format("{!style icon:res:icon_track_map,0xE0,%d,%d; !}", (int) imageSpace, (int) (imageSpace * 0.75f));
                                if (exists) {
                                    att_id = String.format("[!action!][!action!]Track.View[!action!]%d[!action!][!action!][!action!]", res);
                                }
                            }
                        }
                        // Every resource message takes the computed width, which stays 70% for an
                        // unknown or missing type. A missing file queues a download targeted at
                        // this view and marks the bubble as downloading.
                        width = imageSize;
                        if (!exists) {
                            AppClient.resourceDownloader.setTarget(String.format("%s::%s", formId, viewId));
                            AppClient.resourceDownloader.enqueue(res);
                            download = true;
                        }
                    }
                }
                // The bubble colour depends on direction and on whether the resource is still
                // downloading.
                int bubble = fromMe ? (!download ? 0xF0FFFFFF : 0xA0C0C0C0) : (!download ? 0xF080F0E0 : 0xA040A090);
                int border_color = check_url != null ? 0xD00000A0 : 0xD0101010;
                String text_margin = "Min:,Min:,Min:,Min:,Min:50,Min:50";
                // Pictures, videos and routes use the same 50 margin value on every side.
                if (isPicture || isVideo || isTrack) {
                    text_margin = "Min:50,Min:50,Min:50,Min:50,Min:50,Min:50";
                }
                // Own bubbles sit to the left of the avatar and others' to the right. The entity
                // is left open so that the optional tap and long-press handlers can be appended
                // before [!entity!].
                sb.append(String.format("type='Message';id='Msg';layout='%s:IconRc';width='%s';height='WRAP_CONTENT';Sizes='1,MEDIUM:30,MEDIUM';Lengths='MEDIUM,MEDIUM:50,MEDIUM:80';focusdir='%s';Colors='0x08%X,0xA0000000,0x08%X,0x80909090';shadow='0x20000000,%d,%d';textmargin='%s';text='%s';", fromMe ? "TO_LEFT_TOP" : "TO_RIGHT_TOP", width, fromMe ? "ToRight" : "ToLeft", bubble, border_color, pageSpacing, pageSpacing, text_margin, single_text));
                if (att_id != null) {
                    sb.append(String.format("OnClicked='%s';", att_id));
                } else {
                    if (check_url != null && check_url.length() > 0) {
                        sb.append(String.format("OnClicked='[!action!][!action!]App.OpenURL[!action!]%s[!action!][!action!][!action!]';", check_url));
                    }
                }
                if (copy_id != null) {
                    sb.append(String.format("OnLongPressed='%s';", copy_id));
                }
                sb.append("[!entity!]");
                if (show_play) {
                    sb.append(String.format("type='Picture';layout='CENTER_MIDDLE:Msg';width='UNIT,1.8';height='UNIT,1.8';picture='res:icon_play,STRETCH,0xF0,0,LEFT,TOP,0,0';offsetX='UNIT,-0.1';[!entity!]"));
                }
                // Records with flow -1 get no read marker. From error code 20 up, they get a
                // warning icon whose menu offers Msg.ReSent and Msg.DeleteUnSent for this message
                // id.
                if (flow == -1) {
                    if (errCode >= 20) {
                        sb.append(String.format("type='Picture';layout='%s:Msg';width='UNIT,2.0';height='UNIT,2.0';ShowPressed='true';picture='res:icon_warning,STRETCH,0xF0,0,CENTER,MIDDLE,0,0';OnClicked='[!action!][!action!]App.ChooseActions[!action!][!action!]%s[!action!][!action!]';[!entity!]", fromMe ? "TO_LEFT_MIDDLE" : "TO_RIGHT_MIDDLE", String.format("重发[!action2!]CloseCaller:true;icon:res:icon_upload[!action2!]Msg.ReSent[!action2!]%d[!action2!][!action2!][!action2!][!action2!]删除[!action2!]CloseCaller:true;icon:res:icon_remove[!action2!]Msg.DeleteUnSent[!action2!]%d[!action2!][!action2!][!action2!][!action2!]", mid, mid)));
                    }
                } else {
                    // Other records show a download icon while the resource is missing, and an
                    // unread point next to the bubble, or next to the download icon when there is
                    // one. The record is marked read and saved only when nothing is downloading,
                    // so the unread point stays until the resource is local.
                    String alignParent = "Msg";
                    if (download) {
                        sb.append(String.format("type='Picture';id='iconDL';layout='%s:Msg';width='UNIT,1.1';height='UNIT,1.1';picture='res:icon_download,STRETCH,0xF0,0,CENTER,MIDDLE,0,0';[!entity!]", fromMe ? "TO_LEFT_MIDDLE" : "TO_RIGHT_MIDDLE"));
                        alignParent = "iconDL";
                    }
                    if (read == 0) {
                        sb.append(String.format("type='Points';layout='%s:%s';sizes='0,0,0';colors='0xE0F00000,0';Points='0,0';Lengths='Min:30';[!entity!]", fromMe ? "TO_LEFT_MIDDLE" : "TO_RIGHT_MIDDLE", alignParent));
                        if (download == false) {
                            record.put("read", "1");
                            record.save();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Pulls a nonzero offset back inside the content; a zero offset is never changed. If the far
     * edge would leave a gap, it is aligned with the view's far edge; a positive offset goes back
     * to 0. With view height 800 and content 2000, -1500 becomes -1200 and 40 becomes 0. With
     * content of 500, -10 becomes 300, which places the content at the bottom. Returns whether
     * anything moved.
     */
    protected boolean clampScroll() {
        boolean result = false;
        int oldScrollX = this.scrollX;
        int oldScrollY = this.scrollY;

        if (this.scrollX != 0) {
            if (this.scrollX + contentWidth < width) {
                this.scrollX = width - contentWidth;
            } else if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        }

        if (this.scrollY != 0) {
            if (this.scrollY + contentHeight < height) {
                this.scrollY = height - contentHeight;
            } else if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }
        result = (oldScrollX != this.scrollX || oldScrollY != this.scrollY);
        return result;
    }

    /**
     * Dispatches by message code: 10001 redraws, 101 prepends older messages, 10004 carries an
     * ActionItem, and other codes go to exMessageHandler. Returns true for codes handled here; an
     * exception is printed and leaves the result as set so far.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        boolean isHandled = false;
        try {
            if (msg.what == 10001) {
                // A nonzero arg1 also forces a layout pass on the next draw.
                if (msg.arg1 != 0) {
                    synchronized (lock) {
                        needsLayout = true;
                    }
                }
                invalidate();
                isHandled = true;
            } else if (msg.what == 101) {
                // Older-message load. The chat's id list is read from disk outside the lock; then,
                // under the lock, the records older than the top page are picked, built and
                // inserted in front.
                String chatIdStr = "";
                synchronized (lock) {
                    chatIdStr = String.valueOf(chatId);
                }
                // Records live under tempDir/<user id>, with the user id taken from the session
                // store's user_guid; a missing id parses to 0.
                long userId = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
                String recordPath = String.format("%s/%d", AppClient.tempDir, userId);
                String appName = getContext().getPackageName();
                String flowPath = String.format("%s/chat_%s.dat", recordPath, chatIdStr);
                RecordStore rsFlow = new RecordStore(flowPath, appName);
                rsFlow.load();
                String flowIds = rsFlow.getValue("msgs");
                synchronized (lock) {
                    StringBuilder sb = new StringBuilder(32768);
                    // A chat with no id list, where the split returns null, leaves the pages and
                    // counters unchanged.
                    String[] flowIdList = TextUtils.splitByString(flowIds, ",");
                    int startFlow = 0;
                    if (flowIdList != null) {
                        int flowSize = flowIdList.length;
                        int pageSize = pages.getItemCount();
                        // startFlow is the flow of the topmost page with a positive numeric id.
                        // With no such page it stays 0, and only records with a negative flow
                        // qualify.
                        if (pageSize > 0) {
                            for (int i = 0; i < pageSize; i++) {
                                Page page = pages.getItem(i);
                                if (page != null) {
                                    int itemFlow = ValueParser.parseInt(page.getPageId(), 0);
                                    if (itemFlow > 0) {
                                        startFlow = itemFlow;
                                        break;
                                    }
                                }
                            }
                        }
                        ArrayList recordList = new ArrayList(this.pageSize);
                        // Walking down from lastLoadedIndex, each record with a flow below
                        // startFlow is put at the front of recordList, so the list keeps id-list
                        // order, until this.pageSize records are taken. Example: with 120 ids, the
                        // first call starts at 119, and after taking 50 the index is 69 for the
                        // next call.
                        if (lastLoadedIndex < 0 || lastLoadedIndex > flowSize - 1) {
                            lastLoadedIndex = flowSize - 1;
                        }
                        for (int i = lastLoadedIndex; i >= 0; i--) {
                            String id = flowIdList[i];
                            String recordFileName = String.format("%s/msg_%s.dat", recordPath, id);
                            RecordStore record = new RecordStore(recordFileName, appName);
                            if (record.load()) {
                                int itemFlow = ValueParser.parseIntValue(record.getValue("flow"));
                                if (itemFlow < startFlow) {
                                    recordList.add(0, record);
                                    if (recordList.size() >= this.pageSize) {
                                        break;
                                    }
                                }
                            }
                        }
                        lastLoadedIndex -= recordList.size();
                        int appended = 0;
                        for (int i = 0; i < recordList.size(); i++) {
                            RecordStore record = (RecordStore) recordList.get(i);
                            String pageText = buildMessageMarkup(null, record, userId, listener);
                            if (pageText != null && pageText.length() > 0) {
                                if (sb.length() > 0) {
                                    sb.append("[!page!]");
                                }
                                sb.append(pageText);
                                appended++;
                            }
                        }
                        this.totalCount = flowSize;
                        this.loadedCount += appended;
                        // New pages go in at index 0, above those already shown. focusedIndex
                        // points at the last of them, so the next layout scrolls that page to the
                        // top. When no page was built, hasMore is cleared.
                        if (appended > 0) {
                            String itemSource = String.format("%s::%s", formId, viewId);
                            Page[] loadedPages = Page.parsePages(itemSource, sb.toString());
                            pages.insertItems(loadedPages, 0);
                            this.needsLayout = true;
                            this.focusedIndex = appended - 1;
                            this.lastScrollTime = System.currentTimeMillis();
                        } else {
                            this.hasMore = false;
                        }
                    }
                }
                invalidate();
                isHandled = true;
            } else if (msg.what == 10004) {
                // Each text field of the copied action is passed through translate, and
                // initAttributes is called on the copy before the tag is examined.
                ActionItem subItem = (ActionItem) msg.obj;
                if (subItem != null) {
                    ActionItem action = subItem.copy();
                    action.id = this.translate(action.id);
                    action.tag = this.translate(action.tag);
                    action.value = this.translate(action.value);
                    action.target = this.translate(action.target);
                    action.extra = this.translate(action.extra);
                    action.label = this.translate(action.label);
                    action.attrText = this.translate(action.attrText);
                    action.initAttributes();
                    Log.w(this.getClass().getSimpleName(), String.format("%s.action: %s", "FlowView", action.tag));
                    // view.set.page replaces the pages with markup parsed from target and
                    // remeasures them. This check stands apart from the if/else chain below, so
                    // the same action is also tested against that chain.
                    if (action.tag.equalsIgnoreCase("view.set.page")) {
                        String newCfg = action.target;
                        String pageSource = String.format("%s::%s", formId, viewId);
                        Page[] replaceItems = Page.parsePages(pageSource, newCfg);
                        if (replaceItems != null) {
                            synchronized (lock) {
                                pages.replaceItems(replaceItems);
                                Rect rect = new Rect();
                                pages.measureAll(paint, rect);
                                contentWidth = rect.width();
                                contentHeight = rect.height();
                                needsLayout = true;
                            }
                            invalidate();
                            isHandled = true;
                        }
                    }
                    // notify.ResourceDone rebuilds the message whose record file is named by the
                    // resource id in value. The rebuilt markup reflects the file now being
                    // present, and the parsed page is handed to replaceItems.
                    if (action.tag.equalsIgnoreCase("notify.ResourceDone")) {
                        synchronized (lock) {
                            long resId = ValueParser.parseLong(action.value, 0L);
                            long userId = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
                            String recordPath = String.format("%s/%d", AppClient.tempDir, userId);
                            String appName = getContext().getPackageName();
                            String recordFile = String.format("%s/msg_%d.dat", recordPath, resId);
                            RecordStore rsFlow = new RecordStore(recordFile, appName);
                            if (rsFlow.load()) {
                                String pageText = buildMessageMarkup(null, rsFlow, userId, listener);
                                if (pageText != null && pageText.length() > 0) {
                                    String pageSource = String.format("%s::%s", formId, viewId);
                                    Page[] pageArray = Page.parsePages(pageSource, pageText);
                                    pages.replaceItems(pageArray);
                                    needsLayout = true;
                                }
                            }
                        }
                        invalidate();
                        isHandled = true;
                    } else if (action.matchesTag("notify.ChatChanged")) {
                        String chatIdStr = action.value;
                        long userId = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
                        String recordPath = String.format("%s/%d", AppClient.tempDir, userId);
                        String appName = getContext().getPackageName();
                        String flowPath = String.format("%s/chat_%s.dat", recordPath, chatIdStr);
                        RecordStore rsFlow = new RecordStore(flowPath, appName);
                        if (rsFlow.load()) {
                            rsFlow.put("NewMsgsCount", "0");
                            rsFlow.save();
                        }
                        String flowIds = rsFlow.getValue("msgs");
                        String sendingIds = rsFlow.getValue("sending");
                        synchronized (lock) {
                            StringBuilder sb = new StringBuilder(32768);
                            String[] flowIdList = TextUtils.splitByString(flowIds, ",");
                            int startFlow = 0;
                            boolean hasMissing = false;
                            if (flowIdList != null) {
                                int flowSize = flowIdList.length;
                                int pageSize = pages.getItemCount();
                                if (pageSize > 0) {
                                    for (int i = pageSize - 1; i >= 0; i--) {
                                        Page page = pages.getItem(i);
                                        if (page != null) {
                                            int itemFlow = ValueParser.parseInt(page.getPageId(), 0);
                                            if (itemFlow > 0) {
                                                startFlow = itemFlow;
                                                break;
                                            }
                                        }
                                    }
                                }
                                ArrayList recordList = new ArrayList(this.pageSize);
                                // The walk stops at the first loaded record at or below startFlow
                                // and sets hasMissing. If that never happens, because every
                                // scanned record is newer or the batch filled first, the existing
                                // pages are cleared and only the new batch is shown.
                                for (int i = flowSize - 1; i >= 0; i--) {
                                    String id = flowIdList[i];
                                    String recordFileName = String.format("%s/msg_%s.dat", recordPath, id);
                                    RecordStore record = new RecordStore(recordFileName, appName);
                                    if (record.load()) {
                                        int itemFlow = ValueParser.parseIntValue(record.getValue("flow"));
                                        if (itemFlow > startFlow) {
                                            recordList.add(0, record);
                                            if (recordList.size() >= this.pageSize) {
                                                break;
                                            }
                                        } else {
                                            hasMissing = true;
                                            break;
                                        }
                                    }
                                }
                                int appended = 0;
                                for (int i = 0; i < recordList.size(); i++) {
                                    RecordStore record = (RecordStore) recordList.get(i);
                                    String pageText = buildMessageMarkup(null, record, userId, listener);
                                    if (pageText != null && pageText.length() > 0) {
                                        if (sb.length() > 0) {
                                            sb.append("[!page!]");
                                        }
                                        sb.append(pageText);
                                        appended++;
                                    }
                                }
                                if (!hasMissing) {
                                    pages.clearItems();
                                }
                                String itemSource = String.format("%s::%s", formId, viewId);
                                Page[] loadedPages = Page.parsePages(itemSource, sb.toString());
                                pages.appendItems(loadedPages);
                                this.needsLayout = true;
                                // When any page was added, the pages with id -1 are removed and
                                // rebuilt from the chat's sending list after the delivered ones,
                                // so they stay at the bottom. Focus then moves to the final page.
                                if (loadedPages != null && loadedPages.length > 0) {
                                    sb.setLength(0);
                                    pages.removeItems("-1");
                                    String[] list = TextUtils.splitByString(sendingIds, ",");
                                    if (list != null) {
                                        for (int i = 0; i < list.length; i++) {
                                            String id = list[i];
                                            // Sending-list records are kept under
                                            // recordPath/sending/msg_<id>.dat, apart from
                                            // delivered records, and are built with page id -1.
                                            String sendingPath = String.format("%s/%s/msg_%s.dat", recordPath, "sending", id);
                                            RecordStore record = new RecordStore(sendingPath, appName);
                                            if (record.load()) {
                                                String pageText = buildMessageMarkup("-1", record, userId, listener);
                                                if (pageText != null && pageText.length() > 0) {
                                                    if (sb.length() > 0) {
                                                        sb.append("[!page!]");
                                                    }
                                                    sb.append(pageText);
                                                }
                                            }
                                        }
                                        String pageSource = String.format("%s::%s", formId, viewId);
                                        Page[] pageArray = Page.parsePages(pageSource, sb.toString());
                                        pages.appendItems(pageArray);
                                    }
                                    this.focusedIndex = pages.getItemCount() - 1;
                                    this.lastScrollTime = System.currentTimeMillis();
                                    this.hasMore = appended > 0;
                                    this.totalCount = flowSize;
                                    this.loadedCount += appended;
                                }
                            }
                        }
                        invalidate();
                        isHandled = true;
                    } else if (action.matchesTag("notify.ChatInitialize")) {
                        // notify.ChatInitialize empties the view and loads the chat named in
                        // value. It resets chatId and lastLoadedIndex, clears the new-message
                        // count, and builds the last min(count, pageSize) ids oldest first. For
                        // example, with 120 ids, those at positions 70 to 119 are loaded.
                        synchronized (lock) {
                            this.setContent("");
                            String chatIdStr = action.value;
                            if (chatIdStr != null && chatIdStr.length() > 0) {
                                chatId = ValueParser.parseLong(chatIdStr, 0);
                                lastLoadedIndex = -1;
                                long userId = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
                                String chatPath = String.format("%s/%d", AppClient.tempDir, userId);
                                String flowPath = String.format("%s/chat_%s.dat", chatPath, chatIdStr);
                                String appName = getContext().getPackageName();
                                RecordStore rsFlow = new RecordStore(flowPath, appName);
                                if (rsFlow.load()) {
                                    rsFlow.put("NewMsgsCount", "0");
                                    rsFlow.save();
                                }
                                String flowIds = rsFlow.getValue("msgs");
                                String sendingIds = rsFlow.getValue("sending");
                                StringBuilder sb = new StringBuilder(32768);
                                String[] flowIdList = TextUtils.splitByString(flowIds, ",");
                                if (flowIdList != null) {
                                    int flowSize = flowIdList.length;
                                    int total = Math.min(flowSize, pageSize);
                                    int startIndex = flowSize - total;
                                    int appended = 0;
                                    for (int i = 0; i < total; i++) {
                                        String checkFlow = flowIdList[startIndex + i];
                                        String recordFile = String.format("%s/msg_%s.dat", chatPath, checkFlow);
                                        RecordStore record = new RecordStore(recordFile, appName);
                                        if (record.load()) {
                                            String pageText = buildMessageMarkup(null, record, userId, listener);
                                            if (pageText != null && pageText.length() > 0) {
                                                if (sb.length() > 0) {
                                                    sb.append("[!page!]");
                                                }
                                                sb.append(pageText);
                                                appended++;
                                            }
                                        }
                                    }
                                    // setContent replaces the pages and zeroes the counters, which
                                    // is why loadedCount is assigned afterwards rather than added
                                    // to.
                                    this.setContent(sb.toString());
                                    sb.setLength(0);
                                    // Sending-list pages are added after setContent so they follow
                                    // the loaded messages, and focus goes to the last page.
                                    pages.removeItems("-1");
                                    String[] list = TextUtils.splitByString(sendingIds, ",");
                                    if (list != null) {
                                        for (int i = 0; i < list.length; i++) {
                                            String id = list[i];
                                            String sendingFile = String.format("%s/%s/msg_%s.dat", chatPath, "sending", id);
                                            RecordStore record = new RecordStore(sendingFile, appName);
                                            if (record.load()) {
                                                String pageText = buildMessageMarkup("-1", record, userId, listener);
                                                if (pageText != null && pageText.length() > 0) {
                                                    if (sb.length() > 0) {
                                                        sb.append("[!page!]");
                                                    }
                                                    sb.append(pageText);
                                                }
                                            }
                                        }
                                        String pageSource = String.format("%s::%s", formId, viewId);
                                        Page[] pageArray = Page.parsePages(pageSource, sb.toString());
                                        pages.appendItems(pageArray);
                                    }
                                    this.focusedIndex = pages.getItemCount() - 1;
                                    this.lastScrollTime = System.currentTimeMillis();
                                    this.hasMore = appended > 0;
                                    this.totalCount = flowSize;
                                    this.loadedCount = appended;
                                }
                            }
                        }
                        invalidate();
                        isHandled = true;
                    } else if (action.matchesTag("notify.ShowSendingMessage")) {
                        String chatIdStr = action.value;
                        long userId = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
                        String chatPath = String.format("%s/%d", AppClient.tempDir, userId);
                        String appName = getContext().getPackageName();
                        String recordFile = String.format("%s/chat_%s.dat", chatPath, chatIdStr);
                        RecordStore rsChat = new RecordStore(recordFile, appName);
                        rsChat.load();
                        String sendingIds = rsChat.getValue("sending");
                        synchronized (lock) {
                            StringBuilder sb = new StringBuilder(32768);
                            sb.setLength(0);
                            pages.removeItems("-1");
                            String[] list = TextUtils.splitByString(sendingIds, ",");
                            if (list != null) {
                                for (int i = 0; i < list.length; i++) {
                                    String id = list[i];
                                    String sendingFile = String.format("%s/%s/msg_%s.dat", chatPath, "sending", id);
                                    RecordStore record = new RecordStore(sendingFile, appName);
                                    if (record.load()) {
                                        String pageText = buildMessageMarkup("-1", record, userId, listener);
                                        if (pageText != null && pageText.length() > 0) {
                                            if (sb.length() > 0) {
                                                sb.append("[!page!]");
                                            }
                                            sb.append(pageText);
                                        }
                                    }
                                }
                            }
                            String pageSource = String.format("%s::%s", formId, viewId);
                            Page[] pageArray = Page.parsePages(pageSource, sb.toString());
                            pages.appendItems(pageArray);
                            this.needsLayout = true;
                            this.focusedIndex = pages.getItemCount() - 1;
                            this.lastScrollTime = System.currentTimeMillis();
                        }
                        invalidate();
                        isHandled = true;
                    } else if (action.tag.equalsIgnoreCase("view.initialize")) {
                        String newContent = action.target;
                        if (action.value != null && action.value.trim().length() > 0) {
                            newContent = AppClient.getValue(action.value.trim());
                        }
                        synchronized (lock) {
                            this.setContent(newContent);
                        }
                        this.invalidate();
                        isHandled = true;
                    } else {
                        if (this.exMessageHandler != null) {
                            this.exMessageHandler.enqueue(30, action, 0L);
                        }
                    }
                }
            } else {
                // Codes this view does not handle are forwarded and reported as unhandled.
                if (exMessageHandler != null) {
                    exMessageHandler.enqueue(msg.what, msg.arg1, msg.arg2, msg.obj, 0L);
                    isHandled = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isHandled;
    }

    /**
     * Handles ExParentView, Action and ControlValue. For ExParentView, and for Action items whose
     * tag matches neither case, isHandled stays false, so the base class also receives the
     * property and its result is returned.
     */
    @Override
    public boolean setProperty(String name, Object value) {
        boolean isHandled = false;
        boolean result = false;
        if (name != null) {
            if (name.equalsIgnoreCase("ExParentView")) {
                synchronized (lock) {
                    parentView = (ViewGroup) value;
                }
            } else if (name.equalsIgnoreCase("Action")) {
                ActionItem item = (ActionItem) value;
                if (item != null) {
                    if (item.matchesTag("view.set.page")) {
                        String newCfg = item.target;//newCfg也是target
                        String itemSource = String.format("%s::%s", formId, viewId);
                        Page[] replaceItems = Page.parsePages(itemSource, newCfg);
                        if (replaceItems != null) {
                            synchronized (lock) {
                                pages.replaceItems(replaceItems);
                                Rect rect = new Rect();
                                pages.measureAll(paint, rect);
                                contentWidth = rect.width();
                                contentHeight = rect.height();
                                needsLayout = true;
                            }
                        }
                        isHandled = true;
                        invalidate();
                    } else if (item.matchesTag("view.initialize")) {
                        String subItem_tag_ref = item.target;
                        String newContent = subItem_tag_ref;
                        if (item.value != null && item.value.trim().length() > 0) {
                            newContent = AppClient.getValue(item.value.trim());
                        }
                        synchronized (lock) {
                            this.setContent(newContent);
                        }
                        isHandled = true;
                        invalidate();
                    }
                }
            } else if (name.equalsIgnoreCase("ControlValue")) {
                isHandled = true;
                if (value != null && value instanceof NamedValue) {
                    NamedValue data = (NamedValue) value;
                    // Keys starting with #action# become an action message: #action#form1#btn
                    // gives target form1 and element btn, and without a second # the whole rest is
                    // the target. It is posted as code 10004 and handled later, so the result is
                    // false.
                    if (data.key.startsWith("#action#")) {
                        String actionDest = data.key.substring(8);
                        int dest_ps = actionDest.lastIndexOf('#');
                        String targetId = actionDest;
                        String targetElement = null;
                        if (dest_ps >= 0) {
                            targetId = actionDest.substring(0, dest_ps);
                            targetElement = actionDest.substring(dest_ps + 1, actionDest.length());
                        }
                        this.postSimpleMessage(10004, new ActionItem("", targetId, targetElement, data.value), 0L);
                        result = false;
                    } else {
                        // Other keys address an element as [pageId::]itemId[#property], with the
                        // property defaulting to value. For example, 12::name#text sets text on
                        // element name of a page matching 12. Only the first matching element
                        // across the pages gets the value, and the result tells whether one was
                        // found.
                        String ov_name = data.key;
                        String check_string = null;
                        String[] ov_subItems = TextUtils.splitByString(data.key, "::");
                        if (ov_subItems != null && ov_subItems.length == 2) {
                            check_string = ov_subItems[0];
                            ov_name = ov_subItems[1];
                        }
                        String prop_name = "value";
                        int propertyStart = ov_name.lastIndexOf('#');
                        String itemId = ov_name;
                        if (propertyStart >= 0) {
                            itemId = ov_name.substring(0, propertyStart);
                            prop_name = ov_name.substring(propertyStart + 1, ov_name.length());
                        }
                        synchronized (lock) {
                            int count = pages.getItemCount();
                            for (int i = 0; i < count; i++) {
                                Page page = pages.getItem(i);
                                if (check_string != null) {
                                    if (page.matchesPageId(check_string)) {
                                        ViewElement element = page.findElement(itemId);
                                        if (element != null) {
                                            element.handleAction(prop_name, data.value);
                                            result = true;
                                            break;
                                        }
                                    }
                                } else {
                                    ViewElement element = page.findElement(itemId);
                                    if (element != null) {
                                        element.handleAction(prop_name, data.value);
                                        result = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isHandled ? result : super.setProperty(name, value);
    }

    /**
     * Replaces all pages with ones parsed from the markup, flags a layout and zeroes totalCount
     * and loadedCount. It does not take lock itself; the callers here hold it. Returns false if
     * parsing throws.
     */
    public boolean setContent(String content) {
        boolean result = true;
        try {
            String pageSource = String.format("%s::%s", formId, viewId);
            pages.setContent(pageSource, content);
            needsLayout = true;
            totalCount = 0;
            loadedCount = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Trims the text and sends it with Form.TranslateString through the main logic's sender, keyed
     * by this form, and uses the first response value. Without a sender or a response, the trimmed
     * text is returned; null and empty input come back unchanged.
     */
    protected String translate(String text) {
        String result = text;
        if (text != null && text.length() != 0) {
            result = text.trim();
            RequestSender client = AppClient.mainLogic.getSender();
            if (client != null) {
                NamedValue arg = new NamedValue(formId, result);
                Result rs = client.send("Form.TranslateString", 0, 0L, arg, 0L, null);
                if (rs != null && rs.response != null) {
                    result = (String) rs.response.getAt(0);
                }
            }
        }
        return result;
    }

    /**
     * Controls are laid out in onDraw through layoutHelper, so nothing is done here.
     */
    @Override
    protected void onLayoutViews() {}

    /**
     * Draws the background; then, under the lock, runs any pending layout pass and draws the
     * visible pages and the scroll bar. Afterwards it advances a fling from a snapshot of the
     * scroll state, and it requests another frame while the bar is shown or a fling is moving.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.save();
            int vw = getWidth();
            int vh = getHeight();
            // Keeps width and height in step with the real view size, because clampScroll and the
            // layout pass read them.
            boolean sizeChanged = (vw != width || vh != height);
            if (sizeChanged) {
                width = vw;
                height = vh;
            }
            canvas.clipRect(0, 0, vw, vh);
            if (bkFace != null) {
                borderPaint.setColor(bkColor);
                bkFace.draw(canvas, 0.0f, 0.0f, vw, vh, bkBorder, borderPaint);
            } else {
                canvas.drawColor(bkColor);
            }
            boolean needsInvalidate = false;
            this.items.clear();
            synchronized (lock) {
                // The vertical gap between pages comes from margin.offset.pointY; with no margin
                // it is 0.
                int pageSpacing = 0;
                if (margin != null) {
                    pageSpacing = margin.offset.pointY;
                }
                float scaleX = pages.getScaleX();
                float scaleY = pages.getScaleY();
                // The start offsets are read before the layout pass. Pages in this frame are
                // therefore drawn at the previous scroll position, and any change made by the
                // layout shows from the next frame.
                int startX = this.scrollX;
                int startY = this.scrollY;
                // The layout pass remeasures the pages with the view size and margin, then sums
                // visible page heights plus gaps into contentHeight. At focusedIndex, scrollY
                // becomes minus the running top value minus margin.top; for a later page, that
                // value is the sum of the heights and gaps above it. Example: heights 100, 200 and
                // 150, gap 10 and focus 2 give a top of 320 and content of 480 plus the vertical
                // margin. The offset is then clamped and the controls are rebuilt.
                if (this.needsLayout) {
                    int pageHeight = 0;
                    int scrollPageTop = startY;
                    pages.setScrollX(vw);
                    pages.setScrollY(vh);
                    pages.setPadding(margin);
                    Rect rect = new Rect();
                    pages.measureAll(paint, rect);
                    contentWidth = rect.width();
                    contentHeight = pageHeight;
                    int pageCount = pages.getItemCount();
                    for (int i = 0; i < pageCount; i++) {
                        Page page = pages.getItem(i);
                        if (page.isVisible()) {
                            int page_item_height = page.getContentHeight();
                            if (focusedIndex == i) {
                                scrollY = -scrollPageTop;
                                if (margin != null) {
                                    this.scrollY = this.scrollY - margin.top;
                                }
                            }
                            pageHeight += page_item_height + pageSpacing;
                            scrollPageTop = pageHeight;
                        }
                    }
                    contentHeight = pageHeight;
                    if (margin != null) {
                        contentHeight += margin.getVertical();
                    }
                    clampScroll();
                    layoutHelper.buildControls(pages, parentView, getContext(), callback, messageHandler, vw, vh, screenRect.left, screenRect.top);
                    this.needsLayout = false;
                }
                Rect viewRect = new Rect(0, 0, vw, vh);
                int pageCount = pages.getItemCount();
                // Every visible page advances startY and records its offset, but only pages that
                // intersect the view are drawn.
                for (int i = 0; i < pageCount; i++) {
                    Page page = pages.getItem(i);
                    if (page.isVisible()) {
                        int pageWidth = page.getContentWidth();
                        int pageHeight = page.getContentHeight();
                        Rect pageRect = new Rect(startX, startY, startX + pageWidth, startY + pageHeight);
                        if (Rect.intersects(viewRect, pageRect)) {
                            page.draw(canvas, startX, startY, scaleX, scaleY, paint, this.borderPaint);
                        }
                        page.setOffsetX(startX);
                        page.setOffsetY(startY);
                        startY += pageHeight + pageSpacing;
                    }
                }
                // The drag indicator is an icon box twice the NORMAL text size wide, centred
                // horizontally, starting half a text height below the top.
                if (dragState == DragState.DRAG_TOP) {
                    int _icon_height = (int) UiStyle.textSizeFor(TextSize.NORMAL);
                    int _icon_width = _icon_height * 2;
                    int _xc = vw / 2;
                    int _yc = _icon_height / 2;
                    downloadIcon.draw(canvas, _xc - _icon_width / 2, _yc, _icon_width, _icon_width, 1.0f, 1.0f, null, null);
                }
                // The scroll bar is shown for 3000 ms after lastScrollTime. It is opaque for the
                // first 1500 ms, then its alpha falls linearly, giving 128 at 2250 ms and 0 at
                // 3000 ms, when lastScrollTime is cleared. It sits at the right edge, 0.3 NORMAL
                // text sizes wide and the view height minus 2 long.
                if (this.lastScrollTime != 0) {
                    long sync_timeout = 3000;
                    long sync_gap_time = System.currentTimeMillis() - this.lastScrollTime;
                    int bar_size = (int) (UiStyle.textSizeFor(TextSize.NORMAL) * 0.3f);
                    int bar_radius = bar_size / 2 + 1;
                    int bar_length = vh - 2;
                    int bar_offset = vw - bar_size - 1;
                    RectF bar = new RectF(bar_offset, 1, bar_size + bar_offset, 1 + bar_length);
                    int alpha = 0xff;
                    // fade out during the second half of the display time
                    if (sync_gap_time > 1500) {
                        alpha = (int) (255L - (sync_gap_time - 1500) * 255L / 1500);
                    }
                    if (alpha < 1) {
                        alpha = 0;
                    }
                    this.borderPaint.setColor(UiStyle.defaultStyle.scrollLineBk);
                    this.borderPaint.setAlpha(alpha);
                    canvas.drawRoundRect(bar, bar_radius, bar_radius, this.borderPaint);
                    this.paint.setStrokeWidth(0);
                    this.paint.setColor(UiStyle.defaultStyle.frameColor);
                    this.paint.setAlpha(alpha);
                    canvas.drawRoundRect(bar, bar_radius, bar_radius, this.paint);
                    // The thumb shows the visible fraction of the content. With a view of 800,
                    // content of 3200 and scrollY of -1600, the track is 798 long, the thumb
                    // starts at 399 and is 199.5 long. A positive scrollY gives a negative top,
                    // which is cut to 0 and shortens the thumb.
                    float bar_top = bar_length * ((-this.scrollY - 0.0f) / this.contentHeight);
                    float bar_granted_length = (vh - 0.0f - 0.0f) / this.contentHeight * bar_length;
                    if (bar_top < 0) {
                        bar_granted_length += bar_top;
                        bar_top = 0;
                    }
                    bar.left += 1.0f;
                    bar.right -= 1.0f;
                    bar.top = bar_top + 1;
                    bar.bottom = bar_granted_length + bar.top;
                    this.borderPaint.setColor(UiStyle.defaultStyle.scrollLineFace);
                    this.borderPaint.setAlpha(alpha);
                    canvas.drawRoundRect(bar, bar_radius, bar_radius, this.borderPaint);
                    this.paint.setColor(UiStyle.defaultStyle.frameColor);
                    this.paint.setAlpha(alpha);
                    canvas.drawRoundRect(bar, bar_radius, bar_radius, this.paint);
                    // The alpha is reset so later drawing with these shared paints is not faded.
                    this.borderPaint.setAlpha(255);
                    this.paint.setAlpha(255);
                    if (sync_gap_time >= sync_timeout) {
                        this.lastScrollTime = 0;
                    }
                    needsInvalidate = true;
                }
            }
            canvas.restore();
            // The fling state is copied under the lock, advanced outside it and written back under
            // the lock.
            boolean isFlingingSnapshot = false;
            int scrollXSnapshot = 0;
            int scrollYSnapshot = 0;
            int flingXSnapshot = 0;
            int flingYSnapshot = 0;
            synchronized (lock) {
                isFlingingSnapshot = (this.isFlinging) && (this.flingX != 0 || this.flingY != 0);
                scrollXSnapshot = this.scrollX;
                scrollYSnapshot = this.scrollY;
                flingXSnapshot = this.flingX;
                flingYSnapshot = this.flingY;
            }
            // Only one axis moves per frame, with X first. The velocity is added to the offset,
            // then shrinks to 85% with truncation and is dropped once below 2: 40 is followed by
            // 34, 28, 23, 19 and so on.
            if (isFlingingSnapshot) {
                if (flingXSnapshot != 0) {
                    scrollXSnapshot += flingXSnapshot;
                    flingXSnapshot = (int) (flingXSnapshot * 0.85f);
                    if (Math.abs(flingXSnapshot) < 2) {
                        flingXSnapshot = 0;
                    }
                    needsInvalidate = true;
                } else if (flingYSnapshot != 0) {
                    scrollYSnapshot += flingYSnapshot;
                    flingYSnapshot = (int) (flingYSnapshot * 0.85f);
                    if (Math.abs(flingYSnapshot) < 2) {
                        flingYSnapshot = 0;
                    }
                    needsInvalidate = true;
                }
                synchronized (lock) {
                    this.scrollX = scrollXSnapshot;
                    this.scrollY = scrollYSnapshot;
                    // Hitting a content edge stops the fling; while it still moves, lastScrollTime
                    // is refreshed so the bar stays visible.
                    if (clampScroll()) {
                        needsInvalidate = true;
                        flingXSnapshot = 0;
                        flingYSnapshot = 0;
                    }
                    if (flingXSnapshot != 0 || flingYSnapshot != 0) {
                        this.lastScrollTime = System.currentTimeMillis();
                    }
                    this.flingX = flingXSnapshot;
                    this.flingY = flingYSnapshot;
                }
            }
            if (needsInvalidate) {
                invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The sizes from the measure specs are used as they are. When either is zero, the pages are
     * measured under the lock, with the screen width used for a zero width. The missing dimension
     * then becomes the content size capped at the screen size, and a height that is still zero is
     * logged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (measuredWidth <= 0 || specHeight <= 0) {
            synchronized (lock) {
                pages.setScrollX(measuredWidth <= 0 ? UiStyle.screenWidth : measuredWidth);
                pages.setScrollY(specHeight);
                pages.setPadding(margin);
                Rect rect = new Rect();
                pages.measureAll(paint, rect);
                contentWidth = rect.width();
                contentHeight = rect.height();
                if (measuredWidth <= 0) {
                    measuredWidth = Math.min(contentWidth, UiStyle.screenWidth);
                }
                if (specHeight <= 0) {
                    specHeight = Math.min(contentHeight, UiStyle.screenHeight);
                }
                if (specHeight <= 0) {
                    Log.e("ChartView.onMeasure", String.format("heightSize = %d", new Object[]{
                        Integer.valueOf(specHeight)
                    }));
                }
            }
        }
        setMeasuredDimension(measuredWidth, specHeight);
    }
}
