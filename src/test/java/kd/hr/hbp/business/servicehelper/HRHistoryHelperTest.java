/*
 * Exercises HRHistoryHelper on the history entity tst_emphis and its current entity tst_emp. It
 * covers converting objects between the two entities, mapping entity names by the "his" suffix,
 * querying history rows by change event, and the setters for effect, audit and new-version fields.
 * The audit fields take the request user set before each test.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRHistoryHelperTest {

    /**
     * Saves and queries tst_emphis rows, whose current entity is tst_emp.
     */
    private final HRBaseServiceHelper his = new HRBaseServiceHelper("tst_emphis");

    @BeforeEach
    void user() {
        // 777 is the id the assertions expect in the creator and modifier fields.
        RequestContext.get().setUserId("777");
    }

    /**
     * Builds an unsaved history row. Here id is the version id, bo is the business object's id,
     * number is "N" plus bo, bsed is one second after the epoch and datastatus is "1".
     */
    private DynamicObject history(long bo, long id) {
        DynamicObject hisDy = his.generateEmptyDynamicObject();
        hisDy.set("id", id);
        hisDy.set("bo", bo);
        hisDy.set("number", "N" + bo);
        hisDy.set("bsed", new Date(1000L));
        hisDy.set("datastatus", "1");
        return hisDy;
    }

    @Test
    void convertsBetweenHistoryAndCurrentObjects() {
        // Worked example: the history row with bo 5 and id 50 becomes a current object with id 5
        // and vid 50, keeps number N5, and does not carry bsed over.
        DynamicObject current = HRHistoryHelper.genCurrentDynamicObject(history(5L, 50L));
        assertEquals("tst_emp", current.getDataEntityType().getName());
        assertEquals(5L, current.getLong("id"));
        assertEquals(50L, current.getLong("vid"));
        assertEquals("N5", current.getString("number"));
        assertNull(current.getDate("bsed"));
        // An empty input array gives null, not an empty array.
        assertNull(HRHistoryHelper.genCurrentDynamicObjects(new DynamicObject[0]));
        assertEquals(6L, HRHistoryHelper.genCurrentDynamicObjects(new DynamicObject[] {history(6L, 60L)})[0].getLong("id"));
        // The result is the passed current object itself. After the update from bo 7 and id 70,
        // current holds id 7 and number N7, which is why the next assertion reads current.
        DynamicObject updated = HRHistoryHelper.updateCurrentDynamicObject(history(7L, 70L), current);
        assertEquals(7L, updated.getLong("id"));
        assertEquals("N7", current.getString("number"));

        // The creator set on the current object must not survive conversion back to the history
        // entity.
        current.set("creator", 9L);
        // The reverse mapping turns current id 7 into bo 7 and vid 70 into history id 70.
        DynamicObject back = HRHistoryHelper.convertCurrentDyToHisDy(current);
        assertEquals("tst_emphis", back.getDataEntityType().getName());
        assertEquals(7L, back.getLong("bo"));
        assertEquals(70L, back.getLong("id"));
        assertNull(back.get("creator"));
        assertEquals("abc_x", HRHistoryHelper.convertHisEntityToCurrent("abc_xhis"));
        assertEquals("abc_xhis", HRHistoryHelper.convertCurrentEntityToHis("abc_x"));
        // An empty or null entity name gives null.
        assertNull(HRHistoryHelper.convertHisEntityToCurrent(""));
        assertNull(HRHistoryHelper.convertCurrentEntityToHis(null));
    }

    @Test
    void findsHistoryRowsByEventAndSetsTheirFields() {
        // A nanoTime event id keeps only this run's rows matching the ce filter.
        long event = System.nanoTime();
        // Both rows start with id 0, and the test later reads b's id as assigned by the save.
        DynamicObject a = history(1L, 0L);
        a.set("ce", event);
        a.set("cee", 11L);
        DynamicObject b = history(2L, 0L);
        b.set("ce", event);
        b.set("cee", 12L);
        his.save(new DynamicObject[] {a, b});
        assertEquals(2, HRHistoryHelper.getHistoryDynamicObjects("tst_emphis", event).length);
        // The three-argument form also matches cee, so 12 picks b out of the two rows sharing the
        // event.
        assertEquals(b.getLong("id"), HRHistoryHelper.getHistoryDynamicObject("tst_emphis", event, 12L).getLong("id"));
        assertNotNull(HRHistoryHelper.getHistoryDynamicObject("tst_emphis", event));
        // With no row for the event, the lookup gives null.
        assertNull(HRHistoryHelper.getHistoryDynamicObject("tst_emphis", event + 1));

        Date day = new Date(86_400_000L);
        // Both the array and single-object forms are covered. a gets ee 3 and bredt 99, b gets
        // bred day, and datastatus stays "1".
        HRHistoryHelper.setEffectHisField(new DynamicObject[] {a}, 3L, day, 99L);
        HRHistoryHelper.setEffectHisField(b, 4L, day, 98L);
        assertEquals("1", a.getString("datastatus"));
        assertEquals(3L, a.getLong("ee"));
        assertEquals(99L, a.getLong("bredt"));
        assertEquals(day, b.getDate("bred"));
        HRHistoryHelper.setCreateField(a);
        HRHistoryHelper.setModifyField(a);
        assertEquals(777L, a.getLong("creator.id"));
        assertEquals(777L, a.getLong("modifier.id"));
        assertNotNull(a.getDate("modifytime"));

        DynamicObject current = new HRBaseServiceHelper("tst_emp").generateEmptyDynamicObject();
        current.set("effdt", day);
        current.set("event", 8L);
        current.set("cedt", day);
        DynamicObject fresh = his.generateEmptyDynamicObject();
        // Copies effdt into bsed and event into lme, and sets datastatus to "0" on the new history
        // row.
        HRHistoryHelper.setHisField(current, fresh);
        assertEquals(day, fresh.getDate("bsed"));
        assertEquals(8L, fresh.getLong("lme"));
        assertEquals("0", fresh.getString("datastatus"));

        // The copy drops id, ce and datastatus but keeps bo 1 and the creator 777 set on a above.
        DynamicObject copy = HRHistoryHelper.getNewDataHisDy(a);
        assertEquals(0L, copy.getLong("id"));
        assertEquals(0L, copy.getLong("ce"));
        assertEquals("", copy.getString("datastatus"));
        assertEquals(1L, copy.getLong("bo"));
        assertEquals(777L, copy.getLong("creator.id"));
        // a and b still have datastatus "1"; both pass the effect filter, and neither passes the
        // scheduled-effect filter.
        assertEquals(2, his.query(new QFilter[] {HRHistoryHelper.getEffectHisFilter(), new QFilter("ce", "=", event)}).length);
        assertFalse(his.isExists(new QFilter[] {HRHistoryHelper.getScheduleEffectHisFilter(), new QFilter("ce", "=", event)}));
    }
}
