/*
 * Holds the rows of one data table. Mode "MEM-ROW-COMPRESS" gives a ZipMemGrid row store, any
 * other mode a plain GridRowList. The environment is kept only as a transient reference.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class GridData implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MODE_ROW_COMPRESS = "MEM-ROW-COMPRESS";

    private transient IMRPEnvProvider ctx;

    private final GridRowList datas;

    public GridData(String mode) {
        this(mode, null);
    }

    public GridData(IMRPEnvProvider ctx) {
        this(null, ctx);
    }

    public GridData(String mode, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.datas = MODE_ROW_COMPRESS.equals(mode) ? new ZipMemGrid() : new GridRowList();
    }

    public GridRowList getDatas() {
        return datas;
    }
}
