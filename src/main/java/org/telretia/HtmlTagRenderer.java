package org.telretia;

import java.util.Map;

/**
 * Each override writes its own tag only when attributes are registered for that tag. Otherwise it
 * defers to the superclass method of the same name.
 */
public class HtmlTagRenderer extends com.a.a.a.f {

    private AttributeStore attributes;

    public HtmlTagRenderer() {
        this.attributes = new AttributeStore();
    }


    private boolean writeTag(StringBuilder out, String tag) {
        return writeTag(out, tag, true);
    }

    /**
     * Returns false and appends nothing when the store has no attributes for the tag. Otherwise it
     * writes the opening tag with each pair quoted, e.g. {class=x} gives '<p class="x" >'. With
     * isClosed false the final '>' is left off so the caller can finish the tag.
     */
    private boolean writeTag(StringBuilder out, String tag, boolean isClosed) {
        Map<String, String> tagAttributes = this.attributes.getAttributes(tag);
        if (tagAttributes != null) {
            out.append("<").append(tag);
            // Attributes appear in whatever order the map iterates.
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
    public void a(StringBuilder out) {

        if (!writeTag(out, "p")) super.a(out);
    }

    @Override
    public void c(StringBuilder out) {
        if (!writeTag(out, "blockquote")) super.c(out);
    }

    @Override
    public void e(StringBuilder out) {
        if (!writeTag(out, "pre")) super.e(out);
    }

    @Override
    public void g(StringBuilder out) {
        if (!writeTag(out, "code")) super.g(out);
    }

    @Override
    public void a(StringBuilder out, int level) {
        // The tag name is built from the level, so level 2 looks up "h2".
        if (!writeTag(out, "h" + level, false)) super.a(out, level);
    }

    @Override
    public void i(StringBuilder out) {
        if (!writeTag(out, "strong")) super.i(out);
    }

    @Override
    public void k(StringBuilder out) {
        if (!writeTag(out, "s")) super.k(out);
    }

    @Override
    public void m(StringBuilder out) {
        if (!writeTag(out, "em")) super.m(out);
    }

    @Override
    public void o(StringBuilder out) {
        if (!writeTag(out, "super")) super.o(out);
    }

    @Override
    public void q(StringBuilder out) {
        if (!writeTag(out, "ol")) super.q(out);
    }

    @Override
    public void s(StringBuilder out) {
        if (!writeTag(out, "ul")) super.s(out);
    }

    @Override
    public void u(StringBuilder out) {
        if (!writeTag(out, "li", false)) super.u(out);
    }

    @Override
    public void w(StringBuilder out) {

        // hr is written without '>' and then closed here as a self-closing tag.
        if (writeTag(out, "hr", false)) out.append("/>");
        else super.w(out);
    }

    @Override
    public void x(StringBuilder out) {
        if (!writeTag(out, "a", false)) super.x(out);
    }

    @Override
    public void y(StringBuilder out) {
        if (!writeTag(out, "img", false)) super.y(out);
    }
}
