/*
 * Declares reads of bid project records by id, singly or in batches, with the caller passing the
 * property list to select. It also declares helpers that read or rewrite the member entries of
 * projects already loaded. Both the single and batch reads come in a plain form and an F7 form.
 */
package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBidTransferService {
    DynamicObject[] getBidProjectByIdsAndFields(List<Object> bidProIds, String selectProperties);

    DynamicObject[] getBidProjectF7ByIdsAndFields(List<Object> bidProIds, String selectProperties);

    DynamicObject getBidProjectByIdAndFields(Object bidProId, String selectProperties);

    DynamicObject getBidProjectF7ByIdAndFields(Object bidProId, String selectProperties);

    /**
     * Returns project ids as a List<Object>, the same type the batch loaders above take.
     */
    List<Object> getBidProjectIdByEditFilter(List<QFilter> filters);

    void updateBidProjectMemberEntityUser(DynamicObject[] bidProjects, Object oldResponsibleId,
        Object newResponsibleId);

    Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects);

    List<DynamicObject> getBidProjectSubEntryPurProject(DynamicObject bidProject);

    String getBidProjectSubEntryPurProjectName(DynamicObject bidProject);

    Map<Object, DynamicObject> getBidProjectMemberLeaderEntry(DynamicObject bidProject);

    Map<Object, DynamicObject> getBidProjectMemberEntityEntry(DynamicObject bidProject);

}
