/*
 * Builds small trees of structure rows under a root unique to each test instance, then checks the
 * descendant and leaf queries for admin orgs and HR business units. Each node's position is a long
 * number, with "!" separating levels. Admin-org rows point to saved haos_adminorg records, whose
 * enable flag the queries must honour. HR business-unit rows use bare ids with no backing records.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.Test;

class HREntityTreeNodeServiceHelperTest {

    /**
     * The nanoTime suffix keeps this run's long numbers apart from rows left in the store by
     * earlier runs or other tests.
     */
    private final String root = "R" + System.nanoTime();

    private long org(String enable) {
        DynamicObject org = new HRBaseServiceHelper("haos_adminorg").generateEmptyDynamicObject();
        org.set("enable", enable);
        return (Long) new HRBaseServiceHelper("haos_adminorg").saveOne(org);
    }

    /**
     * Saves one structure row. The entity argument names the structure table, and field names the
     * column that holds the node's id.
     */
    private void node(String entity, String field, long id, String longNumber, boolean leaf) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject node = helper.generateEmptyDynamicObject();
        node.set(field, id);
        node.set("longnumber", longNumber);
        node.set("isleaf", leaf);
        helper.saveOne(node);
    }

    @Test
    void adminOrgDescendantsAreEnabledOnesUnderTheLongNumber() {
        long a = org("1");
        long b = org("1");
        long c = org("1");
        long d = org("1");
        long off = org("0");
        long sibling = org("1");
        node("haos_adminstruct", "adminorg", a, root, false);
        node("haos_adminstruct", "adminorg", b, root + "!B", false);
        node("haos_adminstruct", "adminorg", c, root + "!B!C", false);
        node("haos_adminstruct", "adminorg", d, root + "!B!C!D", true);
        node("haos_adminstruct", "adminorg", off, root + "!B!X", true);
        // The long number R!BC starts with R!B but is not below it, so a descendant match must
        // include the "!" separator. It still lies below the root a.
        node("haos_adminstruct", "adminorg", sibling, root + "!BC", true);

        // Below b lie c, d and off. The query returns only c and d, because off is disabled; b
        // itself and sibling are left out.
        assertEquals(new HashSet<>(Arrays.asList(c, d)), new HashSet<>(HREntityTreeNodeServiceHelper.queryAdminOrgChildrenNodes(b)));
        // Both d and off are leaves, but only d is enabled.
        assertEquals(Arrays.asList(d), HREntityTreeNodeServiceHelper.queryAdminOrgLeafNodes(b));
        assertEquals(new HashSet<>(Arrays.asList(b, c, d, sibling)), new HashSet<>(HREntityTreeNodeServiceHelper.queryAdminOrgChildrenNodes(a)));
        // An id with no structure row gives an empty list rather than null or an error.
        assertTrue(HREntityTreeNodeServiceHelper.queryAdminOrgChildrenNodes(-5L).isEmpty());
    }

    @Test
    void hrbuDescendantsIgnoreEnable() {
        node("hbss_hrbustruct", "hrbu", 11L, root, false);
        node("hbss_hrbustruct", "hrbu", 12L, root + "!B", false);
        node("hbss_hrbustruct", "hrbu", 13L, root + "!B!C", true);
        node("hbss_hrbustruct", "hrbu", 14L, root + "!BC", true);
        // Below 12, only 13 matches; 14 (R!BC) fails the separator check. No enable flag is
        // involved here.
        assertEquals(Arrays.asList(13L), HREntityTreeNodeServiceHelper.queryHrbuChildrenNodes(12L));
        // The leaves below the root 11 are 13 and 14, including 14, which sits beside the B
        // branch.
        assertEquals(new HashSet<>(Arrays.asList(13L, 14L)), new HashSet<>(HREntityTreeNodeServiceHelper.queryHrbuLeafNodes(11L)));
    }
}
