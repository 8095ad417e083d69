/*
 * Contract for evaluation expert records: lookups by id or id array, a check for references from
 * bills, upkeep of each expert's project entry rows, a refresh of the stored major type name text,
 * and a duplicate check on name plus telephone. The entry methods take a bid project object and
 * copy its details into rows on the expert.
 */
package kd.scm.bid.business.basedata;

import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Bid评标专家服务类 负责评标专家的相关方法
 * 
 *
 */
public interface IProficientService extends IBidService {

    public DynamicObject getProficient(Long proficientId, String selectFields);

    public boolean checkRefByBill(Long proficientId);

    public DynamicObjectCollection listProficients(Long[] proficientIds, String selectFields);

    public DynamicObject getProficient_f7(Long proficientId, String selectFields);

    public DynamicObject getProficientById(Long id);

    /**
     * size is the count of entries already present; the shown implementation numbers the new row
     * size + 1.
     */
    public DynamicObject insertProjectEntry(DynamicObject bidproject, int size);

    public void deleteProficientProByField(Long id, DynamicObject project);

    public void insertProficientProByIds(Long id, DynamicObject project);

    public void insertProficientEntryByIds(TreeSet<Object> idSet, DynamicObject bidproject);
    /**
     * 变更评标专家
     * @param majorTypeId   评标专业-id
     */
    public void updateProficientMajorTypeNames(Long majorTypeId);
    /**
     * 获取评标专业名称
     * @param dynamicObjectColl   评标专业集合
     * @return 以分号分隔的评标专业名称
     */
    public String getMajorTypeNames(DynamicObjectCollection dynamicObjectColl);

    /**
     * 评标专家重复性校验
     */
    boolean checkUniqueNameAndTelephone(String entity, Long id, String name, String telephone, Long orgId);

}
