// Stand-in for the host platform: a localized text, one value per language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class OrmLocaleValue {

    private final Map<String, String> values = new LinkedHashMap<>();

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        this.values.putAll(values);
    }

    /** The text of the current request's language. */
    public String getLocaleValue() {
        return values.get(RequestContext.get().getLang().toString());
    }

    public void setLocaleValue(String value) {
        values.put(RequestContext.get().getLang().toString(), value);
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
