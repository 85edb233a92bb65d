/*
 * Abstract renderer holding a text value; subclasses append their output to a given StringBuilder,
 * using a list of arguments and a map of options.
 */
package org.telretia;

import java.util.List;
import java.util.Map;

public abstract class BaseRenderer {


    protected String text;

    public BaseRenderer(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public abstract void render(StringBuilder out, List<String> arguments, Map<String, String> options);
}
