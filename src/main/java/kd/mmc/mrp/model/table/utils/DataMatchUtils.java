/*
 * Builds detached supply-layout rows from requirement rows through the requirement-to-supply field
 * mappings, so that a requirement (or a surplus mapping) can be matched or filled in as a supply.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

public class DataMatchUtils {

    private DataMatchUtils() {
    }

    /** The supply form of the mapping's requirement, with the mapping's quantity. */
    public static RowData rsMappingToSupply(IMRPEnvProvider provider, RSMapping mapping) {
        return requireToSupply(provider, mapping.getRequire(), mapping.getrQty());
    }

    /**
     * A new detached supply row (row index -1): each requirement-to-supply mapping copies the
     * requirement's from-column into the supply's to-column; without mappings, columns of the same
     * label are copied. QTY is set to qty.
     */
    public static RowData requireToSupply(IMRPEnvProvider provider, RequireRowData require, BigDecimal qty) {
        SupplymentDataTable supplys = provider.supplyDatas();
        Map<String, Integer> colIdx = supplys.getColIdx();
        Object[] values = new Object[colIdx.size()];
        List<FieldMapping> mappings = provider.r2s();
        if (mappings == null || mappings.isEmpty()) {
            for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
                values[col.getValue()] = require.getValue(col.getKey());
            }
        } else {
            for (FieldMapping mapping : mappings) {
                Integer idx = mapping.getTo() == null ? null : colIdx.get(mapping.getTo().toUpperCase(Locale.ENGLISH));
                if (idx != null && mapping.getFrom() != null) {
                    values[idx] = require.getValue(mapping.getFrom().toUpperCase(Locale.ENGLISH));
                }
            }
        }
        RowData supply = new RowData(supplys.getSrcDatas(), colIdx, values, -1, ResType.SUPPLY);
        supply.update(SupplyField.QTY.getName(), qty);
        return supply;
    }
}
