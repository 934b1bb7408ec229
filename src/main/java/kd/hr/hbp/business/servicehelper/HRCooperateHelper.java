/*
 * Looks up a user by id in bos_user, reads the user's open ID and, when both exist, asks the
 * client to open a chat with that open ID through the view's client proxy. A missing user or an
 * empty open ID only shows a tip and returns, while any exception is rethrown as a KDException
 * carrying the localized message plus the cause's message.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协同的帮助类，包括云之家
 *
 * 
 */
public class HRCooperateHelper {

    /**
     * 启动云之家沟通
     *
     * @param userId
     * @param view
     */
    public static void startYzjChat(Object userId, IFormView view) {
        try {
            HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
            QFilter userFilter = new QFilter("id", "=", userId);
            // Only id, name and useropenid are loaded, and a null result means no row matches the
            // id.
            DynamicObject user = userServiceHelper.queryOne("id,name,useropenid", new QFilter[]{userFilter});
            if (user == null) {
                view.showTipNotification(
                        ResManager.loadKDString("用户数据不存在。", "HRCooperateHelper_0", "hrmp-hbp-business", new Object[0]));
                return;
            }
            String openId = user.getString("useropenid");
            if (HRStringUtils.isEmpty(openId)) {
                view.showTipNotification(ResManager.loadKDString("用户的云之家openID为空", "HRCooperateHelper_1", "hrmp-hbp-business", new Object[0]));
                return;
            }
            // 启动该协同
            Map<String, Object> mData = new HashMap<String, Object>();
            mData.put("oid", openId);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            // The open ID travels to the client under the key oid, and this payload carries
            // nothing else.
            proxy.addAction("chatToYZJ_PC", mData);
        } catch (Exception ex) {
            // Every exception from the query or the proxy is caught here, and only its message
            // text is kept, because the cause itself is not passed to the new KDException.
            throw new KDException(BosErrorCode.render,
                    new Object[]{ResManager.loadKDString("调用云之家沟通失败。", "HRCooperateHelper_2", "hrmp-hbp-business", new Object[0]) + ex.getMessage()});
        }
    }

}
