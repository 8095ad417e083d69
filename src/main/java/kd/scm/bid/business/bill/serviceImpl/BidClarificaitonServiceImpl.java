/*
 * Builds the clarification document for a bid project and sends its notices, for both the bid and
 * rebm applications, by reading the text before the first underscore of an entity type id.
 * createByLastStep copies project fields into a new clarification and saves it. The public
 * sendMessage gathers supplier ids from a published bid notice, else an audited supplier
 * invitation, else the project's own roll sections. It hands them to the overload, which builds
 * one parameter map per supplier and has sendClarificaitionMessage attach the supplier's project
 * partner and send it. sendMessageToMember notifies internal project members instead, choosing
 * them by a responsibility code.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidClarificaitonService;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 招标交底 服务实现
 * 
 */
public class BidClarificaitonServiceImpl extends BidServiceImpl implements IBidClarificaitonService {
	/**
	 * 根据上个节点生成招标交底数据
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
		// Returns without creating anything when no project or no id is given, so a caller gets no
		// error for an unsaved project.
		if (bidProject == null || bidProject.get("id") == null) {
			return;
		}

		// 通过招标立项取实体类型前缀，再加载立项信息
		DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidProject.getLong("id")),
				"bid_project", "id,entitytypeid");
		// Splits the entity type id on underscores and keeps the first piece; for example
		// rebm_project gives rebm, which picks the rebm project form below and the
		// rebm_clarificaiton type later.
		String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
		DynamicObject bidProjectData = null;
		// The copy below reads these project fields, so any new field it copies must also be added
		// to this list.
		String selectProperties = "name,clarificaitondate,bidmode,evaluatedecideway,org,creator,doctype,setupdate";
		if ("bid".equals(entityTypePre)) {
			bidProjectData = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidProject.getLong("id")),
					"bid_project", selectProperties);
		} else if ("rebm".equals(entityTypePre)) {
			bidProjectData = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidProject.getLong("id")),
					"rebm_project", selectProperties);
		}

		// A prefix other than bid or rebm also leaves the data null, so such projects are logged
		// and skipped instead of failing later.
		if (bidProjectData == null) {
			BizLog.log(ResManager.loadKDString("招标立项不存在，无法生成招标交底", "BidClarificaitonServiceImpl_0", "scm-bid-business",
					new Object[0]));
			return;
		}

		DynamicObjectType dynObjT = EntityMetadataCache.getDataEntityType("bid_clarificaiton");
		DynamicObject bidClarificaiton = new DynamicObject(dynObjT);
		// New clarifications start in the DISBEGIN bill status.
		bidClarificaiton.set("billstatus", BillStatusEnum.DISBEGIN.getVal());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The bill number is the current time formatted down to milliseconds, a 17-digit string
		// with no prefix.
		bidClarificaiton.set("billno", sdf.format(new Date()));

		// The clarification's entity type follows the project's application, so bid gives
		// bid_clarificaiton and rebm gives rebm_clarificaiton.
		bidClarificaiton.set("entitytypeid", entityTypePre + "_clarificaiton");
		bidClarificaiton.set("setupdate", bidProjectData.get("setupdate"));
		bidClarificaiton.set("doctype", bidProjectData.get("doctype"));
		bidClarificaiton.set("clarificaitontime", bidProjectData.getDate("clarificaitondate"));
		// The theme puts the locale value of the project name into the placeholder of the
		// localized template.
		bidClarificaiton.set("clarificaitontheme",
				String.format(ResManager.loadKDString("关于【%s】的招标交底", "BidClarificaitonServiceImpl_10", "scm-bid-business",
						new Object[0]), bidProjectData.getLocaleString("name").getLocaleValue()));
		// The project link is stored as the project's primary key value.
		bidClarificaiton.set("bidproject", bidProjectData.getPkValue());
		bidClarificaiton.set("bidmode", bidProjectData.get("bidmode"));
		bidClarificaiton.set("evaluatedecideway", bidProjectData.get("evaluatedecideway"));
		bidClarificaiton.set("org", bidProjectData.get("org"));
		HashMap<?, ?> creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
		// The creator comes from the map returned by BidProjectChgCreatorUtils under key 18, the
		// same code the member notice below matches in respbusiness; a missing key leaves the
		// creator null.
		DynamicObject creator = (DynamicObject) creatorMap.get("18");
		bidClarificaiton.set("creator", creator);
		bidClarificaiton.set("createtime", new Date());

		SaveServiceHelper.save(new DynamicObject[] { bidClarificaiton });

	}
	@Override
	public void sendMessage(DynamicObject bidProjectF7, Object bidClarificaitonId) {
		// Reloads the project by primary key from the form FormTypeConstants gives for project in
		// this class, and reads entitytypeid and bidrollsection from the reloaded copy, not from
		// the passed value.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
		String appId = bidProject.getString("entitytypeid").split("_")[0];
		// With the msg system parameter off at the root org, no supplier is collected or notified.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		if (!enable) {
			return;
		}

			// A TreeSet keeps supplier ids unique and ascending, so a supplier listed in several
			// sections is notified once, and suppliers are notified from the lowest id up.
			TreeSet<Long> supplierIdList = new TreeSet<Long>();
			DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish",
					"id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.contactphone", new QFilter[] {
							new QFilter("bidproject.id", "=", bidProject.getPkValue()),
							new QFilter("billstatus", "=", "P") });

			// The audited supplier invitation is used only when no published notice with status P
			// is found.
			DynamicObject supplierInvitation = BusinessDataServiceHelper
					.loadSingle(appId + "_supplierinvitation",
							"id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.contactphone,supplierentry.email",
							new QFilter[] {
									new QFilter("bidproject.id", "=", bidProject.getPkValue()),
									new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()) });

			// A published notice wins whenever it exists, even when an audited invitation exists
			// too.
			if (bidPublish != null) {
				DynamicObjectCollection bidSectionList = bidPublish.getDynamicObjectCollection("bidsection");

				// Every section's supplier entries are read, and entries without a supplier are
				// skipped.
				for (DynamicObject bidSection : bidSectionList) {
					DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

					if (supplierEntryCol != null) {

						for (DynamicObject supplierEntry : supplierEntryCol) {
							DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
							if (supplier != null) {
								supplierIdList.add(supplier.getLong("id"));
							}
						}
					}

				}

			} else if (supplierInvitation != null) {
				DynamicObjectCollection bidSectionList = supplierInvitation.getDynamicObjectCollection("bidsection");

				for (DynamicObject bidSection : bidSectionList) {
					DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

					if (supplierEntryCol != null) {

						for (DynamicObject supplierEntry : supplierEntryCol) {
							DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
							if (supplier != null) {
								supplierIdList.add(supplier.getLong("id"));
							}
						}
					}

				}

			} else {
				// With neither document, the suppliers come from the project's roll sections.
				DynamicObjectCollection bidSectionCol = bidProject.getDynamicObjectCollection("bidrollsection");
				for (DynamicObject bidSection : bidSectionCol) {
					DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
					if (supplierEntryCol != null) {

						for (DynamicObject supplierEntry : supplierEntryCol) {
							DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
							if (supplier != null) {
								supplierIdList.add(supplier.getLong("id"));
							}
						}
					}
				}

			}

			// The overload runs only when at least one supplier was found, and the clarification
			// id is passed through unchanged.
			if (supplierIdList != null && supplierIdList.size() > 0) {
				sendMessage(supplierIdList, bidProjectF7, bidClarificaitonId);
			}
		}

	/**
	 * Sends one clarification release message for each supplier id. A caller using it directly
	 * with its own set skips the collection above, but the private sender still checks msg for
	 * each supplier.
	 */
	public void sendMessage(Set<Long> supplierIds, DynamicObject bidProjectF7, Object bidClarificaitonId) {
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
		String appId = bidProject.getString("entitytypeid").split("_")[0];
		for (Long supplierId : supplierIds) {
			// A fresh map for each supplier stops the supplierId and supplierBizUser added by the
			// private sender from carrying over to the next supplier.
			HashMap<String, Object> msgParam = new HashMap<String, Object>();
			String notifyType = null;
			// Only the bid prefix selects ten_mytender. Any other prefix, not just rebm, selects
			// resp_mytender with appId rebm.
			if ("bid".equals(appId)) {
				msgParam.put("formId", "ten_mytender");
				msgParam.put("msgentity", "bid_clarificaiton");
				msgParam.put("operation", "release");
				msgParam.put("appId", "bid");
			} else {
				msgParam.put("formId", "resp_mytender");
				msgParam.put("msgentity", "bid_clarificaiton");
				msgParam.put("operation", "release");
				msgParam.put("appId", "rebm");
			}

			// Content and title stay null, while tplScene and the notify type both use the
			// bid_clarificaiton_release scene.
			msgParam.put("content", null);
			msgParam.put("title", null);
			msgParam.put("tplScene", "bid_clarificaiton_release");
			notifyType = MessageChannelUtil.getNotifyType("bid_clarificaiton_release", "bid_clarificaiton");
			msgParam.put("notifyType", notifyType);
			// id and pkId both carry the clarification id.
			msgParam.put("id", bidClarificaitonId);
			msgParam.put("pkId", bidClarificaitonId);
			sendClarificaitionMessage(msgParam, bidProject.getPkValue(), supplierId, notifyType, appId);
		}
	}

	/**
	 * Finds the current supplier's project partner on the newest matching source document and
	 * sends the message with it. The three sources keep the same priority as the supplier
	 * collection above.
	 */
	private void sendClarificaitionMessage(HashMap<String, Object> msgParam, Object bidProjectPk, Long currentSupplierId,
			String notifyTypes, String appId) {
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		if (!enable) {
			return;
		}

		// 启用
		boolean enable_close = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		// The msg and enable parameters must both be on and a notify type must exist; otherwise
		// the supplier quietly gets nothing.
		if (!enable_close) {
			return;
		}

		if (StringUtils.isEmpty(notifyTypes)) {
			return;
		}

		// Sorted by createtime descending, so index 0 below is the newest published notice. Both
		// queries run again for each supplier.
		DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(appId + "_bidpublish",
				"bidsection,bidsection.supplierentry,supplierentry,supplierentry.supplier,supplierentry.projectpartner",
				new QFilter[] { new QFilter("bidproject.id", "=", bidProjectPk),
						new QFilter("billstatus", "=", "P") },
				"createtime desc");
		DynamicObject[] bidSupplierinvitationArray = BusinessDataServiceHelper.load(appId + "_supplierinvitation",
				"bidsection,bidsection.supplierentry,supplierentry,supplierentry.supplier,supplierentry.projectpartner",
				new QFilter[] { new QFilter("bidproject.id", "=", bidProjectPk),
						new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()) },
				"createtime desc");
		if (bidPublishArray != null && bidPublishArray.length > 0) {
			DynamicObject bidPublish = bidPublishArray[0];
			DynamicObjectCollection bidSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
			// When the supplier has partners in several sections, later entries overwrite earlier
			// ones; for example partner 7 in the first section and partner 9 in the second leaves
			// 9.
			Map<Long, Long> hasMap = new HashMap<Long, Long>();
			for (DynamicObject bidSection : bidSectionCol) {
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryCol) {
					Long supplierId = supplierEntry.getLong("supplier.id");
					if (currentSupplierId.equals(supplierId)) {
						DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
						if (projectPartner != null) {
							hasMap.put(supplierId, projectPartner.getLong("id"));
						}
					}
				}
			}
			// supplierId is always set but supplierBizUser only when a partner was found, so a
			// supplier without one is still sent the message.
			Long supplierUserId = hasMap.get(currentSupplierId);
			msgParam.put("supplierId", currentSupplierId);
			if (supplierUserId != null) {
				msgParam.put("supplierBizUser", supplierUserId);
			}

			MessageCenterHelper.sendMessages(msgParam, false, appId, notifyTypes);
		} else if (bidSupplierinvitationArray != null && bidSupplierinvitationArray.length > 0) {
			DynamicObject bidSupplierinvitation = bidSupplierinvitationArray[0];
			DynamicObjectCollection bidSectionCol = bidSupplierinvitation.getDynamicObjectCollection("bidsection");
			Map<Long, Long> hasMap = new HashMap<Long, Long>();
			for (DynamicObject bidSection : bidSectionCol) {
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryCol) {
					Long supplierId = supplierEntry.getLong("supplier.id");
					if (currentSupplierId.equals(supplierId)) {
						DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
						if (projectPartner != null) {
							hasMap.put(supplierId, projectPartner.getLong("id"));
						}
					}
				}
			}
			Long supplierUserId = hasMap.get(currentSupplierId);
			msgParam.put("supplierId", currentSupplierId);
			if (supplierUserId != null) {
				msgParam.put("supplierBizUser", supplierUserId);
			}

			MessageCenterHelper.sendMessages(msgParam, false, appId, notifyTypes);
		} else {
			// This fallback loads the full project by primary key from the app's project form to
			// read its roll sections.
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk, appId + "_project");
			DynamicObjectCollection bidSectionCol = bidProject.getDynamicObjectCollection("bidrollsection");
			Map<Long, Long> hasMap = new HashMap<Long, Long>();
			for (DynamicObject bidSection : bidSectionCol) {
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryCol) {
					Long supplierId = supplierEntry.getLong("supplier.id");
					if (currentSupplierId.equals(supplierId)) {
						DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
						if (projectPartner != null) {
							hasMap.put(supplierId, projectPartner.getLong("id"));
						}
					}
				}
			}
			Long supplierUserId = hasMap.get(currentSupplierId);
			msgParam.put("supplierId", currentSupplierId);
			if (supplierUserId != null) {
				msgParam.put("supplierBizUser", supplierUserId);
			}

			MessageCenterHelper.sendMessages(msgParam, false, appId, notifyTypes);
		}

	}

	@Override
	public String getFormId() {
		// The form id is fixed to bid_clarificaiton whatever the application.
		return "bid_clarificaiton";
	}

	@Override
	public void sendMessageToMember(DynamicObject bidProject) {

		// Finds the clarification linked to this project to get its id and application prefix.
		DynamicObject clarification = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("clarificaiton", this.getClass()), "id,entitytypeid",
				new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()) });

		String appid = clarification.getString("entitytypeid").split("_")[0];

		String content = String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。",
				"BidClarificaitonServiceImpl_12", "scm-bid-business", new Object[0]), bidProject.getString("name"));
		HashMap<String, Object> msgParam = new HashMap<String, Object>();
		msgParam.put("tplScene", "createbidclarificaiton");
		// Unlike the supplier messages, the form here follows the prefix: bid opens
		// bid_clarificaiton and any other prefix opens rebm_clarificaiton.
		if ("bid".equals(appid)) {
			msgParam.put("formId", "bid_clarificaiton");
		} else {
			msgParam.put("formId", "rebm_clarificaiton");
		}

		msgParam.put("appId", appid);
		msgParam.put("id", clarification.getPkValue());
		msgParam.put("pkId", clarification.getPkValue());
		msgParam.put("title", null);
		msgParam.put("operation", "save");
		// urlParams lists the formId and pkId keys of this map for use as URL parameters.
		msgParam.put("urlParams", Arrays.asList(new String[] { "formId", "pkId" }));

		DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
		// A set, so a member whose code list matches more than once adds its user object only
		// once.
		Set<DynamicObject> memberSet = new HashSet<DynamicObject>();
		List<Long> receiveUserIds = new ArrayList<Long>();
		for (DynamicObject member : memberColl) {
			String[] values;
			// respbusiness is a comma-separated code list, and a member is chosen when any code
			// equals 18 exactly; for example 5,18 splits into 5 and 18 and matches, while 118 does
			// not. Members with null respbusiness are skipped.
			if (member.getString("respbusiness") != null) {
				values = member.getString("respbusiness").split(",");
				if (values != null && values.length > 0) {
					for (int m = 0; m < values.length; m++) {
						if ("18".equals(values[m])) {
							memberSet.add(member.getDynamicObject("user"));

						}
					}
				}
			}
		}
		if (memberSet.isEmpty() == false) {
			for (DynamicObject user : memberSet) {
				receiveUserIds.add(user.getLong("id"));
			}
		}

		msgParam.put("msgentity", "bid_clarificaiton");
		content = String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入招标交底业务办理环节，请及时处理。",
				"BidClarificaitonServiceImpl_13", "scm-bid-business", new Object[0]), bidProject.getString("name"));
		// The content field is sent as null.
		msgParam.put("content", null);
		String notifyType = MessageChannelUtil.getNotifyType("createbidclarificaiton", "bid_clarificaiton");
		// Sends to the user ids collected above; the list is passed on even when no member
		// matched.
		MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
	}
}
