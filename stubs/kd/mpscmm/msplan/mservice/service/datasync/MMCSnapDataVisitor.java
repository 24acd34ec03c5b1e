/*
 * Stand-in for the sibling planning module's reader of snapshot data versions. The entity store
 * here keeps no snapshot versions, so every read answers null, which callers take as "no snapshot"
 * and then read the live data.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class MMCSnapDataVisitor {

    public DataSet localFastDataVisitMegreDatas(Long versionId, Long hisEntryId, String entity, String selectFields,
            QFilter[] filters, String orderBy) {
        return null;
    }
}
