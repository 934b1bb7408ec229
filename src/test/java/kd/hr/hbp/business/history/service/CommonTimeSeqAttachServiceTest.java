/*
 * Checks that CommonTimeSeqAttachService rejects bad batches by throwing KDBizException with a
 * fixed message. Input checks cover empty input, a zero bo, a zero ce, a null bsed and rows from
 * mixed entities. Their messages carry a "(0)" prefix and a trailing newline. State checks cover a
 * future effective date, a missing old version, an existing pending version, a missing current row
 * and nothing to discard. The state checks run in order against one fresh bo, so each step sets up
 * the next.
 */
package kd.hr.hbp.business.history.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommonTimeSeqAttachServiceTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own service, which init
     * configures.
     */
    private final CommonTimeSeqAttachService service = new CommonTimeSeqAttachService();

    @BeforeEach
    void init() {
        RequestContext.get().setUserId("3");
        service.initHistoryProp("tst_emphis", "effdt", "", "vid");
    }

    /**
     * Builds an unsaved history row with only bo, ce and bsed set. The checks test exactly these
     * fields.
     */
    private static DynamicObject his(String entity, long bo, long ce, Date bsed) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        dy.set("bo", bo);
        dy.set("ce", ce);
        dy.set("bsed", bsed);
        return dy;
    }

    /**
     * Fails unless the call throws KDBizException, and returns that exception's message for
     * comparison.
     */
    private static String message(Runnable call) {
        return assertThrows(KDBizException.class, call::run).getMessage();
    }

    @Test
    void checksStopTheBatchWithTheirMessages() {
        Date past = new Date(0L);
        assertEquals("(0)数据不能为空！\n", message(() -> service.batchAddNewBoDataHis(Collections.emptyList())));
        assertEquals("(0)所有数据版本对应的业务版本不能为空！\n", message(() -> service.batchAddNewBoDataHis(Arrays.asList(his("tst_emphis", 0, 1, past)))));
        assertEquals("(0)所有数据版本创建事务不能为空！\n", message(() -> service.batchAddNewBoDataHis(Arrays.asList(his("tst_emphis", 1, 0, past)))));
        assertEquals("(0)所有数据版本的生效日期不能为空！\n", message(() -> service.batchAddNewBoDataHis(Arrays.asList(his("tst_emphis", 1, 1, null)))));
        assertEquals("(0)所有历史数据必须来自同一实体！\n", message(() -> service.batchAddNewBoDataHis(
                Arrays.asList(his("tst_emphis", 1, 1, past), his("tst_empjobhis", 1, 1, past)))));
        // Tomorrow is now plus 86,400,000 ms, one day. Save-and-effect refuses it, and this
        // message has no "(0)" prefix.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        assertEquals("生效日期在当前日期之后，不可生效！", message(() -> service.batchSaveAndEffectBoDataHis(
                Arrays.asList(his("tst_emphis", 1, 1, tomorrow)))));

        // A nanoTime bo has no earlier version, so adding a change version for it fails.
        long bo = System.nanoTime();
        assertEquals("该bo旧的数据版本不存在，请检查数据！", message(() -> service.batchAddNewDataHis(Arrays.asList(his("tst_emphis", bo, 1, past)))));
        // The new-bo version with ce 7 stays pending, so a second add for the same bo, with ce 8,
        // is refused.
        service.batchAddNewBoDataHis(Arrays.asList(his("tst_emphis", bo, 7, past)));
        assertEquals("已存在待生效的数据版本！", message(() -> service.batchAddNewDataHis(Arrays.asList(his("tst_emphis", bo, 8, past)))));
        service.batchEffectBoDataHis(Arrays.asList(7L));
        // Effecting event 7 creates the current tst_emp row. Deleting that row makes the later
        // effect of change 9 fail because no current row can be found.
        new HRBaseServiceHelper("tst_emp").deleteOne(bo);
        List<DynamicObject> change = Arrays.asList(his("tst_emphis", bo, 9, new Date(1000L)));
        service.batchAddNewDataHis(change);
        assertEquals("没有获取到该bo当前表的数据，请检查数据！", message(() -> service.batchEffectDataHis(Arrays.asList(9L))));
        // No new-bo version was created by event -1, so discarding by it fails.
        assertEquals("无可废弃的新bo的数据版本！", message(() -> service.batchDiscardBoDataHis(Arrays.asList(-1L))));
    }
}
