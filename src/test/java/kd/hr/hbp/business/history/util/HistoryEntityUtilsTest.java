/*
 * Checks the static helpers of HistoryEntityUtils on the two test history entities. The tests
 * compare new versions against effective ones per model, compare single values and whole objects,
 * copy objects without history fields, and list entity field names. The fixtures emp() and job()
 * build a fresh unsaved object on each call, so a test can change one copy without affecting
 * another.
 */
package kd.hr.hbp.business.history.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import org.junit.jupiter.api.Test;

class HistoryEntityUtilsTest {

    /**
     * Builds an unsaved tst_emphis object with fixed values, one line with id 100, datastatus 1
     * and ce 9; only bo varies between calls.
     */
    private static DynamicObject emp(String number, long bo) {
        RequestContext.get().setUserId("1");
        DynamicObject dy = new HRBaseServiceHelper("tst_emphis").generateEmptyDynamicObject();
        dy.set("number", number);
        dy.set("name", "Ann");
        dy.set("dept", 5L);
        dy.set("bo", bo);
        dy.set("datastatus", "1");
        dy.set("ce", 9L);
        DynamicObject line = new DynamicObject(dy.getDynamicObjectCollection("lines").getDynamicObjectType());
        line.set("id", 100L);
        dy.getDynamicObjectCollection("lines").add(line);
        return dy;
    }

    private static DynamicObject job(String job, long bo) {
        DynamicObject dy = new HRBaseServiceHelper("tst_empjobhis").generateEmptyDynamicObject();
        dy.set("job", job);
        dy.set("bo", bo);
        return dy;
    }

    /**
     * The mode type decides which compare rule applies to the entity, as the first test shows for
     * 1 and 2.
     */
    private static HistoryEntityModel model(String entity, String modeType) {
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber(entity);
        model.setModeType(modeType);
        return model;
    }

    @Test
    void comparesNewVersionsAgainstEffectiveOnes() {
        List<HistoryEntityModel> models = Arrays.asList(model("tst_emphis", "1"), model("tst_empjobhis", "1"));
        Map<String, DynamicObject> newData = new HashMap<>();
        newData.put("tst_emphis", emp("E1", 0L));
        newData.put("tst_empjobhis", job("dev", 0L));
        Map<String, DynamicObject> effecting = new HashMap<>();
        effecting.put("tst_emphis", emp("E1", 31L));
        effecting.put("tst_empjobhis", job("ops", 32L));
        // Under mode type 1 only changed entities are returned: the emp objects differ only in bo
        // and are left out, the job objects differ (dev against ops) and the result carries the
        // effective object's bo 32.
        Map<String, DynamicObject> changed = HistoryEntityUtils.compareHistoryDynamicObject(newData, effecting, models, null);
        assertEquals(Arrays.asList("tst_empjobhis"), Arrays.asList(changed.keySet().toArray()));
        assertEquals(32L, changed.get("tst_empjobhis").getLong("bo"));

        // Under mode type 2 tst_emphis is returned even though only bo differs, again carrying the
        // effective bo 31.
        Map<String, DynamicObject> typeTwo = HistoryEntityUtils.compareHistoryDynamicObject(newData, effecting,
                Arrays.asList(model("tst_emphis", "2")), null);
        assertEquals(31L, typeTwo.get("tst_emphis").getLong("bo"));

        // With no effective map every new object is returned, and bo 31 for tst_emphis comes from
        // the map passed last.
        Map<String, DynamicObject> added = HistoryEntityUtils.compareHistoryDynamicObject(newData, null, models, effecting);
        assertEquals(2, added.size());
        assertEquals(31L, added.get("tst_emphis").getLong("bo"));
    }

    @Test
    void comparesValuesByTheirKind() {
        DynamicObject a = emp("E1", 1L);
        DynamicObject b = emp("E1", 2L);
        // a and b differ only in bo, yet they compare equal, so bo is not part of the data
        // comparison.
        assertTrue(HistoryEntityUtils.compareDynamicObjectData(a, b));
        // Setting cee to null on one side leaves the result equal.
        b.set("cee", null);
        assertTrue(HistoryEntityUtils.compareDynamicObjectData(a, b));
        // A reference change, dept id 6 against 5, makes the objects unequal.
        b.set("dept", 6L);
        assertFalse(HistoryEntityUtils.compareDynamicObjectData(a, b));
        b.set("dept", 5L);
        b.set("name", "Bob");
        assertFalse(HistoryEntityUtils.compareDynamicObjectData(a, b));
        b.set("name", "Ann");
        // Changing only a line's id makes the objects unequal, so entry row ids take part in the
        // comparison.
        b.getDynamicObjectCollection("lines").get(0).set("id", 101L);
        assertFalse(HistoryEntityUtils.compareDynamicObjectData(a, b));
        assertFalse(HistoryEntityUtils.compareDynamicObjectData(a, null));

        // A bare id matches a referenced object with that id, since dept was set from 5L.
        assertTrue(HistoryEntityUtils.compareValues(5L, a.getDynamicObject("dept")));
        assertFalse(HistoryEntityUtils.compareValues("x", "y"));
        DynamicObjectCollection twice = new DynamicObjectCollection();
        twice.add(a.getDynamicObjectCollection("lines").get(0));
        twice.add(a.getDynamicObjectCollection("lines").get(0));
        DynamicObjectCollection other = new DynamicObjectCollection();
        other.add(a.getDynamicObjectCollection("lines").get(0));
        other.add(b.getDynamicObjectCollection("lines").get(0));
        // compareValues reports these two collections as equal even though other's second row has
        // id 101 instead of 100, unlike the object comparison above.
        assertTrue(HistoryEntityUtils.compareValues(twice, other));
    }

    @Test
    void copiesWithoutHistoryFieldsAndListsFieldNames() {
        DynamicObject source = emp("E1", 4L);
        // The copy keeps data fields, bo and the one line, but ce comes back as 0 and datastatus
        // as empty.
        DynamicObject copy = HistoryEntityUtils.copyHisDynamicObject(source);
        assertEquals("E1", copy.getString("number"));
        assertEquals(4L, copy.getLong("bo"));
        assertEquals(0L, copy.getLong("ce"));
        assertEquals("", copy.getString("datastatus"));
        assertEquals(1, copy.getDynamicObjectCollection("lines").size());
        // With a null ignore set, datastatus is copied as well.
        DynamicObject withStatus = HistoryEntityUtils.copyHisDynamicObjectWithIgnoreKeySet(source, null);
        assertEquals("1", withStatus.getString("datastatus"));

        // Returns a reference's id or a plain long field's value; the job fixture never sets emp,
        // which gives 0.
        assertEquals(5L, HistoryEntityUtils.getDynamicObjectFieldId(source, "dept"));
        assertEquals(4L, HistoryEntityUtils.getDynamicObjectFieldId(source, "bo"));
        assertEquals(0L, HistoryEntityUtils.getDynamicObjectFieldId(job("x", 0L), "emp"));

        // References and entries are listed under their own names, with no id or dept_id entries.
        List<String> names = HistoryEntityUtils.getFieldsNameList("tst_emphis");
        assertTrue(names.containsAll(Arrays.asList("number", "dept", "bo", "lines")));
        assertFalse(names.contains("id") || names.contains("dept_id"));
        // The multilanguagetext entry of the relate-panel set entity is not listed.
        assertFalse(HistoryEntityUtils.getFieldsNameList("hbss_relatepanelset").contains("multilanguagetext"));
        // Names come back comma-joined, starting with emp, job and bo in that order.
        assertTrue(HistoryEntityUtils.getFieldsNamesString("tst_empjobhis").startsWith("emp,job,bo"));
    }
}
