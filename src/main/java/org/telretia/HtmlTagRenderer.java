/*
 * Decorates txtmark's HTML output: each opening tag overridden here is written from AttributeStore
 * attributes when the store has an entry for that tag name, and is otherwise left to the default
 * decorator. writeTag returns whether it wrote the tag, and every override uses that result to
 * choose. Headline, list item, link and image tags are written without the closing '>', so the
 * rest of the tag can be appended after the call. The horizontal rule closes itself with '/>'.
 */
package org.telretia;

import java.util.Map;

public class HtmlTagRenderer extends com.github.rjeschke.txtmark.DefaultDecorator {

    /**
     * Looked up by tag name for every overridden opening tag; an entry with no keys still produces
     * a bare tag and counts as written.
     */
    private AttributeStore attributes;

    public HtmlTagRenderer() {
        this.attributes = new AttributeStore();
    }


    private boolean writeTag(StringBuilder out, String tag) {
        return writeTag(out, tag, true);
    }

    /**
     * Writes '<', the tag, and each key as key="value" followed by a space, in the map's iteration
     * order, then '>' only when isClosed is true. For "p" mapped to {class=x} the output is <p
     * class="x" >.
     */
    private boolean writeTag(StringBuilder out, String tag, boolean isClosed) {
        Map<String, String> tagAttributes = this.attributes.getAttributes(tag);
        if (tagAttributes != null) {
            out.append("<").append(tag);
            for (String key : tagAttributes.keySet()) {
                String value = tagAttributes.get(key);
                out.append(" ").append(key).append("=\"").append(value).append("\"").append(" ");
            }
            if (isClosed) out.append(">");


            return true;
        }
        return false;
    }


    @Override
    public void openParagraph(StringBuilder out) {

        if (!writeTag(out, "p")) super.openParagraph(out);
    }

    @Override
    public void openBlockquote(StringBuilder out) {
        if (!writeTag(out, "blockquote")) super.openBlockquote(out);
    }

    @Override
    public void openCodeBlock(StringBuilder out) {
        if (!writeTag(out, "pre")) super.openCodeBlock(out);
    }

    @Override
    public void openCodeSpan(StringBuilder out) {
        if (!writeTag(out, "code")) super.openCodeSpan(out);
    }

    @Override
    public void openHeadline(StringBuilder out, int level) {
        // The tag key is built from the level, so level 2 looks up "h2".
        if (!writeTag(out, "h" + level, false)) super.openHeadline(out, level);
    }

    @Override
    public void openStrong(StringBuilder out) {
        if (!writeTag(out, "strong")) super.openStrong(out);
    }

    @Override
    public void openStrike(StringBuilder out) {
        if (!writeTag(out, "s")) super.openStrike(out);
    }

    @Override
    public void openEmphasis(StringBuilder out) {
        if (!writeTag(out, "em")) super.openEmphasis(out);
    }

    @Override
    public void openSuper(StringBuilder out) {
        if (!writeTag(out, "super")) super.openSuper(out);
    }

    @Override
    public void openOrderedList(StringBuilder out) {
        if (!writeTag(out, "ol")) super.openOrderedList(out);
    }

    @Override
    public void openUnorderedList(StringBuilder out) {
        if (!writeTag(out, "ul")) super.openUnorderedList(out);
    }

    @Override
    public void openListItem(StringBuilder out) {
        if (!writeTag(out, "li", false)) super.openListItem(out);
    }

    @Override
    public void horizontalRuler(StringBuilder out) {

        if (writeTag(out, "hr", false)) out.append("/>");
        else super.horizontalRuler(out);
    }

    @Override
    public void openLink(StringBuilder out) {
        if (!writeTag(out, "a", false)) super.openLink(out);
    }

    @Override
    public void openImage(StringBuilder out) {
        if (!writeTag(out, "img", false)) super.openImage(out);
    }
}
