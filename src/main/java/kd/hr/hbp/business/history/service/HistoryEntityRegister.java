/*
 * Static map from entity type to its ordered history entity models, shared across threads; lists
 * are copied both in and out, so no caller's list ever aliases what is stored.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * 实体类型的历史实体注册表，应用通过 register 声明其历史实体
 */
public class HistoryEntityRegister {

    /**
     * Keyed by entity type; registering the same type again replaces the earlier list.
     */
    private static final Map<String, List<HistoryEntityModel>> REGISTER = new ConcurrentHashMap<>();

    public static void register(String entityType, List<HistoryEntityModel> historyEntityModels) {
        REGISTER.put(entityType, new ArrayList<>(historyEntityModels));
    }

    /**
     * 按注册顺序返回实体类型的历史实体，未注册时为空列表
     */
    public static List<HistoryEntityModel> getEntityHistoryList(String entityType) {
        // ConcurrentHashMap throws on a null key, so a null type skips the lookup and gets the
        // empty list.
        List<HistoryEntityModel> models = entityType == null ? null : REGISTER.get(entityType);
        return models == null ? new ArrayList<>() : new ArrayList<>(models);
    }
}
