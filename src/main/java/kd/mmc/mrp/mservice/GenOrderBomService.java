/*
 * Derives order BOMs from super BOMs for the configuration codes that requirements carry. The rule
 * is not in the module, so the plainest one the BOM rows support is used: a configuration code
 * belongs to a super BOM when some entry of that BOM carries the code (ENTRYCONFIGUREDCODE). The
 * order BOM of (org, code) is then every entry of that super BOM without an entry code or with this
 * code, copied as a plain BOM row (CONFIGUREDCODE = code, __SUPER_BOMID__ = the super BOM,
 * ISSUPERBOM = false), for a super BOM of the org or one the org may use.
 */
package kd.mmc.mrp.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.GridRowList;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class GenOrderBomService {

    private GenOrderBomService() {
    }

    /**
     * Adds the order-BOM rows of every (org, configuration code) to table and puts the entry ids of
     * the super-BOM rows used into entryId2Use.
     */
    public static void genOrderBomByConfigCode(IMRPEnvProvider ctx, Map<Long, Set<Long>> org2configs,
            GridRowList superBomRows, Map<Long, Integer> entryId2SuperBom, Set<Long> entryId2Use,
            BOMStructDataTable table, Map<String, Integer> colIdx) {
        int bomIdx = colIdx.get(BOMField.BOMID.getName());
        int entryCfgIdx = colIdx.get(BOMField.ENTRYCONFIGUREDCODE.getName());
        // super BOM id -> configuration codes named by its entries
        Map<Long, Set<Long>> bom2configs = new HashMap<>(16);
        for (Integer rowIdx : entryId2SuperBom.values()) {
            Object[] row = superBomRows.get(rowIdx);
            Long config = MRPUtil.convert(row[entryCfgIdx], 0L);
            if (config != 0L) {
                bom2configs.computeIfAbsent(MRPUtil.convert(row[bomIdx], 0L), k -> new HashSet<>(4)).add(config);
            }
        }
        for (Map.Entry<Long, Set<Long>> orgConfigs : org2configs.entrySet()) {
            for (Long config : orgConfigs.getValue()) {
                for (Map.Entry<Long, Integer> entry : entryId2SuperBom.entrySet()) {
                    Object[] superRow = superBomRows.get(entry.getValue());
                    Long bomId = MRPUtil.convert(superRow[bomIdx], 0L);
                    Long entryConfig = MRPUtil.convert(superRow[entryCfgIdx], 0L);
                    if (!bom2configs.getOrDefault(bomId, new HashSet<>(0)).contains(config)
                        || (entryConfig != 0L && !entryConfig.equals(config))
                        || !isOrgBom(table, superRow, colIdx, bomId, orgConfigs.getKey())) {
                        continue;
                    }
                    table.fill(toOrderBomRow(table, superRow, colIdx, bomId, config));
                    entryId2Use.add(entry.getKey());
                }
            }
        }
    }

    private static boolean isOrgBom(BOMStructDataTable table, Object[] row, Map<String, Integer> colIdx,
            Long bomId, Long org) {
        Long bomOrg = MRPUtil.convert(row[colIdx.get(BOMField.PRODUCTORGUNIT.getName())], 0L);
        return org.equals(bomOrg) || table.isUsableBom(bomId, org);
    }

    private static Object[] toOrderBomRow(BOMStructDataTable table, Object[] superRow, Map<String, Integer> colIdx,
            Long bomId, Long config) {
        Object[] row = superRow.clone();
        row[colIdx.get(BOMField.CONFIGUREDCODE.getName())] = config;
        row[colIdx.get(BOMField.__SUPER_BOMID__.getName())] = bomId;
        row[colIdx.get(BOMField.ISSUPERBOM.getName())] = Boolean.FALSE;
        // The metrics key is built as the table builds it on load, since the configuration changed.
        StringBuilder key = new StringBuilder();
        for (String col : table.getLLCMetrics()) {
            key.append(String.valueOf(row[colIdx.get(col)]));
        }
        row[colIdx.get(BOMField.__METRICS_KEY__.getName())] = key.toString();
        return row;
    }
}
