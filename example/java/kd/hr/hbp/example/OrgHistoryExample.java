/*
 * Drives EntityHistoryFacade end to end for one org. It registers a single history entity under
 * the demo type, records the org as a new business object and effects it, then records a renamed
 * copy with a later effective date and effects that too. The change has to follow the first
 * effect, because its id is read back from the history entity's bo field. Both recordings go
 * through record, and each effect call receives the id of the event that record created.
 */
package kd.hr.hbp.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/**
 * Plays the host: declares a demo org entity with one history entity, then records a new org and
 * a change of it through EntityHistoryFacade, and prints the current row and every version.
 */
public class OrgHistoryExample {

    /**
     * Key passed both to the register and to the facade constructor, so the two name the same
     * type.
     */
    private static final String ENTITY_TYPE = "demo";

    public static void main(String[] args) throws Exception {
        RequestContext.get().setUserId("10001");
        HistoryEntityModel model = new HistoryEntityModel();
        model.setHisEntityNumber("demo_orghis");
        model.setHisHandlerName(CommonTimeSeqAttachService.class.getName());
        // The org's effdt field is named as the start-date field, and vid as the field that takes
        // the version id.
        model.setBsedFieldName("effdt");
        model.setHisVerFieldName("vid");
        model.setIndex("1");
        model.setModeType("1");
        HistoryEntityRegister.register(ENTITY_TYPE, Collections.singletonList(model));
        EntityHistoryFacade facade = new EntityHistoryFacade(ENTITY_TYPE, "id");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        DynamicObject org = new HRBaseServiceHelper("demo_org").generateEmptyDynamicObject();
        org.set("number", "D001");
        org.set("name", "Sales");
        org.set("effdt", day.parse("2024-01-01"));
        // A new business object uses the Bo pair: batchAddNewBoDataHis inside record, then
        // batchEffectBoDataHis with the same event's id.
        DynamicObject event = record(facade, org, true);
        facade.batchEffectBoDataHis(Collections.singletonList(event.getLong("id")), "demo_orgevent");

        // Reads the business-object id stored on the history row, which the change below must
        // carry as its own id.
        DynamicObject his = new HRBaseServiceHelper("demo_orghis").queryOne("bo", new QFilter[0]);
        org.set("id", his.getLong("bo"));
        org.set("name", "Sales and Marketing");
        org.set("effdt", day.parse("2025-07-01"));
        // An existing object uses the data pair instead: batchAddNewDataHis inside record, then
        // batchEffectDataHis.
        event = record(facade, org, false);
        facade.batchEffectDataHis(Collections.singletonList(event.getLong("id")), "demo_orgevent");

        DynamicObject current = new HRBaseServiceHelper("demo_org").loadSingle(his.getLong("bo"));
        System.out.println("current: id=" + current.getLong("id") + " name=" + current.getString("name")
                + " vid=" + current.getLong("vid"));
        // All versions ordered by start date; the older version is expected to end where the
        // 2025-07-01 version begins.
        DynamicObject[] versions = new HRBaseServiceHelper("demo_orghis")
                .query("bo,name,datastatus,bsed,bsled", new QFilter[0], "bsed");
        Arrays.stream(versions).forEach(version -> System.out.println("version: name=" + version.getString("name")
                + " datastatus=" + version.getString("datastatus") + " bsed=" + format(day, version.getDate("bsed"))
                + " bsled=" + format(day, version.getDate("bsled"))));
    }

    /**
     * Builds a fresh event with status 0 and bundles it with the org and the name of its date
     * field. The one-item list then goes to the new-object call or the change call, chosen by
     * newBo.
     */
    private static DynamicObject record(EntityHistoryFacade facade, DynamicObject org, boolean newBo) {
        DynamicObject event = new HRBaseServiceHelper("demo_orgevent").generateEmptyDynamicObject();
        event.set("status", "0");
        HistoryObjectInfoMdoel info = new HistoryObjectInfoMdoel();
        info.setEventDynObj(event);
        info.setModifiedDynObj(org);
        info.setPrepareEffectDateFieldName("effdt");
        List<HistoryObjectInfoMdoel> infos = Collections.singletonList(info);
        if (newBo) {
            facade.batchAddNewBoDataHis(infos);
        } else {
            facade.batchAddNewDataHis(infos);
        }
        return event;
    }

    private static String format(SimpleDateFormat day, Date date) {
        // A null date prints as an empty string instead of failing inside format.
        return date == null ? "" : day.format(date);
    }
}
