/*
 * The row store of a GridData: an append-only list of Object[] rows. get hands out the stored
 * arrays themselves, so writes through a fetched array change the table.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;

public class GridRowList extends ArrayList<Object[]> {

    private static final long serialVersionUID = 1L;

    /**
     * Writes one cell of a stored row.
     */
    public void updateValue(int row, int col, Object value) {
        get(row)[col] = value;
    }
}
