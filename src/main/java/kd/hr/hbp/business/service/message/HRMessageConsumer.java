/*
 * Template-method base for message-queue consumers. onMessage logs the call, then runs
 * beforeConsumeMessage, consumeMessage and afterConsumeMessage in that order, and acks the message
 * at the end. All three hooks are empty here, so subclasses override the ones they need.
 */
package kd.hr.hbp.business.service.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 消息消费者基类。
 * <p>
 * 主要处理消息，具体的业务处理在其扩展实现。
 *
 */
public class HRMessageConsumer implements MessageConsumer {
    
    /**
     * call log.
     */
    private static Log logger = LogFactory.getLog(HRMessageConsumer.class);
    
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        logger.info("In HRMessageConsumer. Params: message: " + message + " , messageId: " + messageId + " , resend: " + resend);
        try {
            // 接收到消息
            this.beforeConsumeMessage(message, messageId, resend, acker);
            // 具体消息处理
            this.consumeMessage(message, messageId, resend, acker);
            // 消费完毕
            this.afterConsumeMessage(message, messageId, resend, acker);
            // The ack comes only after all three hooks return, so a hook that throws skips the
            // ack.
            acker.ack(messageId);
        }
        catch (Exception e) {
            // Any Exception thrown by a hook or by the ack is logged and not rethrown, and the
            // message is discarded instead of acked.
            logger.error(e);
            acker.discard(messageId);
        }
    }

    protected void beforeConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        
    }
    
    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        
    }
    
    protected void afterConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        
    }
}
