/*
 * A requirement row: a RowData of type REQUIRE. Note the constructor's argument order (row index
 * before the column map). clone returns a detached RequireRowData.
 */
package kd.mmc.mrp.model.table;

import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

public class RequireRowData extends RowData {

    private static final long serialVersionUID = 1L;

    public RequireRowData(GridData src, int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        super(src, colIdx, values, rowIdx, ResType.REQUIRE);
    }

    @Override
    public RequireRowData clone() {
        return (RequireRowData) super.clone();
    }
}
