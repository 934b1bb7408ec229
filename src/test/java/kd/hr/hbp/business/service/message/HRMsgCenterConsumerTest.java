/*
 * Checks HRMessageConsumer's hook order and its ack-or-discard outcome, then HRMsgCenterConsumer's
 * fan-out of a message-center message to its subscribers. Both tests record through ACKER and
 * Subscriber into the static CALLS list and assert its full order, so each test clears the list
 * first. Subscriber instances are registered with BizServiceDispatcher, through which the consumer
 * is expected to reach them.
 */
package kd.hr.hbp.business.service.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.service.BizServiceDispatcher;
import org.junit.jupiter.api.Test;

class HRMsgCenterConsumerTest {

    static final List<String> CALLS = new ArrayList<>();

    /** The host's acker: records what happened to each message. */
    static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            CALLS.add("ack " + messageId);
        }

        @Override
        public void discard(String messageId) {
            CALLS.add("discard " + messageId);
        }
    };

    /** A subscriber's service and the message center, as other apps serve them. */
    public static class Subscriber {
        /**
         * Throws for the subscriber number bad, so the test can check how a failure in one
         * subscriber affects the whole message.
         */
        public void receive(Map<String, Object> message) {
            if ("bad".equals(message.get("msgSubNo"))) {
                throw new IllegalStateException("subscriber failed");
            }
            CALLS.add("receive " + message.get("msgSubNo") + " " + message.get("msgTitle") + " " + message.get("msgCenterId"));
        }

        /**
         * Expected to be called once, with the message-center id, after every subscriber has been
         * served.
         */
        public void consumeMsgToMsgCenter(Long msgCenterId) {
            CALLS.add("center " + msgCenterId);
        }
    }

    private static Map<String, String> sub(String no, String app) {
        // consumerCloud is HR while the dispatcher entries are registered under hr, and the test
        // still expects delivery.
        Map<String, String> sub = new HashMap<>();
        sub.put("msgSubNo", no);
        sub.put("consumerCloud", "HR");
        sub.put("consumerAPP", app);
        sub.put("consumerService", "ISubService");
        sub.put("consumerMethod", "receive");
        return sub;
    }

    private static Map<String, Object> message(Map<String, String>... subs) {
        // Every message carries center id 88 and the title hello, so each receive record reads
        // "receive <no> hello 88".
        Map<String, Object> message = new HashMap<>();
        message.put("msgCenterId", 88L);
        message.put("msgTitle", "hello");
        message.put("subInfoList", Arrays.asList(subs));
        return message;
    }

    @Test
    void hooksRunInOrderThenTheMessageIsAckedOrDiscarded() {
        CALLS.clear();
        HRMessageConsumer consumer = new HRMessageConsumer() {
            @Override
            protected void beforeConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
                CALLS.add("before");
            }

            @Override
            protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
                CALLS.add("consume " + message);
                if ("boom".equals(message)) {
                    throw new IllegalStateException("boom");
                }
            }

            @Override
            protected void afterConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
                CALLS.add("after");
            }
        };
        consumer.onMessage("m", "1", false, ACKER);
        consumer.onMessage("boom", "2", false, ACKER);
        // On success the hooks run before, consume, after, then ack; when consume throws, after is
        // skipped and the message is discarded rather than acked.
        assertEquals(Arrays.asList("before", "consume m", "after", "ack 1", "before", "consume boom", "discard 2"), CALLS);
    }

    @Test
    void messageCenterMessagesGoToEachSubscriberThenBack() {
        BizServiceDispatcher.register("hr", "app1", "ISubService", new Subscriber());
        BizServiceDispatcher.register("hr", "app2", "ISubService", new Subscriber());
        // The hrmp/hbss registration covers the call back to the message center; the other two
        // stand in for the subscribers' apps.
        BizServiceDispatcher.register("hrmp", "hbss", "IHBSSService", new Subscriber());
        HRMsgCenterConsumer consumer = new HRMsgCenterConsumer();
        CALLS.clear();
        consumer.onMessage(message(sub("s1", "app1"), sub("s2", "app2")), "m1", false, ACKER);
        // Subscribers receive the message in list order, then the center call follows, then the
        // ack.
        assertEquals(Arrays.asList("receive s1 hello 88", "receive s2 hello 88", "center 88", "ack m1"), CALLS);

        CALLS.clear();
        consumer.onMessage("not a map", "m2", false, ACKER);
        // A payload that is not a map is acked with no other call.
        assertEquals(Arrays.asList("ack m2"), CALLS);

        CALLS.clear();
        consumer.onMessage(message(sub("bad", "app1"), sub("s2", "app2")), "m3", false, ACKER);
        // When the first subscriber throws, the whole message is discarded: s2 gets nothing and
        // the center is not called.
        assertEquals(Arrays.asList("discard m3"), CALLS);
    }
}
