/*
 * Validates a batch of process route records and adds an error message to each offending row
 * rather than stopping at the first one. validate hands the batch to checkRepeatData. For every
 * row that has a creating organization, that method checks the required fields for process type A,
 * B or C and then looks for duplicate rows inside the same batch. Duplicates are found by building
 * a key string per row and storing it in one of six sets, chosen by whether the row is a main
 * route and by its process type. The first row with a key is accepted and each later row with the
 * same key gets an error; the sets live only for one call, so rows are compared only with others
 * in the same batch, not with stored records.
 */
package kd.bd.macc.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CadRouterOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        this.checkRepeatData(dataEntities);
    }

    /**
     * 检查必填项及整单数据是否重复
     */
    private void checkRepeatData(ExtendedDataEntity[] dataEntities) {
        // An empty batch needs no checks, so nothing is reported.
        if (dataEntities.length < 1) {
            return;
        }
        // The first three sets hold main-route keys, which include the creating and manufacturing
        // organization; the other three hold keys for routes that are not main, built without any
        // organization, so those rows are compared across organizations.
        Set<String> mainMaterialKeys = new HashSet<>();
        Set<String> mainGroupKeys = new HashSet<>();
        Set<String> mainGeneralKeys = new HashSet<>();
        Set<String> materialKeys = new HashSet<>();
        Set<String> groupKeys = new HashSet<>();
        Set<String> generalKeys = new HashSet<>();
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            // Rows with no creating organization skip every check below, both required fields and
            // duplicates.
            if (!this.isNull(obj.getDynamicObject("createorg"))) {

                String name = obj.getString("name");

                Long version = obj.getLong("version.id");
                // The route name is required only when a version is set; a row with no version may
                // keep an empty name here.
                if (!CadEmptyUtils.isEmpty(version) && CadEmptyUtils.isEmpty(name)) {

                    this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“工艺路线名称”",
                            "CadRouterOpValidate_11", "bd-macc-opplugin", new Object[0]));
                }

                // A, B and C are the only process types handled; a row with any other value gets
                // no required-field check and, further down, no duplicate check.
                String processtype = obj.getString("processtype");
                //根据工艺类型,增加校验
                //如果工艺类型为物料,物料，物料编码，计量单位为必填
                if ("A".equals(processtype)) {
                    Long material = obj.getLong("material.id");
                    Long unit = obj.getLong("unit.id");
                    //物料为空报错
                    if (CadEmptyUtils.isEmpty(material)) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“物料编码”",
                                "CadRouterOpValidate_12", "bd-macc-opplugin", new Object[0]));
                    }

                    //计量单位为空报错
                    if (CadEmptyUtils.isEmpty(unit)) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“计量单位”",
                                "CadRouterOpValidate_13", "bd-macc-opplugin", new Object[0]));
                    }
                } else if ("B".equals(processtype)) {
                    //如果工艺类型为物料组,物料组，计量单位为必填
                    Long materialgroup = obj.getLong("materialgroup.id");
                    Long unit = obj.getLong("unit.id");
                    //物料组为空报错
                    if (CadEmptyUtils.isEmpty(materialgroup)) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“物料控制组”",
                                "CadRouterOpValidate_14", "bd-macc-opplugin", new Object[0]));
                    }
                    //计量单位为空报错
                    if (CadEmptyUtils.isEmpty(unit)) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“默认计量单位”",
                                "CadRouterOpValidate_15", "bd-macc-opplugin", new Object[0]));
                    }
                } else if ("C".equals(processtype)) {
                    //如果工艺类型为通用,计量单位为必填
                    Long unit = obj.getLong("unit.id");
                    //计量单位为空报错
                    if (CadEmptyUtils.isEmpty(unit)) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“默认计量单位”",
                                "CadRouterOpValidate_15", "bd-macc-opplugin", new Object[0]));
                    }
                }

                // One builder per row, and each branch below appends one full key to it, so a key
                // never carries text from an earlier row.
                StringBuilder sb = new StringBuilder();

                if (obj.getBoolean("ismainprocess")) {
                    // 校验工艺类型为“物料”时，同组织的 [物料编码+辅助属性+生效时间] 是否存在重复数据
                    if ("A".equals(obj.getString("processtype")) && !this.isNull(obj.getDynamicObject("material"))) {
                        // StringBuilder.append(Object) writes "null" for an absent value, so
                        // createorg 1, manuorg 2, material 3, sync time T and no auxiliary
                        // property give "1@2@3@T@null", and two rows lacking the same field still
                        // match.
                        String key = sb.append(obj.get("createorg.id")).append("@").append(obj.get("manuorg.id")).append("@").append(obj.get("material.id")).append("@")
                                .append(obj.get("synctime")).append("@").append(obj.get("auxproperty.id")).toString();
                        // Only the second and later rows with a key get the error; the first one
                        // stays in the set as the reference.
                        if (mainMaterialKeys.contains(key)) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[物料]已存在相同物料+辅助属性的主工艺路线！",
                                    "CadRouterOpValidate_0", "bd-macc-opplugin", new Object[0])));
                        } else {
                            mainMaterialKeys.add(key);
                        }
                    } else if ("B".equals(obj.getString("processtype")) && !this.isNull(obj.getDynamicObject("materialgroup"))) {
                        // 校验工艺类型为“物料组”时，同组织的 [物料控制组+生效时间] 是否存在重复数据
                        String key = sb.append(obj.get("createorg.id")).append("@").append(obj.get("manuorg.id")).append("@").append(obj.get("synctime")).append("@")
                                .append(obj.get("materialgroup.id")).toString();
                        if (mainGroupKeys.contains(key)) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[物料组]已存在相同物料控制组的主工艺路线！",
                                    "CadRouterOpValidate_1", "bd-macc-opplugin", new Object[0])));
                        } else {
                            mainGroupKeys.add(key);
                        }
                    } else if ("C".equals(obj.getString("processtype"))) {
                        // 校验工艺类型为“通用”时，同组织的 [工艺路线分组+生效时间] 是否存在重复数据
                        String key = sb.append(obj.get("createorg.id")).append("@").append(obj.get("manuorg.id")).append("@").append(obj.get("synctime")).append("@")
                                .append(obj.get("group.id")).toString();
                        if (mainGeneralKeys.contains(key)) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[通用]当前工艺路线分组下已存在主工艺路线！",
                                    "CadRouterOpValidate_2", "bd-macc-opplugin", new Object[0])));
                        } else {
                            mainGeneralKeys.add(key);
                        }
                    }
                } else {
                    // 校验数据相同的物料，不同版本，在同一生效时间只能存在一个版本
                    String replace = "";
                    String aux = "";
                    String gr = "";
                    // Read before the branches so every duplicate message can show the version; it
                    // is empty when none is set.
                    String versionName = this.isNull(obj.getDynamicObject("version")) ? "" : obj.getDynamicObject("version").getString("name");
                    if ("A".equals(obj.getString("processtype")) && !this.isNull(obj.getDynamicObject("material"))) {
                        if (!this.isNull(obj.getDynamicObject("routereplace"))) {
                            replace = ResManager.loadKDString("替代号+", "CadRouterOpValidate_3", "bd-macc-opplugin", new Object[0]);
                        }
                        // auxproperty is read with get rather than getDynamicObject, so isNull
                        // receives a plain object and only a null value counts as missing.
                        if (!this.isNull(obj.get("auxproperty"))) {
                            aux = ResManager.loadKDString("辅助属性+", "CadRouterOpValidate_4", "bd-macc-opplugin", new Object[0]);
                        }
                        // The key holds material, substitute, sync time and auxiliary property but
                        // no version, so two versions clash when these match. For example,
                        // material 3 with no substitute, sync time T and no auxiliary property
                        // gives "3@null@T@null" for both.
                        String key = sb.append(obj.get("material.id")).append("@").append(obj.get("routereplace.id")).append("@")
                                .append(obj.get("synctime")).append("@").append(obj.get("auxproperty.id")).toString();
                        if (materialKeys.contains(key)) {
                            // A duplicate with no version shows an empty version.
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[物料]版本[%1$s]已存在相同物料+%2$s %3$s",
                                    "CadRouterOpValidate_5", "bd-macc-opplugin", new Object[0]), versionName, aux, replace));
                        } else {
                            materialKeys.add(key);
                        }
                    } else if ("B".equals(obj.getString("processtype")) && !this.isNull(obj.getDynamicObject("materialgroup"))) {
                        if (!this.isNull(obj.getDynamicObject("routereplace"))) {
                            replace = ResManager.loadKDString("替代号+", "CadRouterOpValidate_3", "bd-macc-opplugin", new Object[0]);
                        }
                        // The label shows the material group's name, read from the group object
                        // that the condition above proved is present.
                        gr = String.format(ResManager.loadKDString("物料控制组[%s]", "CadRouterOpValidate_6", "bd-macc-opplugin", new Object[0])
                                , obj.getDynamicObject("materialgroup").getString("name"));
                        // Here the key ends with "@" and starts with routereplace, so it differs
                        // in layout from the main-route key of a material group. Only keys inside
                        // groupKeys are compared.
                        String key = sb.append(obj.get("routereplace.id")).append("@").append(obj.get("synctime")).append("@")
                                .append(obj.get("materialgroup.id")).append("@").toString();
                        if (groupKeys.contains(key)) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[物料组]版本[%1$s]已存在 %2$s %3$s",
                                    "CadRouterOpValidate_7", "bd-macc-opplugin", new Object[0]), versionName, gr, replace));
                        } else {
                            groupKeys.add(key);
                        }
                    } else if ("C".equals(obj.getString("processtype"))) {
                        // With no group the label reads as all groups, while the key gets "null"
                        // for group.id, so such rows match only each other.
                        if (this.isNull(obj.getDynamicObject("group"))) {
                            gr = ResManager.loadKDString("工艺路线分组[全部]+", "CadRouterOpValidate_8", "bd-macc-opplugin", new Object[0]);
                        } else {
                            gr = String.format(ResManager.loadKDString("工艺路线分组[%s]+", "CadRouterOpValidate_9", "bd-macc-opplugin", new Object[0])
                                    , obj.getDynamicObject("group").getString("name"));
                        }
                        if (!this.isNull(obj.getDynamicObject("routereplace"))) {
                            replace = ResManager.loadKDString("替代号+", "CadRouterOpValidate_3", "bd-macc-opplugin", new Object[0]);
                        }
                        String key = sb.append(obj.get("routereplace.id")).append("@").append(obj.get("synctime")).append("@")
                                .append(obj.get("group.id")).append("@").toString();
                        // A duplicate needs the same substitute, sync time and group; the version
                        // is not part of the key, which is why the message reports it.
                        if (generalKeys.contains(key)) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺类型[通用]版本[%1$s]已存在 %2$s %3$s",
                                    "CadRouterOpValidate_10", "bd-macc-opplugin", new Object[0]), versionName, gr, replace));
                        } else {
                            generalKeys.add(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Blank strings count as null, so "  " is null while "0" is not; any other object counts as
     * missing only when it is null.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        }
        return obj == null;
    }

}
