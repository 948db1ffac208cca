/*
 * Validates BOM records on save, submit and audit. It checks that the required header fields are
 * filled and that no other BOM in the create org's range shares the same key fields. It also
 * checks that component rows agree with their material's configuration setting. For each record it
 * builds a fresh list of QFilter conditions, adding one as each required field is found, then
 * queries the entity for matches and reports any hits as one joined message. The control strategy
 * decides the org range of the duplicate check, with getOrgRanges used for strategies "5" and "6".
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CadBomOpValidate extends AbstractValidator {
	/**
	 * Errors are attached per data entity with addErrorMessage, so one bad record does not stop
	 * the rest of the batch from being checked. Any operation key other than save, submit or audit
	 * passes with no checks at all.
	 */
	@Override
	public void validate() {
		String operate = this.getOperateKey();

		ExtendedDataEntity[] objs = this.getDataEntities();
		// Nothing to check when the batch is empty.
		if (objs == null || objs.length <= 0) {
			return;
		}
		if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate) || "audit".equalsIgnoreCase(operate)) {
			List<QFilter> qFilterList = new ArrayList<>();
			for (ExtendedDataEntity obj : objs) {
				DynamicObject bom = obj.getDataEntity();
				if (bom == null) {
					continue;
				}
				IDataEntityType mainEntityType = bom.getDataEntityType();
				if (mainEntityType == null) {
					continue;
				}
				String entityKey = mainEntityType.getName();
				qFilterList.clear();//下一条数据之前，先清空条件集合
				Long id = (Long) bom.getPkValue();
				//新增时，bom id为0  编辑时，bom id不为0
				if (!"0".equalsIgnoreCase(id.toString())) {
					// Excluding the record's own id stops an edited BOM from being reported as a
					// duplicate of itself.
					QFilter qFilter = new QFilter("id", "!=", id);
					qFilterList.add(qFilter);
				}
				//基于控制视图在当前组织或下级组织某一控制策略下创建BOM时，“生产组织”不允许重复
				String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
				// When the record carries no strategy, the entity's default control strategy is
				// used, falling back to "5" if no default exists. The value is written back to the
				// record so the org-range step below sees it.
				if (StringUtils.isBlank(ctrlStrategy)) {
					DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityKey);
					if (defCtrlStrDO == null) {
						ctrlStrategy = "5";
					} else {
						ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
					}
					bom.set("ctrlstrategy", ctrlStrategy);
				}
				DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
				if (createOrg == null) {
					this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“创建组织”。", "CadBomOpValidate_0", "bd-macc-opplugin"), new Object[0]));
				} else {
					//创建组织基础资料节点权限过滤条件
					BaseDataService baseDataService = new BaseDataService();
					// The cached base-data filter for this entity and org is cleared before
					// getBaseDataProFilter builds one, so a cached filter is not reused.
					baseDataService.clearBaseDataFilterCache(entityKey, (Long) createOrg.getPkValue());
					QFilter baseDataCreaterOrgFilter = BaseDataServiceHelper.getBaseDataProFilter(entityKey, (Long) createOrg.getPkValue(), "id");

					//基于控制视图在当前组织或下级组织某一控制策略创建BOM时，视图范围内的“生产组织”不允许重复
					QFilter qFilter = new QFilter("createorg", "=", createOrg.getPkValue());
					// For strategy "5" or "6", a non-empty range from getOrgRanges wins. An empty
					// range falls back to the base-data filter, and if that is null the plain
					// create-org equality stays. Any other strategy uses the base-data filter when
					// present. Example: if getOrgRanges returns [100, 101], the condition becomes
					// createorg in (100, 101).
					if (StringUtils.equalsIgnoreCase(ctrlStrategy, "5") || StringUtils.equalsIgnoreCase(ctrlStrategy, "6")) {
						List<Long> orgs = getOrgRanges(entityKey, ctrlStrategy, (Long) createOrg.getPkValue());
						if (orgs.isEmpty() && baseDataCreaterOrgFilter != null) {
							qFilter = baseDataCreaterOrgFilter;
						} else if (!orgs.isEmpty()) {
							qFilter = new QFilter("createorg", "in", orgs);
						}
					} else {
						if (baseDataCreaterOrgFilter != null) {
							qFilter = baseDataCreaterOrgFilter;
						}
					}
					qFilterList.add(qFilter);

					DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
					if (material == null) {
						this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "CadBomOpValidate_1", "bd-macc-opplugin"), new Object[0]));
					} else {
						DynamicObject masterid = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(material, "masterid");
						Long materId = DynamicObjDataUtil.getDynamicObjectPK(material);
						String property = "material";
						// When the material has a master record, the match is made on
						// material.masterid, so BOMs whose materials share one master are compared
						// together. Otherwise the material id itself is used.
						if (masterid != null) {
							materId = DynamicObjDataUtil.getDynamicObjectPK(masterid);
							property = "material.masterid";
						}
						QFilter qFilter1 = new QFilter(property, "=", materId);
						qFilterList.add(qFilter1);

						DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
						if (type == null) {
							this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "CadBomOpValidate_2", "bd-macc-opplugin"), new Object[0]));
						} else {
							QFilter qFilter2 = new QFilter("type", "=", type.getPkValue());
							qFilterList.add(qFilter2);
							Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
							Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
							Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
							DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
							// A version is required only when the material enables versions or the
							// BOM type's isversion flag is set. Any missing required field skips
							// all later checks for this record.
							if (version == null && (isEnableMaterVersion || isVersion)) {
								this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "CadBomOpValidate_3", "bd-macc-opplugin"), new Object[0]));
							} else {
								// An absent version or replace number is compared against 0, so a
								// BOM without one is matched only with records whose stored value
								// equals 0.
								Long versionPK = 0L;
								if (version != null) {
									versionPK = Long.parseLong(version.getPkValue().toString());
								}
								QFilter qFilter3 = new QFilter("version", "=", versionPK);
								qFilterList.add(qFilter3);
								DynamicObject replace = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "replaceno");
								Long replacepk = 0L;
								if (replace != null) {
									replacepk = Long.parseLong(replace.getPkValue().toString());
								}
								QFilter reqFilter = new QFilter("replaceno", "=", replacepk);
								qFilterList.add(reqFilter);
								DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
								// The aux-property condition is added when one is filled or the
								// material does not use aux properties. If the material uses them
								// and none is given, no aux condition is added and any aux value
								// matches.
								if (auxpty != null || !isUseAuxpty) {
									Long auxptypk = 0L;
									if (auxpty != null) {
										auxptypk = Long.parseLong(auxpty.getPkValue().toString());
									}
									QFilter qFilter4 = new QFilter("auxproperty", "=", auxptypk);
									qFilterList.add(qFilter4);
								}
								//增加同步时间过滤
								Date synctime = bom.getDate("synctime");
								// Sync time must match exactly; a missing one matches only records
								// whose sync time is null.
								if (synctime != null) {
									QFilter qFilter4 = new QFilter("synctime", "=", synctime);
									qFilterList.add(qFilter4);
								} else {
									QFilter qFilter4 = new QFilter("synctime", "is null", null);
									qFilterList.add(qFilter4);
								}
								//增加生产组织过滤
								DynamicObject manuorg = bom.getDynamicObject("manuorg");
								// A missing production org is compared against 0, in the same way
								// as version and replace number.
								if (manuorg != null) {
									QFilter qFilter4 = new QFilter("manuorg", "=", manuorg.getPkValue());
									qFilterList.add(qFilter4);
								} else {
									QFilter qFilter4 = new QFilter("manuorg", "=", 0L);
									qFilterList.add(qFilter4);
								}

								if (StringUtils.isNotBlank(entityKey) && !qFilterList.isEmpty()) {
									// Each hit is listed as number(org name) and the hits are
									// joined with "、", so two hits give something like "B001(Org
									// A)、B002(Org B)".
									DynamicObjectCollection exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[0]));
									StringBuilder error = new StringBuilder();
									for (DynamicObject o : exists) {
										if (error.length() > 0) {
											error.append("、");
										}

										error.append(String.format("%s(%s)", o.getString("number"), o.getString("orgName")));
									}
									if (error.length() > 0) {
										// The message is filled with the create org's name and the
										// joined list of hits.
										this.addErrorMessage(obj, String.format(ResManager.loadKDString(ResManager.loadKDString("在使用组织[%1$s]下存在“生产组织”、“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”、“同步时间”相同的BOM数据[%2$s]，请至少修改一项。", "CadBomOpValidate_4", "bd-macc-opplugin"), "BOMSaveValidator_5", "bd-macc-opplugin"), new Object[]{DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"), error.toString()}));
									}
								}

								DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
								// Rows are reported 1-based, so the first component row appears as
								// row 1.
								for (int i = 0; i < entryCol.size(); i++) {
									DynamicObject entry = entryCol.get(i);
									DynamicObject entryMatObj = entry.getDynamicObject("entrymaterial");
									if (entryMatObj == null) {
										this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行,组件编码为空，请填写组件编码。", "BOMConfigCodeValidator_5", "mmc-fmm-opplugin"), new Object[]{i + 1}));
										// The row is reported and checking goes on with the next row.
										continue;
									}
									String configproperties = entryMatObj.getString("configproperties");
									DynamicObject entryConfigCode = entry.getDynamicObject("entryconfiguredcode");
									// Configuration checks run unless the BOM type's purpose is
									// "B". A component whose configproperties is "2" must have a
									// configured code, and any other component must not have one.
									String purpose = type.getString("purpose");
									if (CadEmptyUtils.isEmpty(purpose) || !"B".equals(purpose)) {
										if ("2".equals(configproperties) && entryConfigCode == null) {
											this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为配置件，请填写“配置号”。", "CadBomOpValidate_6", "bd-macc-opplugin"), new Object[]{i + 1, entryMatObj.getString("number")}));
										} else if (!"2".equals(configproperties) && entryConfigCode != null) {
											this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为非配置件，请勿填写“配置号”。", "CadBomOpValidate_7", "bd-macc-opplugin"), new Object[]{i + 1, entryMatObj.getString("number")}));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the org ids that bound the duplicate check: all orgs of the entity's control view
	 * for "5", the create org's subordinate orgs (with the flag true) for "6", and an empty list
	 * otherwise. If the entity has no control view, view id 16 is used.
	 */
	private List<Long> getOrgRanges(String entityType, String ctrlStrategy, Long parentId) {
		//获取当前节点的控制视图
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
		Long viewId = 0L;
		if (ctrlView == null) {
			viewId = 16L;
		} else {
			viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
		}
		if (StringUtils.equalsIgnoreCase(ctrlStrategy, "5")) {
			return OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
		} else if (StringUtils.equalsIgnoreCase(ctrlStrategy, "6")) {
			List<Long> useorgList = new ArrayList<Long>();
			useorgList.add(parentId);
			return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useorgList, true);
		}
		return new ArrayList<>();

	}
}
