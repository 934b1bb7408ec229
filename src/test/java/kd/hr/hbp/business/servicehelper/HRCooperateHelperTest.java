/*
 * Checks that HRCooperateHelper.startYzjChat sends a client action carrying the user's open id
 * when the user has one, shows a tip when it cannot start a chat, and surfaces a client failure as
 * a KDException. A fake form view appends each tip and client call to the shared shown list in
 * call order, so the assertions read the outcomes by index.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import org.junit.jupiter.api.Test;

class HRCooperateHelperTest {

    /**
     * Holds entries of the form "tip <message>" or "<action> <param>". JUnit makes a new test
     * instance per test method, so the list starts empty each time.
     */
    private final List<String> shown = new ArrayList<>();

    /** The host's form view: records tips and client actions. */
    private IFormView view(boolean broken) {
        return new IFormView() {
            @Override
            public void showTipNotification(String message) {
                shown.add("tip " + message);
            }

            @Override
            public <T> T getService(Class<T> serviceType) {
                // The broken view fails when the helper asks for the client proxy; the test
                // expects that message ("no client") at the end of the KDException's message.
                if (broken) {
                    throw new IllegalStateException("no client");
                }
                return serviceType.cast((IClientViewProxy) (name, param) -> shown.add(name + " " + param));
            }
        };
    }

    /**
     * Saves a bos_user with the given open id and returns the id the save assigns.
     */
    private long user(String openId) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").generateEmptyDynamicObject();
        user.set("name", "u");
        user.set("useropenid", openId);
        return (Long) new HRBaseServiceHelper("bos_user").saveOne(user);
    }

    @Test
    void startsAChatOrTellsWhyNot() {
        HRCooperateHelper.startYzjChat(user("open-1"), view(false));
        // An empty open id and the unknown id -1 must each produce a tip, and the two tips must
        // differ, so the message tells the two cases apart.
        HRCooperateHelper.startYzjChat(user(""), view(false));
        HRCooperateHelper.startYzjChat(-1L, view(false));
        assertTrue(shown.get(0).endsWith(" {oid=open-1}"), shown.get(0));
        assertTrue(shown.get(1).startsWith("tip ") && shown.get(2).startsWith("tip "));
        assertNotEquals(shown.get(1), shown.get(2));
        // Exactly three entries means neither failing case also sent a client action.
        assertEquals(3, shown.size());
        KDException error = assertThrows(KDException.class, () -> HRCooperateHelper.startYzjChat(user("open-2"), view(true)));
        assertTrue(error.getMessage().endsWith("no client"), error.getMessage());
    }
}
