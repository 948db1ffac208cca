/*
 * This plugin runs on BOM save: it registers two validators, loads the header and entry fields,
 * and after the transaction body fills in missing material key columns. For each BOM whose header
 * keycol is empty, it builds a key from material, auxiliary property and configuration code for
 * the header, each co-product row and each material row. It calls CalcKeyHelper once per distinct
 * key and writes the result into keycol, copentrykeycol or entrykeycol. A map shared by all BOMs
 * in the batch caches the results, and the entities are then updated.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM新增保存
 *
 *
 */
public class CadBomOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * 添加BOM校验和组织关系校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Both validators run for each entity; the organization validator relies on createorg and
		// manuorg, which are loaded below.
		e.addValidator(new CadBomOpValidate());
		e.addValidator(new CadBomAndRouterManuorgValidate());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// BOM头字段
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("manuorg");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("group");
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("iscoproduct");
		e.getFieldKeys().add("yieldrate");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("replaceno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("synctime");
		e.getFieldKeys().add("configuredcode");
		// keycol is read after the transaction body to decide whether a BOM's key columns are
		// computed at all.
		e.getFieldKeys().add("keycol");
		// BOM联副产品字段
		e.getFieldKeys().add("copentrytype");
		e.getFieldKeys().add("copentrymaterial");
		e.getFieldKeys().add("copentryunit");
		e.getFieldKeys().add("copentryqty");
		e.getFieldKeys().add("copentryoperation");
		e.getFieldKeys().add("copentryvaliddate");
		e.getFieldKeys().add("copentryinvaliddate");
		e.getFieldKeys().add("copentryversion");
		e.getFieldKeys().add("copentryauxproperty");
		e.getFieldKeys().add("copentrykeycol");
		// 材料表字段
		e.getFieldKeys().add("entrytype");
		e.getFieldKeys().add("entrymaterial");
		e.getFieldKeys().add("entryunit");
		e.getFieldKeys().add("entryversion");
		e.getFieldKeys().add("entryqtytype");
		e.getFieldKeys().add("entryconfiguredcode");
		e.getFieldKeys().add("entryqtynumerator");
		e.getFieldKeys().add("entryqtydenominator");
		e.getFieldKeys().add("entryfixscrap");
		e.getFieldKeys().add("entryscraprate");
		e.getFieldKeys().add("entryvaliddate");
		e.getFieldKeys().add("entryinvaliddate");
		e.getFieldKeys().add("entryauxproperty");
		e.getFieldKeys().add("entryqty");
		e.getFieldKeys().add("entrykeycol");

		// 数量分录
		e.getFieldKeys().add("qtyentrybatchstartqty");
		e.getFieldKeys().add("qtyentrybatchendqty");
		e.getFieldKeys().add("qtyentryqtynumerator");
		e.getFieldKeys().add("qtyentryqtydenominator");
		e.getFieldKeys().add("qtyentryfixscrap");
		e.getFieldKeys().add("qtyentryscraprate");
		e.getFieldKeys().add("qtyentryisstepfix");

		// 标准装配
		e.getFieldKeys().add("setupentrysetuplocation");
		e.getFieldKeys().add("setupentryqty");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// 存放（物料+辅助属性+组态）和物料标识码
		Map<String, String> matKeyColMap = new HashMap<>(16);
		// The cache outlives one BOM, so a material row in a later BOM with the same key gets the
		// value computed for an earlier BOM's header.
		for (DynamicObject dataEntity : dataEntities) {
			// 1、物料标识码
			String keycol = dataEntity.getString("keycol");
			// Only BOMs with an empty header keycol are processed; if the header already has a
			// value, its co-product and material rows are left as they are.
			if (CadEmptyUtils.isEmpty(keycol)) {
				// 物料-有可能是动态对象，也有可能是id
				Long materialId = 0L;
				// When the material is a loaded object, its master id is used rather than its own
				// id; otherwise the stored value is read as the id.
				if (dataEntity.get("material") instanceof DynamicObject) {
					materialId = dataEntity.getLong("material.masterid");
				} else {
					materialId = dataEntity.getLong("material");
				}
				// 辅助属性
				Long auxptyId = 0L;
				if (dataEntity.get("auxproperty") instanceof DynamicObject) {
					auxptyId = dataEntity.getLong("auxproperty.id"); // 辅助属性ID
				} else {
					auxptyId = dataEntity.getLong("auxproperty");
				}
				// 组态码
				Long configuredcode = 0L;
				if (dataEntity.get("configuredcode") instanceof DynamicObject) {
					configuredcode = dataEntity.getLong("configuredcode.id");

				} else {
					configuredcode = dataEntity.getLong("configuredcode");
				}
				// Example: material 1001, auxiliary property 0 and configuration code 5 give the
				// key "1001@0@5".
				String key = materialId + "@" + auxptyId + "@" + configuredcode;

				// 物料相同时替换
				if (matKeyColMap.containsKey(key)) {
					// The header only hits the cache when an earlier BOM in this batch had the
					// same combination.
					dataEntity.set("keycol", matKeyColMap.get(key));
				} else {
					// 调用物料标识码方法-细化传参
					Map<String, Object> keycolMap = new HashMap<>(16);
					keycolMap.put("material", materialId);
					keycolMap.put("auxproperty", auxptyId);
					keycolMap.put("configuredcode", configuredcode);
					// CalcKeyHelper is called only on a cache miss, and the result is cached right
					// after, so later rows with the same key reuse it.
					String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
					dataEntity.set("keycol", keyCol);
					matKeyColMap.put(key, keyCol);
				}

				// 2、联副产品分录
				DynamicObjectCollection copentry = dataEntity.getDynamicObjectCollection("copentry");
				for (DynamicObject dynamicObject : copentry) {
					// 物料
					materialId = 0L;
					if (dynamicObject.get("copentrymaterial") instanceof DynamicObject) {
						materialId = dynamicObject.getLong("copentrymaterial.masterid");
					} else {
						materialId = dynamicObject.getLong("copentrymaterial");
					}
					// 辅助属性
					auxptyId = 0L;
					if (dynamicObject.get("copentryauxproperty") instanceof DynamicObject) {
						auxptyId = dynamicObject.getLong("copentryauxproperty.id"); // 辅助属性ID
					} else {
						auxptyId = dynamicObject.getLong("copentryauxproperty");
					}
					// 组态码
					configuredcode = 0L;
					// Co-product rows never read a configuration code, so it is fixed at 0 in both
					// the cache key and the helper input; a co-product with material 1001 and
					// auxiliary property 0 shares key "1001@0@0" with any header of that material
					// whose code is 0.
					key = materialId + "@" + auxptyId + "@" + configuredcode;
					// 物料相同时替换
					if (matKeyColMap.containsKey(key)) {
						dynamicObject.set("copentrykeycol", matKeyColMap.get(key));
					} else {
						// 调用物料标识码方法-细化传参
						Map<String, Object> keycolMap = new HashMap<>(16);
						keycolMap.put("material", materialId);
						keycolMap.put("auxproperty", auxptyId);
						keycolMap.put("configuredcode", configuredcode);
						String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
						dynamicObject.set("copentrykeycol", keyCol);
						matKeyColMap.put(key, keyCol);
					}
				}

				// 3、材料表分录
				DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
				// Material rows follow the same pattern against the same cache, so a component
				// matching the product or a co-product reuses their key column.
				for (DynamicObject dynamicObject : entry) {
					// 物料
					materialId = 0L;
					if (dynamicObject.get("entrymaterial") instanceof DynamicObject) {
						materialId = dynamicObject.getLong("entrymaterial.masterid");
					} else {
						materialId = dynamicObject.getLong("entrymaterial");
					}
					// 辅助属性
					auxptyId = 0L;
					if (dynamicObject.get("entryauxproperty") instanceof DynamicObject) {
						auxptyId = dynamicObject.getLong("entryauxproperty.id"); // 辅助属性ID
					} else {
						auxptyId = dynamicObject.getLong("entryauxproperty");
					}
					// 组态码
					configuredcode = 0L;
					// The configuration code is read only if the row type has that property;
					// otherwise it stays 0.
					if (dynamicObject.containsProperty("entryconfiguredcode")
							&& dynamicObject.get("entryconfiguredcode") instanceof DynamicObject) {
						configuredcode = dynamicObject.getLong("entryconfiguredcode.id");

					} else if (dynamicObject.containsProperty("entryconfiguredcode")) {
						configuredcode = dynamicObject.getLong("entryconfiguredcode");
					}
					key = materialId + "@" + auxptyId + "@" + configuredcode;
					// 物料相同时替换
					if (matKeyColMap.containsKey(key)) {
						dynamicObject.set("entrykeycol", matKeyColMap.get(key));
					} else {
						// 调用物料标识码方法-细化传参
						Map<String, Object> keycolMap = new HashMap<>(16);
						keycolMap.put("material", materialId);
						keycolMap.put("auxproperty", auxptyId);
						keycolMap.put("configuredcode", configuredcode);
						String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
						dynamicObject.set("entrykeycol", keyCol);
						matKeyColMap.put(key, keyCol);
					}
				}
			}
		}
		// This runs unconditionally, so every entity in the batch is written again even when no
		// key column changed.
		SaveServiceHelper.update(dataEntities);
	}
}
