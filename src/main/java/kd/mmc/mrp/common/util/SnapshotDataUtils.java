/*
 * Reads entity rows either as of a data version (through the snapshot visitor) or, when there is
 * no version or the version holds no snapshot, from the live data.
 */
package kd.mmc.mrp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class SnapshotDataUtils {

    private SnapshotDataUtils() {
    }

    public static DataSet queryDataSet(String algoKey, Long versionId, Long hisnoId, String entity, String fields,
            QFilter[] filters) {
        if (versionId != null && versionId > 0L) {
            DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, hisnoId, entity, fields,
                    filters, null);
            if (ds != null) {
                return ds;
            }
        }
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
    }
}
