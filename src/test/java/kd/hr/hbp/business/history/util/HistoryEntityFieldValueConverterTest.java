/*
 * Tests HistoryEntityFieldValueConverter in both directions between the page entity tst_emppage
 * and the history entities registered under key tstconv. The @BeforeAll step registers two history
 * models, tst_emphis then tst_empjobhis. The shared converter is built with that key and with emp
 * as its linking field, so every test depends on the registration running first. The first test
 * turns a page model, or a page object, into one history object per model. The second saves dated
 * versions and loads the expected one back into a page or into fresh page objects, and the last
 * checks the admin-org converter singleton under key 1010.
 */
package kd.hr.hbp.business.history.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HistoryEntityFieldValueConverterTest {

    /**
     * Used to parse the day strings that serve as version start and end dates and as query dates.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Its key and linking field match the registration in register(), and the expected output is
     * one map entry per model registered there.
     */
    private final HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter("tstconv", "emp");

    /** The host's page model, over an object of the page entity. */
    static final class ObjectModel implements IDataModel {
        /**
         * Every ObjectModel wraps its own empty page object, so page(long) borrows one just to get
         * a fresh object, and the tests read results straight from the page field.
         */
        final DynamicObject page = new HRBaseServiceHelper("tst_emppage").generateEmptyDynamicObject();

        @Override
        public IDataEntityType getDataEntityType() {
            return page.getDataEntityType();
        }

        @Override
        public Object getValue(String name) {
            // Reads and writes go directly to the wrapped object, so values the converter sets
            // show up on page with no save step.
            return page.get(name);
        }

        @Override
        public void setValue(String name, Object value) {
            page.set(name, value);
        }
    }

    private static HistoryEntityModel model(String entity) {
        // The start and end names given here are the page fields that receive a version's bsed and
        // bsled, as the effdt and enddt checks in the load test expect.
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber(entity);
        model.setBsedFieldName("effdt");
        model.setBsledFieldName("enddt");
        return model;
    }

    @BeforeAll
    static void register() {
        // A user id is set on the request context before any helper saves data in these tests.
        RequestContext.get().setUserId("1");
        HistoryEntityRegister.register("tstconv", Arrays.asList(model("tst_emphis"), model("tst_empjobhis")));
    }

    /**
     * Builds a filled page for one employee id: dept is reference id 3, and three lines all carry
     * id 500, so the test can check that copied lines get new, distinct ids.
     */
    private static DynamicObject page(long emp) {
        DynamicObject page = new ObjectModel().page;
        page.set("emp", emp);
        page.set("number", "P1");
        page.set("job", "dev");
        page.set("dept", 3L);
        for (String sku : new String[] {"a", "b", "c"}) {
            // Each line is built from the collection's own row type, so it fits the page's line
            // schema.
            DynamicObject line = new DynamicObject(page.getDynamicObjectCollection("lines").getDynamicObjectType());
            line.set("id", 500L);
            line.set("sku", sku);
            page.getDynamicObjectCollection("lines").add(line);
        }
        return page;
    }

    @Test
    void buildsHistoryObjectsFromAPageOrAnObject() {
        ObjectModel model = new ObjectModel();
        model.setValue("emp", 21L);
        model.setValue("number", "P1");
        Map<String, DynamicObject> fromModel = converter.assembleHistoryDynamicObjectFromDataModle(model);
        // On tst_emphis the page's emp value lands in bo, while tst_empjobhis keeps it under its
        // own emp reference, read here through emp.id.
        assertEquals(21L, fromModel.get("tst_emphis").getLong("bo"));
        assertEquals("P1", fromModel.get("tst_emphis").getString("number"));
        assertEquals(21L, fromModel.get("tst_empjobhis").getLong("emp.id"));

        Map<String, DynamicObject> fromObject = converter.assembleHistoryDynamicObjectFromDynamicObject(page(22L));
        DynamicObject emp = fromObject.get("tst_emphis");
        assertEquals(22L, emp.getLong("bo"));
        assertEquals(3L, emp.getLong("dept.id"));
        DynamicObjectCollection lines = emp.getDynamicObjectCollection("lines");
        // Copied lines are renumbered 0, 1, 2 in input order and keep their sku values.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(lines.get(0).get("seq"), lines.get(1).get("seq"), lines.get(2).get("seq")));
        assertEquals("c", lines.get(2).getString("sku"));
        // Ids are not carried over: the copies differ from each other and from the shared 500.
        assertNotEquals(lines.get(0).getLong("id"), lines.get(1).getLong("id"));
        assertNotEquals(500L, lines.get(0).getLong("id"));
        assertEquals("dev", fromObject.get("tst_empjobhis").getString("job"));

        // An explicit model list limits the result to those models, so one entry here; the string
        // overload returns just the object for the named entity.
        assertEquals(1, converter.assembleHistoryDynamicObjectFromDynamicObject(page(23L), Arrays.asList(model("tst_empjobhis"))).size());
        assertEquals(23L, converter.assembleHistoryDynamicObjectFromDynamicObject("tst_emphis", page(23L)).getLong("bo"));
        // With a null registration key the converter produces no entries and returns an empty map.
        assertTrue(new HistoryEntityFieldValueConverter(null, "emp").assembleHistoryDynamicObjectFromDataModle(model).isEmpty());
    }

    /**
     * Saves one version for emp: tst_emphis links through bo and keeps the value in number, while
     * the job entity links through emp and keeps it in job; bsed and bsled bound the version and
     * the status is stored as given.
     */
    private static void version(String entity, long emp, String value, String bsed, String bsled, String status) throws Exception {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        if ("tst_emphis".equals(entity)) {
            dy.set("bo", emp);
            dy.set("number", value);
        } else {
            dy.set("emp", emp);
            dy.set("job", value);
        }
        dy.set("bsed", DAY.parse(bsed));
        dy.set("bsled", DAY.parse(bsled));
        dy.set("datastatus", status);
        helper.saveOne(dy);
    }

    @Test
    void loadsTheEffectiveHistoryIntoAPageOrObjects() throws Exception {
        // nanoTime gives an employee id that earlier runs are unlikely to have used, since this
        // test deletes nothing it saves.
        long emp = System.nanoTime();
        // Each entity gets a closed 2020 version with status 2 and an open version from 2021-01-01
        // with status 1.
        version("tst_emphis", emp, "old", "2020-01-01", "2021-01-01", "2");
        version("tst_emphis", emp, "new", "2021-01-01", "2199-12-31", "1");
        version("tst_empjobhis", emp, "a", "2020-01-01", "2021-01-01", "2");
        version("tst_empjobhis", emp, "b", "2021-01-01", "2199-12-31", "1");

        ObjectModel now = new ObjectModel();
        // Without a date the test expects the open 2021 versions, with their values and their
        // bounds copied into effdt and enddt.
        converter.assembleHistoryDynamicObjectToDataModle(now, emp);
        assertEquals("new", now.page.getString("number"));
        assertEquals("b", now.page.getString("job"));
        assertEquals(DAY.parse("2021-01-01"), now.page.getDate("effdt"));
        assertEquals(DAY.parse("2199-12-31"), now.page.getDate("enddt"));

        ObjectModel past = new ObjectModel();
        // 2020-06-01 falls inside the 2020 versions, so the old values come back.
        converter.assembleHistoryDynamicObjectToDataModle(past, emp, DAY.parse("2020-06-01"));
        assertEquals("old", past.page.getString("number"));
        assertEquals("a", past.page.getString("job"));
        ObjectModel edge = new ObjectModel();
        // 2021-01-01 is the old version's bsled and the new version's bsed, and the test expects
        // the new one.
        converter.assembleHistoryDynamicObjectToDataModle(edge, emp, DAY.parse("2021-01-01"));
        assertEquals("new", edge.page.getString("number"));

        // emp + 1 has no saved versions, yet the list is expected to hold two page objects, one
        // per requested id.
        List<DynamicObject> objs = converter.assembleHistoryDynamicObjectToDynamicObject("tst_emppage", Arrays.asList(emp, emp + 1));
        assertEquals(2, objs.size());
        assertTrue(objs.stream().anyMatch(obj -> "new".equals(obj.getString("number")) && "b".equals(obj.getString("job"))));
        // With a null linking field no page objects are built at all.
        assertTrue(new HistoryEntityFieldValueConverter("tstconv", null).assembleHistoryDynamicObjectToDynamicObject("tst_emppage",
                Arrays.asList(emp)).isEmpty());
    }

    @Test
    void adminOrgConverterLinksByTheAdminOrg() {
        // Registers only haos_adminorghis under key 1010, the key the admin-org converter is
        // expected to read.
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber("haos_adminorghis");
        HistoryEntityRegister.register("1010", Arrays.asList(model));
        DynamicObject bill = new HRBaseServiceHelper("hbos_adminorgbill").generateEmptyDynamicObject();
        bill.set("adminorg", 66L);
        bill.set("number", "ORG");
        // The bill's adminorg id is expected to land in bo, and number is copied as it is.
        DynamicObject his = AdminOrgHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectFromDynamicObject(bill)
                .get("haos_adminorghis");
        assertEquals(66L, his.getLong("bo"));
        assertEquals("ORG", his.getString("number"));
    }
}
