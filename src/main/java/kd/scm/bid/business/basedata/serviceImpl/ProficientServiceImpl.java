/*
 * Maintains evaluation expert records in bid_proficient. Lookups run either as flat queries that
 * return only the requested fields, or as full loads through getProficientById when rows must be
 * edited and saved. Each expert keeps bid_profprojentry rows that copy a project's setup date, org
 * name and project name as plain text. insertProjectEntry builds such a row, the insert methods
 * append rows and save, and deleteProficientProByField finds a row again by comparing those texts.
 * getMajorTypeNames builds the majortypenames text that updateProficientMajorTypeNames refreshes.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;

import org.apache.commons.lang3.StringUtils;

/**
 * Bid评标专家服务类 负责评标专家的相关方法
 * 
 *
 */
public class ProficientServiceImpl extends BidServiceImpl implements IProficientService {

    @Override
    public DynamicObject getProficient(Long proficientId, String selectFields) {
        QFilter qFilter = new QFilter("id", "=", proficientId);
        return QueryServiceHelper.queryOne("bid_proficient", selectFields, new QFilter[] { qFilter });
    }

    /**
     * Returns true when the query finds any bid_bidopen record whose bidopen_proficient entry
     * names this expert. A null or empty result means no such bill and gives false.
     */
    @Override
    public boolean checkRefByBill(Long proficientId) {
        QFilter qFilter = new QFilter("bidopen_proficient.proficient", "=", proficientId);
        String selectFields = "id";
        DynamicObjectCollection bidOpenColl = QueryServiceHelper.query("bid_bidopen", selectFields, new QFilter[] { qFilter });
        if (bidOpenColl != null && bidOpenColl.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public DynamicObjectCollection listProficients(Long[] proficientIds, String selectFields) {
        // The "in" filter over the whole array fetches all the experts in one query; ids with no
        // record are absent from the result.
        QFilter qFilter = new QFilter("id", "in", proficientIds);
        return QueryServiceHelper.query("bid_proficient", selectFields, new QFilter[] { qFilter });
    }

    @Override
    public DynamicObject getProficient_f7(Long proficientId, String selectFields) {
        QFilter qFilter = new QFilter("id", "=", proficientId);
        // Same id lookup as getProficient, but against the bid_proficient_f7 entity.
        return QueryServiceHelper.queryOne("bid_proficient_f7", selectFields, new QFilter[] { qFilter });
    }

    @Override
    public DynamicObject getProficientById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, getMainType());
    }

    /**
     * Builds a detached row of the bid_profprojentry type and adds it nowhere, so callers must add
     * it to an expert's collection and save. The project must carry a loaded org, whose name is
     * read. Example: with 3 existing entries, size is 3 and seq becomes 4.
     */
    @Override
    public DynamicObject insertProjectEntry(DynamicObject bidproject, int size) {
        DynamicObject entry = new DynamicObject(getProjectType());
        // 参与时间
        entry.set("participatetime", bidproject.getDate("setupdate"));

        DynamicObject org = (DynamicObject) bidproject.get("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        entry.set("bidunit", orgName);

        entry.set("seq", size + 1);
        String projectName = bidproject.getLocaleString("name").getLocaleValue();
        entry.set("bidproject", projectName);

        return entry;
    }

    @Override
    public void insertProficientEntryByIds(TreeSet<Object> idSet, DynamicObject bidProject) {
        // A null or empty id set does nothing and saves nothing.
        if (idSet != null && idSet.size() > 0) {
            // Loads every expert in one call so that all can be edited and then saved together.
            // The project and org names are read once, outside the loop.
            DynamicObject[] proficientArray = BusinessDataServiceHelper.load(idSet.toArray(), getMainType());
            String projectName = bidProject.getLocaleString("name").getLocaleValue();
            
            DynamicObject org = bidProject.getDynamicObject("org");
            String orgName = org.getLocaleString("name").getLocaleValue();
            
            if (proficientArray != null && proficientArray.length > 0) {
                for (DynamicObject proficient : proficientArray) {
                    DynamicObjectCollection projectEntryCol = proficient.getDynamicObjectCollection("bid_profprojentry");
                    
                    DynamicObject projectEntry = projectEntryCol.addNew();
                    projectEntry.set("participatetime", bidProject.getDate("setupdate"));
                    projectEntry.set("bidunit", orgName);
                    // seq is read after addNew, so it already counts the new row: an expert with 2
                    // entries gets a third row with seq 3.
                    projectEntry.set("seq", projectEntryCol.size());
                    projectEntry.set("bidproject", projectName);
                }
                
                if (proficientArray != null && proficientArray.length > 0) {
                    SaveServiceHelper.save(proficientArray);
                }
            }
        }
    }
    
    @Override
    public  void updateProficientMajorTypeNames(Long majorTypeId){
        QFilter qFilter = new QFilter("basedata", "=", majorTypeId);
        // Finds every major entry row that points at this major type. Each row leads to one load,
        // one recompute and one save of an expert.
        DynamicObjectCollection profMajorEntrys = QueryServiceHelper.query("bid_profmajorentry", "id, basedata", new QFilter[]{qFilter});
        
        if(profMajorEntrys != null) {
            for (DynamicObject profMajorEntry : profMajorEntrys) {
                // The row's id is the value loaded as the expert id.
                Long proficientId = profMajorEntry.getLong("id");
                
                DynamicObject proficient = BusinessDataServiceHelper.loadSingle(proficientId, "bid_proficient");
                
                DynamicObjectCollection majorTypeColl = proficient.getDynamicObjectCollection("majortype");
                
                // The name text is rebuilt from the expert's whole majortype collection rather
                // than patched.
                String majorTypeNames = getMajorTypeNames(majorTypeColl);
                
                proficient.set("majortypenames", majorTypeNames);
                
                BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_proficient"), new DynamicObject[] {proficient});
            }
        }
    }
    
    /**
     * Joins the name of each row's FBasedataId object with ';' and adds no trailing separator.
     * Rows named A, B and C give "A;B;C", one row gives just its name, and a null or empty
     * collection gives an empty string. Each row needs a non-null FBasedataId.
     */
    @Override
    public String getMajorTypeNames(DynamicObjectCollection dynamicObjectColl){
        StringBuilder sb = new StringBuilder();
        if (dynamicObjectColl != null && dynamicObjectColl.size() > 0) {
            int size = dynamicObjectColl.size();
            char separator = ';';
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = dynamicObjectColl.get(i)
                        .getDynamicObject("FBasedataId");
                String name = dynamicObject.getString("name");
                sb.append(name);
                if (i != size - 1) {
                    sb.append(separator);
                }

            }

        }
        
        return sb.toString();
    }

    private EntityType getMainType() {
        return EntityMetadataCache.getDataEntityType("bid_proficient");
    }

    /**
     * The bid_profprojentry entry type under the expert type, used to construct standalone entry
     * rows.
     */
    private EntityType getProjectType() {
        MainEntityType type = (MainEntityType) getMainType();
        return type.getAllEntities().get("bid_profprojentry");
    }

    /**
     * Loads the expert, removes at most one project entry that matches the project's name and org
     * name, then saves. Rows store these names as text, so the match compares text, and the first
     * matching row is the one removed.
     */
    @Override
    public void deleteProficientProByField(Long id, DynamicObject project) {
        DynamicObject now = this.getProficientById(id);
        DynamicObjectCollection pros = now.getDynamicObjectCollection("bid_profprojentry");
        DynamicObject toDele = null;

        String projectName = project.getLocaleString("name").getLocaleValue();
        
        DynamicObject org = project.getDynamicObject("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        for (DynamicObject pro : pros) {
            String tOrgName = pro.getString("bidunit");
            String tProjectName = pro.getString("bidproject");
            if (projectName != null && StringUtils.equals(tProjectName, projectName)) {
                // With no org name, the project name alone decides the match.
                if (orgName == null) {
                    toDele = pro;
                    break;
                }

                if (StringUtils.equals(tOrgName, orgName)) {
                    toDele = pro;
                    break;
                }
            }
        }
        if (toDele != null) {
            pros.remove(toDele);
        }
        // The save runs even when no row matched.
        BusinessDataServiceHelper.save(getMainType(), new Object[] { now });
    }

    /**
     * Loads the expert, appends a row from insertProjectEntry numbered after the existing ones,
     * and saves the whole expert.
     */
    @Override
    public void insertProficientProByIds(Long id, DynamicObject project) {
        DynamicObject now = this.getProficientById(id);
        DynamicObjectCollection pros = now.getDynamicObjectCollection("bid_profprojentry");

        if (pros != null) {
            int size = pros.size();
            pros.add(this.insertProjectEntry(project, size));
        } else {
            // When the expert has no collection, a new one is made with the expert as parent, and
            // the row gets seq 1.
            pros = new DynamicObjectCollection(getProjectType(), now);
            pros.add(insertProjectEntry(project, 0));
        }
        BusinessDataServiceHelper.save(getMainType(), new Object[] { now });
    }
    
    @Override
    public boolean checkUniqueNameAndTelephone(String entity, Long id, String name, String telephone, Long orgId) {
        // Another record in the same entity type and org is a duplicate only when both its name
        // and telephone match. The caller's own id is left out, and any match returns false.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("telephone", "=", telephone));
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", entity));
        qFilter.and(new QFilter("org", "=", orgId));
        
        DynamicObjectCollection colls = QueryServiceHelper.query(entity, "id", new QFilter[]{qFilter});
        
        if (colls.size() > 0) {
            return false;
        }
        
        return true;
    }

}
