/*
 * Runs the admin-org and project-team inner operation services on saved rows and checks the stored
 * result of each step by reloading it. The admin-org service is built with a bill entity, an event
 * entity and key 1010. Lifecycle operations given the bill are expected to change the linked
 * hbos_adminorg row, while the bill's own number stays as edited. Halfway through, the probe from
 * HRMPOperationServiceImplTest replaces the host operation for enable and then submit to record
 * the entity, key and option variables the service passes. The @AfterEach step registers null for
 * both types, so the probe does not leak into other tests.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateTypes;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HRMPEntityOperateServiceTest {

    @AfterEach
    void restore() {
        EntityOperateTypes.register("submit", null);
        EntityOperateTypes.register("enable", null);
    }

    /**
     * Returns an unsaved row with status A, the status the lifecycle checks start from.
     */
    private static DynamicObject row(String entity, String number) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("number", number);
        row.set("status", "A");
        return row;
    }

    private static String stored(String entity, long id, String field) {
        // Reloads from storage so that assertions see what was saved, not the in-memory object.
        return new HRBaseServiceHelper(entity).loadSingle(id).getString(field);
    }

    @Test
    void adminOrgOperationsRunOnTheirEntities() {
        HRMPAdminOrgOpInnerService service = new HRMPAdminOrgOpInnerService("hbos_adminorgbill", "hbos_orgevent", "1010");
        service.setAppId("homs");
        DynamicObject org = row("hbos_adminorg", "ORG");
        new HRBaseServiceHelper("hbos_adminorg").saveOne(org);
        long orgId = org.getLong("id");

        DynamicObject bill = row("hbos_adminorgbill", "BILL");
        bill.set("adminorg", orgId);
        // addNew saves the bill and fills in its id, which the following reloads rely on.
        assertTrue(service.addNew(new DynamicObject[] {bill}).isSuccess());
        assertEquals("BILL", stored("hbos_adminorgbill", bill.getLong("id"), "number"));
        bill.set("number", "BILL2");
        assertTrue(service.edit(new DynamicObject[] {bill}).isSuccess());
        assertEquals("BILL2", stored("hbos_adminorgbill", bill.getLong("id"), "number"));

        // Enabling the bill sets enable on the linked org row, not on the bill.
        assertTrue(service.enable(new DynamicObject[] {bill}).isSuccess());
        assertEquals("1", stored("hbos_adminorg", orgId, "enable"));
        // disable is given the org row itself.
        service.disable(new DynamicObject[] {org});
        assertEquals("0", stored("hbos_adminorg", orgId, "enable"));
        // The expected org status goes A, then B after submit, then C after audit; unAudit, submit
        // and unSubmit bring it back to A.
        service.submit(new DynamicObject[] {bill});
        assertEquals("B", stored("hbos_adminorg", orgId, "status"));
        service.audit(new DynamicObject[] {bill});
        assertEquals("C", stored("hbos_adminorg", orgId, "status"));
        service.unAudit(new DynamicObject[] {bill});
        service.submit(new DynamicObject[] {bill});
        service.unSubmit(new DynamicObject[] {bill});
        assertEquals("A", stored("hbos_adminorg", orgId, "status"));
        assertEquals("BILL2", stored("hbos_adminorgbill", bill.getLong("id"), "number"));

        // With the probe in place, enable is expected to run on hbos_adminorg with the bill
        // entity, event entity, key 1010, fromservice yes and app homs, even though
        // setFromService("no") was called just before.
        EntityOperateTypes.register("enable", HRMPOperationServiceImplTest::probe);
        service.setFromService("no");
        service.enable(new DynamicObject[] {bill});
        assertEquals("enable@hbos_adminorg", HRMPOperationServiceImplTest.SEEN.get("operation"));
        assertEquals("hbos_adminorgbill|hbos_orgevent|1010|yes|homs", String.join("|", HRMPOperationServiceImplTest.SEEN.get("billentitynumber"),
                HRMPOperationServiceImplTest.SEEN.get("eventEntityNumber"), HRMPOperationServiceImplTest.SEEN.get("entitytype"),
                HRMPOperationServiceImplTest.SEEN.get("fromservice"), HRMPOperationServiceImplTest.SEEN.get("appnumber")));

        DynamicObject change = row("hbos_orgchangebill", "CHG");
        // The change bill is saved first so that modify works on a stored row.
        new HRBaseServiceHelper("hbos_orgchangebill").saveOne(change);
        // modify leaves the change bill with status B.
        assertTrue(service.modify(new DynamicObject[] {change}).isSuccess());
        assertEquals("B", stored("hbos_orgchangebill", change.getLong("id"), "status"));
        // The probe registered for the submit type records the key submitandchange, so modify runs
        // that key through the host for submit, here with fromservice no.
        EntityOperateTypes.register("submit", HRMPOperationServiceImplTest::probe);
        service.modify(new DynamicObject[] {change});
        assertEquals("submitandchange@hbos_orgchangebill|no", HRMPOperationServiceImplTest.SEEN.get("operation") + "|"
                + HRMPOperationServiceImplTest.SEEN.get("fromservice"));

        assertTrue(service.delete(new DynamicObject[] {org}).isSuccess());
        // After delete the org row can no longer be loaded.
        assertNull(new HRBaseServiceHelper("hbos_adminorg").loadSingle(orgId));
    }

    @Test
    void projectTeamOperations() {
        // Built with entity haos_projectteam, event entity ev and key 1020.
        HRMPProjectTeamOpInnerService service = new HRMPProjectTeamOpInnerService("haos_projectteam", "ev", "1020");
        DynamicObject team = row("haos_projectteam", "TEAM");
        assertTrue(service.addNew(new DynamicObject[] {team}).isSuccess());
        assertEquals("TEAM", stored("haos_projectteam", team.getLong("id"), "number"));
        assertTrue(service.enable(new DynamicObject[] {team}).isSuccess());
        // Unlike the admin-org case, enable here sets the flag on the team row passed in.
        assertEquals("1", stored("haos_projectteam", team.getLong("id"), "enable"));
        DynamicObject change = row("haos_projteammod", "MOD");
        new HRBaseServiceHelper("haos_projteammod").saveOne(change);
        // modify on a haos_projteammod row leaves it with status B.
        assertTrue(service.modify(new DynamicObject[] {change}).isSuccess());
        assertEquals("B", stored("haos_projteammod", change.getLong("id"), "status"));
    }
}
