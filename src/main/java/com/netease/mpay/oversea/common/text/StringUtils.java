/*
 * Text helpers. highlight builds a marked-up string that colors chosen substrings and can make
 * them clickable; isValidEmail hands mail checks to the safe-mail input page's rule.
 */
package com.netease.mpay.oversea.common.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.netease.mpay.oversea.securemail.SecurityMailInputFragment;

public class StringUtils {

    /**
     * Colors only, with no link, searching from the start of text; each parts[i] needs a matching
     * colors[i].
     */
    public static CharSequence highlight(String text, int[] colors, String[] parts) {
        return highlightSpan(text, colors, parts, 0, null);
    }

    /**
     * Colors each part (parts[i] in colors[i]) where it first occurs in text from index from on,
     * and makes it a link too when link is given. A part not in text throws
     * IndexOutOfBoundsException.
     */
    public static SpannableString highlightSpan(String text, int[] colors, String[] parts, int from, ClickableSpan link) {
        SpannableString span = new SpannableString(text);
        for (int i = 0; i < parts.length; i++) {
            // Every part is searched from the same from index, not from after the previous part,
            // so two equal parts both land on the same first match.
            int start = text.indexOf(parts[i], from);
            span.setSpan(new ForegroundColorSpan(colors[i]), start, start + parts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (link != null) {
                // CharacterStyle.wrap gives each part its own span object, because a span instance
                // set a second time on a SpannableString only moves; passing link directly would
                // leave it on the last part alone.
                span.setSpan(CharacterStyle.wrap(link), start, start + parts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    // The SDK's one mail address rule, the safe-mail pages'.
    public static boolean isValidEmail(String email) {
        return SecurityMailInputFragment.isValidEmail(email);
    }
}
