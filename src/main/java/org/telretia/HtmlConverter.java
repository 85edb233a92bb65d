package org.telretia;

import com.a.a.a.n;

public class HtmlConverter {

    private com.a.a.a.d.a_2 markdownParser;
    private HtmlTagRenderer htmlRenderer;

    public HtmlConverter() {
        this.markdownParser = this.createParser();
    }

    /**
     * This also assigns htmlRenderer, so that field is set only once the constructor has run.
     */
    private com.a.a.a.d.a_2 createParser() {
        this.htmlRenderer = new HtmlTagRenderer();
        return com.a.a.a.d.a().b().a(new PrimaryPlugin(), new SecondaryPlugin(), new TertiaryPlugin()).c().a(htmlRenderer).a(new ParserExtension());

    }

    /**
     * The parser built in the constructor is reused for every conversion.
     */
    public String toHtml(String markdown) {
        return n.a(markdown, this.markdownParser.d());

    }
}
