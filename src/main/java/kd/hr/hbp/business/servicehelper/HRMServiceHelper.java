/*
 * Passes the call and all its arguments to BizServiceDispatcher.invoke and returns that result
 * unchanged.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.service.BizServiceDispatcher;

/**
 * 调用其他应用的业务服务
 */
public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return BizServiceDispatcher.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
