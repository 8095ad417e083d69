// Stand-in for the Kingdee Cosmic platform: the files on a bill's attachment panel, kept as "bos_attachment" objects in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A "bos_attachment" object is one file: fbilltype (form id), finterid (bill pk), fattachmentpanel (panel key),
 * fattachmentname, fattachmentsize, ffileid (the file's url), fcreatetime, fmodifytime, fcreatemen.
 */
public class AttachmentServiceHelper {

    /** The files of the bill's panel, one map each: id, name, size, url, type, entityNum, billPkId, creator, createdate, lastModified. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        DynamicObject[] files = BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[]{
                new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", pkId),
                new QFilter("fattachmentpanel", "=", attachKey)});
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject file : files) {
            String name = file.getString("fattachmentname");
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", file.getPkValue());
            map.put("name", name);
            map.put("size", file.get("fattachmentsize"));
            map.put("url", file.getString("ffileid"));
            map.put("type", name == null ? "" : name.substring(name.lastIndexOf('.') + 1));
            map.put("entityNum", file.getString("fbilltype"));
            map.put("billPkId", file.get("finterid"));
            map.put("creator", file.get("fcreatemen"));
            map.put("createdate", file.getDate("fcreatetime"));
            map.put("lastModified", file.getDate("fmodifytime"));
            out.add(map);
        }
        return out;
    }

    /** The same list; the flag makes no difference here. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean flag) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** Puts the files (maps with name, size, url) on the bill's panel, as new "bos_attachment" objects by the current user. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> files = new ArrayList<>();
        Date now = new Date();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
            file.set("fbilltype", formId);
            file.set("finterid", pkId);
            file.set("fattachmentpanel", attachKey);
            file.set("fattachmentname", attachment.get("name"));
            file.set("fattachmentsize", attachment.get("size"));
            file.set("ffileid", attachment.get("url"));
            file.set("fcreatetime", now);
            file.set("fmodifytime", now);
            file.set("fcreatemen", RequestContext.get().getCurrUserId());
            files.add(file);
        }
        SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
    }
}
