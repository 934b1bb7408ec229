/*
 * Tests OrgHistoryHelper's read methods over the history entities registered under "tstorg".
 * Before each test it registers tst_emphis and tst_empjobhis. It then writes two versions of
 * object e into each entity: v1 with status 2 running to 2021-01-01, and v2 with status 1 that
 * stays open. It also writes two tst_emphis versions of object f: f1 with status 1 and f2 with
 * status 0. The tests look these rows up by creating or last-modifying event, by a field filter,
 * by object id and status, and by business start date, and they check which version each lookup
 * picks.
 */
package kd.hr.hbp.business.history.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrgHistoryHelperTest {

    /**
     * Parses the yyyy-MM-dd text that is used for every bsed, bsled and lookup date.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private final OrgHistoryHelper helper = new OrgHistoryHelper("tstorg", "emp");
    /**
     * Ids are offsets of nanoTime, so filters on them match only the rows this test instance
     * writes; c1 and c2 serve as creating-event ids.
     */
    private final long e = System.nanoTime();
    private final long f = e + 1;
    private final long c1 = e + 2;
    private final long c2 = e + 3;

    /**
     * Only the entity number is set, which is all the registration here reads.
     */
    private static HistoryEntityModel model(String entity) {
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber(entity);
        return model;
    }

    private static Date day(String text) throws Exception {
        return DAY.parse(text);
    }

    /**
     * In tst_emphis the object goes into bo and the value into number. In any other entity the
     * object goes into emp, bo becomes obj + 100, and the value goes into job. lme is ce + 1, or 0
     * when ce is 0, so c2's row has lme c2 + 1.
     */
    private static void version(String entity, long obj, String value, String bsed, String bsled, String status, long ce)
            throws Exception {
        HRBaseServiceHelper his = new HRBaseServiceHelper(entity);
        DynamicObject dy = his.generateEmptyDynamicObject();
        if ("tst_emphis".equals(entity)) {
            dy.set("bo", obj);
            dy.set("number", value);
        } else {
            dy.set("emp", obj);
            dy.set("bo", obj + 100);
            dy.set("job", value);
        }
        dy.set("bsed", day(bsed));
        dy.set("bsled", day(bsled));
        dy.set("datastatus", status);
        dy.set("ce", ce);
        dy.set("lme", ce == 0 ? 0 : ce + 1);
        his.saveOne(dy);
    }

    @BeforeEach
    void data() throws Exception {
        // Registration runs before every test so that each test sees both entities under "tstorg".
        HistoryEntityRegister.register("tstorg", Arrays.asList(model("tst_emphis"), model("tst_empjobhis")));
        for (String entity : new String[] {"tst_emphis", "tst_empjobhis"}) {
            version(entity, e, "v1", "2020-01-01", "2021-01-01", "2", c1);
            version(entity, e, "v2", "2021-01-01", "2199-12-31", "1", c2);
        }
        version("tst_emphis", f, "f1", "2020-01-01", "2199-12-31", "1", 0);
        version("tst_emphis", f, "f2", "2022-01-01", "2199-12-31", "0", 0);
    }

    /**
     * Reads the compared value from whichever field the row's entity stores it in.
     */
    private static String value(DynamicObject dy) {
        return "tst_emphis".equals(dy.getDataEntityType().getName()) ? dy.getString("number") : dy.getString("job");
    }

    @Test
    void queriesByEventAndByFilter() {
        // Looking up by creating event c1 returns the v1 row of each registered entity, keyed by
        // entity name.
        Map<String, DynamicObject> byCe = helper.getEntityHistoryDynamicObjectByCeEventId(c1);
        assertEquals("v1", value(byCe.get("tst_emphis")));
        assertEquals("v1", value(byCe.get("tst_empjobhis")));
        // lme was stored as c2 + 1, so that value finds the v2 row.
        assertEquals("v2", value(helper.getEntityHistoryDynamicObjectByLmeEventId(c2 + 1).get("tst_empjobhis")));

        // f has rows only in tst_emphis, and the single-entity result holds only that key.
        Map<String, DynamicObject> one = helper.getSingleEntityHistoryDynamicObjectByQFilter(field -> new QFilter(field, "=", f));
        assertEquals(Collections.singleton("tst_emphis"), one.keySet());
        // The list variant keeps a key for every registered entity, with an empty list where
        // nothing matched.
        Map<String, List<DynamicObject>> all = helper.getEntityHistoryDynamicObjectByQFilter(field -> new QFilter(field, "=", f));
        assertEquals(2, all.get("tst_emphis").size());
        assertTrue(all.get("tst_empjobhis").isEmpty());
        assertTrue(helper.isExistsEntityHistoryByQFilters(field -> new QFilter(field, "=", e)));
        // e + 9 is an id that no row uses, so the existence check is false.
        assertFalse(helper.isExistsEntityHistoryByQFilters(field -> new QFilter(field, "=", e + 9)));

        // Built with "tst_emphis" and false, the helper answers for tst_emphis alone and returns
        // both versions of e.
        Map<String, List<DynamicObject>> unregistered = new OrgHistoryHelper("tst_emphis", "emp", false)
                .getEntityHistoryDynamicObjectByQFilter(field -> new QFilter(field, "=", e));
        assertEquals(Collections.singleton("tst_emphis"), unregistered.keySet());
        assertEquals(2, unregistered.get("tst_emphis").size());
    }

    @Test
    void queriesByObjectsStatusAndDates() throws Exception {
        // Asking for status "1" returns one model per object id, each holding its effective row
        // per entity.
        List<EntityHisDynamicObjectModel> effective = helper.getEntityHistoryDynamicObjectByOrgIds(Arrays.asList(e, f), "1");
        assertEquals(2, effective.size());
        EntityHisDynamicObjectModel ofE = effective.stream().filter(m -> m.getOrgId() == e).findFirst().get();
        assertEquals("v2", value(ofE.getEntityHisDynMap().get("tst_empjobhis")));
        // Every lookup below returns an empty result when its id list is empty.
        assertTrue(helper.getEntityHistoryDynamicObjectByOrgIds(Collections.emptyList(), "1").isEmpty());
        assertTrue(helper.getEntityHistoryDynamicObjectByBsed(Collections.emptyList(), new HashMap<>()).isEmpty());
        assertTrue(helper.getEntityHistoryDynamicObjectByBsed("tst_emphis", Collections.emptyList(), new HashMap<>()).isEmpty());
        assertTrue(helper.getHistoryDatasByBoWithBsed("tst_emphis", Collections.emptyList(), new HashMap<>()).isEmpty());
        assertEquals("v2", value(helper.getEntityHistoryDynamicObjectByObjIds("tst_empjobhis", Arrays.asList(e), "1").get(e)));
        // With status "0", the lookup picks f's pending version f2 rather than the effective f1.
        assertEquals("f2", value(helper.getEntityHistoryDynamicObjectByObjIds("tst_emphis", Arrays.asList(f), "0").get(f)));

        // Each object is paired with its own lookup date. For e, 2020-06-01 lies inside v1's range
        // of 2020-01-01 to 2021-01-01, so v1 comes back.
        Map<Long, Date> dates = new HashMap<>();
        dates.put(e, day("2020-06-01"));
        dates.put(f, day("2023-01-01"));
        List<EntityHisDynamicObjectModel> byBsed = helper.getEntityHistoryDynamicObjectByBsed(Arrays.asList(e), dates);
        assertEquals("v1", value(byBsed.get(0).getEntityHisDynMap().get("tst_emphis")));
        assertEquals("v1", value(helper.getEntityHistoryDynamicObjectByBsed("tst_empjobhis", Arrays.asList(e), dates).get(e)));
        assertEquals("v1", value(helper.getHistoryDatasByBoWithBsed("tst_emphis", Arrays.asList(e), dates).get(e)));
        // On 2021-01-01, where v1 ends and v2 starts, the lookup returns v2.
        dates.put(e, day("2021-01-01"));
        assertEquals("v2", value(helper.getHistoryDatasByBoWithBsed("tst_emphis", Arrays.asList(e), dates).get(e)));

        // On 2023-01-01, f's latest start date at or before that day is f2's (2022-01-01), even
        // though f2 has status 0, and e's is v2's. The rows come back as f2 then v2.
        List<DynamicObject> before = helper.getEntityHistoryDatasBeforeTargetDate("tst_emphis", Arrays.asList(f, e), dates);
        assertEquals(Arrays.asList("f2", "v2"), Arrays.asList(value(before.get(0)), value(before.get(1))));
        // Moving f's date to 2021-06-01 falls before f2 starts, so f1 is returned.
        dates.put(f, day("2021-06-01"));
        assertEquals("f1", value(helper.getEntityHistoryDatasBeforeTargetDate("tst_emphis", Arrays.asList(f), dates).get(0)));
    }
}
