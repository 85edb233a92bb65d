/*
 * Maps each tag name to its attribute map; getAttributes returns null for a tag without an entry,
 * and the map starts empty.
 */
package org.telretia;

import java.util.HashMap;
import java.util.Map;

public class AttributeStore {
    private Map<String, Map<String, String>> tags;

    public AttributeStore() {
        this.tags = new HashMap<String, Map<String, String>>();
    }

    public Map<String, String> getAttributes(String tag) {
        return tags.get(tag);
    }
}
