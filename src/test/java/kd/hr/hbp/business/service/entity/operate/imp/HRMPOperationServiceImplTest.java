/*
 * Drives HRMPOperationServiceImpl for entity test_op through host operation types registered with
 * EntityOperateTypes. Two of these types throw, and the probe records the option variables it
 * receives. Registration happens once before all tests and is undone afterwards by registering
 * null. SEEN is a static map that the probe clears and refills on each run; the assertions here
 * and in HRMPEntityOperateServiceTest read it back. The tests cover saving, declared operations, a
 * key that saves nothing, and how errors turn into failed results or exceptions.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.EntityOperateTypes;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HRMPOperationServiceImplTest {

    /**
     * Shared with HRMPEntityOperateServiceTest, which registers probe for its own types and reads
     * the same map.
     */
    static final Map<String, String> SEEN = new HashMap<>();

    /** The host's operation for a type: records the option variables it was run with. */
    static EntityOperateService probe() {
        return new EntityOperateService() {
            @Override
            protected void executeOperation(DynamicObject[] dataEntities) {
                SEEN.clear();
                // Records these five option variables, with null for any that is not set.
                for (String key : new String[] {"billentitynumber", "eventEntityNumber", "entitytype", "fromservice", "appnumber"}) {
                    SEEN.put(key, getOption().getVariableValue(key, null));
                }
                // Stored as key@entity, for example probe@test_op.
                SEEN.put("operation", getOperationKey() + "@" + getEntityType().getName());
            }
        };
    }

    @BeforeAll
    static void hostOperations() {
        // The error test invokes the keys fail, boom and probe and gets these types' behavior, so
        // test_op maps those keys to these types.
        EntityOperateTypes.register("test_bizfail", () -> new EntityOperateService() {
            @Override
            protected void executeOperation(DynamicObject[] dataEntities) {
                throw new KDBizException("not allowed");
            }
        });
        EntityOperateTypes.register("test_boom", () -> new EntityOperateService() {
            @Override
            protected void executeOperation(DynamicObject[] dataEntities) {
                throw new IllegalStateException("disk full");
            }
        });
        EntityOperateTypes.register("test_probe", HRMPOperationServiceImplTest::probe);
    }

    @AfterAll
    static void removeHostOperations() {
        EntityOperateTypes.register("test_bizfail", null);
        EntityOperateTypes.register("test_boom", null);
        EntityOperateTypes.register("test_probe", null);
    }

    /**
     * The service and the helper use the same entity, so results can be reloaded through ops.
     */
    private final HRMPOperationServiceImpl service = new HRMPOperationServiceImpl("test_op");
    private final HRBaseServiceHelper ops = new HRBaseServiceHelper("test_op");

    private DynamicObject[] rows() {
        DynamicObject row = ops.generateEmptyDynamicObject();
        row.set("number", "OP");
        row.set("status", "A");
        return new DynamicObject[] {row};
    }

    @Test
    void runsSaveAndDeclaredOperations() {
        DynamicObject[] rows = rows();
        // save accepts a null option and fills in the row's id in place.
        assertTrue(service.localInvokeOperation("save", rows, null).isSuccess());
        long id = rows[0].getLong("id");
        assertEquals("OP", ops.loadSingle(id).getString("number"));
        // enable and audit set enable to 1 and status to C without touching number.
        assertTrue(service.localInvokeOperation("enable", rows, OperateOption.create()).isSuccess());
        assertTrue(service.localInvokeOperation("audit", rows, OperateOption.create()).isSuccess());
        assertEquals("1", ops.loadSingle(id).getString("enable"));
        assertEquals("C", ops.loadSingle(id).getString("status"));
        assertEquals("OP", ops.loadSingle(id).getString("number"));

        rows[0].set("number", "CHANGED");
        // The key nothing succeeds without saving the changed number.
        assertTrue(service.localInvokeOperation("nothing", rows, OperateOption.create()).isSuccess());
        assertEquals("OP", ops.loadSingle(id).getString("number"));
        // An unknown entity with no rows still reports success.
        assertTrue(new HRMPOperationServiceImpl("no_such_entity").localInvokeOperation("any", new DynamicObject[0], null).isSuccess());

        // invokeOperation returns the result as JSON text and saves the changed number.
        String json = service.invokeOperation("save", rows, OperateOption.create());
        assertTrue(json.contains("\"success\":true"), json);
        assertEquals("CHANGED", ops.loadSingle(id).getString("number"));
    }

    @Test
    void errorsBecomeFailedResultsOrAreRethrown() {
        // A business exception becomes a failed result that carries its message.
        OperationResult failed = service.localInvokeOperation("fail", rows(), OperateOption.create());
        assertFalse(failed.isSuccess());
        assertEquals("not allowed", failed.getMessage());
        OperateOption workflow = OperateOption.create();
        // With the option variable WF set to true, the same exception is thrown to the caller
        // instead.
        workflow.setVariableValue("WF", "true");
        assertEquals("not allowed", assertThrows(KDBizException.class,
                () -> service.localInvokeOperation("fail", rows(), workflow)).getMessage());
        // Any other exception surfaces as a KDException with the same message, even with a null
        // option.
        KDException wrapped = assertThrows(KDException.class, () -> service.localInvokeOperation("boom", rows(), null));
        assertEquals("disk full", wrapped.getMessage());

        assertTrue(service.localInvokeOperation("probe", rows(), null).isSuccess());
        assertEquals("probe@test_op", SEEN.get("operation"));
    }
}
