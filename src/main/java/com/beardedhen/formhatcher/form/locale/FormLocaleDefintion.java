/*
 * Holds one locale's form text as read by the Simple XML framework: a required form version
 * attribute, optional option lists, a map of item ids to localized strings and a map of data field
 * names to guidance text. Each optional part stays null when the XML leaves it out, so callers of
 * these getters must check for null.
 */
package com.beardedhen.formhatcher.form.locale;

import com.beardedhen.formhatcher.db.OptionList;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class FormLocaleDefintion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = true)
    private String formVersion;

    @Attribute(required = false)
    private String noNamespaceSchemaLocation;

    @ElementList(inline = true, required = false)
    private List<OptionList> optionLists;

    /**
     * Read from a LocaleList element whose Item entries carry the key in an id attribute, with the
     * localized string as the entry's value.
     */
    @ElementMap(entry = "Item", key = "id", attribute = true, inline=false,
            required = false, name = "LocaleList")
    private Map<String, String> localeMap;

    @ElementMap(entry = "Guidance", key = "dataFieldName", attribute = true, inline=false,
            required = false, name = "GuidanceList")
    private Map<String, String> guidanceMap;

    public String getFormVersion() {
        return formVersion;
    }

    public List<OptionList> getOptionLists() {
        return optionLists;
    }

    public Map<String, String> getGuidanceMap() {
        return guidanceMap;
    }

    public Map<String, String> getLocaleMap() {
        if (null != localeMap) {
            return localeMap;
        }
        return null;
    }
}
