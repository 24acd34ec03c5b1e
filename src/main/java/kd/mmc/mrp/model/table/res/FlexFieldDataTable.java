/*
 * Filters a requirement's candidate supply rows and BOM rows so that only those whose flex values
 * agree on the fields marked as affecting planning are kept. Flex value maps are loaded in batches
 * from the requirement, supply and BOM tables into an in-memory LRU map. They are backed by the
 * shared redis store and by the t_bd_flexauxpropdata table. loadFlexDatasByBOM also writes each
 * material's per-field plan settings to redis, and the matching methods read them back. When those
 * settings are absent or the table is disabled, every find and append method leaves its input
 * unchanged.
 */
package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.mservice.algorithm.IMRPMaterialAuxPropExt;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.collections.map.LRUMap;

public class FlexFieldDataTable{
    /**
     * Supplies the MRP context id for the redis store, the data models, and the supply and BOM
     * tables indexed by findSupplys and findBOM.
     */
    private IMRPEnvProvider ctx;

    // LRU cache of plan-affecting aux property fields per material
    private Map<String, Set<String>> materialExtPropMap = new LRUMap(500, 100.0F);

    /**
     * Parsed flex value maps keyed by flex id, capped at 500 entries with the least recently used
     * evicted; doMapGet refills a miss from redis.
     */
    private Map<Long, Map<?, ?>> flexValues= new LRUMap(500, 100.0F);

    /**
     * When false, the load methods do nothing and the find and append methods return their input
     * untouched.
     */
    private boolean isEnabled = false;

    /**
     * Turned off by the plan parameter; only findBOM reads it.
     */
    private boolean isStrictMatch = true;

    /**
     * Optional plugin, looked up only when enabled, that can switch off flex matching for a single
     * requirement.
     */
    private IMRPMaterialAuxPropExt imrpMaterialAuxPropExt = null;

    public FlexFieldDataTable(IMRPEnvProvider ctx, boolean isEnabled) {
        this.ctx = ctx;
        this.isEnabled = isEnabled;
        // Reads the MRP application parameters of the plan organisation; materialflexmatchtype "1"
        // selects lenient matching.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", ctx.getPlanOrgId());
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (mrpParam.get("materialflexmatchtype") != null  && "1".equals(mrpParam.get("materialflexmatchtype"))){
            isStrictMatch = false;
        }
        if (isEnabled){
            imrpMaterialAuxPropExt = ExtPluginUtil.getProxyPlugin(null, IMRPMaterialAuxPropExt.class, "MRP_MATERIALAUXPROP_EXT", null);
        }
    }

    /**
     * Collects the distinct non-zero flex ids used by all requirement and supply rows and loads
     * their values in one batch, so findSupplys mostly hits memory.
     */
    public void loadFlexValues() {
        if (!this.isEnabled) {
            return;
        }
        ResDataModelCollection rdmc = (ResDataModelCollection)this.ctx.getService(ResDataModelCollection.class);
        RequireDataModel rm = rdmc.getRequire();
        RequirementDataTable rt = rm.getTable();
        SupplyDataModel sm = rdmc.getSupply();
        SupplymentDataTable st = sm.getTable();

        Set<Long> flexFieldIds = new HashSet<>(rt.size() + st.size());
        for(int i = 0; i < rt.size(); i++) {
            // The 0L default and the zero check below keep rows without a flex id out of the
            // batch.
            Long mFlexId = MRPUtil.convert(rt.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId.longValue()) {
                flexFieldIds.add(mFlexId);
            }
        }

        for(int i = 0; i < st.size(); i++) {
            Long mFlexId = MRPUtil.convert(st.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId.longValue()) {
                flexFieldIds.add(mFlexId);
            }
        }

        loadFlexValues(flexFieldIds);
    }

    // Loads flex values from memory, then redis, then the database, and writes them back to redis.
    private void loadFlexValues(Set<Long> flexFieldIds) {
        // These early exits leave redis and the database untouched when nothing needs loading.
        if (flexFieldIds.isEmpty()) {
            return;
        }

        MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
        Set<String> notInMemoryIds = new HashSet<>();
        for(Long flexFieldId: flexFieldIds) {
            if (!this.flexValues.containsKey(flexFieldId)) {
                notInMemoryIds.add(flexFieldId.toString());
            }
        }

        if (notInMemoryIds.isEmpty()) {
            return;
        }

        Set<Long> notInCacheIds = new HashSet<>();
        // One batched redis read covers all ids missing from memory; ids that are absent or empty
        // there fall through to the database.
        Map<String, String> redisContents = store.mapMGet("flexvalues", notInMemoryIds.toArray(new String[0]));
        for(String flexFieldId: notInMemoryIds) {
            String json = redisContents.get(flexFieldId);
            if (StringUtils.isEmpty(json)) {
                notInCacheIds.add(Long.valueOf(flexFieldId));
            } else {
                Map<?, ?> values = JSON.parseObject(json, Map.class);
                this.flexValues.put(Long.valueOf(flexFieldId), values);
            }
        }

        // One placeholder per uncached id: for three ids the loop runs for i = 1 and 2, giving "in
        // (?, ?, ?)". The statement is built even for no ids but is only executed when there is at
        // least one.
        StringBuilder sql = new StringBuilder("select fid, fvalue from t_bd_flexauxpropdata where fid in (?");
        for(int i = 1; i < notInCacheIds.size(); i++) {
            sql.append(", ?");
        }
        sql.append(")");
        if (!notInCacheIds.isEmpty()) {
            DB.query(new DBRoute("sys"), sql.toString(), notInCacheIds.toArray(), new ResultSetHandler<Map<String, String>>() {
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    while(rs.next()) {
                        long id = rs.getLong("fid");
                        String key = String.valueOf(id);
                        String json = rs.getString("fvalue");
                        // Database rows join redisContents so that the write-back below stores
                        // them alongside the values already read from redis.
                        redisContents.put(key, json);
                        Map<?, ?> values = JSON.parseObject(json, Map.class);
                        FlexFieldDataTable.this.flexValues.put(Long.valueOf(id), values);
                    }
                    return redisContents;
                }
            });
        }
        // Writes every value seen in this call back to redis, including those just read from it;
        // ids found in neither place stay unloaded, and doMapGet later caches an empty map for
        // them.
        store.mapMSet("flexvalues", redisContents);

    }

    /**
     * Keeps, in input order, the supply row indices whose flex values match the requirement on
     * every plan-affecting field of its material; an identical flex id always matches. Example:
     * with plan field color and requirement {color: red, size: L}, a supply with {color: red,
     * size: M} is kept and one with {color: blue} is dropped.
     */
    public List<Integer> findSupplys(RowData require, List<Integer> supplys) {
        MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
        // The plugin check and the material's settings come first; with no plan-affecting fields
        // the same list object is returned as given.
        if (!this.isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return supplys;
        }
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        Long mFlexId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        Map<?, ?> requireExtendProps = doMapGet(mFlexId);
        List<Integer> ret = new ArrayList<>(supplys.size());

        nextSupply:
        for(Integer integer : supplys) {
            int idx = integer.intValue();
            // Indices refer to rows of the context's supply table, not positions in the list.
            Long mSupplyFlexId = MRPUtil.convert(this.ctx.supplyDatas().getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(), idx), 0L);
            if (mFlexId.equals(mSupplyFlexId)) {
                ret.add(Integer.valueOf(idx));
            } else {
                Map<?, ?> supplyExtendProps = doMapGet(mSupplyFlexId);
                // A pair where exactly one side has no map is dropped.
                if (requireExtendProps == null && supplyExtendProps == null) {
                    ret.add(Integer.valueOf(idx));
                } else if (requireExtendProps != null && supplyExtendProps != null) {
                    // Settings are looked up by material id, and after the first time they are
                    // answered from materialExtPropMap.
                    for(String field : reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
                        if (!equals(requireExtendProps.get(field), supplyExtendProps.get(field))) {
                            // One differing field rejects this supply and moves on to the next; a
                            // field missing on both sides counts as equal.
                            continue nextSupply;
                        }
                    }

                    ret.add(Integer.valueOf(idx));
                }
            }
        }

        return ret;
    }

    /**
     * Appends the names, not the values, of the material's plan-affecting fields to a BOM cache
     * key, so keys differ for materials with and without such settings. When disabled or without
     * settings, the key is left unchanged.
     */
    public void appendBOMCacheKey(RowData require, StringBuilder keyBuffer){
        MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
        if (!this.isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return;
        }
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        for(String field : reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
            keyBuffer.append(field);
        }
    }

    /**
     * Uses the same matching as findSupplys, over rows of the context's BOM table, and adds a
     * lenient fallback.
     */
    public List<Integer> findBOM(RowData require, List<Integer> boms) {
        MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
        if (!this.isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return boms;
        }
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        Long mFlexId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        Map<?, ?> requireExtendProps = doMapGet(mFlexId);
        List<Integer> ret = new ArrayList<>(boms.size());

        nextBom:
        for(Integer integer : boms) {
            int idx = integer.intValue();
            Long mBomFlexId = MRPUtil.convert(this.ctx.bomDatas().getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), idx), 0L);
            if (mFlexId.equals(mBomFlexId)) {
                ret.add(Integer.valueOf(idx));
            } else {
                Map<?, ?> bomExtendProps = doMapGet(mBomFlexId);
                if (requireExtendProps == null && bomExtendProps == null) {
                    ret.add(Integer.valueOf(idx));
                } else if (requireExtendProps != null && bomExtendProps != null) {
                    for(String field : reloadMterialExtendPropSettings(store, String.valueOf(mId))) {
                        if (!equals(requireExtendProps.get(field), bomExtendProps.get(field))) {
                            continue nextBom;
                        }
                    }

                    ret.add(Integer.valueOf(idx));
                }
            }
        }

        // In lenient mode, when no BOM matches but some were offered, all of them are returned so
        // the requirement still gets a BOM; strict mode returns the empty list.
        if (!isStrictMatch &&  ret.isEmpty() && !boms.isEmpty()){
            return boms;
        }

        return ret;
    }

    /**
     * Flex id 0 gives a fresh empty map that is not cached. Otherwise memory is tried, then redis,
     * and a miss in both caches an empty map so that id does not go to redis again until evicted.
     * The database is never read here, so loadFlexValues must run first for ids held only there.
     */
    public Map<?, ?> doMapGet(Long mFlexId) {
        if (0L == mFlexId.longValue()) {
            return new HashMap<>();
        }

        Map<?, ?> extendProps = this.flexValues.get(mFlexId);
        if (extendProps == null) {
            MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
            String id = mFlexId.toString();
            Map<String, String> redisContents = store.mapMGet("flexvalues", id);
            String json = redisContents.get(id);
            if (!StringUtils.isEmpty(json)) {
                extendProps = JSON.parseObject(json, Map.class);
                this.flexValues.put(mFlexId, extendProps);
            } else {
                this.flexValues.put(mFlexId, extendProps = new HashMap());
            }
        }

        return extendProps;
    }


    /**
     * Returns the fields whose plan flag is true in the material's redis settings written by
     * loadFlexDatasByBOM; when there are no settings the set is empty.
     */
    public Set<String> reloadMterialExtendPropSettings(MRPRedisStore store, String mId) {
        if(materialExtPropMap.get(mId)!=null){
            return materialExtPropMap.get(mId);
        }
        Map<String, Boolean> fields = (Map<String, Boolean>)store.mapGet("materialExtPropSettings", mId);
        Set<String> effectPlanFields = new HashSet<>();
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (Boolean.TRUE.equals(v)) {
                    effectPlanFields.add(k);
                }
            });
        }
        // The empty set is cached as well, so settings written to redis after this call are not
        // seen for that material until the entry is evicted.
        materialExtPropMap.put(mId,effectPlanFields);
        return effectPlanFields;
    }

    /**
     * When present, the plugin can veto matching for this requirement by yielding an empty set,
     * which makes the callers skip filtering.
     */
    public Set<String> reloadMterialExtendPropSettings(MRPRedisStore store, RowData require) {
        if (this.imrpMaterialAuxPropExt != null && !this.imrpMaterialAuxPropExt.isAuxPropMatch(this.ctx, require)){
            return new HashSet<>(0);
        }
        return reloadMterialExtendPropSettings(store, String.valueOf(require.getValue(DefaultField.RequireField.MATERIAL.getName())));
    }

    private boolean isHavMaterialExtendPropSettings(RowData require, MRPRedisStore store){
        Set<String> materialExtPropSettings = reloadMterialExtendPropSettings(store, require);
        return materialExtPropSettings != null && !materialExtPropSettings.isEmpty();
    }

    /**
     * Null-safe comparison: two nulls are equal, and one null equals nothing.
     */
    private boolean equals(Object one, Object other) {
        if (one == null && other == null) {
            return true;
        } else {
            return one != null && other != null ? one.equals(other) : false;
        }
    }

    /**
     * Loads flex values for the header and entry flex ids of all BOM rows, then rebuilds every
     * material's plan settings and stores them in redis. Run it before the find methods, which
     * otherwise see no settings and filter nothing.
     */
    public void loadFlexDatasByBOM() {
        if (!this.isEnabled) {
            return;
        }

        ResDataModelCollection rdmc = (ResDataModelCollection)this.ctx.getService(ResDataModelCollection.class);
        BomDataModel bdm = rdmc.getBom();
        BOMStructDataTable bt = bdm.getTable();

        Set<Long> flexFieldIds = new HashSet<>(bt.size());
        for(int i = 0; i < bt.size(); i++) {
            Long mFlexId = MRPUtil.convert(bt.getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId.longValue()) {
                flexFieldIds.add(mFlexId);
            }

            mFlexId = MRPUtil.convert(bt.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L);
            if (0L != mFlexId.longValue()) {
                flexFieldIds.add(mFlexId);
            }
        }

        loadFlexValues(flexFieldIds);

        ORM orm = ORM.create();
        MRPRedisStore store = MRPCacheManager.getDStore(this.ctx.getMRPContextId());

        Map<String, Map<String, Boolean>> materailExtendProps = new HashMap<>(16);
        // Only materials with isuseauxpty set are read, and each row is one aux property entry of
        // a material.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "bd_material", "id, number, isuseauxpty, auxptyentry.auxpty, auxptyentry.isaffectplan, auxptyentry.auxpty.number, auxptyentry.auxpty.flexfield, auxptyentry.auxpty.name", new QFilter[]{new QFilter("isuseauxpty", "=", "1")})) {
            while(ds.hasNext()) {
                Row row = ds.next();
                Boolean isuseauxpty = row.getBoolean("isuseauxpty");
                if (isuseauxpty != null && isuseauxpty.booleanValue()) {
                    String id = String.valueOf(row.getLong("id"));
                    // Entries of the same material accumulate in one map keyed by the property's
                    // flex field, with isaffectplan as the value; a repeated flex field keeps the
                    // last row's flag.
                    Map<String, Boolean> settings = materailExtendProps.computeIfAbsent(id, k -> new HashMap<>());
                    String key = row.getString("auxptyentry.auxpty.flexfield");
                    Boolean isaffectplan = row.getBoolean("auxptyentry.isaffectplan");
                    settings.put(key, isaffectplan);
                }
            }
        }

        // Settings are replaced per material id, but materialExtPropMap still holds whatever it
        // read earlier.
        store.mapMSet("materialExtPropSettings", materailExtendProps);
    }

}
