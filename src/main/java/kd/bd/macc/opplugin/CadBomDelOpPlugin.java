/*
 * This plugin blocks deletion of a BOM that a BOM setting still refers to. A validator added to
 * the delete operation queries cad_bomsetting for rows whose bom field equals the BOM id. If any
 * exist, it attaches an error message to that BOM's entity.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * CAD BOM删除挂接校验
 *
 */
public class CadBomDelOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("number");
		// The id must be loaded because the validator matches on it.
		e.getFieldKeys().add("id");
	}



	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] billInfos = this.getDataEntities();
				for (ExtendedDataEntity billInfo : billInfos) {
					DynamicObject bill = billInfo.getDataEntity();
					// The BOM id is matched against the bom field of cad_bomsetting.
					Long bomId = bill.getLong("id");
					QFilter bomQf = new QFilter("bom", "=", bomId);
					// Each BOM costs one existence query, so a batch of n BOMs runs n queries.
					boolean isBomExist = QueryServiceHelper.exists("cad_bomsetting", new QFilter[] {bomQf});
					if(isBomExist) {
						addErrorMessage(billInfo,
								ResManager.loadKDString("删除失败，BOM设置中已使用此BOM，建议反审核此BOM后修改。",
										"CadBomDelOpPlugin_0", "macc-cad-opplugin", new Object[0]));
					}
				}
			}
		});
	}
}
