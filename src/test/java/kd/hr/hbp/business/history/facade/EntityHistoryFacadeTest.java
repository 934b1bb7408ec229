/*
 * Exercises EntityHistoryFacade against two entity types registered once before all tests. Under
 * tstfac, a common time-sequenced entity (tst_emphis) sits beside a main part and a
 * non-time-sequenced other part that both write the shared row tst_comp. Under tstjob, the other
 * part is time-sequenced. Each test builds page objects with info, runs add, effect,
 * save-and-effect, discard or delete calls, and reads back status strings, date chains and fields
 * of tst_emp and tst_comp. Status 0 marks a pending version, 1 the current version and 2 a closed
 * one.
 */
package kd.hr.hbp.business.history.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;
import kd.hr.hbp.business.history.service.CompositionNonTimeSeqAttachService;
import kd.hr.hbp.business.history.service.CompositionTimeSeqAttachService;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityHistoryFacadeTest {

    /**
     * Used by every test to parse effective dates and to print chains as yyyy-MM-dd.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /** The application's main-part handler. */
    public static class MainPart extends CompositionTimeSeqAttachService {
        /**
         * Only sets the inherited isMainPart flag; registered for tst_comphis under both types.
         */
        public MainPart() {
            isMainPart = true;
        }
    }

    /** The application's other-part handler, writing the main part's current rows. */
    public static class OtherPart extends CompositionNonTimeSeqAttachService {
        /**
         * Clears isMainPart; registered for tst_compxhis under tstfac only.
         */
        public OtherPart() {
            isMainPart = false;
        }

        /**
         * Maps any history entity to tst_comp, so this part writes the same current row as the
         * main part.
         */
        @Override
        protected String getEntityNumber(String hisEntityNumber) {
            return "tst_comp";
        }

        /**
         * Replaces the inherited ignore set rather than extending it, keeping title, vid and effdt
         * out of its writes; the last test checks that vid on tst_comp still follows tst_comphis.
         */
        @Override
        protected Set<String> getSpecialIgnoreKeySet() {
            return new HashSet<>(Arrays.asList("title", "vid", "effdt"));
        }
    }

    /** An other part with its own version history, writing its version fields of the main part's current rows. */
    public static class JobPart extends CompositionTimeSeqAttachService {
        /**
         * Time-sequenced other part for tstjob; jobModel routes its version id and date to jobvid
         * and jobeffdt of tst_comp.
         */
        public JobPart() {
            isMainPart = false;
        }

        @Override
        protected String getEntityNumber(String hisEntityNumber) {
            return "tst_comp";
        }
    }

    /**
     * Every registration shares effdt as start-date field, vid as version field, and index and
     * mode type 1; only the entity and the handler vary.
     */
    static HistoryEntityModel model(String entity, Class<?> handler) {
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber(entity);
        model.setHisHandlerName(handler.getName());
        model.setBsedFieldName("effdt");
        model.setHisVerFieldName("vid");
        model.setIndex("1");
        model.setModeType("1");
        return model;
    }

    @BeforeAll
    static void register() {
        // Both types list tst_emphis, tst_comphis and tst_compxhis in that order and differ only
        // in the compxhis handler, so a test picks the other-part kind through the facade's type.
        RequestContext.get().setUserId("501");
        HistoryEntityRegister.register("tstfac", Arrays.asList(model("tst_emphis", CommonTimeSeqAttachService.class),
                model("tst_comphis", MainPart.class), jobModel(OtherPart.class)));
        HistoryEntityRegister.register("tstjob", Arrays.asList(model("tst_emphis", CommonTimeSeqAttachService.class),
                model("tst_comphis", MainPart.class), jobModel(JobPart.class)));
    }

    /**
     * Gives tst_compxhis its own fields, so its version id and date land on jobvid and jobeffdt
     * instead of overwriting the main part's vid and effdt.
     */
    static HistoryEntityModel jobModel(Class<?> handler) {
        HistoryEntityModel job = model("tst_compxhis", handler);
        job.setHisVerFieldName("jobvid");
        job.setBsedFieldName("jobeffdt");
        return job;
    }

    /**
     * Facade on tstfac, built anew for each test instance; the tstjob tests build their own.
     */
    private final EntityHistoryFacade facade = new EntityHistoryFacade("tstfac", "id");

    static DynamicObject event() {
        DynamicObject event = new HRBaseServiceHelper("tst_event").generateEmptyDynamicObject();
        // Status 0 before the add; newBo checks that it reads 1 once the event is effected.
        event.set("status", "0");
        return event;
    }

    /**
     * Puts the same value in number, title and note, so one string can be checked against
     * tst_emphis, tst_comphis and tst_compxhis. The id is 0 for a new business object and the bo's
     * id for a change.
     */
    static HistoryObjectInfoMdoel info(DynamicObject event, long id, String value, String effdt) throws Exception {
        DynamicObject page = new HRBaseServiceHelper("tst_fpage").generateEmptyDynamicObject();
        page.set("id", id);
        page.set("number", value);
        page.set("title", value);
        page.set("note", value);
        page.set("effdt", DAY.parse(effdt));
        HistoryObjectInfoMdoel info = new HistoryObjectInfoMdoel();
        info.setEventDynObj(event);
        info.setModifiedDynObj(page);
        info.setPrepareEffectDateFieldName("effdt");
        return info;
    }

    static List<HistoryObjectInfoMdoel> infos(HistoryObjectInfoMdoel... infos) {
        return Arrays.asList(infos);
    }

    /**
     * Ordered by start date, then by status descending, so at an equal start date the higher
     * status comes first.
     */
    static DynamicObject[] versions(String entity, long bo) {
        return new HRBaseServiceHelper(entity).query("id,bo,datastatus,bsed,bsled,isnewbo", new QFilter[] {new QFilter("bo", "=", bo)},
                "bsed,datastatus desc");
    }

    /**
     * Joins the statuses in that order; a closed version before the current one reads "2 1".
     */
    static String statuses(String entity, long bo) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(versions(entity, bo)).forEach(v -> text.append(v.getString("datastatus")).append(' '));
        return text.toString().trim();
    }

    private long newBo(String value) throws Exception {
        DynamicObject event = event();
        // Two infos share one event and one date, and differ only in value, F1 against F1b.
        facade.batchAddNewBoDataHis(infos(info(event, 0L, value, "2020-01-01"), info(event, 0L, value + "b", "2020-01-01")));
        // The batch still saves exactly one event row under that id.
        assertEquals(1, new HRBaseServiceHelper("tst_event").query(new QFilter[] {new QFilter("id", "=", event.getLong("id"))}).length);
        // This effect overload names tst_event as the event entity; afterwards the event's status
        // reads 1.
        facade.batchEffectBoDataHis(Collections.singletonList(event.getLong("id")), "tst_event");
        assertEquals("1", new HRBaseServiceHelper("tst_event").loadSingle(event.getLong("id")).getString("status"));
        return boOf(value);
    }

    /**
     * Finds the business-object id through the number stored on tst_emphis.
     */
    static long boOf(String number) {
        return new HRBaseServiceHelper("tst_emphis").queryOne("bo", new QFilter("number", "=", number)).getLong("bo");
    }

    @Test
    void addsAndEffectsNewBosThenChanges() throws Exception {
        long bo = newBo("F1");
        // The effect also wrote a version for the same bo into both part entities.
        assertEquals(bo, versions("tst_comphis", bo)[0].getLong("bo"));
        assertEquals(bo, versions("tst_compxhis", bo)[0].getLong("bo"));
        assertEquals("1", statuses("tst_emphis", bo));
        DynamicObject comp = new HRBaseServiceHelper("tst_comp").loadSingle(bo);
        assertEquals("F1", comp.getString("title"));
        assertEquals("F1", comp.getString("note"));
        assertEquals("F1", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));

        // A change carrying the same values as the current version, dated 2021-01-01.
        DynamicObject same = event();
        facade.batchAddNewDataHis(infos(info(same, bo, "F1", "2021-01-01")));
        // No version is added and no event row can be loaded afterwards.
        assertEquals("1", statuses("tst_emphis", bo));
        assertNull(new HRBaseServiceHelper("tst_event").loadSingle(same.getLong("id")));

        DynamicObject change = event();
        // A real change to F2 adds a pending 0 after the current 1 in both time-sequenced
        // entities, before any effect.
        facade.batchAddNewDataHis(infos(info(change, bo, "F2", "2021-01-01")));
        assertEquals("1 0", statuses("tst_emphis", bo));
        assertEquals("1 0", statuses("tst_comphis", bo));
        facade.batchEffectDataHis(Collections.singletonList(change.getLong("id")), "tst_event");
        DynamicObject[] emp = versions("tst_emphis", bo);
        // After the effect, the old version is closed (2) with its end date equal to the new
        // start, 2021-01-01, and the current rows show F2.
        assertEquals("2 1", statuses("tst_emphis", bo));
        assertEquals(DAY.parse("2021-01-01"), emp[0].getDate("bsled"));
        assertEquals("F2", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));
        assertEquals("F2", new HRBaseServiceHelper("tst_comp").loadSingle(bo).getString("note"));
        // The non-time-sequenced compxhis instead leaves its replaced version at -2, next to the
        // new current one.
        assertEquals("-2 1", statuses("tst_compxhis", bo));
        assertEquals("1", new HRBaseServiceHelper("tst_event").loadSingle(change.getLong("id")).getString("status"));
    }

    @Test
    void savesAndEffectsDiscardsAndDeletes() throws Exception {
        DynamicObject event = event();
        // Save-and-effect makes the first version current in one call, with no separate effect
        // step.
        facade.batchSaveAndEffectBoDataHis(infos(info(event, 0L, "S1", "2020-01-01")));
        long bo = boOf("S1");
        assertEquals("1", statuses("tst_emphis", bo));
        assertEquals("S1", new HRBaseServiceHelper("tst_comp").loadSingle(bo).getString("title"));

        facade.batchSaveAndEffectDataHis(infos(info(event(), bo, "S2", "2021-01-01")));
        assertEquals("2 1", statuses("tst_emphis", bo));
        assertEquals("S2", new HRBaseServiceHelper("tst_comp").loadSingle(bo).getString("title"));
        // Overload naming tst_emphis; only that entity's statuses and tst_emp are checked here.
        facade.batchSaveAndEffectDataHis("tst_emphis", infos(info(event(), bo, "S3", "2022-01-01")));
        assertEquals("2 2 1", statuses("tst_emphis", bo));
        assertEquals("S3", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));
        // Modify-and-effect at 2022-06-01 grows three rows to four: the 2022-06-01 version is
        // current, and the 2022-01-01 version, current until now, reads -1 instead of 2.
        facade.batchModifyAndEffectBoDataHis(infos(info(event(), bo, "S4", "2022-06-01")));
        assertEquals("2 2 -1 1", statuses("tst_emphis", bo));
        assertEquals("S4", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));

        DynamicObject pending = event();
        // A pending change dated 2023-01-01 that is discarded before any effect.
        facade.batchAddNewDataHis(infos(info(pending, bo, "S5", "2023-01-01")));
        facade.batchDiscardDataHis(Collections.singletonList(pending.getLong("id")));
        // The discarded version reads -1 after the still current one.
        assertTrue(statuses("tst_emphis", bo).endsWith("1 -1"));
        // In both time-sequenced entities, the status-1 row keeps islastversion true after the
        // discard.
        for (String entity : Arrays.asList("tst_emphis", "tst_comphis")) {
            assertEquals(true, new HRBaseServiceHelper(entity).queryOne("islastversion",
                    new QFilter("bo", "=", bo).and("datastatus", "=", "1")).get("islastversion"));
        }

        DynamicObject fresh = event();
        // A new business object that is discarded before it ever takes effect.
        facade.batchAddNewBoDataHis(infos(info(fresh, 0L, "N1", "2020-01-01")));
        long newBo = boOf("N1");
        facade.batchDiscardBoDataHis(Collections.singletonList(fresh.getLong("id")));
        // Its one version reads -1 in tst_emphis and in tst_compxhis.
        assertEquals("-1", statuses("tst_emphis", newBo));
        assertEquals("-1", statuses("tst_compxhis", newBo));

        // Logical deletion turns the current 2022-06-01 version to -2 and keeps the other rows;
        // the bo disappears from tst_emp and tst_comp.
        facade.batchLogicDeletionDataHis(Collections.singletonList(bo));
        assertEquals("2 2 -1 -2 -1", statuses("tst_emphis", bo));
        assertNull(new HRBaseServiceHelper("tst_emp").loadSingle(bo));
        assertNull(new HRBaseServiceHelper("tst_comp").loadSingle(bo));
        // Physical deletion removes every version of the bo from all three history entities.
        facade.batchPhysicalDeletionDataHis(Collections.singletonList(bo));
        assertEquals(0, versions("tst_emphis", bo).length + versions("tst_comphis", bo).length + versions("tst_compxhis", bo).length);
    }

    /**
     * Renders each version with status 1 or 2 as start..end status value, sorted by start; rows
     * with other statuses never appear.
     */
    static String chain(String entity, long bo, String field) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(new HRBaseServiceHelper(entity).query("bsed,bsled,datastatus," + field,
                new QFilter[] {new QFilter("bo", "=", bo), new QFilter("datastatus", "in", Arrays.asList("1", "2"))}, "bsed"))
                .forEach(v -> text.append(DAY.format(v.getDate("bsed"))).append("..").append(DAY.format(v.getDate("bsled")))
                        .append(' ').append(v.getString("datastatus")).append(' ').append(v.getString(field)).append(';'));
        return text.toString();
    }

    @Test
    void aStartMovedInsideAClosedVersionKeepsTheSpanBeforeIt() throws Exception {
        EntityHistoryFacade jobFacade = new EntityHistoryFacade("tstjob", "id");
        jobFacade.batchSaveAndEffectBoDataHis(infos(info(event(), 0L, "M1", "2023-01-01")));
        long bo = boOf("M1");
        // M2 from 2024-06-01 closes M1, which began 2023-01-01.
        jobFacade.batchSaveAndEffectDataHis(infos(info(event(), bo, "M2", "2024-06-01")));
        // M3 starts inside the closed M1 span. The expected chain cuts M1 at 2023-07-01, fills M3
        // up to 2024-06-01 and keeps M2 current up to 2199-12-31, each end equal to the next
        // start.
        jobFacade.batchSaveAndEffectDataHis(infos(info(event(), bo, "M3", "2023-07-01")));
        String expected = "2023-01-01..2023-07-01 2 M1;2023-07-01..2024-06-01 2 M3;2024-06-01..2199-12-31 1 M2;";
        // All three history entities, including the time-sequenced other part, must hold the same
        // chain.
        assertEquals(expected, chain("tst_emphis", bo, "number"));
        assertEquals(expected, chain("tst_comphis", bo, "title"));
        assertEquals(expected, chain("tst_compxhis", bo, "note"));
    }

    @Test
    void eachPartWritesItsOwnVersionFieldsWhenANewBoTakesEffect() throws Exception {
        EntityHistoryFacade jobFacade = new EntityHistoryFacade("tstjob", "id");
        DynamicObject event = event();
        jobFacade.batchAddNewBoDataHis(infos(info(event, 0L, "J1", "2020-03-01")));
        // Effect through the one-argument overload, with no event entity named.
        jobFacade.batchEffectBoDataHis(Collections.singletonList(event.getLong("id")));
        long bo = boOf("J1");
        DynamicObject comp = new HRBaseServiceHelper("tst_comp").loadSingle(bo);
        // Each part writes its own first version id: tst_comphis into vid and tst_compxhis into
        // jobvid.
        assertEquals(versions("tst_comphis", bo)[0].getLong("id"), comp.getLong("vid"));
        assertEquals(versions("tst_compxhis", bo)[0].getLong("id"), comp.getLong("jobvid"));
        // Both start-date fields take 2020-03-01, although only effdt was set on the page.
        assertEquals(DAY.parse("2020-03-01"), comp.getDate("effdt"));
        assertEquals(DAY.parse("2020-03-01"), comp.getDate("jobeffdt"));
    }

    /**
     * Checks that vid and jobvid on tst_comp match each entity's status-1 version, and that title
     * equals the given value.
     */
    static void assertEachPartsVersion(long bo, String title) {
        QFilter current = new QFilter("datastatus", "=", "1");
        DynamicObject comp = new HRBaseServiceHelper("tst_comp").loadSingle(bo);
        assertEquals(new HRBaseServiceHelper("tst_comphis").queryOne("id", new QFilter("bo", "=", bo).and(current)).getLong("id"),
                comp.getLong("vid"));
        assertEquals(new HRBaseServiceHelper("tst_compxhis").queryOne("id", new QFilter("bo", "=", bo).and(current)).getLong("id"),
                comp.getLong("jobvid"));
        assertEquals(title, comp.getString("title"));
    }

    @Test
    void aNonTimeSequencedPartKeepsTheMainPartsVersionAndFieldsOnTheSharedRow() throws Exception {
        long bo = newBo("C1");
        assertEachPartsVersion(bo, "C1");
        // Save-and-effect to C2 keeps both version fields in step and moves title to C2.
        facade.batchSaveAndEffectDataHis(infos(info(event(), bo, "C2", "2021-01-01")));
        assertEachPartsVersion(bo, "C2");
        DynamicObject change = event();
        // A C3 change added and effected in two calls; afterwards both version fields still match
        // the current versions, and title is expected to stay C2.
        facade.batchAddNewDataHis(infos(info(change, bo, "C3", "2022-01-01")));
        facade.batchEffectDataHis(Collections.singletonList(change.getLong("id")), "tst_event");
        assertEachPartsVersion(bo, "C2");
    }
}
