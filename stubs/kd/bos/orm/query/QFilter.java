// Stand-in for the host platform: a filter on one property. and/or join further filters to this
// one in place, grouped left to right: a.and(b).or(c) is (a and b) or c.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters in order, each as {"and" or "or", filter}. */
    public List<Object[]> getNests() {
        return nests;
    }
}
