/*
 * Reads and updates bid announcements (bid_announcement), along with the bid projects and bid
 * decisions they refer to, through the business-data load, save and delete helpers. Most
 * announcement lookups match on a bidproject id plus an annotype, and some also match on a
 * section. Each lookup loads only the fields it uses. Publish state moves between the UNRELEASED
 * and RELEASED values of BillStatusEnum. Title and bid-mode text are picked by the request
 * language. Two of the map readers can also write: they bump the stored read counter before they
 * build their result.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * The class holds no fields, so its methods share no state and need no call order between them.
 */
public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

	/**
	 * 保存公告时，更公告态
	 */
	public void changeAnnoStatusToA(Object id, Object annotype) {

		// Both filters must match. The announcement found is reset to UNRELEASED and saved at
		// once, whatever its current publish state.
		QFilter filter = new QFilter("bidproject", "=", id.toString());
		QFilter filter2 = new QFilter("annotype", "=", annotype);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"publishstatus", new QFilter[] { filter, filter2 });
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] { announcement });

	}

	public void changeAnnoStatusToA(Object id, Object annotype, Object sectionname) {

		QFilter filter = new QFilter("bidproject", "=", id.toString());
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// Adds the section to the match, so only that section's announcement of the given type is
		// reset.
		QFilter filter3 = new QFilter("section", "=", sectionname);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"publishstatus", new QFilter[] { filter, filter2, filter3 });
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] { announcement });

	}

	/**
	 * 获取公告
	 */
	public Object getAnnouncementPKId(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);

		// Only billno is loaded because the primary key is all that is returned; a null load
		// result gives null.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			return announcement.getPkValue();
		}
		return null;
	}

	public Object getAnnouncementPKId(Object id, Object annotype, Object sectionname) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		QFilter filter3 = new QFilter("section", "=", sectionname);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2, filter3 });
		if (announcement != null) {
			return announcement.getPkValue();
		}
		return null;
	}

	/**
	 * Builds a display map for the project's announcement of the given type, with keys annotitle,
	 * readtimes, publishdate, annotype, content, signendtime and pkvalue. It returns null when
	 * nothing matches or when the title, type or content is null.
	 */
	public Map<String, Object> getAnnouncementPKIdMap(Object id, Object annotype, Boolean isAdd) {
		Map<String, Object> map = new HashMap<String, Object>();

		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"annotitle,publishdate,annotype,content,signendtime,readtimes",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			Object obj = announcement.get("readtimes");
			// readtimes is parsed from its string form, so the stored value must be an integer.
			int readtimes = Integer.parseInt(obj.toString());
			// When isAdd is true, the counter is saved before the null checks below, so a view is
			// counted even if the method then returns null. For example, a stored 4 is saved as 5
			// and the map reports 5.
			if (isAdd) {
				announcement.set("readtimes", readtimes + 1);
				SaveServiceHelper.save(new DynamicObject[] { announcement });
			}
			OrmLocaleValue orm = (OrmLocaleValue) announcement.get("annotitle");
			Lang lang = RequestContext.get().getLang();
			String annotitle = "";
			// Any language other than simplified or traditional Chinese gets the English value;
			// both Chinese variants read the zh_CN value.
			if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
				annotitle = orm.getLocaleValue_en();
			} else {
				annotitle = orm.getLocaleValue_zh_CN();
			}
			// An empty or null localized title falls back to getString on the same field.
			annotitle = (annotitle == null || "".equals(annotitle) == true) ? announcement.getString("annotitle") : annotitle;

			Date date = announcement.getDate("publishdate");
			Object annotypes = announcement.get("annotype");
			Object signendtime = announcement.get("signendtime");
			Object content = announcement.get("content");

			// publishdate and signendtime may be null here and are still put into the map.
			if (annotitle == null || annotypes == null || content == null) {
				return null;
			} else {
				map.put("annotitle", annotitle);
				map.put("readtimes", isAdd ? readtimes + 1 : readtimes);
				map.put("publishdate", date);
				map.put("annotype", annotypes);
				map.put("content", content);
				map.put("signendtime", signendtime);
				map.put("pkvalue", announcement.getPkValue());
				return map;
			}

		}
		return null;
	}

	/**
	 * This section variant also matches on section, loads neither readtimes nor signendtime, never
	 * writes, and also returns null when publishdate is null.
	 */
	public Map<String, Object> getAnnouncementPKIdMap(Object id, Object annotype, Object sectionname) {
		Map<String, Object> map = new HashMap<String, Object>();

		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		QFilter filter3 = new QFilter("section", "=", sectionname);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"annotitle,publishdate,annotype,content", new QFilter[] { filter, filter2, filter3 });

		if (announcement != null) {

			OrmLocaleValue orm = (OrmLocaleValue) announcement.get("annotitle");
			String annotitle = "";
			Lang lang = RequestContext.get().getLang();
			if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
				annotitle = orm.getLocaleValue_en();
			} else {
				annotitle = orm.getLocaleValue_zh_CN();
			}
			annotitle = (annotitle == null || "".equals(annotitle) == true) ? announcement.getString("annotitle") : annotitle;
			Date date = announcement.getDate("publishdate");
			Object annotypes = announcement.get("annotype");
			Object content = announcement.get("content");

			if (annotitle == null || date == null || annotypes == null || content == null) {
				return null;
			} else {
				map.put("annotitle", annotitle);
				map.put("publishdate", date);
				map.put("annotype", annotypes);
				map.put("content", content);
				map.put("pkvalue", announcement.getPkValue());
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Works like the isAdd variant of getAnnouncementPKIdMap, but it matches the announcement by
	 * its own id while still requiring annotype to agree.
	 */
	public Map<String, Object> getAnnouncementMapById(Long announcementId, Object annotype, Boolean isAdd) {
        Map<String, Object> map = new HashMap<String, Object>();

        QFilter filter = new QFilter("id", "=", announcementId);
        QFilter filter2 = new QFilter("annotype", "=", annotype);

        DynamicObject bidAnnouncement = BusinessDataServiceHelper.loadSingle("bid_announcement",
                "annotitle,publishdate,annotype,content,signendtime,readtimes",
                new QFilter[] { filter, filter2 });
        if (bidAnnouncement != null) {
            Object obj = bidAnnouncement.get("readtimes");
            int readtimes = Integer.parseInt(obj.toString());
            if (isAdd) {
                bidAnnouncement.set("readtimes", readtimes + 1);
                SaveServiceHelper.save(new DynamicObject[] { bidAnnouncement });
            }
            OrmLocaleValue orm = (OrmLocaleValue) bidAnnouncement.get("annotitle");
            Lang lang = RequestContext.get().getLang();
            String annotitle = "";
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                annotitle = orm.getLocaleValue_en();
            } else {
                annotitle = orm.getLocaleValue_zh_CN();
            }
            annotitle = (annotitle == null || "".equals(annotitle) == true) ? bidAnnouncement.getString("annotitle") : annotitle;

            Date date = bidAnnouncement.getDate("publishdate");
            Object annotypes = bidAnnouncement.get("annotype");
            Object signendtime = bidAnnouncement.get("signendtime");
            Object content = bidAnnouncement.get("content");

            if (annotitle == null || annotypes == null || content == null) {
                return null;
            } else {
                map.put("annotitle", annotitle);
                map.put("readtimes", isAdd ? readtimes + 1 : readtimes);
                map.put("publishdate", date);
                map.put("annotype", annotypes);
                map.put("content", content);
                map.put("signendtime", signendtime);
                map.put("pkvalue", bidAnnouncement.getPkValue());
                return map;
            }

        }
        return null;
    }

	/**
	 * Returns the matching announcement's billno, or null when nothing matches or the field is
	 * null.
	 */
	public String getBillNo(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			String billno = (String) announcement.get("billno");
			if (billno != null) {
				return billno;
			}
		}
		return null;
	}

	/**
	 * Returns the bid mode's name: English for non-Chinese languages, the zh_CN text otherwise. It
	 * returns null when the project load yields null or the name value is null.
	 */
	public String getBidModeName(Object id) {
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "bid_project", "bidmode");
		if (project != null) {
			DynamicObject bidMode = (DynamicObject) project.get("bidmode");
			OrmLocaleValue orm = (OrmLocaleValue) bidMode.get("name");
			if (orm != null) {
				Lang lang = RequestContext.get().getLang();
				if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
					return orm.getLocaleValue_en();
				} else {
					return orm.getLocaleValue_zh_CN();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the publishstatus value of the matching announcement, or null when there is no match
	 * or no value.
	 */
	public String getBillStatus(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			String billstatus = (String) announcement.get("publishstatus");
			if (billstatus != null) {
				return billstatus;
			}
		}
		return null;
	}

	public String getBillStatus(Object id, Object annotype, Object sectionname) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// Here the section is matched by its string form.
		QFilter filter3 = new QFilter("section", "=", String.valueOf(sectionname));

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2, filter3 });
		if (announcement != null) {
			String billstatus = (String) announcement.get("publishstatus");
			if (billstatus != null) {
				return billstatus;
			}
		}
		return null;
	}

	/**
	 * Reads the attachments of the attachmentpanel control for the given form and bill, and copies
	 * only name, url, entityNum and billPkId into new maps. It returns null, not an empty list,
	 * when there are no attachments.
	 */
	public List<Map<String, Object>> getBillAttach(Object attachformid, Object pkValue) {
		List<Map<String, Object>> attachs = new ArrayList<>();
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(attachformid),
				pkValue, "attachmentpanel", false);
		if (attachments == null || attachments.size() == 0) {
			return null;
		}
		for (int i = 0; i < attachments.size(); i++) {
			Map<String, Object> attach = new HashMap<>();
			Map<String, Object> map = attachments.get(i);
			attach.put("name", map.get("name"));
			attach.put("url", map.get("url"));
			attach.put("entityNum", map.get("entityNum"));
			attach.put("billPkId", map.get("billPkId"));
			attachs.add(attach);
		}
		return attachs;
	}
	
	/**
	 * 撤销公告
	 */
	public void changeBillStatusToA(Object pk) {

		// Loads by primary key and resets publishstatus to UNRELEASED without touching
		// publishdate.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pk, "bid_announcement",
				"publishstatus");
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] { announcement });

	}

	/**
	 * Publishes the announcement in one save: it sets status from the sign-up deadline, copies
	 * purtype from the project, marks the announcement RELEASED and stamps publishdate with
	 * newDate.
	 */
	public void changeBillStatusToL(Object pk, Date newDate) {

		DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pk, "bid_announcement",
				"publishstatus,publishdate,bidproject,purtype,status,signendtime");
		String signendtime = announcement.getString("signendtime");
		if (signendtime != null) {
			// signendtime is read as text and must match this pattern. On a ParseException, status
			// keeps its old value and publishing still goes ahead.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {

				Date date = format.parse(signendtime);
				Date now = new Date();
				// compareTo is positive only when now is after the deadline, which sets status A.
				// A deadline equal to now or still ahead sets B.
				int compareTo = now.compareTo(date);
				if (compareTo > 0) {// 超时
					announcement.set("status", "A");
				} else {
					announcement.set("status", "B");
				}

			} catch (ParseException e) {
			}
		}
		// The bidproject value is turned into a long through its string form, so that string must
		// be a plain number.
		String projectId = announcement.get("bidproject").toString();
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
				Long.valueOf(Long.parseLong(projectId)), "bid_project", "purtype");
		announcement.set("purtype", bidProject.get("purtype"));
		announcement.set("publishstatus", BillStatusEnum.RELEASED.getVal());
		announcement.set("publishdate", newDate);
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * 评标决议
	 */
	public Map<String, Object> getPidAndSecCol(Object id) {
		// Returns null only when the decision load yields null. Otherwise the map holds
		// projectPkid when the decision's project has a key, and holds sectionList only when that
		// project has at least one section.
		Map<String, Object> dataMap = new HashMap();
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, 
                "bid_decision", "bidproject");
		List<Map<String, Object>> sectionList = new ArrayList();
		if (decision != null) {
			Object bidproPkid = ((DynamicObject) decision.get("bidproject")).getPkValue();
			if (bidproPkid != null) {
				DynamicObject bidprojectsection = BusinessDataServiceHelper.loadSingle(bidproPkid,
						"bid_project", "bidsection");

				if (bidprojectsection != null) {
					DynamicObjectCollection sections = (DynamicObjectCollection) bidprojectsection.get("bidsection");
					if (sections != null && sections.size() != 0) {

						for (int i = 0; i < sections.size(); i++) {
							if (sections.get(i) != null) {
								Map<String, Object> sectionMap = new HashMap();
								Object sectionid = sections.get(i).getPkValue();

								// Each section row is reloaded through the project's bidsection
								// entry type to read sectionname. The metadata lookup sits inside
								// the loop, so it repeats once per section.
								MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
								EntityType type = mainType.getAllEntities().get("bidsection");
								DynamicObject section = BusinessDataServiceHelper.loadSingle(sectionid, type);
								Object sectionname = section.get("sectionname");
								if (sectionname != null) {
									sectionMap.put("sectionname", sectionname);
								}
								if (section.getPkValue() != null) {
									sectionMap.put("sectionPkid", section.getPkValue());
								}
								// A section map is added even when it lacks sectionname or
								// sectionPkid, so readers must check each key.
								sectionList.add(sectionMap);
							}
						}
						dataMap.put("sectionList", sectionList);
					}
				}
				dataMap.put("projectPkid", bidproPkid);
			}
			return dataMap;
		}
		return null;
	}
	
	
	public Object getProjectPKId(Object id) {
		// Returns the primary key of the decision's bidproject reference, or null when the
		// decision load yields null.
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "bidproject");
		if (decision != null) {
			return ((DynamicObject) decision.get("bidproject")).getPkValue();
		}
		return null;
	}

	public void deleteAnnouncementByProId(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter1 = new QFilter("annotype", "=", annotype);
		// Deletes every announcement that matches both the project and the type, not just one.
		DeleteServiceHelper.delete("bid_announcement", new QFilter[] { filter, filter1 });
	}

	public DynamicObject getAnnouncementByProId(Object id, Object annotype, String selectProperties) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter1 = new QFilter("annotype", "=", annotype);
		// selectProperties is passed through as the comma-separated list of fields to load.
		return BusinessDataServiceHelper.loadSingle("bid_announcement", selectProperties,
				new QFilter[] { filter, filter1 });
	}

	/**
	 * Loads only enrolldeadline and returns it as a Date.
	 */
	public Date getProjectDeadLineDate(Object id) {
		return BusinessDataServiceHelper.loadSingle(id, "bid_project", "enrolldeadline")
				.getDate("enrolldeadline");
	}

	/**
	 * Moves the announcement's sign-up deadline to newDate, rewrites the content text to match,
	 * then saves both fields together.
	 */
	public void changeAnnoComAndDate(Object id, Object annotype, Date newDate) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"content,signendtime", new QFilter[] { filter, filter2 });
		
		String contentChange = "";
		// The old deadline must be read before signendtime is overwritten below, because its
		// formatted text is what gets searched for in content.
		Date sigendtime = announcement.getDate("signendtime");
		if (sigendtime != null) {
			// replaceAll swaps every occurrence of the old deadline text, formatted to the second,
			// for the new one. A deadline written in content in any other format stays unchanged.
			contentChange = announcement.getString("content").replaceAll(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sigendtime),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		} else {
			// With no prior deadline, the empty enrolldeadline span placeholder is replaced by the
			// plain formatted date, so the span tags disappear as well.
			contentChange = announcement.getString("content").replaceAll(
					"<span class=\"enrolldeadline\"></span>",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		}

		announcement.set("content", contentChange);
		announcement.set("signendtime", newDate);
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * Performs the same rewrite as changeAnnoComAndDate, but loads the announcement by its primary
	 * key instead of by project and type.
	 */
	public void newChangeAnnoComAndDate(Long announcementId, Date newDate) {
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(announcementId, "bid_announcement",
                "content,signendtime");

        String contentChange = "";
        Date sigendtime = announcement.getDate("signendtime");
        if (sigendtime != null) {
            contentChange = announcement.getString("content").replaceAll(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sigendtime),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
        } else {
            contentChange = announcement.getString("content").replaceAll(
                    "<span class=\"enrolldeadline\"></span>",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
        }

        announcement.set("content", contentChange);
        announcement.set("signendtime", newDate);
        SaveServiceHelper.save(new DynamicObject[] { announcement });
    }

	/**
	 * 招标公告
	 */
	public DynamicObject getProjectAnnouncement(Object pkid) {
		// Loads the project fields used to fill an announcement, including the bidsection entries.
		return BusinessDataServiceHelper.loadSingle(pkid, "bid_project",
				"name,purtype,enrolldeadline,bidsection,qualificationrequired,"
				 + "contact,contacttel,email,address,org");

	}

	public DynamicObject getSingleBidProjectById(Object pkid) {
		// Loads the project without a field list.
		return BusinessDataServiceHelper.loadSingle(pkid, "bid_project");
	}
	
	//为所有公告状态初始化状态值，并添加billno值
	public void update() {
		// An empty filter array loads every announcement.
		DynamicObject[] announcementList = BusinessDataServiceHelper.load(
				"bid_announcement", "publishstatus,billstatus,billno,createtime",
				new QFilter[] {});
		if (announcementList == null || announcementList.length == 0) {
			return;
		}
		Arrays.stream(announcementList).forEach(item -> {
			String billstatus = item.getString("billstatus");
			// billno becomes createtime in milliseconds since the epoch, written as a decimal
			// string, so every record needs a createtime.
			Long createtime = item.getDate("createtime").getTime();
			item.set("billno",createtime.toString());
			// A SAVE billstatus maps to UNRELEASED. Any other billstatus is treated as published:
			// publishstatus becomes RELEASED and billstatus is forced to AUDITED.
			if (billstatus.equals(BillStatusEnum.SAVE.getVal())) {
				item.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
			} else {
				item.set("publishstatus", BillStatusEnum.RELEASED.getVal());
				item.set("billstatus", BillStatusEnum.AUDITED.getVal());
			}
		});
		// All updated announcements are written in a single save call.
		SaveServiceHelper.save(announcementList);
	}
	/**
     * 评标决议
     */
    public DynamicObject getDecisionAnnouncement(Object pkid) {
        // The dotted names also load the names of the org and contact references alongside the
        // project's own fields.
        return  BusinessDataServiceHelper.loadSingle(pkid, "bid_project", 
                "name,org.name,contact.name,contacttel,email,address");
    }
	
}
