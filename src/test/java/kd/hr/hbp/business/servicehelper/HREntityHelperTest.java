/*
 * Reads the display name, entity type, table name, one field and the full field map of the
 * test_item entity through HREntityHelper, and checks each against that entity's known metadata.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import org.junit.jupiter.api.Test;

class HREntityHelperTest {

    @Test
    void readsTheEntityMetadata() {
        assertEquals("测试物料", HREntityHelper.getPageChineseName("test_item"));
        assertEquals("test_item", HREntityHelper.getPageEntityType("test_item").getName());
        assertEquals("t_test_item", HREntityHelper.getTableName("test_item"));
        assertEquals("qty", HREntityHelper.getFieldProperty("test_item", "qty").getName());

        Map<String, IDataEntityProperty> fields = HREntityHelper.getAllFields("test_item");
        assertTrue(fields.keySet().containsAll(java.util.Arrays.asList("name", "qty", "ref", "sku", "amount")));
        // Clearing the returned map and then asking again checks that a caller's changes to one
        // result never reach later calls.
        fields.clear();
        assertTrue(HREntityHelper.getAllFields("test_item").containsKey("name"));
    }
}
