/*
 * Sets a bill's entitytypeid by joining the bid project's entity type up to its first underscore
 * with formType from its first underscore onward. For example, project type "abc_project" and
 * formType "bid_open" give "abc_open". If the bill has no proKey field, nothing is set. If the
 * project has no type, or either string lacks an underscore, formType itself is used.
 */
package kd.scm.bid.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityTypeHelper {

    /**
     * 设置单据的实体类型，按招标项目实体类型的前缀拼接
     * @param proKey 上级单据字段key
     */
    public static void setEntityType(final DynamicObject obj, final String formType, final String proKey) {
        String type = formType;
        if (!obj.getDataEntityType().getProperties().containsKey(proKey)) {
            return;
        }
        Object pid = obj.get(proKey);
        if (pid != null) {
            // A reference field can hold the loaded object rather than its id, so the primary key
            // is taken from it.
            if (DynamicObject.class.isInstance(pid)) {
                pid = ((DynamicObject) pid).getPkValue();
            }
            final DynamicObject project = BusinessDataServiceHelper.loadSingle(pid, "bid_project", "id,entitytypeid");
            final String entityType4Pro = project.getString("entitytypeid");
            if (!StringUtils.isBlank(entityType4Pro)) {
                // 95 为 '_'
                final int index4Pro = entityType4Pro.indexOf(95);
                final int index4Form = formType.indexOf(95);
                if (index4Pro != -1 && index4Form != -1) {
                    type = entityType4Pro.substring(0, index4Pro) + formType.substring(index4Form);
                }
            }
        }
        // The type is written only when the bill's entity type has an entitytypeid field.
        if (obj.getDataEntityType().getProperties().containsKey("entitytypeid")) {
            obj.set("entitytypeid", type);
        }
    }

}
