/*
 * Tests HRBaseServiceHelper's save, query, update, delete, data-set and load helpers against
 * test_item, whose ref field points to test_ref. Two references are saved before each test. Each
 * item name starts with a tag, and since JUnit builds a new instance for every test method the tag
 * is new each time. That is why mine() selects only the current test's items, while rows from
 * earlier runs stay in the table.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRBaseServiceHelperTest {

    private final HRBaseServiceHelper items = new HRBaseServiceHelper("test_item");
    /**
     * New per test instance, so name filters built on it see only the current test's items.
     */
    private final String tag = "t" + System.nanoTime();
    private long refA;
    private long refB;

    @BeforeEach
    void saveReferences() {
        HRBaseServiceHelper refs = new HRBaseServiceHelper("test_ref");
        DynamicObject a = refs.generateEmptyDynamicObject();
        a.set("number", "A");
        a.set("enable", "1");
        DynamicObject b = refs.generateEmptyDynamicObject();
        b.set("number", "B");
        b.set("enable", "0");
        // save returns the new ids in input order: A is enabled, B is not.
        Object[] ids = refs.save(new DynamicObject[] {a, b});
        refA = (Long) ids[0];
        refB = (Long) ids[1];
    }

    private DynamicObject item(String name, long qty, boolean active, long ref) {
        DynamicObject item = items.generateEmptyDynamicObject();
        item.set("name", tag + name);
        item.set("qty", qty);
        // birthday is qty seconds after the epoch, for example 3000 ms for qty 3.
        item.set("birthday", new Date(qty * 1000L));
        item.set("active", active);
        item.set("ref", ref);
        return item;
    }

    private QFilter mine() {
        return new QFilter("name", "like", tag + "%");
    }

    private List<String> names(DynamicObject[] objs) {
        List<String> names = new ArrayList<>();
        Arrays.stream(objs).forEach(obj -> names.add(obj.getString("name").substring(tag.length())));
        return names;
    }

    @Test
    void savesQueriesUpdatesAndDeletesThroughTheHelper() {
        DynamicObject first = item("x", 3, true, refA);
        // Attaches an empty lines collection to first; the row from
        // generateEmptyEntryDynamicObject has the same entry type.
        DynamicObjectCollection lines = items.generateEmptyEntryCollection(first, "lines");
        DynamicObject line = items.generateEmptyEntryDynamicObject("lines");
        line.set("sku", "S1");
        line.set("amount", 7L);
        lines.add(line);
        // saveOne returns the new id and also sets it as the object's primary key.
        long id = (Long) items.saveOne(first);
        assertEquals(id, first.getPkValue());
        Object[] ids = items.save(new DynamicObject[] {item("y", 1, false, refB), item("z", 2, true, refA)});
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(item("w", 4, false, refA));
        assertEquals(1, items.save(coll).length);
        // Saving an empty collection returns null, not an empty array.
        assertNull(items.save(new DynamicObjectCollection()));

        // Loading by id brings the entries and resolves ref to the referenced object.
        DynamicObject loaded = items.queryOne(id);
        assertEquals("S1", loaded.getDynamicObjectCollection("lines").get(0).getString("sku"));
        assertEquals("A", loaded.getDynamicObject("ref").getString("number"));
        // The entry row got its own id on save.
        assertTrue(line.getLong("id") != 0L);

        // Ascending qty gives y 1, z 2, x 3, w 4.
        assertEquals(Arrays.asList("y", "z", "x", "w"), names(items.query("name", new QFilter[] {mine()}, "qty")));
        assertEquals(Arrays.asList("w", "x"), names(items.query("name", new QFilter[] {mine()}, "qty desc", 2)));
        // With only filters, just the id comes back, so name reads as empty.
        DynamicObject onlyId = items.queryOne(new QFilter[] {new QFilter("id", "=", id)});
        assertEquals(id, onlyId.getLong("id"));
        assertEquals("", onlyId.getString("name"));
        // The original-array query keeps ref as a raw id and serves ref.number as a dotted field.
        DynamicObject[] rows = items.queryOriginalArray("name,ref,ref.number", new QFilter[] {mine(), new QFilter("qty", "=", 3L)});
        assertEquals(refA, rows[0].getLong("ref"));
        assertEquals("A", rows[0].getString("ref.number"));
        // No match gives an empty array here and null from queryOriginalOne.
        assertEquals(0, items.queryOriginalArray("name", new QFilter[] {new QFilter("name", "=", "none")}).length);
        assertNull(items.queryOriginalOne("name", new QFilter[] {new QFilter("name", "=", "none")}, "qty"));

        // Only qty is loaded, yet after updateDataOne the name and the line are still stored, so
        // the update leaves unloaded fields alone.
        DynamicObject partial = items.queryOne("qty", id);
        partial.set("qty", 30L);
        items.updateDataOne(partial);
        DynamicObject after = items.loadSingle(id);
        assertEquals(30L, after.getLong("qty"));
        assertEquals(tag + "x", after.getString("name"));
        assertEquals(1, after.getDynamicObjectCollection("lines").size());

        DynamicObject fresh = item("never", 9, true, refA);
        fresh.set("id", 42L);
        // updateDatas with an id that is not stored does not insert the row.
        items.updateDatas(new DynamicObject[] {fresh});
        assertFalse(items.isExists(42L));
        // updateOne returns the id of the updated row.
        assertEquals(id, items.updateOne(after));

        assertTrue(items.isExists(id));
        assertTrue(items.isExists(new QFilter("qty", "=", 30L)));
        // count takes the entity name explicitly: four tagged rows.
        assertEquals(4, items.count("test_item", new QFilter[] {mine()}));
        items.deleteOne(id);
        items.delete(new Object[] {ids[0]});
        // deleteOne and delete removed x and y, so the filter delete removes the other two and
        // returns that count.
        assertEquals(2, items.deleteByFilter(new QFilter[] {mine()}));
        assertEquals(0, items.count("test_item", new QFilter[] {mine()}));
    }

    @Test
    void dataSetsAndLoadsFollowTheFilters() {
        Object[] ids = items.save(new DynamicObject[] {item("a", 1, true, refA), item("b", 2, true, refA), item("c", 3, false, refB)});
        List<Object> seen = new ArrayList<>();
        // With no filter the data set covers rows from earlier runs too, hence containsAll rather
        // than equality.
        DataSet all = items.queryDataSet("k", "id,name");
        all.forEach(row -> seen.add(row.get(0)));
        all.close();
        assertTrue(seen.containsAll(Arrays.asList(ids)));
        DataSet ordered = items.queryDataSet("k", "name,qty", new QFilter[] {mine()}, "qty desc");
        // Descending qty puts c, with qty 3, first.
        Row top = ordered.iterator().next();
        assertEquals(3L, top.get("qty"));

        HRBaseServiceHelper query = new HRBaseServiceHelper("test_itemquery");
        List<Object> page = new ArrayList<>();
        // With qty ordering a, b, c, the call with the final arguments 1, 1 is expected to return
        // only b.
        query.queryMultiEntityDataSet("name", new QFilter[] {mine()}, "qty", true, 1, 1).forEach(row -> page.add(row.get(0)));
        assertEquals(Arrays.asList(tag + "b"), page);
        // An unknown entity gives null instead of a data set.
        assertNull(new HRBaseServiceHelper("no_such_entity").queryMultiEntityDataSet("id", null, null, false, 0, 0));

        // active is filtered with the string "1" and matches the two items saved as true.
        DynamicObject[] loaded = items.loadDynamicObjectArray(new QFilter[] {mine(), new QFilter("active", "=", "1")});
        assertEquals(2, loaded.length);
        assertEquals(3, items.loadDynamicObjectArray(ids).length);
        assertEquals(tag + "c", items.loadDynamicObject(new QFilter("ref", "=", refB)).getString("name"));
        // A filter with no match gives null from loadDynamicObject.
        assertNull(items.loadDynamicObject(new QFilter("name", "=", "none")));
    }
}
