/*
 * Builds the same small org tree under a fresh tag for each test, then checks how structure
 * history behaves. Registration puts the structure, long-number and sort-code history entities
 * under "tststruct", and the structure entity alone under "tststructonly". Through
 * EntityHistoryFacade and OrgStructureLongNumberChangeFacade, the tests check five things.
 * Creating or moving an org rewrites the structure long number, level, long number and sort code
 * of that org and its descendants. Modify-and-effect discards old versions. Pending moves are
 * reparented or superseded. Related history versions record the event ids. Bad parent links are
 * rejected. versions and events print one structure bo's history rows, ordered by bsed and then by
 * datastatus descending.
 */
package kd.hr.hbp.business.history.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The org tree A(100000) > B > C > E and A > D, built as the application keeps it: org base info,
 * structure versions, current structure rows, long-number and sort-code versions.
 */
class OrgStructureHistoryTest {

    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Each row gives a name, its parent (empty for the root) and an index. Parents come before
     * their children because addOrg reads the parent's path. Each index becomes a three-digit
     * sort-code segment, so B's 12 shows up as "012" in "001!012!007".
     */
    static final String[][] TREE = {{"A", "", "1"}, {"B", "A", "12"}, {"D", "A", "2"}, {"C", "B", "5"}, {"E", "C", "3"}};
    /**
     * org maps a name to its haos_adminorg id, struct maps a name to its haos_adminstruct bo, and
     * path maps a name to its tagged long number.
     */
    final Map<String, Long> org = new HashMap<>();
    final Map<String, Long> struct = new HashMap<>();
    final Map<String, String> path = new HashMap<>();
    /**
     * Prefixed to every org number so that this run's rows are told apart by number. Assertions
     * strip it with replace.
     */
    final String tag = "x" + System.nanoTime() % 100000;

    /**
     * The vid argument names the field on haos_adminstruct that points to this entity's version,
     * as the sortcodevid and longnumbervid reads show. The structure entity uses mode "1" and the
     * other two use "2".
     */
    static HistoryEntityModel model(String entity, Class<?> handler, String modeType, String vid) {
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber(entity);
        model.setHisHandlerName(handler.getName());
        model.setBsedFieldName("bsed");
        model.setHisVerFieldName(vid);
        model.setIndex("1");
        model.setModeType(modeType);
        return model;
    }

    static Date day(String text) throws Exception {
        return DAY.parse(text);
    }

    static DynamicObject create(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    /**
     * Marks a version as effective from 2020-01-01 with an open end, as a new bo and as the last
     * version, then saves it. An adminorg of 0 leaves adminorg unset, which the base info rows
     * need.
     */
    static void effective(DynamicObject his, long bo, long adminorg) throws Exception {
        his.set("bo", bo);
        if (adminorg != 0L) {
            his.set("adminorg", adminorg);
        }
        his.set("bsed", day("2020-01-01"));
        his.set("bsled", day("2199-12-31"));
        his.set("datastatus", "1");
        his.set("isnewbo", true);
        his.set("islastversion", true);
        new HRBaseServiceHelper(his.getDataEntityType().getName()).saveOne(his);
    }

    @BeforeEach
    void tree() throws Exception {
        RequestContext.get().setUserId("42");
        // The two groups let the tests run with or without the long-number and sort-code entities.
        HistoryEntityRegister.register("tststruct", Arrays.asList(
                model("haos_adminstructhis", AdminOrgStructreTimeSeqAttachService.class, "1", "vid"),
                model("haos_orglongnumhis", OrgLongNumberTimeSeqAttachService.class, "2", "longnumbervid"),
                model("haos_orgsortcodehis", OrgSortCodeTimeSeqAttachService.class, "2", "sortcodevid")));
        HistoryEntityRegister.register("tststructonly", Arrays.asList(
                model("haos_adminstructhis", AdminOrgStructreTimeSeqAttachService.class, "1", "vid")));
        for (String[] node : TREE) {
            addOrg(node[0], node[1], node[2]);
        }
    }

    /**
     * Writes the current org row, an effective base info version, and, unless parent is null, the
     * structure rows. A null parent (X, Y) creates an org with base info only, so a later test can
     * give it a structure.
     */
    void addOrg(String name, String parent, String index) throws Exception {
        String number = tag + name;
        // A always takes id 100000 and every other org gets a generated id.
        long id = "A".equals(name) ? 100000L : ORM.create().genLongId("haos_adminorg");
        DynamicObject current = create("haos_adminorg");
        current.set("id", id);
        current.set("number", number);
        current.set("enable", "1");
        new HRBaseServiceHelper("haos_adminorg").saveOne(current);
        org.put(name, id);
        // Because A's id is the same on every run, its earlier base and structure history is
        // deleted first so that only this run's versions exist.
        if ("A".equals(name)) {
            new HRBaseServiceHelper("haos_adminorghis").deleteByFilter(new QFilter[] {new QFilter("bo", "=", id)});
            new HRBaseServiceHelper("haos_adminstructhis").deleteByFilter(new QFilter[] {new QFilter("adminorg", "=", id)});
        }
        DynamicObject base = create("haos_adminorghis");
        base.set("number", number);
        base.set("structnumber", number);
        base.set("index", Integer.valueOf(index));
        effective(base, id, 0L);
        if (parent == null) {
            return;
        }
        // The root uses its own number and a child appends "!" and its number to the parent's
        // path. For E that gives tagA!tagB!tagC!tagE, whose split count makes level 4.
        String longNumber = parent.isEmpty() ? number : path.get(parent) + "!" + number;
        path.put(name, longNumber);
        // An empty structure row is saved first to obtain the bo id. The history versions use that
        // id, and then the row is filled in and saved again.
        long bo = (Long) new HRBaseServiceHelper("haos_adminstruct").saveOne(create("haos_adminstruct"));
        struct.put(name, bo);
        DynamicObject his = create("haos_adminstructhis");
        his.set("parent", parent.isEmpty() ? 0L : org.get(parent));
        his.set("structlongnumber", longNumber);
        his.set("level", longNumber.split("!").length);
        effective(his, bo, id);
        DynamicObject row = new HRBaseServiceHelper("haos_adminstruct").loadSingle(bo);
        row.set("adminorg", id);
        row.set("parent", parent.isEmpty() ? 0L : org.get(parent));
        row.set("structlongnumber", longNumber);
        row.set("longnumber", longNumber);
        new HRBaseServiceHelper("haos_adminstruct").saveOne(row);
        DynamicObject longNumberHis = create("haos_orglongnumhis");
        longNumberHis.set("longnumber", longNumber);
        effective(longNumberHis, bo, id);
        DynamicObject sortCodeHis = create("haos_orgsortcodehis");
        // Sort-code versions start as "old" so that rewritten versions can be told apart from
        // untouched ones.
        sortCodeHis.set("sortcode", "old");
        effective(sortCodeHis, bo, id);
    }

    /**
     * The modified object is an unsaved haos_adminstruct row that carries only adminorg, parent
     * and bsed. It is paired with a new tst_event row as the event, and bsed is named as the field
     * that holds the effective date.
     */
    static HistoryObjectInfoMdoel info(long adminorg, long parent, String bsed) throws Exception {
        DynamicObject page = create("haos_adminstruct");
        page.set("adminorg", adminorg);
        page.set("parent", parent);
        page.set("bsed", day(bsed));
        DynamicObject event = create("tst_event");
        HistoryObjectInfoMdoel info = new HistoryObjectInfoMdoel();
        info.setEventDynObj(event);
        info.setModifiedDynObj(page);
        info.setPrepareEffectDateFieldName("bsed");
        return info;
    }

    /**
     * Produces text such as "2:A!B!C 1:A!D!C", with the tag removed from each value.
     */
    String versions(String entity, String field, String name) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(new HRBaseServiceHelper(entity).query("bo,datastatus,bsed," + field,
                new QFilter[] {new QFilter("bo", "=", struct.get(name))}, "bsed,datastatus desc"))
                .forEach(v -> text.append(v.getString("datastatus")).append(':').append(v.getString(field).replace(tag, "")).append(' '));
        return text.toString().trim();
    }

    /** Each version's ce/ee/lme/lee. */
    String events(String entity, String name) {
        StringBuilder text = new StringBuilder();
        Arrays.stream(new HRBaseServiceHelper(entity).query("datastatus,ce,ee,lme,lee", new QFilter[] {new QFilter("bo", "=", struct.get(name))},
                "bsed,datastatus desc")).forEach(v -> text.append(v.getString("datastatus")).append(':').append(v.getLong("ce")).append('/')
                        .append(v.getLong("ee")).append('/').append(v.getLong("lme")).append('/').append(v.getLong("lee")).append(' '));
        return text.toString().trim();
    }

    /**
     * Loads the current structure row of a tree node through its struct bo.
     */
    DynamicObject current(String name) {
        return new HRBaseServiceHelper("haos_adminstruct").loadSingle(struct.get(name));
    }

    @Test
    void newOrgTakesItsStructLongNumberFromTheParent() throws Exception {
        // X gets base info but no structure yet. The invalid row reuses B's structnumber with
        // index 99 and status 2, and the sort code below still uses B's index 12.
        addOrg("X", null, "7");
        DynamicObject invalid = create("haos_adminorghis");
        invalid.set("structnumber", tag + "B");
        invalid.set("index", 99);
        invalid.set("datastatus", "2");
        new HRBaseServiceHelper("haos_adminorghis").saveOne(invalid);
        // Creating X's structure under B builds A!B!X at level 3 and sets X's parent on the org
        // row. It also fills the current row's sort code and long number, and points both vid
        // fields at versions whose bo is that row.
        new EntityHistoryFacade("tststruct", "adminorg").batchSaveAndEffectBoDataHis(
                Collections.singletonList(info(org.get("X"), org.get("B"), "2021-01-01")));
        DynamicObject his = new HRBaseServiceHelper("haos_adminstructhis").queryOne("structlongnumber,level,bo",
                new QFilter[] {new QFilter("adminorg", "=", org.get("X"))});
        assertEquals("A!B!X", his.getString("structlongnumber").replace(tag, ""));
        assertEquals(3L, his.getLong("level"));
        assertEquals(org.get("B"), new HRBaseServiceHelper("haos_adminorg").loadSingle(org.get("X")).getLong("parent.id"));
        DynamicObject row = new HRBaseServiceHelper("haos_adminstruct").loadSingle(his.getLong("bo"));
        assertEquals("001!012!007", row.getString("sortcode"));
        assertEquals("A!B!X", row.getString("longnumber").replace(tag, ""));
        assertEquals(row.getLong("id"), new HRBaseServiceHelper("haos_orgsortcodehis").loadSingle(row.getLong("sortcodevid")).getLong("bo"));
        assertEquals(row.getLong("id"), new HRBaseServiceHelper("haos_orglongnumhis").loadSingle(row.getLong("longnumbervid")).getLong("bo"));
    }

    @Test
    void movingAnOrgRewritesItsDescendantsAndCodes() throws Exception {
        // Moving C under D ends C's and E's old versions with status 2 and adds effective ones.
        // E's sort code becomes A 1, D 2, C 5, E 3, which is 001!002!005!003.
        new EntityHistoryFacade("tststruct", "adminorg").batchSaveAndEffectDataHis(
                Collections.singletonList(info(org.get("C"), org.get("D"), "2021-01-01")));
        assertEquals("2:A!B!C 1:A!D!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        assertEquals("2:A!B!C!E 1:A!D!C!E", versions("haos_adminstructhis", "structlongnumber", "E"));
        assertEquals("A!D!C", current("C").getString("structlongnumber").replace(tag, ""));
        assertEquals(org.get("D"), new HRBaseServiceHelper("haos_adminorg").loadSingle(org.get("C")).getLong("parent.id"));
        assertEquals("2:A!B!C!E 1:A!D!C!E", versions("haos_orglongnumhis", "longnumber", "E"));
        assertEquals("2:A!B!C 1:A!D!C", versions("haos_orglongnumhis", "longnumber", "C"));
        assertEquals("2:old 1:001!002!005!003", versions("haos_orgsortcodehis", "sortcode", "E"));
        assertEquals("001!002!005", current("C").getString("sortcode"));
        assertEquals("A!D!C!E", current("E").getString("longnumber").replace(tag, ""));

        // T gets index 2, like D, so moving C under T changes E's long number but leaves its sort
        // code the same.
        addOrg("T", "A", "2");
        new EntityHistoryFacade("tststruct", "adminorg").batchSaveAndEffectDataHis(
                Collections.singletonList(info(org.get("C"), org.get("T"), "2022-01-01")));
        assertEquals("A!T!C!E", current("E").getString("longnumber").replace(tag, ""));
        assertEquals("001!002!005!003", current("E").getString("sortcode"));
    }

    @Test
    void modifyingDiscardsOldVersionsAndAPendingMoveRewritesDescendantsLater() throws Exception {
        EntityHistoryFacade facade = new EntityHistoryFacade("tststruct", "adminorg");
        // Modify-and-effect marks C's own old versions -1 instead of 2, while the descendant E
        // still gets the 2 and 1 pair.
        facade.batchModifyAndEffectBoDataHis(Collections.singletonList(info(org.get("C"), org.get("D"), "2021-01-01")));
        assertEquals("-1:A!B!C 1:A!D!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        // replace turns the untouched "old" value into C's original code, so the whole
        // before-and-after pair can be compared as one string.
        assertEquals("-1:001!012!005 1:001!002!005", versions("haos_orgsortcodehis", "sortcode", "C").replace("old", "001!012!005"));
        assertEquals("2:A!B!C!E 1:A!D!C!E", versions("haos_adminstructhis", "structlongnumber", "E"));

        // A pending move back under B adds a status 0 version for C and for E, and clears
        // islastversion on C's effective version.
        facade.batchAddNewDataHis(Collections.singletonList(info(org.get("C"), org.get("B"), "2022-01-01")));
        assertEquals("-1:A!B!C 1:A!D!C 0:A!B!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        DynamicObject displaced = new HRBaseServiceHelper("haos_adminstructhis").queryOne("islastversion",
                new QFilter[] {new QFilter("bo", "=", struct.get("C")), new QFilter("datastatus", "=", "1")});
        assertEquals(false, displaced.get("islastversion"));
        assertEquals("2:A!B!C!E 1:A!D!C!E 0:A!B!C!E", versions("haos_adminstructhis", "structlongnumber", "E"));
    }

    @Test
    void aPendingMoveReparentsLaterPendingVersions() throws Exception {
        EntityHistoryFacade facade = new EntityHistoryFacade("tststructonly", "adminorg");
        // D moves under B and C under D, both pending on 2023-01-01, and then C moves under D
        // again, pending on 2022-01-01.
        facade.batchAddNewDataHis(Collections.singletonList(info(org.get("D"), org.get("B"), "2023-01-01")));
        facade.batchAddNewDataHis(Collections.singletonList(info(org.get("C"), org.get("D"), "2023-01-01")));
        facade.batchAddNewDataHis(Collections.singletonList(info(org.get("C"), org.get("D"), "2022-01-01")));
        // C ends with its effective version, a 2022 pending A!D!C, a 2023 pending A!B!D!C at level
        // 4 that follows D's pending move, and a -3 version holding A!D!C.
        assertEquals("1:A!B!C 0:A!D!C 0:A!B!D!C -3:A!D!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        assertEquals("1:3 0:3 0:4 -3:3", versions("haos_adminstructhis", "level", "C"));
    }

    @Test
    void anEarlierMoveUnderAParentWithNoPendingVersionSupersedesTheLaterOne() throws Exception {
        EntityHistoryFacade facade = new EntityHistoryFacade("tststructonly", "adminorg");
        // The later pending move under D comes first, then an earlier move under A, which has no
        // pending version of its own.
        facade.batchAddNewDataHis(Collections.singletonList(info(org.get("C"), org.get("D"), "2099-03-01")));
        HistoryObjectInfoMdoel earlier = info(org.get("C"), org.get("A"), "2098-01-01");
        facade.batchAddNewDataHis(Collections.singletonList(earlier));
        // C's pending A!D!C becomes -3 and a pending A!C appears. E keeps a pending version for
        // each path, at levels 3 and 4.
        assertEquals("1:A!B!C 0:A!C -3:A!D!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        assertEquals("1:A!B!C!E 0:A!C!E 0:A!D!C!E", versions("haos_adminstructhis", "structlongnumber", "E"));
        assertEquals("1:4 0:3 0:4", versions("haos_adminstructhis", "level", "E"));
        // The superseded version's de field holds the id of the earlier move's event.
        assertEquals(earlier.getEventDynObj().getLong("id"), new HRBaseServiceHelper("haos_adminstructhis").queryOne("de",
                new QFilter[] {new QFilter("bo", "=", struct.get("C")), new QFilter("datastatus", "=", "-3")}).getLong("de"));
    }

    @Test
    void rulesOfTheStructLongNumber() throws Exception {
        // The service is called directly, so initHistoryProp has to be run first.
        OrgStructureTimeSeqAttachService service = new AdminOrgStructreTimeSeqAttachService();
        service.initHistoryProp("haos_adminstructhis", "bsed", "", "vid");
        addOrg("Y", null, "9");
        DynamicObject his = create("haos_adminstructhis");
        his.set("adminorg", org.get("Y"));
        // An org that names itself as its parent is rejected.
        his.set("parent", org.get("Y"));
        String message = assertThrows(KDBizException.class, () -> service.setStructLongNumberToHisDyn(Arrays.asList(org.get("Y")),
                Arrays.asList(org.get("Y")), Arrays.asList(his))).getMessage();
        assertEquals("上下级关系有误！", message);
        // An org id missing from the tree (-7), with an unknown parent id (-8) passed in the list,
        // gets the same message.
        DynamicObject orphan = create("haos_adminstructhis");
        orphan.set("adminorg", -7L);
        orphan.set("parent", org.get("B"));
        assertEquals("上下级关系有误！", assertThrows(KDBizException.class, () -> service.setStructLongNumberToHisDyn(
                Arrays.asList(-7L), Arrays.asList(-8L), Arrays.asList(orphan))).getMessage());
    }

    /**
     * Loads the one status "1" structure version of the named node.
     */
    DynamicObject effectiveStruct(String name) {
        return new HRBaseServiceHelper("haos_adminstructhis").loadDynamicObject(new QFilter[] {
                new QFilter("bo", "=", struct.get(name)), new QFilter("datastatus", "=", "1")});
    }

    /** The old effective version of name and a new one under parent, as the structure service hands them. */
    DynamicObject moved(String name, String parent, String bsed) throws Exception {
        DynamicObject moved = HistoryEntityUtils.copyHisDynamicObject(effectiveStruct(name));
        moved.set("parent", org.get(parent));
        moved.set("structlongnumber", path.get(parent) + "!" + tag + name);
        // ce 77 marks every version written from this copy, which the events assertions later
        // trace.
        moved.set("ce", 77L);
        moved.set("bsed", day(bsed));
        return moved;
    }

    /**
     * Maps each related history entity to its service and to the vid field on the current
     * structure row.
     */
    static HistoryLongNumberChangeModel changeModel() {
        HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
        model.setHandleService(OrgStructureLongNumberChangeService.class.getName());
        model.setHisEntityNumber("haos_adminstructhis");
        model.setLongNumberField("structlongnumber");
        model.setMainEntityField("adminorg");
        Map<String, String> services = new HashMap<>();
        services.put("haos_orglongnumhis", OrgLongNumberTimeSeqAttachService.class.getName());
        services.put("haos_orgsortcodehis", OrgSortCodeTimeSeqAttachService.class.getName());
        model.setOtherServiceMap(services);
        Map<String, String> vids = new HashMap<>();
        vids.put("haos_orglongnumhis", "longnumbervid");
        vids.put("haos_orgsortcodehis", "sortcodevid");
        model.setOtherServiceVidField(vids);
        return model;
    }

    @Test
    void longNumberChangeRewritesEffectiveDescendantsOnly() throws Exception {
        // BC's number begins with B's number. F, placed under BC, must stay unchanged when B
        // moves.
        addOrg("BC", "A", "4");
        addOrg("F", "BC", "6");
        OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(changeModel());
        DynamicObject newB = moved("B", "D", "2021-01-01");
        // Moving B under D rewrites the effective versions of C and E. E's level goes from 4 to 5,
        // and the current row follows.
        facade.batchSaveAndEffectDataHis(Arrays.asList(effectiveStruct("B")), Arrays.asList(newB));
        assertEquals("2:A!B!C 1:A!D!B!C", versions("haos_adminstructhis", "structlongnumber", "C"));
        assertEquals("2:A!B!C!E 1:A!D!B!C!E", versions("haos_adminstructhis", "structlongnumber", "E"));
        assertEquals("1:A!BC!F", versions("haos_adminstructhis", "structlongnumber", "F"));
        assertEquals("2:4 1:5", versions("haos_adminstructhis", "level", "E"));
        assertEquals(5L, current("E").getLong("level"));
        // Writes the related long-number and sort-code versions. Each old one gets lme and lee of
        // 77, and each new one gets ce, ee and lme of 77. C's new code is A 1, D 2, B 12, C 5,
        // which is 001!002!012!005.
        facade.batchSaveAndEffectOtherDataHis(Arrays.asList(newB));
        assertEquals("2:A!B!C!E 1:A!D!B!C!E", versions("haos_orglongnumhis", "longnumber", "E"));
        assertEquals("2:0/0/77/77 1:77/77/77/0", events("haos_orglongnumhis", "E"));
        assertEquals("2:0/0/77/77 1:77/77/77/0", events("haos_orgsortcodehis", "C"));
        assertEquals("2:old 1:001!002!012!005", versions("haos_orgsortcodehis", "sortcode", "C"));
        assertEquals("1:A!BC!F", versions("haos_orglongnumhis", "longnumber", "F"));

        DynamicObject newBC = moved("BC", "D", "2021-01-01");
        // Modify-and-effect for BC discards F's old versions (-1) in both the structure and
        // long-number history.
        facade.batchModifyAndEffectDatas(Arrays.asList(effectiveStruct("BC")), Arrays.asList(newBC));
        facade.batchModifyAndEffectOtherDatas(Arrays.asList(newBC));
        assertEquals("-1:A!BC!F 1:A!D!BC!F", versions("haos_orglongnumhis", "longnumber", "F"));
        assertEquals("-1:A!BC!F 1:A!D!BC!F", versions("haos_adminstructhis", "structlongnumber", "F"));
    }
}
