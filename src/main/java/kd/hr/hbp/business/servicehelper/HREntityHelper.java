/*
 * Resolves a page (entity) name to its main entity type by building an empty DynamicObject through
 * HRBaseServiceHelper and reading that object's data entity type. The other methods then take the
 * display name, the field map, a single property or the alias from that type. Each call builds a
 * fresh empty object, so nothing is cached between calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体的操作帮助类，包括取表名，取字段等
 *
 * 
 */
public class HREntityHelper {

  private static Log logger = LogFactory.getLog(HREntityHelper.class);

  /**
   * 获取页面的表的中文名
   * @param  pageName 页面名
   * @return 页面中文名
   */
  public static String getPageChineseName(String pageName){

    // 实例化页面对象的名称对应的实例化类
    MainEntityType pageEntityType = getPageEntityType(pageName);

    // 获取实体的中文名
    return pageEntityType.getDisplayName().toString();
  }

  /**
   * 通过页面名称返回页面的主实体类型
   * @param  pageName 页面名
   * @return 页面主实体
   */
  public static MainEntityType getPageEntityType(String pageName){
    // 获取业务对象服务帮助类
    HRBaseServiceHelper pageServiceHelper = new HRBaseServiceHelper(pageName);

    // 生成一个空的DynamicObject并取到实例化类
    DynamicObject pageObject = pageServiceHelper.generateEmptyDynamicObject();
    // The cast requires the page's entity type to be a MainEntityType; any other type fails here
    // with a ClassCastException.
    MainEntityType pageEntityType = (MainEntityType) pageObject.getDataEntityType();
    return pageEntityType;
  }

  /**
   * 获取一个实体的所有字段
   * @param  pageName 页面名
   * @return 字段集合
   */
  public static Map<String,IDataEntityProperty> getAllFields(String pageName){
    MainEntityType pageEntityType = getPageEntityType(pageName);

    Map<String, IDataEntityProperty> map = new HashMap<String, IDataEntityProperty>();

    // Copying into a new HashMap means that callers who add or remove entries change only this
    // copy, not the map held by the entity type.
    map.putAll(pageEntityType.getAllFields());
    return map;
  }

  /**
   * 获取实体某个属性
   * @param  pageName 页面名
   * @param  fieldName 字段名
   * @return DynamicProperty
   */
  public static DynamicProperty getFieldProperty(String pageName, String fieldName) {
    // 根据表名得到页面主实体类型
    MainEntityType pageEntityType = getPageEntityType(pageName);
    // 获取指定字段的属性
    DynamicProperty dynamicProperty =(DynamicProperty) pageEntityType.findProperty(fieldName);
    // The cast above fails with a ClassCastException if the property found is not a
    // DynamicProperty.
    return dynamicProperty;
  }

  public static String getTableName(String pageNumber) {
    MainEntityType instance = HREntityHelper.getPageEntityType(pageNumber);
    // Although the method is called getTableName, it returns the entity type's alias.
    return instance.getAlias();
  }
}
