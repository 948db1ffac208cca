/*
 * Blocks the unaudit of a cost type while other cad records still reference it. The validator
 * registered in onAddValidators checks seven entity types, looking for any row whose costtype
 * field equals the cost type's id. It adds one error for each entity type that references the cost
 * type, without stopping at the first, so every blocking reference is reported together. Each
 * check is a separate existence query.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostTypeUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * These constants name the referencing entities that the validator queries. cad_matcostinfo is
     * written inline in its check instead.
     */
    private static final String FORM_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";   // 成本子要素与物料对应表
    private static final String FORM_CAD_OUTSOURCEPRICE = "cad_outsourceprice";  // 产品委外标准价目表
    private static final String FORM_CAD_PURPRICES = "cad_purprices";  // 产品采购价目表
    private static final String FORM_CAD_RESOURCERATE = "cad_resourcerate";  // 资源标准工时费率表
    private static final String FORM_CAD_BOMSETTING = "cad_bomsetting";  // 成本BOM参数设置
    private static final String FORM_CAD_ROUTERSETTING = "cad_routersetting";  // 成本工艺路线参数设置


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This anonymous validator runs once per operation and walks every cost type in
        // this.dataEntities.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // 成本类型
                    Long costTypeId = (Long) (dataEntity.getValue("id"));
                    QFilter qfCostType = new QFilter("costtype","=",costTypeId);

                    // exists only needs one matching row, so this check does not count how many
                    // records reference the cost type.
                    if(QueryServiceHelper.exists("cad_matcostinfo",new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【物料成本信息】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_0", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_SUBELEMENT_MATERIAL,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【成本子要素与物料对应表】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_1", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_OUTSOURCEPRICE,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【产品委外标准价目表】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_2", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_PURPRICES,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【产品采购价目表】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_5", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_RESOURCERATE,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【资源标准工时费率表】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_3", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_BOMSETTING,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【成本BOM参数设置】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_6", "bd-cad-opplugin", new Object[0]));
                    }

                    if(QueryServiceHelper.exists(FORM_CAD_ROUTERSETTING,new QFilter[]{qfCostType})){
                        addErrorMessage(dataEntity, ResManager.loadKDString("【成本工艺路线设置】已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_4", "bd-cad-opplugin", new Object[0]));
                    }

                }
            }
        });
    }

}
