/*
 * Reads and edits bid-project records whose entity names come from the app id given to the
 * constructor. The lookup methods load projects, or their F7 view, by id, and one of them drops
 * projects that still have an unaudited adjustment record. updateBidProjectMemberEntityUser drives
 * a user handover. It builds per-project leader and member id lists with
 * getBidProjectMemberEntryUserMap and hands each project to updateMemberLeaderEntry or
 * updateMemberEntityEntry. It then rewrites the responsible-business lists of the projects' pay
 * lists and saves the projects and the pay lists. The remaining methods read purchase-project rows
 * from the sections and index member rows by user id.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidTransferService;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * description: 标段转移服务实现类
 **/
public class BidTransferServiceImpl implements IBidTransferService {

    /**
     * Prefix for the adjustment-record and pay-list entity names built in the queries below.
     */
    private String appid;
    /**
     * Entity name used by the full-record lookups and by the id filter query; with appid "bid" it
     * is "bid_project".
     */
    private String bidProjectEntityName;

    /**
     * Entity name for the F7 lookups; it depends only on whether appid equals "bid", ignoring
     * case.
     */
    private String bidProjectEntityF7Name;

    /**
     * Leaves all three fields null; only the appid constructor fills the entity names that the
     * query methods read.
     */
    public BidTransferServiceImpl() {
    }

    /**
     * Example: appid "rebm" gives "rebm_project" and "rebm_bidproject_f7"; appid "BID" gives
     * "BID_project" and "bidproject_f7", because the F7 choice ignores case while the
     * concatenation keeps it.
     */
    public BidTransferServiceImpl(String appid) {
        this.appid = appid;
        this.bidProjectEntityName = appid + '_' + "project";
        this.bidProjectEntityF7Name = "bid".equalsIgnoreCase(appid) ?
                "bidproject_f7" : "rebm_bidproject_f7";
    }

    /**
     * 通过标段ID 获取标段信息
     *
     * @param bidProjectIdSet    标段ID集合
     * @param selectProperties   查询属性
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getBidProjectByIdsAndFields(List<Object> bidProjectIdSet, String selectProperties) {
        // Loads full records with only the requested properties; ids that match no record are
        // simply absent from the array.
        return BusinessDataServiceHelper.load(bidProjectEntityName, selectProperties, new QFilter[]{new QFilter("id", "in", bidProjectIdSet)});
    }

    /**
     * Same as getBidProjectByIdsAndFields, but against the F7 entity set up in the constructor.
     */
    @Override
    public DynamicObject[] getBidProjectF7ByIdsAndFields(List<Object> bidProjectIdSet, String selectProperties) {
        return BusinessDataServiceHelper.load(bidProjectEntityF7Name, selectProperties, new QFilter[]{new QFilter("id", "in", bidProjectIdSet)});
    }

    /**
     * 通过标段ID 获取标段信息
     *
     * @param bidProjectId       标段ID
     * @param selectProperties   查询属性
     * @return DynamicObject
     */
    @Override
    public DynamicObject getBidProjectByIdAndFields(Object bidProjectId, String selectProperties) {
        // Matches a single id with "=", and the caller receives whatever the helper returns when
        // nothing matches.
        return BusinessDataServiceHelper.loadSingle(bidProjectEntityName, selectProperties, new QFilter[]{new QFilter("id", "=", bidProjectId)});
    }

    /**
     * 通过标段ID 获取标段信息
     *
     * @param bidProjectId       标段ID
     * @param selectProperties   查询属性
     * @return DynamicObject
     */
    @Override
    public DynamicObject getBidProjectF7ByIdAndFields(Object bidProjectId, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(bidProjectEntityF7Name, selectProperties, new QFilter[]{new QFilter("id", "=", bidProjectId)});
    }

    /**
     * 根据过滤条件查询出标段id，并去除在调整记录中存在单据状态不为C的记录的标段
     *
     * @param filterList 过滤条件
     * @return 标段id集合 List<Object>
     */
    @Override
    public List<Object> getBidProjectIdByEditFilter(List<QFilter> filterList) {
        // Only the id column is read, as plain query rows rather than full records.
        DynamicObjectCollection bidProjects = QueryServiceHelper.query(bidProjectEntityName, "id", filterList.toArray(new QFilter[0]));
        // Returns null rather than an empty list when no project matches, so callers must check
        // for null.
        if (bidProjects == null || bidProjects.size() == 0) {
            return null;
        }
        // Ids are read as Long so they compare equal to the Long project ids read from the
        // adjustment records below.
        List<Object> bidProjectIds = (List) bidProjects.stream().map(bidProject -> {
            return bidProject.getLong("id");
        }).collect(Collectors.toList());
        // 发现有单子处于审核中
        DynamicObjectCollection adjustmentrecords = QueryServiceHelper.query(appid + "_adjustmentrecord", "projectid", new QFilter[]{
                new QFilter("projectid", "in", bidProjectIds),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDITED.getVal())
        });
        // A project appears here once per pending adjustment record; duplicates do not change the
        // removal.
        List<Object> adjustingProjectid = (List) adjustmentrecords.stream().map(record -> {
            return record.getLong("projectid");
        }).collect(Collectors.toList());
        // Example: matched ids [1, 2, 3] with a non-audited adjustment record for 2 give [1, 3];
        // the result is an empty list if every project is pending.
        bidProjectIds.removeIf(adjustingProjectid::contains);
        return bidProjectIds;
    }

    /**
     * 更新标段成员信息
     *
     * @param bidProjects    标段
     * @param userId         原人员Id
     * @param newUserId 替换人员Id
     */
    @Override
    public void updateBidProjectMemberEntityUser(DynamicObject[] bidProjects, Object userId, Object newUserId) {
        // 获取各标段负责人与成员集合
        Map<String, List<Object>> bidProjectMemberEntryUserMap = getBidProjectMemberEntryUserMap(bidProjects);

        // Primary keys of all passed projects, used to fetch every related pay list in one query
        // instead of one query per project.
        List<Object> bidProjectIds = Arrays.stream(bidProjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        DynamicObject[] payLists = BusinessDataServiceHelper.load(appid + "_pay_list",
                "respbusiness,bidproject",
                new QFilter[]
                        {
                            new QFilter("bidproject", "in", bidProjectIds)
                        });
        // Groups pay lists by the primary key of their bid project so each project in the loop
        // below finds its own; pay lists without a project are dropped.
        Map<Object, List<DynamicObject>> payListMap = new HashMap<>(16);
        for (DynamicObject payList : payLists) {
            DynamicObject bidProject = payList.getDynamicObject("bidproject");
            if (bidProject != null) {
                List<DynamicObject> list = payListMap.computeIfAbsent(bidProject.getPkValue(), key -> new ArrayList<>(16));
                list.add(payList);
            }
        }

        // Collects only the pay lists whose respbusiness actually changes, so untouched rows are
        // not saved.
        List<DynamicObject> changedPayLists = new ArrayList<>(16);
        // 获取 人员或标段负责人 在标段成员分录中分配时是维护在那个分录中
        for (DynamicObject bidProject : bidProjects) {
            // This key is also the suffix of the "leaderUser" and "user" keys built by
            // getBidProjectMemberEntryUserMap. The leader-or-member choice below is exclusive:
            // when the user is a leader of this project, the member entry is left untouched.
            Object bidProjectId = bidProject.getPkValue();
            // 标段负责人集合的键
            String leaderKey = "leaderUser" + bidProjectId;
            // 标段成员集合的键
            String userKey = "user" + bidProjectId;
            // 标段负责人成员集合
            List<Object> leaderUserList = bidProjectMemberEntryUserMap.getOrDefault(leaderKey, new ArrayList<>(16));
            // 标段成员集合
            List<Object> userList = bidProjectMemberEntryUserMap.getOrDefault(userKey, new ArrayList<>(16));
            // 标段中的 【负责人】 字段包含 该人员
            if (leaderUserList.contains(userId)) {
                // 更新标段负责人分录
                this.updateMemberLeaderEntry((Long) userId, newUserId, bidProject, leaderUserList);
            } else {
                // 更新标段成员分录
                this.updateMemberEntityEntry((Long) userId, newUserId, bidProject, userList);
            }

            // 更新付款单中的负责业务人员
            List<DynamicObject> list = payListMap.get(bidProjectId);
            // Pay-list rewrite example: respbusiness "5,7,9," with userId 7 and newUserId 9 splits
            // into 5, 7 and 9 and keeps only 5, then appends 9 to give "5,9,". Both the old and
            // the new id are skipped in the loop, so the new id appears exactly once, at the end.
            if (list != null && list.size() > 0) {
                list.forEach(item -> {
                    StringBuilder sb = new StringBuilder();
                    String respbusiness = item.getString("respbusiness");
                    // A null or empty list has nobody to replace, so the pay list is not marked as
                    // changed.
                    if (respbusiness == null || respbusiness.isEmpty()) {
                        return;
                    }
                    String[] split = respbusiness.split(",");
                    // Exact token match on the id's string form, so id 7 does not match a token
                    // 17; rows without the old user stay as they are.
                    if (!Arrays.asList(split).contains(String.valueOf(userId))) {
                        return;
                    }
                    for (String s : split) {
                        // Empty tokens from doubled commas are dropped, so the rebuilt string has
                        // one comma after each id.
                        if (s.isEmpty()) {
                            continue;
                        }
                        if (StringUtils.equals(s, String.valueOf(userId)) || StringUtils.equals(s, String.valueOf(newUserId))) {
                            continue;
                        }
                        sb.append(s).append(',');
                    }
                    sb.append(newUserId).append(',');
                    // The stored value always ends with a trailing comma.
                    item.set("respbusiness", sb.toString());
                    changedPayLists.add(item);
                });
            }
        }

        // 更新标段成员承接人 分录信息
        SaveServiceHelper.save(bidProjects);
        // 更新付款单
        SaveServiceHelper.save(changedPayLists.toArray(new DynamicObject[0]));
    }

    /**
     * Replaces a user in the member entries. If the new user already has a row, the old row is
     * merged into it and then deleted; otherwise the user on the old row is swapped. It does
     * nothing when the old user has no row, and changes stay on the in-memory project until the
     * caller saves it.
     */
    public void updateMemberEntityEntry(Long userId, Object newUserId, DynamicObject bidProject, List<Object> userList) {
        DynamicObjectCollection memberEntry = bidProject.getDynamicObjectCollection("memberentity");
        // Indexes member rows by the user's primary key; rows without a user are skipped, and a
        // later row for the same user replaces an earlier one.
        Map<Object, DynamicObject> memberEntryMap = new HashMap<>(16);
        memberEntry.forEach(entry -> {
            DynamicObject user = entry.getDynamicObject("user");
            if (user == null) {
                return;
            }
            memberEntryMap.put(user.getPkValue(), entry);
        });
        DynamicObject entry = memberEntryMap.get(userId);
        if (entry == null) {
            return;
        }
        // 如果在包含要更换的人员数据
        if (userList.contains(newUserId)) {
            // Merge path: the new user keeps their own row and gains the old row's director flag
            // and responsible-business entries.
            DynamicObject newUserEntry = memberEntryMap.get(newUserId);
            String newUserRespBusiness = newUserEntry.getString("respbusiness");
            String oldUserRespBusiness = entry.getString("respbusiness");
            // 获取是否是项目负责人
            boolean isDirector = entry.getBoolean("isdirector");
            // 将旧成员的是项目负责人合并至新成员
            if (isDirector) {
                // The director flag is only raised here, never cleared, so a director stays a
                // director after a merge.
                newUserEntry.set("isdirector", Boolean.TRUE);
            }
            // Example: new "A,B" and old "B,C" give "A,B,", then "C," is added to yield "A,B,C,".
            // An old entry is kept only if it does not occur as a substring of the new user's
            // string.
            String[] step = oldUserRespBusiness.split(",");
            StringBuilder sb = new StringBuilder();
            sb.append(newUserRespBusiness).append(',');
            for (String s : step) {
                // 如果不包含，则追加
                if (!newUserRespBusiness.contains(s)) {
                    sb.append(s).append(',');
                }
            }
            newUserEntry.set("respbusiness", sb.toString());
            // 删除原有的成员分录
            memberEntry.remove(entry);
        } else {
            // 直接更换人员
            entry.set("user", newUserId);
        }
    }

    /**
     * Leader-entry counterpart of updateMemberEntityEntry. It works on userleader and
     * respbusinessleader and merges the iswrite flag instead of the director flag.
     */
    public void updateMemberLeaderEntry(Long userId, Object newUserId, DynamicObject bidProject, List<Object> leaderUserList) {
        DynamicObjectCollection memberLeaderEntry = bidProject.getDynamicObjectCollection("memberleaderentity");
        Map<Object, DynamicObject> leaderEntryMap = new HashMap<>(16);
        memberLeaderEntry.forEach(entry -> {
            DynamicObject leadeUser = entry.getDynamicObject("userleader");
            if (leadeUser == null) {
                return;
            }
            leaderEntryMap.put(leadeUser.getPkValue(), entry);
        });
        // When the old user has no leader row, nothing changes.
        DynamicObject entry = leaderEntryMap.get(userId);
        if (entry == null) {
            return;
        }
        // 如果在包含要更换的人员数据
        if (leaderUserList.contains(newUserId)) {
            DynamicObject newUserEntry = leaderEntryMap.get(newUserId);
            String newUserRespBusiness = newUserEntry.getString("respbusinessleader");
            String oldUserRespBusiness = entry.getString("respbusinessleader");
            // Same merge as for member rows: the new leader's string, a comma, then each old entry
            // not already contained in it.
            String[] step = oldUserRespBusiness.split(",");
            StringBuilder sb = new StringBuilder();
            sb.append(newUserRespBusiness).append(',');
            for (String s : step) {
                // 如果不包含，则追加
                if (!newUserRespBusiness.contains(s)) {
                    sb.append(s).append(',');
                }
            }
            boolean iswrite = entry.getBoolean("iswrite");
            // 将接口人合并至新标段负责人
            if (iswrite) {
                // The iswrite flag is only raised on the surviving row, never cleared.
                newUserEntry.set("iswrite", Boolean.TRUE);
            }
            newUserEntry.set("respbusinessleader", sb.toString());
            // 删除原有的成员分录
            memberLeaderEntry.remove(entry);
        } else {
            // 直接更换人员
            entry.set("userleader", newUserId);
        }
    }

    /**
     * 获取标段中所有负责人与成员集合
     *
     * @param bidProjects 标段
     * @return Map<String, List < Object> >
     */
    @Override
    public Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects) {
        // Example: a project with key 100 yields the keys "leaderUser100" and "user100". Both
        // lists exist even when the project has no rows, and a user listed twice appears twice.
        Map<String, List<Object>> memberEntryUserMap = new HashMap<>(16);
        // Null or empty input returns an empty map, never null.
        if (bidProjects == null || bidProjects.length == 0) {
            return memberEntryUserMap;
        }
        for (DynamicObject bidProject : bidProjects) {
            // 标段主键
            Object bidProjectId = bidProject.getPkValue();
            // 标段负责人集合的键
            String leaderKey = "leaderUser" + bidProjectId;
            // Because of computeIfAbsent, a project passed twice adds its rows to the same lists
            // again.
            List<Object> leaderUserIds = memberEntryUserMap.computeIfAbsent(leaderKey, k -> new ArrayList<>(16));
            // 标段负责人集合
            DynamicObjectCollection memberLeaderEntry = bidProject.getDynamicObjectCollection("memberleaderentity");
            memberLeaderEntry.forEach(entry -> {
                DynamicObject leaderUser = entry.getDynamicObject("userleader");
                if (leaderUser == null) {
                    return;
                }
                leaderUserIds.add(leaderUser.getPkValue());
            });

            // 标段成员集合的键
            String userKey = "user" + bidProjectId;
            List<Object> userIds = memberEntryUserMap.computeIfAbsent(userKey, k -> new ArrayList<>(16));
            // 标段成员集合
            DynamicObjectCollection memberEntityEntry = bidProject.getDynamicObjectCollection("memberentity");
            memberEntityEntry.forEach(entry -> {
                DynamicObject user = entry.getDynamicObject("user");
                if (user == null) {
                    return;
                }
                userIds.add(user.getPkValue());
            });
        }
        return memberEntryUserMap;
    }

    /**
     * 获取采购需求单明细表中的【需求单号(采购项目)】数据
     *
     * @param bidProject 标段
     * @return 基础资料采购项目 List<DynamicObject>
     */
    @Override
    public List<DynamicObject> getBidProjectSubEntryPurProject(DynamicObject bidProject) {
        // Holds projectentry rows, not the purchase-project records themselves; callers read
        // purentryproject from each row.
        List<DynamicObject> projectList = new ArrayList<>(16);
        DynamicObjectCollection bidSection = bidProject.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
            projectEntry.forEach(entry -> {
                DynamicObject purentryProject = entry.getDynamicObject("purentryproject");
                if (purentryProject == null) {
                    return;
                }
                // Across all sections, only the first row for each purchase project is kept.
                addIfAbsent(projectList, purentryProject, entry);
            });
        });
        return projectList;
    }

    public void addIfAbsent(List<DynamicObject> projectList, DynamicObject purentryProject, DynamicObject entry) {
        // The id set is rebuilt from the current list on every call, so the list is the only
        // state, and every stored row has a non-null purentryproject.
        Set<Object> purprojectIdsSet = projectList.stream().map(e -> e.getDynamicObject("purentryproject").getPkValue()).collect(Collectors.toSet());
        if (!purprojectIdsSet.contains(purentryProject.getPkValue())) {
            projectList.add(entry);
        }
    }

    /**
     * 获取采购需求单明细表中的【需求单号(采购项目)】名称
     *
     * @param bidProject 标段
     * @return 以逗号分隔的采购项目名称 String
     */
    @Override
    public String getBidProjectSubEntryPurProjectName(DynamicObject bidProject) {
        List<DynamicObject> projectList = getBidProjectSubEntryPurProject(bidProject);
        // Returns null when no section row references a purchase project.
        if (projectList == null || projectList.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        projectList.forEach(item -> {
            String name = item.getDynamicObject("purentryproject").getString("name");
            sb.append(name).append(',');
        });
        // Example: names "P1" and "P2" build "P1,P2,", and the text before the last comma,
        // "P1,P2", is returned.
        return sb.toString().isEmpty() ? null : sb.toString().substring(0, sb.toString().lastIndexOf(','));
    }

    /**
     * 查询人员在标段负责人中的分录行数据
     *
     * @param bidProject 标段
     * @return 返回以成员为键，成员分录数据为值的Map
     */
    @Override
    public Map<Object, DynamicObject> getBidProjectMemberLeaderEntry(DynamicObject bidProject) {
        // Returns null only if the collection itself is null; an empty collection gives an empty
        // map.
        DynamicObjectCollection memberLeaderEntry = bidProject.getDynamicObjectCollection("memberleaderentity");
        if (memberLeaderEntry == null) {
            return null;
        }
        // Rows without a leader are skipped. When a leader has several rows, the merge function
        // keeps the first, unlike the last-wins maps in the update methods.
        return memberLeaderEntry.stream()
                .filter(entry -> entry.getDynamicObject("userleader") != null)
                .collect(Collectors.toMap(k -> k.getDynamicObject("userleader").getPkValue(), v -> v, (v1, v2) -> v1));
    }

    /**
     * 查询人员在标段成员中的分录行数据
     *
     * @param bidProject 标段
     * @return 返回以成员为键，成员分录数据为值的Map
     */
    @Override
    public Map<Object, DynamicObject> getBidProjectMemberEntityEntry(DynamicObject bidProject) {
        DynamicObjectCollection memberEntityEntry = bidProject.getDynamicObjectCollection("memberentity");
        if (memberEntityEntry == null) {
            return null;
        }
        // Same keying as the leader map: each user's primary key maps to the first member row for
        // that user.
        return memberEntityEntry.stream()
                .filter(entry -> entry.getDynamicObject("user") != null)
                .collect(Collectors.toMap(k -> k.getDynamicObject("user").getPkValue(), v -> v, (v1, v2) -> v1));
    }

}
