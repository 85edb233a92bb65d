/*
 * Replaces bracketed mentions starting with club or id with the bolded text after the first pipe,
 * for example [id1|Name] becomes <b>Name</b>; text outside mentions is copied unchanged.
 */
package com.vk.quiz.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionFormatter {
    static Pattern MENTION_PATTERN = Pattern.compile("\\[(club|id).*?\\]");

    public static String formatMentions(String string) {
        Matcher matcher = MENTION_PATTERN.matcher(string);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String matched = "";

            // A match without a pipe, such as [id5], or one of three characters or fewer, is
            // replaced by an empty string and disappears.
            if (matcher.group().length() > 3) {
                String[] groups = matcher.group().substring(1, matcher.group().length() - 1).split("\\|");

                if (groups.length > 1) {
                    matched = "<b>" + groups[1] + "</b>";
                }
            }
            // quoteReplacement keeps a $ or backslash in a name from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matched));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }
}
