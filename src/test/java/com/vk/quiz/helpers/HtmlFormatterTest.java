package com.vk.quiz.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlFormatterTest {

    @Test
    public void rendersMarkdownBoldAndLineBreaks() {
        Spanned text = (Spanned) HtmlFormatter.getInstance().toHtml("You are out, **keep playing**\nfor coins");
        assertEquals("You are out, keep playing \nfor coins", text.toString());
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertTrue(spans.length == 1 && spans[0].getStyle() == Typeface.BOLD);
        assertEquals("keep playing", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }
}
