/*
 * Drives one history entity, tst_emphis, through its whole lifecycle with
 * SingleEntityHistoryFacade. The steps are: add a new business object, effect it, add unchanged
 * and changed versions, save-and-effect, modify-and-effect, discard, and then logical and physical
 * deletion. After each step the test checks the status string that statuses returns for the bo and
 * the current row in tst_emp. The steps share the bo ids and build on each other's versions, so
 * their order cannot change.
 */
package kd.hr.hbp.business.history.facade;

import static kd.hr.hbp.business.history.facade.EntityHistoryFacadeTest.boOf;
import static kd.hr.hbp.business.history.facade.EntityHistoryFacadeTest.event;
import static kd.hr.hbp.business.history.facade.EntityHistoryFacadeTest.info;
import static kd.hr.hbp.business.history.facade.EntityHistoryFacadeTest.infos;
import static kd.hr.hbp.business.history.facade.EntityHistoryFacadeTest.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.Test;

class SingleEntityHistoryFacadeTest {

    @Test
    void runsTheLifecycleOfOneHistoryEntity() throws Exception {
        // Puts a user on the request context so that every facade call below runs under a known
        // user id.
        RequestContext.get().setUserId("9");
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
                EntityHistoryFacadeTest.model("tst_emphis", CommonTimeSeqAttachService.class), "id");
        DynamicObject first = event();
        // Passing 0 as the bo creates a new business object, and boOf then finds its id through
        // the number G1.
        facade.batchAddNewBoDataHis(infos(info(first, 0L, "G1", "2020-01-01")));
        long bo = boOf("G1");
        assertEquals("0", statuses("tst_emphis", bo));
        // Effecting by event id writes G1 into the current tst_emp row and sets the event's status
        // to "1", as the next two asserts show.
        facade.batchEffectBoDataHis(Collections.singletonList(first.getLong("id")), "tst_event");
        assertEquals("G1", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));
        assertEquals("1", new HRBaseServiceHelper("tst_event").loadSingle(first.getLong("id")).getString("status"));

        DynamicObject same = event();
        // Resubmitting the same number G1 leaves the status string at "1", so no second version
        // appears, yet the event row is still saved.
        facade.batchAddNewDataHis(infos(info(same, bo, "G1", "2021-01-01")));
        assertEquals("1", statuses("tst_emphis", bo));
        assertNotNull(new HRBaseServiceHelper("tst_event").loadSingle(same.getLong("id")));

        DynamicObject change = event();
        // Changing to G2 and then effecting it turns the old version's status to "2", makes the
        // new one "1", and copies G2 into tst_emp.
        facade.batchAddNewDataHis(infos(info(change, bo, "G2", "2021-01-01")));
        facade.batchEffectDataHis(Collections.singletonList(change.getLong("id")), "tst_event");
        assertEquals("2 1", statuses("tst_emphis", bo));
        assertEquals("G2", new HRBaseServiceHelper("tst_emp").loadSingle(bo).getString("number"));

        // Save-and-effect on G3 followed by modify-and-effect on G4 takes the string from "2 1" to
        // "2 2 -1 1".
        facade.batchSaveAndEffectDataHis(infos(info(event(), bo, "G3", "2022-01-01")));
        facade.batchModifyAndEffectBoDataHis(infos(info(event(), bo, "G4", "2022-06-01")));
        assertEquals("2 2 -1 1", statuses("tst_emphis", bo));
        DynamicObject pending = event();
        facade.batchAddNewDataHis(infos(info(pending, bo, "G5", "2023-01-01")));
        // Discarding the pending G5 version appends "-1" instead of leaving a "0".
        facade.batchDiscardDataHis(Collections.singletonList(pending.getLong("id")));
        assertEquals("2 2 -1 1 -1", statuses("tst_emphis", bo));

        DynamicObject saved = event();
        // Save-and-effect on a new bo gives a single version that is effective at once.
        facade.batchSaveAndEffectBoDataHis(infos(info(saved, 0L, "H1", "2020-01-01")));
        long other = boOf("H1");
        assertEquals("1", statuses("tst_emphis", other));
        DynamicObject fresh = event();
        facade.batchAddNewBoDataHis(infos(info(fresh, 0L, "K1", "2020-01-01")));
        facade.batchDiscardBoDataHis(Collections.singletonList(fresh.getLong("id")));
        assertEquals("-1", statuses("tst_emphis", boOf("K1")));

        // Logical deletion turns the effective "1" into "-2", keeps the other versions, and
        // removes the current tst_emp row.
        facade.batchLogicDeletionDataHis(Collections.singletonList(bo));
        assertEquals("2 2 -1 -2 -1", statuses("tst_emphis", bo));
        assertNull(new HRBaseServiceHelper("tst_emp").loadSingle(bo));
        // Physical deletion leaves no history rows at all (an empty status string) and no current
        // row.
        facade.batchPhysicalDeletionDataHis(Collections.singletonList(other));
        assertEquals("", statuses("tst_emphis", other));
        assertNull(new HRBaseServiceHelper("tst_emp").loadSingle(other));
    }
}
