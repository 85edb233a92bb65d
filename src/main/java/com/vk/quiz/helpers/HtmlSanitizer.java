package com.vk.quiz.helpers;

import android.os.Build;
import android.text.Html;

import com.vk.quiz.fragments.see.pages.chat.elements.CommentChat;

import java.util.regex.Matcher;

/**
 * Basic implementation to strip html tags
 */
public class HtmlSanitizer {

    /**
     * Removes html tags and convert special chars like &amp;
     */
    public static String stripHtml(String s)
    {
        if (s == null) return s;

        // Tags are removed before unescaping, so an escaped tag such as &lt;b&gt; survives as
        // literal text.
        String tagsRemoved = s.replaceAll("\\<[^>]*>", "");

        String unescapedTags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unescapedTags = Html.fromHtml(tagsRemoved, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            unescapedTags = Html.fromHtml(tagsRemoved).toString();
        }

        Matcher match = CommentChat.mentionPattern.matcher(unescapedTags);

        // Mentions are rewritten from groups 1 and 5 of CommentChat.mentionPattern.
        return match.replaceAll("[$1|$5]").trim();
    }
}
