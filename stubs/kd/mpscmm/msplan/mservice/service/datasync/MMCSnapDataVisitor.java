/*
 * Stand-in for the sibling planning module's reader of snapshot data versions. A snapshot of an
 * entity's records at data version V is kept in the entity store under the entity name
 * "<entity>@V" (the host or a test stores it there); a read of a version that has no snapshot of
 * the entity answers null, which callers take as "no snapshot" and then read the live data.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MMCSnapDataVisitor {

    public DataSet localFastDataVisitMegreDatas(Long versionId, Long hisEntryId, String entity, String selectFields,
            QFilter[] filters, String orderBy) {
        String snapshot = entity + "@" + versionId;
        if (versionId == null || !QueryServiceHelper.exists(snapshot, (QFilter[]) null)) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(MMCSnapDataVisitor.class.getName(), snapshot, selectFields, filters, orderBy);
    }
}
