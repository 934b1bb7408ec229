/*
 * Fans a message-center message out to its subscriber services. consumeMessage runs the parent
 * hook and then bizConsumeMessage. That method reads the shared fields from a Map message and
 * builds a fresh map for each entry of subInfoList. It then calls that entry's cloud, app, service
 * and method through HRMServiceHelper. After the loop it calls consumeMsgToMsgCenter on the hbss
 * service with the message-center id. A message that is not a Map is skipped without error, so
 * onMessage still acks it.
 */
package kd.hr.hbp.business.service.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 消息中心消息消费者基类。
 * <p>
 * 主要处理消息接收后的具体业务动作。
 *
 */
public class HRMsgCenterConsumer extends HRMessageConsumer {
    
    /**
     * call log.
     */
    private static Log logger = LogFactory.getLog(HRMsgCenterConsumer.class);
    
    @Override
    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Calls the parent hook first; it is empty in HRMessageConsumer.
        super.consumeMessage(message, messageId, resend, acker);
        
        bizConsumeMessage(message);
    }
    
    private void bizConsumeMessage(Object message) {
        Map<String, Object> tempMap = null;
        if (message instanceof Map) {
            try {
                tempMap = (Map<String, Object>) message;
                logger.info("******* 已接收消息, 消息数据为" + message);
            } catch (Exception e) {
                logger.error(e);
                return;
            }
            // 消息中心数据ID
            Long msgCenterId = (Long) tempMap.get("msgCenterId");
            // 事件ID
            Long actionEventId = (Long) tempMap.get("actionEventId");
            // 消息标题
            String msgTitle = (String) tempMap.get("msgTitle");
            // 消息内容
            String msgDesc = (String) tempMap.get("msgDesc");
            // 动作ID
            Long actionId = (Long) tempMap.get("actionId");
            // 消息发送方编码
            String msgPubNo = (String) tempMap.get("msgPubNo");
            // 跳转参数
            String params = (String) tempMap.get("params");
            // 消费方消息集合
            List<Map<String, String>> subInfoList = (List<Map<String, String>>) tempMap.get("subInfoList");
            // subInfoList must be present in the message. Entries are handled in list order, and
            // an exception from one entry stops the remaining entries and the hbss call below.
            for (Map<String, String> subInfo : subInfoList) {
                // 消息消费方Code
                String msgSubNo = subInfo.get("msgSubNo");
                // 消费服务Cloud
                String consumerCloud = subInfo.get("consumerCloud").toLowerCase();
                // 消费服务App
                String consumerAPP = subInfo.get("consumerAPP");
                // 消费服务
                String consumerService = subInfo.get("consumerService");
                // 服务方法
                String consumerMethod = subInfo.get("consumerMethod");
                
                // Each subscriber gets its own map holding the shared fields plus its own
                // msgSubNo. The routing fields cloud, app, service and method are not put into it.
                Map<String, Object> bizMessage = new HashMap<>(7);
                bizMessage.put("msgCenterId", msgCenterId);
                bizMessage.put("actionEventId", actionEventId);
                bizMessage.put("msgTitle", msgTitle);
                bizMessage.put("msgDesc", msgDesc);
                bizMessage.put("msgSubNo", msgSubNo);
                bizMessage.put("actionId", actionId);
                bizMessage.put("msgPubNo", msgPubNo);
                bizMessage.put("params", params);
                
                logger.info("******* 消息发送至 CLOUD:" + consumerCloud + ", APP:" + consumerAPP +", Service:" + consumerService + ", Method " + consumerMethod);
                invokeBizConsumerService(consumerCloud, consumerAPP, consumerService, consumerMethod , bizMessage);
            }
            // Runs once after all subscribers, passing only msgCenterId, and only when every
            // invocation above returned normally.
            HRMServiceHelper.invokeBizService("hrmp", "hbss",
                    "IHBSSService", "consumeMsgToMsgCenter", msgCenterId);
        }
    }
    
    /**
     * Thin pass-through to HRMServiceHelper.invokeBizService with the subscriber's routing fields
     * and its message map.
     */
    private void invokeBizConsumerService(String cloud, String app, String service, String method, Map<String, Object> bizMessage) {
        HRMServiceHelper.invokeBizService(cloud, app, service, method, bizMessage);
    }
    
}
