package kd.bd.macc.common.constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料成本信息操作的共用方法
 */
public class CommonOp {

    /**
     * Readable text of an aux property value for a message: "name:value" of each bd_auxproperty
     * among auxPropIds whose flexfield the flex value (a JSON object by flexfield) holds, joined by
     * ";" and closed with the "]" that the caller's message opens.
     */
    public static String getAuptyInfo(Set<Long> auxPropIds, String flex) {
        // When the flex text parses to null, every property is skipped and the result is only "]".
        JSONObject flexValues = JSON.parseObject(flex);
        List<String> parts = new ArrayList<>();
        // Parts follow the order of the loaded array, not of auxPropIds. An id that loads nothing
        // adds no part.
        DynamicObject[] auxProps = BusinessDataServiceHelper.load(auxPropIds.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject auxProp : auxProps) {
            String flexfield = auxProp.getString("flexfield");
            if (flexValues != null && flexValues.containsKey(flexfield)) {
                // The value is appended as it stands. With {"f01":"Red","f02":"L"}, f01 named
                // Color and f02 named Size, the result is "Color:Red;Size:L]".
                parts.add(auxProp.getString("name") + ":" + flexValues.get(flexfield));
            }
        }
        return String.join(";", parts) + "]";
    }

    /**
     * The shared update at the end of a material cost operation: the operation's records of the
     * entity get the current user as modifier and the time as modifytime, each when its flag is
     * set, and are saved.
     */
    public static void updateData(EndOperationTransactionArgs e, String entity, boolean updateModifier, boolean updateModifyTime) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject data : e.getDataEntities()) {
            // Only records of the named entity are stamped and saved. Other records of the
            // operation are left untouched.
            if (entity.equals(data.getDataEntityType().getName())) {
                if (updateModifier) {
                    data.set("modifier", RequestContext.get().getUserId());
                }
                if (updateModifyTime) {
                    // now() is called once per record, so records of one batch may carry slightly
                    // different times.
                    data.set("modifytime", TimeServiceHelper.now());
                }
                records.add(data);
            }
        }
        // Saving runs even when no record matched, with an empty array.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
