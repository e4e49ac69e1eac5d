/*
 * Turns emoji text codes in an edited text into inline images each time the text changes.
 * afterTextChanged strips every ImageSpan. Then, for each visible emoji, it looks for the emoji's
 * tag, label or alias and covers each match with an ImageSpan of the emoji's raw drawable. The
 * other two TextWatcher callbacks do nothing. Only spans change, so the typed characters stay as
 * they are.
 */
package common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

public class EmojiTextWatcher implements TextWatcher {
    private Context context = null;

    /**
     * The context supplies the resources and package name used to find each emoji's drawable, so
     * it must not be null.
     */
    public EmojiTextWatcher(Context context) {
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Kept across emojis; it is negative whenever a new emoji starts.
        int index = -1;
        String input = s.toString();
        if (input.equals("")) {
            s.clear();
        } else {
            // Old spans are removed first, so repeated edits do not stack images or leave images
            // over text that no longer matches.
            ImageSpan[] spans = s.getSpans(0, input.length(), ImageSpan.class);
            if (spans != null) {
                for (int i = 0; i < spans.length; i++) {
                    s.removeSpan(spans[i]);
                }
            }

            Resources res = context.getResources();
            String packageName = context.getPackageName();
            Drawable drawable;
            int emojiCount = Emoji.getVisibleCount();
            // Images are square, 1.3 times the NORMAL text size and truncated, e.g. 20 gives 26.
            int emojiSize = (int) (1.3f * UiStyle.textSizeFor(TextSize.NORMAL));
            for (int i = 0; i < emojiCount; ++i) {
                Emoji emoji = Emoji.emojis[i];
                // try the tag first, then the label, then the alias
                String label = emoji.tag;
                drawable = null;
                if (label != null && label.length() > 0) {
                    index = input.indexOf(label, 0);
                }
                if (index < 0) {
                    label = emoji.label;
                    if (label != null && label.length() > 0) {
                        index = input.indexOf(label, 0);
                    }
                    if (index < 0) {
                        label = emoji.alias;
                        if (label != null && label.length() > 0) {
                            index = input.indexOf(label, 0);
                        }
                    }
                }

                // Every match of the chosen label, from the first one on, gets its own span. E.g.
                // in "a:)b:)" with label ":)", spans cover 1 to 3 and 4 to 6, then the search from
                // 6 returns -1 and ends the loop.
                while (index >= 0) {
                    // The drawable is loaded once per emoji and only when that emoji has a match.
                    // If loading fails it stays null, so the load is retried at each match and
                    // that text stays plain.
                    if (drawable == null) {
                        try {
                            emoji.index = res.getIdentifier(
                                    emoji.resourceName, "raw", packageName);
                            drawable = res.getDrawable(emoji.index);
                            drawable.setBounds(0, 0, emojiSize, emojiSize);
                        } catch (Exception e) {
                            Log.w(getClass().getSimpleName(), e.getMessage());
                        }
                    }
                    if (drawable != null) {
                        ImageSpan span = new ImageSpan(drawable,
                                DynamicDrawableSpan.ALIGN_BOTTOM);
                        s.setSpan(span, index, index + label.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    index = input.indexOf(label, index + label.length());
                }
            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
