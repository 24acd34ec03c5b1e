/*
 * After the upgrade SQL has run, presets control-organization use-range data for the
 * mrp_materialplan entity and its t_mrp_materialplan table, treated as non-tree base data. It does
 * this by passing a one-entry Long-to-Long map to BaseDataServiceHelper.presetCtrlOrgUseRangData
 * and returning that call's UpgradeResult unchanged.
 */
package kd.mmc.mrp.mservice.upgradeservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description 重算物料供需预测表升级
 */
public class ReCalcMaterialPlanCtrlUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final String entity = "mrp_materialplan";
        final String tableName = "t_mrp_materialplan";
        final Map<Long, Long> dataOrgMap = new HashMap<>(1);
        final boolean isTreeType = false;

        // The map holds exactly this one pair, which matches the initial capacity of 1 given
        // above.
        dataOrgMap.put(2157497166455669760L, 100000L);
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey
                , entity
                , tableName
                , dataOrgMap
                , isTreeType);
    }
}
