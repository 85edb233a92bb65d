/*
 * Singleton that turns text into a styled CharSequence. HtmlConverter produces HTML, the paragraph
 * tags and the last newline are removed, and Html.fromHtml parses what remains.
 */
package com.vk.quiz.helpers;

import android.text.Html;

import org.telretia.HtmlConverter;

import java.io.IOException;

public class HtmlFormatter {
    private static final HtmlFormatter INSTANCE = new HtmlFormatter();

    private HtmlConverter markdown;

    public static HtmlFormatter getInstance() {
        return INSTANCE;
    }

    private HtmlFormatter() {
        markdown = new HtmlConverter();
    }

    public CharSequence toHtml(String text) {
        String result;

        try {
            result = markdown.toHtml(text)
                    .replace("<p>", "")
                    .replace("</p>", "");

            // Drops everything from the last newline on, e.g. "a\nb\n" becomes "a\nb"; text with
            // no newline, or only one at index 0, is left as is.
            int lastNewLine = result.lastIndexOf("\n");
            if (lastNewLine > 0) {
                result = result.substring(0, lastNewLine);
            }

            return Html.fromHtml(result);
        } catch (IOException e) {
            e.printStackTrace();
            // On converter failure the raw text is returned unstyled.
            return text;
        }
    }
}
