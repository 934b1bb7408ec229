/*
 * Keeps the history versions of a non-time-sequenced entity and the matching current-table rows in
 * step, in batches. Callers either save pending history rows and later effect or discard them by
 * event id, or save and effect in one call. The list-taking paths first validate the batch through
 * getErrorInfoByMulDy and throw KDBizException with the joined messages. Effecting a modification
 * sets the new version's datastatus to "1", marks the previously effective rows of the same bo
 * "-2" with lde pointing at the new ce, and copies the new version onto the current row whose id
 * equals bo. History rows go through hisServiceHelper and current rows through serviceHelper.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class CompositionNonTimeSeqAttachService extends CompositionAttachService {
   private static Log logger = LogFactory.getLog(CompositionNonTimeSeqAttachService.class);

   @Override
   public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
      // The hook runs before validation, so a subclass override can fill bo or ce before they are
      // checked.
      beforeAddNewBoDataHis(hisDyList);
      String errorInfo = getErrorInfoByMulDy(hisDyList);
      if (!HRStringUtils.isEmpty(errorInfo)) {
         throw new KDBizException(errorInfo);
      }
      // One timestamp is shared by every row of the batch, so all rows carry the same stamp.
      Date dateNow = new Date();
      hisDyList.forEach(hisDy -> {
         setHisField(hisDy, dateNow);
         setSysField(hisDy, dateNow);
         // No datastatus is set here. The isnewbo "1" flag is what batchEffectBoDataHis and
         // batchDiscardBoDataHis later select on, as true.
         hisDy.set("isnewbo", "1");
      });
      this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
   }

   @Override
   public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
      beforeAddNewBoDataHis(hisDyList);
      String errorInfo = getErrorInfoByMulDy(hisDyList);
      if (!HRStringUtils.isEmpty(errorInfo)) {
         throw new KDBizException(errorInfo);
      }
      Date dateNow = new Date();
      hisDyList.forEach(hisDy -> {
         setHisField(hisDy, dateNow);
         setSysField(hisDy, dateNow);
         // The row is created and effected in the same call, so the effecting event is the
         // creating event ce.
         hisDy.set("ee", hisDy.getLong("ce"));
         hisDy.set("eedt", dateNow);
         hisDy.set("bred", dateNow);
         // bredt holds the same instant as bred, in epoch milliseconds.
         hisDy.set("bredt", dateNow.getTime());
         hisDy.set("datastatus", "1");
         // Each history row gets a freshly generated id, and bo stays the link to the current row.
         hisDy.set("id", genHistoryObjectInfoId());
         setActualField(hisDy, dateNow);
      });
      this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

      // 批量生效，生成当前版本
      DynamicObjectCollection currentCollection = new DynamicObjectCollection();
      hisDyList.forEach(hisDy -> {
         // The current row is keyed by bo, so a history row with bo 42 yields a current row with
         // id 42.
         DynamicObject currentDy = genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
         currentDy.set("id", hisDy.get("bo"));
         currentCollection.add(currentDy);
      });
      // When isMainPart is true the current rows go through serviceHelper.save. Otherwise they are
      // written with SaveServiceHelper.update instead.
      if (this.isMainPart) {
         this.serviceHelper.save(currentCollection);
      } else {
         SaveServiceHelper.update(currentCollection.toArray(new DynamicObject[currentCollection.size()]));
      }
   }

   @Override
   public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
      beforeAddNewDataHis(hisDyList);
      String errorInfo = getErrorInfoByMulDy(hisDyList);
      if (!HRStringUtils.isEmpty(errorInfo)) {
         throw new KDBizException(errorInfo);
      }

      // 之前的版本失效
      List<Long> boList = hisDyList.stream().map(dy -> dy.getLong("bo")).collect(Collectors.toList());
      // Only rows of the same bo that are at datastatus "1" lose islastversion. They stay
      // effective until batchEffectDataHis marks them "-2".
      QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
      QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
      DynamicObject[] oldHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {dataStatusFilter, oldHisDyFilter});
      Arrays.stream(oldHisDyArr).forEach(dy -> dy.set("islastversion", false));
      this.hisServiceHelper.update(oldHisDyArr);
      Date dateNow = new Date();
      hisDyList.forEach(dy -> {
         setHisField(dy, dateNow);
         setSysField(dy, dateNow);
         // isnewbo false is the flag that batchEffectDataHis and batchDiscardDataHis select on.
         dy.set("isnewbo", false);
      });
      this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
   }

   @Override
   public void batchDiscardBoDataHis(List<Long> eventIds) {
      // Selects the pending new-bo rows created by the given events, and datastatus "-1" marks
      // them discarded. No current-table row is touched here.
      QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
      QFilter boFilter = new QFilter("isnewbo", "=", true);
      DynamicObject[] newHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {boFilter, newHisDyFilter});
      Arrays.stream(newHisDyArr).forEach(dy -> dy.set("datastatus", "-1"));
      this.hisServiceHelper.update(newHisDyArr);
   }

   @Override
   public void batchDiscardDataHis(List<Long> eventIds) {

      // Discards the pending modification rows created by the given events by setting datastatus
      // "-1".
      QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
      QFilter boFilter = new QFilter("isnewbo", "=", false);
      DynamicObject[] newHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {newHisDyFilter, boFilter});
      Arrays.stream(newHisDyArr).forEach(dy -> dy.set("datastatus", "-1"));
      this.hisServiceHelper.update(newHisDyArr);

      // 修改上次数据版本状态
      List<Long> boList =
          Arrays.stream(newHisDyArr).map(dy -> dy.getLong("bo")).collect(Collectors.toList());
      // The effective rows of the same bo get islastversion back, undoing the flag that
      // batchAddNewDataHis cleared when the now-discarded version was added.
      QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
      QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
      DynamicObject[] oldHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {oldHisDyFilter, datastatusFilter});
      Arrays.stream(oldHisDyArr).forEach(dy -> dy.set("islastversion", true));
      this.hisServiceHelper.update(oldHisDyArr);
   }

   @Override
   public void batchEffectBoDataHis(List<Long> eventIds) {
      QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
      QFilter boFilter = new QFilter("isnewbo", "=", true);
      newHisDyFilter.and(boFilter);
      QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
      newHisDyFilter.and(seFilter);
      DynamicObject[] newhisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {boFilter, newHisDyFilter});

      Date dateNow = new Date();

      // Effecting sets ee to the creating event, stamps eedt and raises datastatus to "1". A new
      // bo has no older version, so nothing is marked "-2".
      Arrays.stream(newhisDyArr).forEach(dy -> {
         dy.set("ee", dy.getLong("ce"));
         dy.set("eedt", dateNow);
         dy.set("datastatus", "1");
         setActualField(dy, dateNow);
      });

      this.hisServiceHelper.update(newhisDyArr);

      // 批量生效，生成当前版本
      DynamicObjectCollection currCollection = new DynamicObjectCollection();
      for (DynamicObject hisDy : newhisDyArr) {
         DynamicObject currentDy = genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
         currentDy.set("id", hisDy.get("bo"));
         currCollection.add(currentDy);
      }
      // 批量保存现在版本
      if (this.isMainPart) {
         this.serviceHelper.save(currCollection);
      } else {
         this.serviceHelper
             .update(currCollection.toArray(new DynamicObject[currCollection.size()]));
      }
   }

   @Override
   public void batchEffectDataHis(List<Long> eventIds) {
      QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
      QFilter boFilter = new QFilter("isnewbo", "=", false);
      newHisDyFilter.and(boFilter);
      QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
      newHisDyFilter.and(seFilter);
      DynamicObject[] newHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {newHisDyFilter, boFilter});
      // Collectors.toMap without a merge function throws IllegalStateException when two selected
      // rows share a bo. So each bo may have only one pending version among the given events.
      Map<Long, Long> boCeNewHisDyMap = Arrays.stream(newHisDyArr)
          .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> {
             return newHisDy.getLong("ce");
          }));
      List<Long> boList =
          Arrays.stream(newHisDyArr).map(dy -> dy.getLong("bo")).collect(Collectors.toList());

      QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
      // Every bo must have an effective version. An empty result throws at once, and checkBoList
      // throws when only some bo values are missing.
      QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
      DynamicObject[] oldHisDyArr = this.hisServiceHelper
          .loadDynamicObjectArray(new QFilter[] {oldHisDyFilter, dataStatusFilter});
      // 这儿获取不到，需要抛异常
      if (oldHisDyArr == null || oldHisDyArr.length == 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis "
             + "oldHisDyArr ERROR!");
         String boIdStr = StringUtils.join(boList.toArray(), ",");
         String ceStr = StringUtils.join(eventIds.toArray(), ",");
         logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
         throw new KDBizException(
             ResManager.loadKDString("无可失效的数据版本！", "CommonNonTimeSeqAttachService_1",
                 "hrmp-hbp-business", new Object[0]));
      }
      checkBoList(boList, oldHisDyArr, "bo", ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
          "CommonNonTimeSeqAttachService_2", "hrmp-hbp-business", new Object[0]));

      // 如果bo不存在
      QFilter idFilter = new QFilter("id", "in", boList);
      DynamicObject[] currentDyArr =
          this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
      // 如果没有获取到现版本的数据，需要抛异常出来。
      if (currentDyArr == null || currentDyArr.length == 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis "
             + "currentDyArr ERROR!");
         String ceStr = StringUtils.join(eventIds.toArray(), ",");
         String boIdStr = StringUtils.join(boList.toArray(), ",");
         logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
         throw new KDBizException(
             ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                 "CommonNonTimeSeqAttachService_3", "hrmp-hbp-business", new Object[0]));
      }
      checkBoList(boList, currentDyArr, "id", ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
          "CommonNonTimeSeqAttachService_3", "hrmp-hbp-business", new Object[0]));

      // Superseded versions become "-2", and lde records the event that replaced them, looked up
      // by bo. For example, an old row with bo 7 whose new version has ce 300 gets lde 300.
      Arrays.stream(oldHisDyArr).forEach(dy -> {
         long bo = dy.getLong("bo");
         dy.set("lde", boCeNewHisDyMap.get(bo));
         dy.set("datastatus", "-2");
      });
      this.hisServiceHelper.update(oldHisDyArr);

      // The old versions are written before the new ones are raised to "1". Both writes go through
      // hisServiceHelper.update.
      Date dateNow = new Date();
      Arrays.stream(newHisDyArr).forEach(dy -> {
         dy.set("ee", dy.getLong("ce"));
         dy.set("eedt", dateNow);
         dy.set("datastatus", "1");
         setActualField(dy, dateNow);
      });
      this.hisServiceHelper.update(newHisDyArr);

      // Each new version writes its fields, except getSpecialIgnoreKeySet(), to the current-table
      // row whose id equals its bo. The id is set back to bo afterwards, so the row stays keyed by
      // the business object whatever the generated copy carried.
      Arrays.stream(newHisDyArr).forEach(hisDy -> Arrays.stream(currentDyArr)
          .filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id")).forEach(curDy -> {
             HRDynamicObjectUtils.copy(genCurrentDynamicObject(this.serviceHelper.getEntityName(),
                 hisDy), curDy, getSpecialIgnoreKeySet());
             curDy.set("id", hisDy.getLong("bo"));
          }));
      this.serviceHelper.update(currentDyArr);
   }

   @Override
   public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
      // Unlike the other list-taking paths, no before hook runs here.
      String errorInfo = getErrorInfoByMulDy(hisDyList);
      if (!HRStringUtils.isEmpty(errorInfo)) {
         throw new KDBizException(errorInfo);
      }

      // checkSEDataHisExists returns bo values. Any non-empty result rejects the whole batch with
      // the message that a version pending effect already exists.
      List<Long> schBoList = checkSEDataHisExists(hisDyList);
      if (schBoList != null && schBoList.size() > 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis "
             + "checkSEDataHisExists ERROR!");
         String boIdStr = StringUtils.join(schBoList.toArray(), ",");
         logger.error("bo in:" + boIdStr);
         throw new KDBizException(
             ResManager.loadKDString("已存在待生效的数据版本！",
                 "CommonNonTimeSeqAttachService_0", "hrmp-hbp-business", new Object[0]));
      }

      // 查数据版本
      List<Long> boList =
          hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
      // Loads the currently effective versions and then the current rows, with the same two checks
      // as batchEffectDataHis. hisDyCe is used only in the log lines.
      QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
      QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
      oldHisDyFilter.and(dataStatusFilter);
      DynamicObject[] oldHisDyArr =
          this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});
      List<Long> hisDyCe =
          hisDyList.stream().map(hisDy -> hisDy.getLong("ce")).collect(Collectors.toList());
      if (oldHisDyArr == null || oldHisDyArr.length == 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis "
             + "oldHisDyArr ERROR!");
         String boIdStr = StringUtils.join(boList.toArray(), ",");
         String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
         logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
         throw new KDBizException(
             ResManager.loadKDString("无可失效的数据版本！", "CommonNonTimeSeqAttachService_1",
                 "hrmp-hbp-business", new Object[0]));
      }
      checkBoList(boList, oldHisDyArr, "bo", ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
          "CommonNonTimeSeqAttachService_2", "hrmp-hbp-business", new Object[0]));

      // 如果bo不存在
      QFilter idFilter = new QFilter("id", "in", boList);
      DynamicObject[] currentDyArr =
          this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
      // 如果没有获取到现版本的数据，需要抛异常出来。
      if (currentDyArr == null || currentDyArr.length == 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis "
             + "currentDyArr ERROR!");
         String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
         String boIdStr = StringUtils.join(boList.toArray(), ",");
         logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
         throw new KDBizException(
             ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                 "CommonNonTimeSeqAttachService_3", "hrmp-hbp-business", new Object[0]));
      }
      checkBoList(boList, currentDyArr, "id", ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
          "CommonNonTimeSeqAttachService_3", "hrmp-hbp-business", new Object[0]));

      // toMap throws IllegalStateException when two input rows share a bo, so each bo may appear
      // only once per call.
      Map<Long, Long> hisDyBoCeMap = hisDyList.stream()
          .collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> {
             return hisDy.getLong("ce");
          }));
      Date dateNow = new Date();

      // 修改数据版本
      Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
         // Both lme and lde take the new version's ce. For example, bo 7 saved by event 300 leaves
         // its old row with lme 300, lde 300 and datastatus "-2".
         long boId = oldHisDy.getLong("bo");
         oldHisDy.set("lme", hisDyBoCeMap.get(boId));
         oldHisDy.set("lmedt", dateNow);
         oldHisDy.set("lde", hisDyBoCeMap.get(boId));
         oldHisDy.set("datastatus", "-2");
      });
      this.hisServiceHelper.update(oldHisDyArr);

      // 保存新的数据版本
      hisDyList.forEach(hisDy -> {
         setHisField(hisDy, dateNow);
         setSysField(hisDy, dateNow);
         hisDy.set("isnewbo", "0");
         hisDy.set("ee", hisDy.get("ce"));
         hisDy.set("eedt", dateNow);
         hisDy.set("datastatus", "1");
         // The new row gets a fresh id, so it is inserted beside the old version rather than
         // overwriting it.
         hisDy.set("id", genHistoryObjectInfoId());
         setActualField(hisDy, dateNow);
      });
      this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

      // 修改最新版本
      Map<Long, DynamicObject> hisDyBoMap = hisDyList.stream()
          .collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), Function.identity()));
      // The id query returns only rows whose id is in boList, and checkBoList proved every bo has
      // one. So each lookup in hisDyBoMap finds a version, and the id is put back after the copy.
      Arrays.stream(currentDyArr).forEach(currentDy -> {
         long currentId = currentDy.getLong("id");
         HRDynamicObjectUtils.copy(genCurrentDynamicObject(this.serviceHelper.getEntityName(),
             hisDyBoMap.get(currentId)), currentDy, getSpecialIgnoreKeySet());
         currentDy.set("id", currentId);
      });
      this.serviceHelper.update(currentDyArr);
   }

   @Override
   public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
      // Behaves exactly like batchSaveAndEffectDataHis, including the rejection when a pending
      // version exists.
      batchSaveAndEffectDataHis(hisDyList);
   }

   /**
    * Throws errorMessage when any value of oldBoList is missing from the fieldName values of the
    * rows. For example, oldBoList [10, 11] against rows carrying 10 gives the difference [11],
    * which is logged before the throw. Extra rows are ignored, and the contains lookups make the
    * check quadratic in batch size.
    */
   private void checkBoList(List<Long> oldBoList, DynamicObject[] currentDyArr, String fieldName,
       String errorMessage) {
      List<Long> currentIdList =
          Arrays.stream(currentDyArr).map(currentDy -> currentDy.getLong(fieldName))
              .collect(Collectors.toList());
      List<Long> diffIdAndBo =
          oldBoList.stream().filter(bo -> !currentIdList.contains(bo)).collect(Collectors.toList());
      if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
         logger.error(this.hisServiceHelper.getEntityName() + " checkBoList "
             + "currentDyArr ERROR!");
         String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ",");
         logger.error("bo in:" + boIdStr);
         throw new KDBizException(errorMessage);
      }
   }

   /**
    * Collects every message and returns them numbered from zero, one per line, as
    * "(0)...\n(1)...\n". An empty string means the batch passed, which is what callers test with
    * isEmpty.
    */
   protected String getErrorInfoByMulDy(List<DynamicObject> hisDyList) {
      List<String> errorInfoList = new ArrayList<>();
      if (hisDyList == null || hisDyList.size() == 0) {
         errorInfoList.add(ResManager.loadKDString("数据不能为空！", "CommonTimeSeqAttachService_0",
             "hrmp-hbp-business", new Object[0]));
      } else {
         validateHisDyList(hisDyList, errorInfoList);
         // There must be exactly one distinct entity type name, so a batch mixing history rows of
         // two entities is rejected.
         List<String> repeatData = hisDyList.stream()
             .map(dy -> dy.getDynamicObjectType().getName()).distinct()
             .collect(Collectors.toList());
         if (repeatData.size() != 1) {
            errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！",
                "CommonTimeSeqAttachService_4",
                "hrmp-hbp-business", new Object[0]));
         }
      }
      StringBuilder errorInfo = new StringBuilder();

      // getBizErrorInfo is called even when the list is null or empty, so an override must accept
      // that input.
      List<String> bizErrorInfoList = getBizErrorInfo(hisDyList);
      if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
         errorInfoList.addAll(bizErrorInfoList);
      }
      if (errorInfoList.size() > 0) {
         int size = errorInfoList.size();
         for (int i = 0; i < size; ++i) {
            errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
         }
      }
      return errorInfo.toString();
   }

   /**
    * Stops at the first row missing bo or ce, with zero counting as missing, so at most one
    * message is added. For example, rows [bo 5 ce 0, bo 0 ce 7] yield only the ce message.
    */
   private void validateHisDyList(List<DynamicObject> hisDyList, List<String> errorInfoList) {
      for (DynamicObject hisDy : hisDyList) {
         if (hisDy.getLong("bo") == 0L) {
            errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！",
                "CommonTimeSeqAttachService_1",
                "hrmp-hbp-business", new Object[0]));
            break;
         }
         if (hisDy.getLong("ce") == 0L) {
            errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
                "CommonTimeSeqAttachService_2",
                "hrmp-hbp-business", new Object[0]));
            break;
         }
      }
   }

   /**
    * Empty here so a subclass can override it. batchAddNewBoDataHis and
    * batchSaveAndEffectBoDataHis call it before validation.
    */
   protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {}

   /**
    * Empty here, and only batchAddNewDataHis calls it, before its validation.
    */
   protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {}


}
