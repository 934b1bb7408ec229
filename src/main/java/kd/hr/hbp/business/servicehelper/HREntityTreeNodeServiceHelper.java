/*
 * Finds the descendants of a node in a tree structure table, either the administrative org
 * structure or the HR business unit structure, by matching long numbers. It loads the node's long
 * number, then queries rows whose long number starts with that value plus "!", excluding the node
 * itself. The four public methods only choose the structure entity, the reference field, and
 * whether to keep leaf rows only (isleaf = 1). Queries on the administrative org structure also
 * require the referenced org to be enabled.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体树形结构下层节点的查询帮助类
 *
 * 
 */
public class HREntityTreeNodeServiceHelper {

  /**
   * 通过指定管理组织id，获取所有下层管理组织的id
   *
   * 
   * @param adminOrgId
   * @return
   */
  public static List<Long> queryAdminOrgChildrenNodes(Object adminOrgId) {
    return queryEntityTreeNodes(adminOrgId, false, "haos_adminstruct", "adminorg");
  }

  /**
   * 通过指定管理组织id，获取所有下层管理组织叶子节点的id
   *
   * 
   * @param adminOrgId
   * @return
   */
  public static List<Long> queryAdminOrgLeafNodes(Object adminOrgId) {
    return queryEntityTreeNodes(adminOrgId, true, "haos_adminstruct", "adminorg");
  }

  /**
   * 通过指定HR业务单元id，获取所有下层HR业务单元的id
   *
   * 
   * @param hrbuId
   * @return
   */
  public static List<Long> queryHrbuChildrenNodes(Object hrbuId) {
    return queryEntityTreeNodes(hrbuId, false, "hbss_hrbustruct", "hrbu");
  }

  /**
   * 通过指定HR业务单元id，获取所有下层HR业务单元的叶子节点id
   *
   * 
   * @param hrbuId
   * @return
   */
  public static List<Long> queryHrbuLeafNodes(Object hrbuId) {
    return queryEntityTreeNodes(hrbuId, true, "hbss_hrbustruct", "hrbu");
  }

  /**
   * 按长编码获取实体树形结构中指定节点的所有下层节点id
   *
   * 
   * @param baseEntityId
   * @param onlyLeafs
   * @return
   */
  private static List<Long> queryEntityTreeNodes(Object baseEntityId, boolean onlyLeafs, String entityName, String baseEntityName) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

    QFilter idFilter = new QFilter(baseEntityName, "=", baseEntityId);
    QFilter[] filters = {idFilter};

    // 获取 节点的长编码
    String select = "id," + baseEntityName + ",longnumber";
    DynamicObject baseEntityObj = serviceHelper.queryOne(select, filters);
    // An unknown id gives an empty list rather than null, so callers can iterate the result
    // without a null check.
    if (baseEntityObj == null) {
      return new ArrayList<>();
    }

    String longNumber = baseEntityObj.getString("longnumber");
    // The trailing "!" keeps look-alike prefixes out: for long number "01!02" the pattern
    // "01!02!%" matches "01!02!05" but not "01!021".
    QFilter longNumFilter = new QFilter("longnumber", "like", longNumber + "!%");
    QFilter noSelfFilter = new QFilter(baseEntityName, "!=", baseEntityId);

    // The enable condition is added only for haos_adminstruct; HR business unit queries do not
    // filter on enable.
    if ("haos_adminstruct".equals(entityName)) {
      QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
      longNumFilter.and(enableFilter);
    }

    if (onlyLeafs) {
      QFilter leafFilter = new QFilter("isleaf", "=", "1");
      filters = new QFilter[]{longNumFilter, noSelfFilter, leafFilter};
    } else {
      filters = new QFilter[]{longNumFilter, noSelfFilter};
    }
    DynamicObject[] baseEntityObjs = serviceHelper.query(select, filters);

    // 将符合条件的 节点ID 放到list中
    List<Long> baseEntityIds = new ArrayList<Long>();
    for (DynamicObject obj : baseEntityObjs) {
      // This reads the referenced org or business unit id through the reference field, not the
      // structure row's own id.
      long entityId = obj.getLong(baseEntityName + ".id");
      // 跳过空的ID
      if (entityId == 0) {
        continue;
      }
      baseEntityIds.add(entityId);
    }
    return baseEntityIds;
  }
}
