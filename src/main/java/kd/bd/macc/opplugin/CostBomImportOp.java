/*
 * Checks each imported cost BOM row before it is saved, then fills in the control strategy after
 * the save. beforeImportData rejects a row if it has no creating organization, if the main product
 * and co-product material numbers repeat, or if a component's unit differs from the base unit of
 * that component's material. afterImportData loads the saved records, fills an empty control
 * strategy with the creating organization's default, and saves them again. matMap caches material
 * records by number for the life of the plugin instance, so a material already found is not
 * queried again for later rows.
 */
package kd.bd.macc.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @类生成名称： CostBomImportOp
 * @描述：成本BOM导入保存前校验
 */
public class CostBomImportOp implements IImportPlugin {
    /**
     * Maps a material number to its queried bd_material record (id, number, createorg, unitNum).
     * Only materials that the query found are stored, so a number that was not found is queried
     * again on the next row that uses it.
     */
    private Map<String, Object> matMap = new HashMap<>(16);

    /**
     * Returns true only when every check passes. The organization and duplicate checks stop at
     * their first failure, but the unit check in entryValidate logs every mismatching component
     * before returning.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        try {
            // 创建组织
            if (data.get("createorg") == null) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入失败。创建组织未填写,请检查。", "CostBomImportOp_1", "macc-cad-opplugin", new Object[0])));
                return false;
            }
            //主产品、联产品和副产品不能编码相同
            Set<String> numberSet = new HashSet<>(16);
            int productCount = 1;
            // The material value is parsed from its string form into a map only to read its
            // number, which seeds the duplicate set.
            HashMap materialMap = JSONUtils.cast( data.get("material").toString(),HashMap.class);
            String materialNumber = (String) materialMap.get("number");
            numberSet.add(materialNumber);
            Object copentryObj = data.get("copentry");
            // With no co-product entries there is nothing to compare, but component units are still checked.
            List<HashMap> copentry = copentryObj == null ? new ArrayList<>() : JSON.parseArray(copentryObj.toString(), HashMap.class);
            for (HashMap entry : copentry) {
                if (entry.get("copentrymaterial") == null) {
                    continue;
                }
                // Co-product entries whose material parses to null or to an empty map are skipped
                // as well.
                HashMap copentrymaterial = JSONUtils.cast(entry.get("copentrymaterial").toString(), HashMap.class);
                if (copentrymaterial == null || copentrymaterial.isEmpty()) {
                    continue;
                }
                String copMatNumber = (String) copentrymaterial.get("number");
                numberSet.add(copMatNumber);
                productCount++;
            }
            // The set holds the main product plus every co-product number, so it has
            // productCount entries only when all are distinct. Example: main A with
            // co-products B and A gives a set of 2 against 3, so the row is rejected. Entries
            // that lack a material are skipped and not counted.
            if (numberSet.size() != productCount) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入失败。主产品、联产品、副产品编码存在重复。", "CostBomImportOp_0", "macc-cad-opplugin", new Object[0])));
                return false;
            }

            // Converting the entry rows to a fastjson array lets entryValidate read the nested
            // entrymaterial and entryunit objects. A row without entries gives null here, which
            // entryValidate accepts.
            JSONArray entryJsonArray = (JSONArray)JSON.toJSON(data.get("entry"));
            if (entryValidate(importlogs,entryJsonArray)) {
                return true;
            }
        } catch (IOException e) {
            // A parse failure from JSONUtils.cast arrives as IOException and becomes a single
            // parse-error log for the row.
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入失败。数据解析异常。", "CostBomImportOp_2", "macc-cad-opplugin", new Object[0])));
            return false;
        }
        return false;
    }

    /**
     * pkIds holds the ids of the saved cost BOMs. Only createorg and ctrlstrategy are loaded, and
     * every loaded record is saved again, including records whose strategy was already set.
     */
    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        if (!CollectionUtils.isEmpty(pkIds)) {
            DynamicObject[] costBoms = BusinessDataServiceHelper.load("cad_costbom",
                    "createorg,ctrlstrategy",
                    new QFilter[]{new QFilter("id",
                            "in", pkIds)});
            for (DynamicObject costBom : costBoms) {
                String createOrgId = costBom.getDynamicObject("createorg").getString("id");
                if(StringUtils.isEmpty(costBom.getString("ctrlstrategy"))){
                    // An empty ctrlstrategy takes the default control strategy that the base data
                    // service returns for cad_costbom under the record's creating organization.
                    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                    costBom.set("ctrlstrategy",bdCtrlStrgy);
                }

            }
            SaveServiceHelper.save(costBoms);
        }
    }

    /**
     * 校验子项数据，组件计量单位必须和组件编码对应物料基本单位相同
     */
    private boolean entryValidate(List<ImportLogger.ImportLog> importlogs, JSONArray entryJsonArray) {
        // flag starts true and turns false on any unit mismatch, and the loop keeps going after a
        // mismatch so every bad component is logged.
        boolean  flag = true;
        if (entryJsonArray == null){
            return flag;
        }

        // The first pass gathers the component numbers that are not yet cached so that one IN
        // query can fetch them all. A number repeated across rows is added more than once, which
        // the IN filter tolerates.
        List<String> entryMatNums = new ArrayList<String>(10);
        for (int i = 0; i < entryJsonArray.size(); i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
            JSONObject entryMatJson = (JSONObject)entryJson.get("entrymaterial");
            if (entryMatJson == null || entryMatJson.getString("number")==null){
                continue;
            }
            String entryMatNum = entryMatJson.getString("number");
            if (!matMap.containsKey(entryMatNum)) {
                entryMatNums.add(entryMatNum);
            }
        }
        if (!CadEmptyUtils.isEmpty(entryMatNums)) {
            String matField = "id,number,createorg,baseunit.number unitNum";
            QFilter numQfilter = new QFilter("number", "in", entryMatNums);
            // Only materials with status C and enable 1 are loaded. Other materials never reach
            // the cache, so their components skip the unit check.
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            DynamicObjectCollection matObjCol = QueryServiceHelper.query("bd_material", matField, new QFilter[]{numQfilter, status, enable});
            for (int i=0;i<matObjCol.size();i++){
                DynamicObject matObj = matObjCol.get(i);
                String matNum = matObj.getString("number");
                matMap.put(matNum,matObj);
            }
        }
        // The second pass compares each component's unit number with its material's base unit
        // number. For example, material M with base unit kg and an entry unit of g logs one
        // message for M. If either unit number is empty, nothing is logged.
        for (int i = 0; i < entryJsonArray.size(); i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
            JSONObject entryMatJson = (JSONObject)entryJson.get("entrymaterial");
            if (entryMatJson == null || entryMatJson.getString("number")==null){
                continue;
            }
            String entryMatNum = entryMatJson.getString("number");
            DynamicObject entryMatObj = (DynamicObject)matMap.get(entryMatNum);
            // A component whose material was not found by the query is not checked.
            if(entryMatObj==null){continue;}
            String entryMatUnitNum = entryMatObj.getString("unitNum");
            JSONObject entryunitJson = (JSONObject)entryJson.get("entryunit");
            if(entryunitJson==null){continue;}
            String entryUnitNum = entryunitJson.getString("number");
            if(!kd.bos.dataentity.utils.StringUtils.isEmpty(entryMatUnitNum)&&!kd.bos.dataentity.utils.StringUtils.isEmpty(entryUnitNum)&& !entryMatUnitNum.equals(entryUnitNum)){
                String info = String.format(ResManager.loadKDString("组件[编码：%s]计量单位和组件编码对应物料基本单位不匹配。", "CostBomImportOp_3", "macc-cad-opplugin", new Object[0]),entryMatNum);
                importlogs.add(new ImportLogger.ImportLog(info));
                flag = false;
            }
        }
        return flag;
    }
}
