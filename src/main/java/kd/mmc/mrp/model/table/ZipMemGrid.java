/*
 * The row store chosen by GridData for mode "MEM-ROW-COMPRESS". Callers write into the arrays they
 * fetch, so the rows are kept as the live arrays (no packing); innerGet returns the same array as
 * get.
 */
package kd.mmc.mrp.model.table;

public class ZipMemGrid extends GridRowList {

    private static final long serialVersionUID = 1L;

    /**
     * The stored array of the row itself.
     */
    public Object[] innerGet(int rowIdx) {
        return get(rowIdx);
    }
}
