/*
 * Converts Markdown to HTML with txtmark, using the extended profile, the yUML, web-sequence and
 * include plugins, newlines turned into <br>, an HtmlTagRenderer that decorates element tags and
 * markdown4j's code block emitter.
 */
package org.telretia;

import com.github.rjeschke.txtmark.Configuration;
import com.github.rjeschke.txtmark.Processor;
import org.markdown4j.CodeBlockEmitter;
import org.markdown4j.IncludePlugin;
import org.markdown4j.WebSequencePlugin;
import org.markdown4j.YumlPlugin;

import java.io.IOException;

public class HtmlConverter {

    private Configuration.Builder markdownParser;
    private HtmlTagRenderer htmlRenderer;

    public HtmlConverter() {
        this.markdownParser = this.createParser();
    }

    private Configuration.Builder createParser() {
        // createParser also assigns htmlRenderer, so the decorator exists as soon as the
        // constructor returns.
        this.htmlRenderer = new HtmlTagRenderer();
        return Configuration.builder().forceExtentedProfile().registerPlugins(new YumlPlugin(), new WebSequencePlugin(), new IncludePlugin()).convertNewline2Br().setDecorator(htmlRenderer).setCodeBlockEmitter(new CodeBlockEmitter());

    }

    public String toHtml(String markdown) throws IOException {
        // A new Configuration is built from the same builder on every call, and all of them share
        // the one decorator.
        return Processor.process(markdown, this.markdownParser.build());

    }
}
