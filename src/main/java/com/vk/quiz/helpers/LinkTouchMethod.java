/*
 * Replaces the default link handling of a TextView. When a finger lifts, it finds the character
 * under the touch point and, if a URLSpan covers it, opens that URL in WebViewFragment. Every
 * other event, and any lift that misses a link, goes to LinkMovementMethod.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import ui.webview.WebViewFragment;

public class LinkTouchMethod extends LinkMovementMethod {
    private final Context context;

    public LinkTouchMethod(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            // Moves the point from view coordinates into layout coordinates by subtracting the
            // padding and adding the scroll, so the offset matches the text even in a scrolled
            // view.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical((int) y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length > 0) {
                String url = link[0].getURL();
                WebViewFragment.Companion.open(url);
                // Returns without calling super, so the span's own click handling does not run.
                return false;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
