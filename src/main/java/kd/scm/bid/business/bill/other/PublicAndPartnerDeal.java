/*
 * Fills the contact name, contact phone and project partner of a supplier entry for a bid project.
 * For the rebm app, a transfer record for the same project and supplier takes priority and ends
 * the method. Otherwise the tenderer from the portal's tender record is used, and when that record
 * is absent the old supplier's partner is copied.
 */
package kd.scm.bid.business.bill.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PublicAndPartnerDeal {

    public static String SUPPLIERINVITATION = "_supplierinvitation";

    public static String MYTEN_DER = "_mytender";

    public static String INVITATION = "_invitation";

    public void dealPartner(DynamicObject supplierEntry, DynamicObject bidProject, DynamicObject oldSupplier, String appId) {
        //rebm：存在迁移记录时，取迁移后的用户作为联系人和项目合作伙伴
        //否则从我的投标中取投标人作为联系人和项目合作伙伴

        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        if ("rebm".equals(appId)) {
            QFilter supplierQFilter = new QFilter("supplier", "=", oldSupplier.getDynamicObject("supplier").getPkValue());
            DynamicObject[] loads = BusinessDataServiceHelper
                    .load("resp_transfdata_record", "id,currentuser,afteruser", new QFilter[]{qFilter, supplierQFilter});
            // If several transfer records match, only the first is used, and returning here skips
            // the tender lookup below.
            if (loads != null && loads.length > 0) {
                DynamicObject tranceRecord = loads[0];
                String fullName = tranceRecord.getDynamicObject("afteruser").getString("name");
                String phone = tranceRecord.getDynamicObject("afteruser").getString("phone");
                supplierEntry.set("suppliercontact", new LocaleString(fullName));
                supplierEntry.set("contactphone", phone);
                boolean isadmin = tranceRecord.getDynamicObject("afteruser").getBoolean("isadmin");
                // An admin after-user leaves the partner empty, while a non-admin supplies its
                // linked user.
                if (!isadmin) {
                    DynamicObject afterPartUser = tranceRecord.getDynamicObject("afteruser").getDynamicObject("user");
                    supplierEntry.set("projectpartner", afterPartUser);
                } else {
                    supplierEntry.set("projectpartner", null);
                }
                return;
            }
        }

        // Portal prefix joined with MYTEN_DER: ten gives ten_mytender by default, and rebm
        // switches it to resp_mytender.
        String menHuAppId = "ten";
        if ("rebm".equals(appId)) {
            menHuAppId = "resp";
        }

        DynamicObject sup = oldSupplier.getDynamicObject("supplier");
        DynamicObject bizpartner = sup.getDynamicObject("bizpartner");
        // Without a business partner on the supplier, nothing is written here, so the entry keeps
        // its prior values.
        if (bizpartner != null) {
            QFilter supplierQFilter = new QFilter("supplier", "=", sup.getPkValue());
            QFilter bizParUserQFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
            DynamicObject[] loads = BusinessDataServiceHelper.load(menHuAppId + MYTEN_DER, "id,tenderer",
                    new QFilter[]{qFilter, supplierQFilter});
            if (loads != null && loads.length > 0) {
                DynamicObject myTender = loads[0];
                DynamicObject tenderer = myTender.getDynamicObject("tenderer");
                // Reloads the tenderer by key from bos_user so that name and phone come from the
                // full user record.
                tenderer = BusinessDataServiceHelper.loadSingle(tenderer.getPkValue(), "bos_user");
                String fullName = tenderer.getString("name");
                String phone = tenderer.getString("phone");
                supplierEntry.set("suppliercontact", new LocaleString(fullName));
                supplierEntry.set("contactphone", phone);
                QFilter userQfilter = new QFilter("user", "=", tenderer.getPkValue());
                DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "id,isadmin,user", new QFilter[]{userQfilter, bizParUserQFilter});
                // The tenderer becomes the partner unless a matching partner-user row marks them
                // admin, and having no row counts as non-admin.
                if (bos_bizpartnerusers.length == 0 || !bos_bizpartnerusers[0].getBoolean("isadmin")) {
                    supplierEntry.set("projectpartner", tenderer);
                } else {
                    supplierEntry.set("projectpartner", null);
                }
            } else {
                // With no tender record, the contact fields stay untouched and only the partner is
                // carried over from oldSupplier.
                supplierEntry.set("projectpartner", oldSupplier.get("projectpartner"));
            }
        }

    }
}
