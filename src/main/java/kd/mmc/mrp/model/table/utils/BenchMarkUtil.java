/*
 * Turns comma-separated id lists that were saved in benchmark tables into readable number lists,
 * and buffers new benchmark rows for batch writes. The two batchHandle methods collect the record
 * ids for one run log. They then work in chunks of batch records. For each chunk they gather the
 * ids not yet resolved, look up their numbers in one query, rewrite the display fields and update
 * the chunk. The id-to-number maps are shared across chunks, so each id is looked up once per map.
 * The insert helpers must agree on column order: getInsertEntryFields drives both getInsertSql and
 * the value array.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BenchMarkUtil {
    /**
     * Joins strs with separator into the reused sb, then stores the joined text through the string
     * overload below.
     */
    public static void setLargeTextValueByCol(DynamicObject dynamicObject, String field, StringBuilder sb,
                                       String separator, Collection<String> strs) {
        String appendIds = appendStrBySeparator(sb, separator, strs);
        setLargeTextValueByCol(dynamicObject, field, appendIds);
    }

    // The field keeps a truncated value, its "_tag" counterpart keeps the full text.
    public static void setLargeTextValueByCol(DynamicObject dynamicObject, String field, String tagValue) {
        // A value over 255 characters keeps only its first 250. For example, a 300-character list
        // puts 250 characters in the field and all 300 in the _tag column.
        dynamicObject.set(field, tagValue.length() > 255 ? tagValue.substring(0, 250) : tagValue);
        dynamicObject.set(field + "_tag", tagValue);
    }

    /**
     * Resets sb and skips blank tokens, so leading, trailing or doubled separators add nothing.
     * Only non-blank ids get newSeparator between them. For example, "12,,34" with a map 12→A and
     * 34→B and newSeparator "，" gives "A，B". The map is expected to hold every id already, which
     * the callers ensure by calling addNumberById first.
     */
    public static String baseDataIdStr2numberStr(StringBuilder sb, String separator, String idStr, Map<String, String> id2Number,
                                                 String newSeparator) {
        sb.setLength(0);
        // split takes a regular expression, so separator must not contain regex metacharacters
        // unless they are meant as such.
        String[] ids = idStr.split(separator);
        for (String id : ids) {
            if (StringUtils.isNotBlank(id)) {
                if (sb.length() > 0) {
                    sb.append(newSeparator);
                }
                sb.append(id2Number.get(id));
            }
        }
        return sb.toString();
    }

      /**
       * Callers can pass a pre-filled mId2Number to avoid lookups, and it gains every material
       * number resolved here. Replacement-plan numbers go into a map local to this call.
       */
      public static void batchHandleMGroup(Map<String, String> mId2Number, int batch, String runLog) {
        List<Long> mgIds = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("batchHandleMGroup", "mrp_benchmarkmgroup",
                "id", new QFilter[]{new QFilter("runlognumber", "=", runLog)}, null)) {
            for (Row row : dataSet) {
                mgIds.add(row.getLong("id"));
            }
        }
        // The initial capacity is capped at batch, since the set never holds more than one chunk.
        Set<Long> ids = new HashSet<>(Math.min(mgIds.size(), batch));
        Iterator<Long> iter = mgIds.iterator();
        MainEntityType type = MetadataServiceHelper.getDataEntityType("mrp_benchmarkmgroup");

        Map<String, String> rplan2Number = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        int count;
        // Each pass takes up to batch ids from the shared iterator. The loop repeats while a pass
        // filled a whole chunk. With 5 ids and batch 2 the passes take 2, 2, 1. With 4 ids they
        // take 2, 2, 0, and the empty final pass skips the load.
        do {
            count = 0;
            ids.clear();
            while (iter.hasNext()) {
                Long id = iter.next();
                count++;
                ids.add(id);
                if (count == batch) {
                    break;
                }
            }
            if (!ids.isEmpty()) {
                DynamicObject[] mGroups = BusinessDataServiceHelper.load(ids.toArray(), type);
                Set<Long> allMids = new HashSet<>(16);
                Set<Long> allrpIds = new HashSet<>(16);
                // First pass over the chunk only gathers unresolved ids, so the numbers for the
                // whole chunk come from one query per entity.
                for (DynamicObject mGroup : mGroups) {
                    String benchlinkmidgroup = mGroup.getString("benchlinkmidgroup_tag");
                    addIdBySeparator(benchlinkmidgroup, ",", mId2Number, allMids);
                    String relybenchmidgroup = mGroup.getString("relybenchmidgroup_tag");
                    addIdBySeparator(relybenchmidgroup, ",", mId2Number, allMids);
                    String benchreplacemidgroup = mGroup.getString("benchreplacemidgroup_tag");
                    addIdBySeparator(benchreplacemidgroup, ",", mId2Number, allMids);
                    String benchmarkmidgroup = mGroup.getString("benchmarkmidgroup_tag");
                    addIdBySeparator(benchmarkmidgroup, ",", mId2Number, allMids);
                    String replaceplanidgroup = mGroup.getString("replaceplanidgroup_tag");
                    // Replacement-plan ids are checked against rplan2Number, not the material map,
                    // so a plan and a material with the same id stay apart.
                    addIdBySeparator(replaceplanidgroup, ",", rplan2Number, allrpIds);

                    DynamicObjectCollection entryentity = mGroup.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        String linkpathid = entry.getString("linkpathid_tag");
                        addIdBySeparator(linkpathid, ",", mId2Number, allMids);
                        String relymaterialids = entry.getString("relymaterialids_tag");
                        addIdBySeparator(relymaterialids, ",", mId2Number, allMids);
                    }
                }
                // Must run before the second pass, because baseDataIdStr2numberStr reads numbers
                // only from the maps.
                addNumberById("bd_material", allMids, mId2Number);
                addNumberById("mpdm_replaceplan", allrpIds, rplan2Number);
                // Second pass writes each number list into the display field and its _tag column,
                // using full-width commas between numbers.
                for (DynamicObject mGroup : mGroups) {
                    String benchlinkmgroup = baseDataIdStr2numberStr(sb, ",", mGroup.getString("benchlinkmidgroup_tag"),
                            mId2Number, "，");
                    setLargeTextValueByCol(mGroup, "benchlinkmgroup", benchlinkmgroup);
                    String relybenchmgroup = baseDataIdStr2numberStr(sb, ",", mGroup.getString("relybenchmidgroup_tag"),
                            mId2Number, "，");
                    setLargeTextValueByCol(mGroup, "relybenchmgroup", relybenchmgroup);
                    String benchreplacemgroup = baseDataIdStr2numberStr(sb, ",", mGroup.getString("benchreplacemidgroup_tag"),
                            mId2Number, "，");
                    setLargeTextValueByCol(mGroup, "benchreplacemgroup", benchreplacemgroup);
                    String benchmarkmgroup = baseDataIdStr2numberStr(sb, ",", mGroup.getString("benchmarkmidgroup_tag"),
                            mId2Number, "，");
                    setLargeTextValueByCol(mGroup, "benchmarkmgroup", benchmarkmgroup);
                    String replaceplangroup = baseDataIdStr2numberStr(sb, ",", mGroup.getString("replaceplanidgroup_tag"),
                            rplan2Number, "，");
                    setLargeTextValueByCol(mGroup, "replaceplangroup", replaceplangroup);

                    DynamicObjectCollection entryentity = mGroup.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        // Link paths put each material number on its own line with CRLF, not
                        // commas.
                        String linkpath = baseDataIdStr2numberStr(sb, ",", entry.getString("linkpathid_tag"),
                                mId2Number, "\r\n");
                        setLargeTextValueByCol(entry, "linkpath", linkpath);
                        String relymaterials = baseDataIdStr2numberStr(sb, ",", entry.getString("relymaterialids_tag"),
                                mId2Number, "，");
                        setLargeTextValueByCol(entry, "relymaterials", relymaterials);
                    }
                }
                // The chunk is saved before the next chunk is read, so at most batch records are
                // held in memory.
                SaveServiceHelper.update(mGroups);
            }
        } while (count >= batch);
    }

    /**
     * Works the same way as batchHandleMGroup but on entry rows: it selects entryentity.id of the
     * process records for runLog. It then loads those ids through the mrp_benchmprocessentry type.
     */
    public static void batchHandleProcessRecord(Map<String, String> mId2Number, int batch, String runLog) {
        List<Long> eIds = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("batchHandleProcessRecord", "mrp_benchmprocessrecord",
                "entryentity.id entryid", new QFilter[]{new QFilter("runlognumber", "=", runLog)}, null)) {
            for (Row row : dataSet) {
                eIds.add(row.getLong("entryid"));
            }
        }
        Set<Long> ids = new HashSet<>(Math.min(eIds.size(), batch));
        Iterator<Long> iter = eIds.iterator();
        MainEntityType type = MetadataServiceHelper.getDataEntityType("mrp_benchmprocessentry");

        StringBuilder sb = new StringBuilder();
        int count;
        do {
            count = 0;
            ids.clear();
            while (iter.hasNext()) {
                Long id = iter.next();
                count++;
                ids.add(id);
                if (count == batch) {
                    break;
                }
            }
            if (!ids.isEmpty()) {
                // A fresh set per chunk. Ids resolved by earlier chunks or by the caller are left
                // out because addIdBySeparator checks mId2Number.
                Set<Long> allMids = new HashSet<>(16);
                DynamicObject[] processEntryDatas = BusinessDataServiceHelper.load(ids.toArray(), type);
                for (DynamicObject entry : processEntryDatas) {
                    String groupintersectid = entry.getString("groupintersectid_tag");
                    addIdBySeparator(groupintersectid, ",", mId2Number, allMids);
                    String bygroupintersectid = entry.getString("bygroupintersectid_tag");
                    addIdBySeparator(bygroupintersectid, ",", mId2Number, allMids);
                }
                addNumberById("bd_material", allMids, mId2Number);
                for (DynamicObject entry : processEntryDatas) {
                    String groupintersect = baseDataIdStr2numberStr(sb, ",",
                            entry.getString("groupintersectid_tag"), mId2Number, "，");
                    setLargeTextValueByCol(entry, "groupintersect", groupintersect);
                    String bygroupintersect = baseDataIdStr2numberStr(sb, ",",
                            entry.getString("bygroupintersectid_tag"), mId2Number, "，");
                    setLargeTextValueByCol(entry, "bygroupintersect", bygroupintersect);
                }
                // Only the rewritten entries of this chunk are updated. The outer loop stops after
                // a chunk with fewer than batch ids.
                SaveServiceHelper.update(processEntryDatas);
            }
        } while (count >= batch);
    }

    /**
     * Loads id and number for all given ids in one IN query and adds them to id2Number, with the
     * id converted to a string to match the tokens taken from the text lists.
     */
    private static void addNumberById(String entity, Set<Long> allIds, Map<String, String> id2Number) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("batchHandle", entity, "id,number",
                new QFilter[]{new QFilter("id", "in", allIds)}, null)) {
            for (Row row : dataSet) {
                id2Number.put(row.getString("id"), row.getString("number"));
            }
        }
    }

    /**
     * Adds only non-blank tokens that have no non-blank number yet. This keeps already known ids
     * out of the next query. Long.parseLong throws NumberFormatException on any non-numeric token.
     */
    private static void addIdBySeparator(String idStr, String separator, Map<String, String> id2Number, Set<Long> allIds) {
        String[] ids = idStr.split(separator);
        for (String id : ids) {
            if (StringUtils.isNotBlank(id) && StringUtils.isBlank(id2Number.get(id))) {
                allIds.add(Long.parseLong(id));
            }
        }
    }

    /**
     * Reuses sb: it is cleared first, so any earlier content is lost and the returned string is
     * the only result. An empty collection yields "".
     */
    public static String appendStrBySeparator(StringBuilder sb, String separator, Collection<String> strs) {
        sb.setLength(0);
        for (String s : strs) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Same as appendStrBySeparator but walks the list from the last element to the first. For
     * example, [A, B, C] with "," gives "C,B,A".
     */
    public static String appendStrBySeparatorReverse(StringBuilder sb, String separator, List<String> strs) {
        sb.setLength(0);
        for (int i = strs.size() - 1; i >= 0; i--) {
            String s = strs.get(i);
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Produces "insert into t_mrp_benchmarkmgentry (fid, fentryid, ..., frelymaterialids_tag)
     * values (?, ..., ?)" with one placeholder per column, seven in all.
     */
    public static String getInsertSql() {
        StringBuilder sb = new StringBuilder("insert into t_mrp_benchmarkmgentry (");
        List<String> fields = getInsertEntryFields();
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(fields.get(i));
        }
        sb.append(") values (");
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The order here fixes the parameter positions used by getInertEntryValues and the
     * placeholders in getInsertSql, so a column must be added in all three together.
     */
    public static List<String> getInsertEntryFields() {
        List<String> fields = new ArrayList<>(18);
        fields.add("fid");
        fields.add("fentryid");
        fields.add("fseq");
        fields.add("fbenchreplacematerial");
        fields.add("fbenchmaterial");
        fields.add("flinkpathid_tag");
        fields.add("frelymaterialids_tag");
        return fields;
    }

    /**
     * path runs from the benchmark material at index 0 to the replacement material at its end, and
     * must hold at least one numeric id. For a path [10, 20, 30]: fbenchmaterial is 10,
     * fbenchreplacematerial is 30, and flinkpathid_tag is "30,20,10".
     */
    public static Object[] getInertEntryValues(Long groupId, List<String> path, int seq, Set<String> relyMaterials) {
        StringBuilder sb = new StringBuilder();
        Object[] params = new Object[getInsertEntryFields().size()];
        params[0] = groupId;
        // Each row gets a new generated entry id, while fid links it to the group.
        params[1] = ID.genLongId();
        params[2] = seq;
        String replacematerial = path.get(path.size() - 1);
        String benchmaterial = path.get(0);
        params[3] = Long.parseLong(replacematerial);
        params[4] = Long.parseLong(benchmaterial);
        params[5] = appendStrBySeparatorReverse(sb, ",", path);
        params[6] = appendStrBySeparator(sb, ",", relyMaterials);
        return params;
    }

    /**
     * Intended to be called after each row is added: it flushes the buffer once it holds batch
     * rows. On the final call, with isLast set, it also writes any remainder. Both writes go to
     * the scm route and empty the list so rows are not inserted twice.
     */
    public static void batchSaveEntry(String insertEntrySql, List<Object[]> insertParams, int batch, boolean isLast) {
        if (insertParams.size() >= batch) {
            DB.executeBatch(new DBRoute("scm"), insertEntrySql, insertParams);
            insertParams.clear();
        }
        if (isLast && !insertParams.isEmpty()) {
            DB.executeBatch(new DBRoute("scm"), insertEntrySql, insertParams);
            insertParams.clear();
        }
    }

    /**
     * Same flush rule as batchSaveEntry, but it saves DynamicObjects through
     * SaveServiceHelper.save and clears the caller's list after each save.
     */
    public static void batchSaveObj(List<DynamicObject> list, int batch, boolean isLast) {
        if (list.size() >= batch) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            list.clear();
        }
        if (isLast && !list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            list.clear();
        }
    }
}
