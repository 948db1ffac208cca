/*
 * This validator checks that each record's production organization is one the creating
 * organization may use. That is either the creating organization itself, when it holds the
 * production duty, or an organization it delegates production to. A missing creating organization
 * is reported as its own error, and a missing production organization passes with no check.
 * getDataId turns the organization fields, which may be objects, Longs or strings, into ids.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 校验生产组织和创建组织的关系
 */
public class CadBomAndRouterManuorgValidate extends AbstractValidator {
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			Object createorg = data.get("createorg");
			Object manuorg = data.get("manuorg");
			//创建组织为空时
			if (createorg == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写创建组织", "CadBomAndRouterManuorgValidate_0","bd-macc-opplugin", new Object[0]));
				continue;
			} else if (manuorg != null) {
				Long createorgId = getDataId(createorg);
				Long manuorgId = getDataId(manuorg);
				//可以使用的生产组织
				
				List<Long> orgIdList = new ArrayList<>();
				
				// 创建组织本身具有生产职能时可用
				List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(createorgId), "04");
				if(!CollectionUtils.isEmpty(useProOrg)) {
					orgIdList.addAll(useProOrg);
				}
				//获取与创建组织有委托关系的生产组织
				List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", createorgId, false);
				if(!CollectionUtils.isEmpty(productOrgs)) {
					orgIdList.addAll(productOrgs);
				}
				//判断生产组织是否在集合内
				if(!orgIdList.contains(manuorgId)) {
					
					addErrorMessage(dataEntity, ResManager.loadKDString("创建组织与生产组织之间的生产职能和委托关系不正确,请检查。", "CadBomAndRouterManuorgValidate_1","bd-macc-opplugin", new Object[0]));
					
				}

			}
		}
	}

	private Long getDataId(Object data) {
		if (data instanceof DynamicObject) {
			return (Long) ((DynamicObject) data).getPkValue();
		} else if (data instanceof Long) {
			return (Long) data;
		} else {
			try {
				return Long.parseLong(data.toString());
			} catch (Exception e) {
				// 无法解析时返回0
			}
		}
		// A value that cannot be parsed yields 0L, which is then looked up in the allowed list
		// like any other id.
		return 0L;
	}
}
