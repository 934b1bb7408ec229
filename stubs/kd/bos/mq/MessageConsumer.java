// Stand-in for the host platform: a consumer the message queue hands messages to.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
