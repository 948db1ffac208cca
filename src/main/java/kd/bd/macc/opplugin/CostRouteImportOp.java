/*
 * Accepts an imported cost routing row only when its creating organization is filled. Otherwise it
 * logs one failure and returns false, and any exception raised while checking is logged as a parse
 * error.
 */
package kd.bd.macc.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * @类生成名称： CostRouteImportOp
 * @描述：成本工艺路线导入保存前校验
 */
public class CostRouteImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        try {
            // 创建组织
            if (data.get("createorg") != null) {
                // Returning true lets the row continue on to save.
                return true;
            }
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入失败。创建组织或者生产组织未填写,请检查。", "CostRouteImportOp_0", "macc-cad-opplugin", new Object[0])));
            return false;
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入失败。数据解析异常。", "CostRouteImportOp_1", "macc-cad-opplugin", new Object[0])));
            return false;
        }
    }

}
