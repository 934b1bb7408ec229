// Stand-in for the host platform: acknowledges or discards a consumed message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
