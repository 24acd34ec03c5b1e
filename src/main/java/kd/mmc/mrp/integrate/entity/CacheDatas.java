package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.DataTranslator;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class CacheDatas {

    private static final Log logger = LogFactory.getLog(CacheDatas.class);

    private Long versionId;
    private Long hisEntryId;
    //etType -> IDataEntityType
    private final Map<String, IDataEntityType> entityTypeCache = new HashMap<>();
    private static final String REDIS_UNIT = "unit";
    /**
     * 运行号
     */
    private String runLogNumber;

    private final CalEnv env;

    private final Map<String, DynamicObject> planTags = new HashMap<>();

    private final Map<String, QFilter> invInfoOrgFilter = new HashMap<>();
    /**
     * 物料id->物料配置属性缓存
     */
    private final Map<String, String> mConfigPropertiesCache = new HashMap<>();
    /**
     * 物料id->是否多属性缓存
     */
    private final Map<String, Boolean> mIsVariantCache = new HashMap<>();

    public Map<String, Object[]> getOrgAndMaterial2MftData() {
        return orgAndMaterial2MftData;
    }

    private final Map<String, Long> manuStrategyCache = new HashMap<>();
    private final Map<String, Long> requireTypeCache = new HashMap<>();

    public CacheDatas(CalEnv env) {
        this.env = env;
        env.addService(CacheDatas.class, this);
    }

    public void init() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        this.runLogNumber = runLogModel.getRunLogNumber();

    }

    public DataSet loadCacheDatas(String etStr, String selectFields, QFilter[] filters) {
        return loadCacheDatas(etStr, selectFields, filters, null);
    }

    public DataSet loadCacheDatas(String etStr, String selectFields, QFilter[] filters, String orderBys) {
        Map<String, Long> idMap = SnapshotDataIntegrateUtils.getDsIdsByRunLogNumber(runLogNumber);
        if (versionId == null) {
            versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNumber);
        }
        if (versionId == null || versionId == 0)
            return null;
        hisEntryId = idMap.get("hisEntryId");

        if (selectFields == null) {
            selectFields = new SelectFieldBuilder(etStr, entityTypeCache).buildSelectFields(true);
        }

        return new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, hisEntryId, etStr, selectFields, filters, orderBys);
    }

    public Map<String, IDataEntityType> getEntityTypeCache() {
        return entityTypeCache;
    }

    public Map<String, QFilter> getInvInfoOrgFilter() {
        return invInfoOrgFilter;
    }

    public Map<String, String> getmConfigPropertiesCache() {
        return mConfigPropertiesCache;
    }

    public Map<String, Boolean> getmIsVariantCache() {
        return mIsVariantCache;
    }

    public Map<String, Long> getRequireTypeCache() {
        return requireTypeCache;
    }

    public Boolean getmIsVariantCache(String materialId) {
        Boolean isVariant = Boolean.FALSE;
        if (!getmIsVariantCache().containsKey(materialId)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(materialId))};
            try (DataSet dataSet = orm.queryDataSet(this.getClass().getSimpleName(), "bd_material", "id,isvariant", filters, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    isVariant = row.getBoolean("isvariant");
                }
            }
            getmIsVariantCache().put(materialId, isVariant);
        } else {
            isVariant = getmIsVariantCache().get(materialId);
        }
        return isVariant;
    }

    public String getConfigProperties(String materialId) {
        String configProperties = null;
        if (!getmConfigPropertiesCache().containsKey(materialId)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(materialId))};
            try (DataSet dataSet = orm.queryDataSet(this.getClass().getSimpleName(), "bd_material", "id,configproperties", filters, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    configProperties = row.getString("configProperties");
                }
            }
            getmConfigPropertiesCache().put(materialId, configProperties);
        } else {
            configProperties = getmConfigPropertiesCache().get(materialId);
        }
        return configProperties;
    }

    public Map<String, Long> getManuStrategyCache() {
        return manuStrategyCache;
    }

    public String[] getPlanTagInfo(String id) {
        String[] str = {"", ""};
        if (StringUtils.isBlank(id) || "null".equals(id) || "0".equals(id)) return str;
        DynamicObject tag = planTags.get(id);
        if (tag == null) {
            tag = this.reloadDataById("mpdm_plantag", Long.valueOf(id));
            planTags.put(id, tag);
        }
        if (tag == null) return str;
        str[0] = tag.getString("number");
        str[1] = tag.getString("name");
        return str;
    }

    private Map<String, HashMap<String, Object>> id2ObjCache = new HashMap<>();
    private Map<String, DynamicObject> id2DynamicObjectCache = new HashMap<>();
    private Map<String, DynamicObject> nullFieldsObjectCache = new HashMap<>();
    private static final String REDIS_META = "meta-id";

    /**
     * 根据id重新加载单据动态对象，所有字段
     */
    public DynamicObject reloadDataById(String metaKey, Object id) {
        return reloadDataById(metaKey, id, null);
    }

    private DataTranslator dt = new DataTranslator();
    private ORM orm = ORM.create();

    /**
     * 根据id重新加载单据动态对象，指定的字段
     */
    public DynamicObject reloadDataById(String metaKey, Object id, String fields) {

        DynamicObject ret = null;

        StringBuilder sb = new StringBuilder();
        sb.append(metaKey).append('\1').append(id).append('\1').append(fields);
        String key = sb.toString();
        if (id2ObjCache.containsKey(key)) {
            return id2DynamicObjectCache.get(key);
        }
        if (fields == null && nullFieldsObjectCache.containsKey(String.valueOf(id))) {
            return nullFieldsObjectCache.get(String.valueOf(id));
        }

        //读取缓存
        String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
        String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_META, cacheKey);

        HashMap<String, Object> map;
        if (cacheVal != null) {
            map = dt.deserialize(cacheVal, HashMap.class);

            ret = orm.newDynamicObject(metaKey);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                ret.set(e.getKey(), e.getValue());
            }
        } else {
            if (fields == null) {
                key = String.valueOf(id);
                if (nullFieldsObjectCache.containsKey(key)) {
                    return nullFieldsObjectCache.get(key);
                }
                QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(id.toString()))};
                DataSet cds = this.loadCacheDatas(metaKey, null, filters);
                if (cds != null) {
                    try {
                        DynamicObjectCollection c = SnapshotDataIntegrateUtils.wrap(SnapshotDataIntegrateUtils.wrap(cds), metaKey, this.getEntityTypeCache(), 1);
                        if (c.size() > 0) {
                            ret = c.get(0);
                        } else {
                            ret = null;
                        }
                        nullFieldsObjectCache.put(key, ret);
                        return ret;
                    } finally {
                        cds.close();
                    }
                } else {
                    DynamicObject obj = null;
                    if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
                        obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey);
                    }
                    nullFieldsObjectCache.put(key, obj);
                    return obj;
                }
            }

            map = new HashMap<>();
            if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
                ret = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey, fields);
            }
            if (ret == null) {
                ret = orm.newDynamicObject(metaKey);
                logger.warn(String.format("mrprunner-mrpenv-loaddatafailed: metaKey: %s, id: %s, fields: %s", metaKey, id, fields));
                logger.warn("mrprunner-mrpenv-loaddatafailed-stacktrace", new RuntimeException().fillInStackTrace());
            } else {
                String[] cols = fields.split(",");
                for (int i = 0; i < cols.length; i++) {
                    String field = cols[i].trim();
                    map.put(field, ret.get(field));
                }
            }
            MRPCacheManager.getInst().putSubData(env, REDIS_META, cacheKey, dt.serialize(map));
        }

        id2ObjCache.put(key, map);
        id2DynamicObjectCache.put(key, ret);

        return ret;
    }

    /**
     * 批量读取动态对象并放入缓存
     *
     * @param metaKey 实体标志
     * @param ids     ids,@注意@,读取到的数据会从集合中移除
     * @param fields  字段集合
     */
    public void batchRelodDataPutCache(String metaKey, Set<Object> ids, String fields) {

        DynamicObject[] load;
        if (fields == null) {
            load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(metaKey).getDynamicObjectType());
        } else {
            load = BusinessDataServiceHelper.load(metaKey, fields, new QFilter[]{new QFilter("id", "in", ids)});
        }
        StringBuilder sb = new StringBuilder();
        HashMap<String, Object> map = new HashMap<>();

        for (DynamicObject obj : load) {
            sb.setLength(0);
            sb.append(metaKey).append('\1').append(obj.getPkValue()).append('\1').append(fields);
            String key = sb.toString();
            if (fields != null) {
                String[] cols = fields.split(",");
                map = new HashMap<>();
                for (int i = 0; i < cols.length; i++) {
                    String field = cols[i].trim();
                    map.put(field, obj.get(field));
                }
            }
            id2ObjCache.put(key, map);
            id2DynamicObjectCache.put(key, obj);
            ids.remove(obj.getPkValue());
        }

        for (Object id : ids) {
            sb.setLength(0);
            sb.append(metaKey).append('\1').append(id).append('\1').append(fields);
            String key = sb.toString();
            id2ObjCache.put(key, map);
            id2DynamicObjectCache.put(key, BusinessDataServiceHelper.newDynamicObject(metaKey));
        }
    }

    public Map<String, HashMap<String, Object>> getId2ObjCache() {
        return id2ObjCache;
    }

    public Map<String, DynamicObject> getId2DynamicObjectCache() {
        return id2DynamicObjectCache;
    }

    /**
     * 获取组织
     * 0:组织名称
     */
    public String[] getOrgById(String orgId) {
        String[] str = {"", ""};
        DynamicObject org = StringUtils.isEmpty(orgId) || orgId.equalsIgnoreCase("null") ? null
                : this.reloadDataById("bos_org", orgId, "number,name,id");
        if (org != null) {
            str[0] = org.getString("name");
        }
        return str;
    }

    /**
     * 获取精度
     */
    public HashMap<Integer, String> getUnit(Object unitId) {
        HashMap<Integer, String> unitMap = new HashMap<>();
        unitMap.put(1, "4");
        unitMap.put(2, "1");
        if (unitId == null) {
            return unitMap;
        }

        Object obj;
        Map<String, HashMap<String, Object>> id2ObjCache = this.getId2ObjCache();
        Map<String, Object> unit;
        if (id2ObjCache.containsKey(String.valueOf(unitId))) {
            unit = id2ObjCache.get(String.valueOf(unitId));
        } else {
            //读取缓存
            String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), unitId.toString());
            String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_UNIT, cacheKey);
            if (cacheVal != null) {
                unit = dt.deserialize(cacheVal, HashMap.class);
                id2ObjCache.put(String.valueOf(unitId), (HashMap<String, Object>) unit);
            } else {
                String selectFields = "id,precisionaccount,precision";
                DynamicObject dUnit = this.reloadDataById("bd_measureunits", unitId, selectFields);
                unit = new HashMap<>();
                if (dUnit != null) {
                    String[] fields = selectFields.split(",");
                    for (String field : fields) {
                        unit.put(field.trim(), dUnit.get(field));
                    }
                }
                cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), String.valueOf(unitId));
                MRPCacheManager.getInst().putSubData(env, REDIS_UNIT, cacheKey, dt.serialize(unit));
            }
            id2ObjCache.put(String.valueOf(unitId), (HashMap<String, Object>) unit);
        }
        if (unit != null) {
            obj = unit.get("precision");
            unitMap.put(1, obj == null ? "4" : obj.toString());
            obj = unit.get("precisionaccount");
            unitMap.put(2, obj == null ? "1" : obj.toString());
        }
        return unitMap;
    }

    /**
     * 获取采购组织
     */
    private final Map<Long, Long> supplyOrg2PurOrg = new HashMap<>(16);

    public Long getPurOrgBySupplyOrg(Long orgId) {
        if (supplyOrg2PurOrg.containsKey(orgId)) {
            return supplyOrg2PurOrg.get(orgId);
        }
        QFilter idFilter = new QFilter("id", QCP.equals, orgId);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "fispurchase", filters);
        Boolean fispurchase = (orgObj != null) && orgObj.getBoolean("fispurchase");
        if (fispurchase) {
            supplyOrg2PurOrg.put(orgId, orgId);
            return orgId;
        }
        //查询组织
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType("02");
        param.setDirectViewType("toorg");
        Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
        Long purOrg = 0L;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
        if (data != null) {
            Long org;
            Boolean isDefault;
            for (Map<String, Object> res : data) {
                org = MRPUtil.convert(res.get("orgId"), 0L);
                isDefault = MRPUtil.convert(res.get("isDefault"), Boolean.FALSE);
                if (purOrg == 0L) {
                    purOrg = org;
                }
                if (isDefault) {
                    purOrg = org;
                    break;
                }
            }
        }
        supplyOrg2PurOrg.put(orgId, purOrg);
        return purOrg;
    }

    /**
     * 获取方案范围
     */
    private final Map<String, Long> orgAndWarehouse2PlanScope = new HashMap<>(16);
    /**
     * input中的仓库
     */
    private final Map<String, Long[]> orgAndPlanScope2InWarehouse = new HashMap<>(16);
    private final Map<String, QFilter> org2MftFilter = new HashMap<>(16);
    private final Map<String, Object[]> orgAndMaterial2MftData = new HashMap<>(16);
    private final Map<String, Object[]> id2MftData = new HashMap<>(16);
    private final Map<String, Long[]> id2MftVersionData = new HashMap<>(16);
    /**
     * 0: 供应组织, 1: 供应仓库, 2: 供应库位, 3: 制造版本id, 4: 工作中心, 5: BOM
     */
    private final Map<String, Long[]> orgAndMftInfo2MftVersionData = new HashMap<>(16);

    public Long getPlanScope4orgAndWarehouse(Long org, Long warehouse) {
        String key = org.toString() + '\u0001' + warehouse.toString();
        if (orgAndWarehouse2PlanScope.containsKey(key)) {
            return orgAndWarehouse2PlanScope.get(key);
        }
        Long planScope = 0L;
        if (warehouse > 0) {
            QFilter qFilterOrg = new QFilter("createorg", QCP.equals, org);
            QFilter qFilterWareHouse = new QFilter("warehouse", QCP.equals, warehouse);
            QFilter qFilter = new QFilter("effectuate_type", QCP.equals, "A");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "msplan_planscope_whs",
                    "planscope", new QFilter[]{qFilterOrg, qFilterWareHouse, qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    planScope = row.getLong(0);
                }
            }
            orgAndWarehouse2PlanScope.put(key, planScope);
        }
        return planScope;
    }

    public Long[] getInWarehouse4orgAndPlanScope(Long org, Long planScope) {
        String key = org.toString() + '\u0001' + planScope.toString();
        if (orgAndPlanScope2InWarehouse.containsKey(key)) {
            return orgAndPlanScope2InWarehouse.get(key);
        }
        Long warehouse = 0L;
        Long invorg = 0L;
        QFilter qFilterOrg = new QFilter("createorg", QCP.equals, org);
        QFilter qFilterPlanscope = new QFilter("planscope", QCP.equals, planScope);
        QFilter qFilter = new QFilter("effectuate_type", QCP.equals, "A");
        qFilter.and(new QFilter("is_ininv_whs", QCP.equals, true));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "msplan_planscope_whs",
                "warehouse,invorg", new QFilter[]{qFilterOrg, qFilter, qFilterPlanscope}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                warehouse = row.getLong(0);
                invorg = row.getLong(1);
            }
        }
        Long[] longs = new Long[]{warehouse, invorg};
        orgAndPlanScope2InWarehouse.put(key, longs);
        return longs;
    }

    public Object[] getMftData4OrgAndMaterial(Long org, Long material) {
        String key = org.toString() + '\u0001' + material.toString();
        Object[] datas = this.orgAndMaterial2MftData.get(key);
        if (datas == null) {
            PlanModel planModel = this.env.getService(PlanModel.class);
            QFilter qFilter = org2MftFilter.get(org.toString());
            if (qFilter == null) {
                qFilter = planModel.isEnablePlanScope() ? new QFilter("createorg", QCP.equals, org)
                        : BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org);
                this.org2MftFilter.put(org.toString(), qFilter);
            }
            QFilter maFilter = new QFilter("masterid", QCP.equals, material);
            QFilter dataFilter = new QFilter("status", QCP.equals, "C");
            dataFilter.and(new QFilter("enable", QCP.equals, "1"));
            if (!"IGNORE".equals(this.env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
                maFilter.and(dataFilter);
            }
            datas = new Object[10];
            Long id = 0L;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "bd_materialmftinfo",
                    getMftSelect(), new QFilter[]{maFilter, qFilter}, "id desc")) {
                boolean m;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    m = org.equals(row.getLong("createorg"));
                    id = row.getLong("id");
                    this.putMftData(datas, row);
                    if (m) {
                        break;
                    }
                }
            }
            this.orgAndMaterial2MftData.put(key, datas);
            if (id > 0) {
                this.id2MftData.put(id.toString(), datas);
            }
        }
        return datas;
    }

    public Object[] getMftData4Id(Long id) {
        Object[] datas = this.id2MftData.get(id.toString());
        if (datas == null) {
            QFilter qFilter = new QFilter("id", QCP.equals, id);
            datas = new Object[10];
            String key = "";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "bd_materialmftinfo",
                    getMftSelect(), new QFilter[]{qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long createorg = row.getLong("createorg");
                    Long material = row.getLong("masterid");
                    this.putMftData(datas, row);
                    key = createorg.toString() + '\u0001' + material.toString();
                }
            }
            this.id2MftData.put(id.toString(), datas);
            if (StringUtils.isNotEmpty(key)) {
                this.orgAndMaterial2MftData.put(key, datas);
            }
        }
        return datas;
    }

    private void putMftData(Object[] datas, Row row) {
        datas[0] = row.get("supplyorgunitid");
        datas[1] = row.get("warehouse");
        datas[2] = row.get("location");
        datas[3] = row.get("inwarorg");
        datas[4] = row.get("inwarehouse");
        datas[5] = row.get("inwarelocation");
        datas[6] = row.get("invinfosrc");
        datas[7] = row.get("id");
        datas[8] = row.get("createorg");
        datas[9] = row.get("isstockallot");
    }

    private String getMftSelect() {
        return "createorg,masterid,supplyorgunitid,warehouse,location,inwarorg,inwarehouse,inwarelocation,invinfosrc,isstockallot,id";
    }

    public Long[] getMftVersion4orgAndMftInfo(MftVersionQueryParam mftVersionQueryParam, Long expendBomTime, BigDecimal rQty) {
        String key = mftVersionQueryParam.toString() + '\u0001' + expendBomTime.toString() + '\u0001' + rQty.stripTrailingZeros().toPlainString();
        if (this.orgAndMftInfo2MftVersionData.containsKey(key)) {
            return this.orgAndMftInfo2MftVersionData.get(key);
        }
        Date date = new Date(expendBomTime);
        List<Map<String, Object>> params = new ArrayList<>(1);
        Map<String, Object> map = new HashMap<>(16);
        map.put("bizorg", mftVersionQueryParam.getBizorg());
        map.put("material", mftVersionQueryParam.getMaterial());
        map.put("materialInfo", mftVersionQueryParam.getMaterialMftInfo());
        map.put("bomdate", date);
        map.put("qty", rQty);
        if (mftVersionQueryParam.getConfigure() != null) {
            map.put("configure", mftVersionQueryParam.getConfigure());
        }
        if (mftVersionQueryParam.getAuxproperty() != null) {
            map.put("auxproperty", mftVersionQueryParam.getAuxproperty());
        }
        // 版本规则自定义字段
        if (!mftVersionQueryParam.getExtFieldValues().isEmpty()) {
            map.putAll(mftVersionQueryParam.getExtFieldValues());
        }
        params.add(map);
        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-getMftVersion4orgAndMftInfo-getBatchManuVersion: params: %s", map));
        }
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});

        Set<DynamicObject> versionDyns =
                resMap.getOrDefault(mftVersionQueryParam.getBizorg(), new HashMap<>(0))
                        .get(mftVersionQueryParam.getMaterial());

        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-getMftVersion4orgAndMftInfo-getBatchManuVersion: result: %s", versionDyns));
        }

        DynamicObject versionDyn = null;
        if (versionDyns != null) {
            for (DynamicObject v : versionDyns) {
                if (v != null) {
                    versionDyn = v;
                    break;
                }
            }
        }

        Long[] longs = new Long[6];
        this.orgAndMftInfo2MftVersionData.put(key, longs);
        if (versionDyn != null && versionDyn.getLong("id") > 0L) {
            longs[0] = versionDyn.containsProperty("supstockorgid") ? versionDyn.getLong("supstockorgid") : 0L;
            longs[1] = versionDyn.containsProperty("supwarehouseid") ? versionDyn.getLong("supwarehouseid") : 0L;
            longs[2] = versionDyn.containsProperty("suplocationid") ? versionDyn.getLong("suplocationid") : 0L;
            longs[3] = versionDyn.containsProperty("id") ? versionDyn.getLong("id") : 0L;
            longs[4] = versionDyn.containsProperty("workcenter") ? versionDyn.getLong("workcenter") : 0L;
            longs[5] = versionDyn.containsProperty("bom") ? versionDyn.getLong("bom") : 0L;
            this.id2MftVersionData.put(versionDyn.getString("id"), longs);
        }
        return longs;
    }

    public static class MftVersionQueryParam {
        private final Long bizorg;
        private final Long material;
        private Long materialMftInfo = 0L;
        private Long configure = null;
        private Long auxproperty = null;
        private Map<String, Object> extFieldValues = new HashMap<>(8);

        public MftVersionQueryParam(Long bizorg, Long material) {
            this.bizorg = bizorg;
            this.material = material;
        }

        public Long getBizorg() {
            return bizorg;
        }

        public Long getMaterialMftInfo() {
            return materialMftInfo;
        }

        public void setMaterialMftInfo(Long materialMftInfo) {
            this.materialMftInfo = materialMftInfo;
        }

        public Long getMaterial() {
            return material;
        }

        public Long getConfigure() {
            return configure;
        }

        public void setConfigure(Long configure) {
            this.configure = configure;
        }

        public Long getAuxproperty() {
            return auxproperty;
        }

        public void setAuxproperty(Long auxproperty) {
            this.auxproperty = auxproperty;
        }

        public Map<String, Object> getExtFieldValues() {
            return extFieldValues;
        }

        public void putAllExtFieldValues(Map<String, Object> extFieldValues) {
            this.extFieldValues.putAll(extFieldValues);
        }

        @Override
        public String toString() {
            return bizorg.toString() + '\u0001' + material.toString() + '\u0001'
                    + (configure == null ? "0" : configure.toString())
                    + '\u0001'
                    + (auxproperty == null ? "0" : auxproperty.toString());
        }
    }

    public Long[] getMftVersion4Id(Long id) {
        Long[] longs = this.id2MftVersionData.get(id.toString());
        if (longs == null) {
            longs = new Long[6];
            if (id > 0) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pdm_manuversion",
                        getMftVersionSelect(), new QFilter[]{new QFilter("id", QCP.equals, id)}, null, 1)) {
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        this.putMftVersionData(longs, row);
                    }
                }
                this.id2MftVersionData.put(id.toString(), longs);
            }
        }
        return longs;
    }

    private void putMftVersionData(Long[] longs, Row row) {
        longs[0] = row.getLong("supstockorgid");
        longs[1] = row.getLong("supwarehouseid");
        longs[2] = row.getLong("suplocationid");
        longs[3] = row.getLong("id");
        longs[4] = row.getLong("workcenter");
        longs[5] = row.getLong("bom");
    }

    private String getMftVersionSelect() {
        return "supstockorgid,supwarehouseid,suplocationid,id,createorg,workcenter,bom";
    }

    /**
     * 是否存在--组织+方案范围
     */
    private final Map<String, Boolean> havValidPlanScopeByOrg = new HashMap<>(16);

    public boolean isValidPlanScopeByOrg(Long org, Long planScope) {
        String key = org.toString() + '\u0001' + planScope.toString();
        if (havValidPlanScopeByOrg.containsKey(key)) {
            return havValidPlanScopeByOrg.get(key);
        }
        boolean hav = false;
        QFilter qFilterOrg = new QFilter("createorg", QCP.equals, org);
        QFilter qFilterPlanscope = new QFilter("planscope", QCP.equals, planScope);
        QFilter qFilter = new QFilter("effectuate_type", QCP.equals, "A");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs",
                "id",
                new QFilter[]{qFilterOrg, qFilterPlanscope, qFilter}, null, 1)) {
            if (dataSet.hasNext()) {
                hav = true;
            }
        }
        this.havValidPlanScopeByOrg.put(key, hav);
        return hav;
    }

    /**
     * 组织列表--仓库
     */
    private final Map<Long, Set<Long>> warehouse2org = new HashMap<>(16);

    public Set<Long> getOrgByWarehouse(Long warehouse) {
        if (warehouse2org.containsKey(warehouse)) {
            return warehouse2org.get(warehouse);
        }
        Set<Long> orgs = new HashSet<>(2);

        QFilter qFilterwarehouse = new QFilter("warehouse", QCP.equals, warehouse);
        QFilter qFilterinitstatus = new QFilter("initstatus", QCP.equals, "B");
        QFilter qFilter = new QFilter("startstatus", QCP.equals, "B");
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "im_warehousesetup",
                "org",
                new QFilter[]{qFilterwarehouse, qFilter, qFilterinitstatus}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                orgs.add(row.getLong(0));
            }
        }

        this.warehouse2org.put(warehouse, orgs);
        return orgs;
    }

    public void batchQueryOrgByWarehouse(Set<Object> warehouseIds) {
        QFilter qFilterwarehouse = new QFilter("warehouse", QCP.in, warehouseIds);
        QFilter qFilterinitstatus = new QFilter("initstatus", QCP.equals, "B");
        QFilter qFilter = new QFilter("startstatus", QCP.equals, "B");
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "im_warehousesetup",
                "org,warehouse",
                new QFilter[]{qFilterwarehouse, qFilter, qFilterinitstatus}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Set<Long> orgs = this.warehouse2org.computeIfAbsent(row.getLong("warehouse"), k -> new HashSet<>());
                orgs.add(row.getLong("org"));
            }
        }
    }

    /**
     * 方案范围计划标记缓存
     */
    private final Map<String, Map<String, String>> planScopeCache = new HashMap<>();

    public String getPlanScopeCache(String cacheKey, String planScope) {
        Map<String, String> map = this.planScopeCache.computeIfAbsent(cacheKey, k -> new HashMap<>());
        if (map.containsKey(planScope)) {
            return map.get(planScope);
        } else {
            MRPRedisStore dstore = MRPCacheManager.getDStore(this.env.getMRPContextId());
            Map<String, String> info = (Map) dstore.mapGet("mpList_scope", cacheKey);
            String cacheValue = info != null ? info.get(planScope) : null;
            map.put(planScope, cacheValue);
            return cacheValue;
        }
    }

    public String getPlanScopeCache(String cacheKey, String planScope, boolean filterDisableData) {
        String cacheValue = this.getPlanScopeCache(cacheKey, planScope);
        // "filterDisableData"是"物料计划过滤失效数据"的符合
        boolean isEnable = !filterDisableData || DataBalanceUtil.materialPlanScopeIsEnable(cacheValue);
        return isEnable ? cacheValue : null;
    }

    /**
     * 选择物料计划相关缓存
     */
    private Map<String, Set<String>> orgAndMid2scope = null;
    private Set<String> selectMaterialOrg = null;
    private Boolean isSelectMaterialPlan4PlanScope = null;

    // 是否选单计划
    public boolean isSelectBillPlan() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        return runLogModel.getRunMode().equals("mrp_selectbillplan");
    }

    // 是否选择物料
    public boolean isSelectMaterialPlan() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        return runLogModel.getRunMode().equals("mrp_selectmaterialplan");
    }

    // 是否使用选择物料模式
    public boolean isSelectMaterialPlan4PlanScope() {
        PlanModel planModel = env.getService(PlanModel.class);
        if (this.isSelectMaterialPlan4PlanScope == null) {
            // 有开启方案范围和选择物料计划模式
            String json = MRPCacheManager.getInst().getData(this.env, MRPRuntimeConsts.getSelectMaterialOrgKey(this.env.getMRPContextId()));
            this.isSelectMaterialPlan4PlanScope = planModel.isEnablePlanScope() && json != null;
        }
        return this.isSelectMaterialPlan4PlanScope;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getSelectMaterialPlanScope(CalEnv env, String org, String material) {
        if (!this.getSelectMaterialOrg().contains(org)) return null;
        String key = org + '\u0001' + material;
        if (this.getOrgAndMid2scope().containsKey(key)) {
            return this.getOrgAndMid2scope().get(key);
        }
        String value = MRPCacheManager.getInst().getSubData(env,
                "materialscope_relation\u0001" + org,
                MRPRuntimeConsts.getSelectMaterialPlanScopeKey(env.getMRPContextId(), material));
        this.getOrgAndMid2scope().put(key, value == null ? null : new HashSet<>(JSON.parseArray(value, String.class)));
        return this.getOrgAndMid2scope().get(key);
    }

    public Map<String, Set<String>> getOrgAndMid2scope() {
        if (this.orgAndMid2scope == null) {
            this.orgAndMid2scope = new HashMap<>(4);
        }
        return this.orgAndMid2scope;
    }

    public Set<String> getSelectMaterialOrg() {
        if (this.selectMaterialOrg == null) {
            this.selectMaterialOrg = new HashSet<>(0);
            String json = MRPCacheManager.getInst().getData(this.env, MRPRuntimeConsts.getSelectMaterialOrgKey(this.env.getMRPContextId()));
            if (json != null) {
                this.selectMaterialOrg = new HashSet<>(JSON.parseArray(json, String.class));
            }
            //求交集(避免解冻组织)
            PlanModel planModel = this.env.getService(PlanModel.class);
            this.selectMaterialOrg.retainAll(planModel.getRequirorgs());
        }
        return this.selectMaterialOrg;
    }

    /**
     * 根据低层码+单据类型获取要删除的动态单据
     * key -> llc与billEntity组合
     */
    private final Map<String, Set<Long>> llcToDeleteBills = new HashMap<>(16);

    public Set<Long> getDeleteBillsByLlc(Integer llc, String billEntity) {
        RequireDataModel requireDataModel = this.env.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();
        String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
        if (!kd.bos.dataentity.utils.StringUtils.equals(outputType, billEntity)
                && !kd.bos.dataentity.utils.StringUtils.equals(outputCollaborativeorder, billEntity)) {
            // 此单据不算是输出单据(原协同单也是输出单据)
            return new HashSet<>(0);
        }
        String key = llc.toString() + '\u0001' + billEntity;
        if (this.llcToDeleteBills.containsKey(key)) {
            return this.llcToDeleteBills.get(key);
        }
        Set<Long> bills = new HashSet<>(2);
        String value = MRPCacheManager.getInst().getData(this.env,
                MRPRuntimeConsts.getDynamicDeleteDataKey(this.env.getMRPContextId(), llc, billEntity));
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(value)) {
            bills.addAll(JSON.parseArray(value, Long.class));
        }
        this.llcToDeleteBills.put(key, bills);
        return bills;
    }

    public void setDeleteBillsByLlc(Integer llc, String billEntity, Set<Long> bills) {
        String key = llc.toString() + '\u0001' + billEntity;
        this.llcToDeleteBills.put(key, bills);
    }


    public void batchQueryMftInfo(Map<String, Set<Long>> mftInfoMap) {
        PlanModel planModel = this.env.getService(PlanModel.class);
        if (!mftInfoMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : mftInfoMap.entrySet()) {
                QFilter qFilterUseOrg = this.org2MftFilter.get(entry.getKey());
                if (qFilterUseOrg == null) {
                    qFilterUseOrg = planModel.isEnablePlanScope() ? new QFilter("createorg", QCP.equals, Long.valueOf(entry.getKey()))
                            : BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(entry.getKey()));
                    this.org2MftFilter.put(entry.getKey(), qFilterUseOrg);
                }
                QFilter maFilter = new QFilter("masterid", QCP.in, entry.getValue());
                QFilter dataFilter = new QFilter("status", QCP.equals, "C");
                dataFilter.and(new QFilter("enable", QCP.equals, "1"));
                if (!"IGNORE".equals(this.env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
                    maFilter.and(dataFilter);
                }
                QFilter[] filters = {maFilter, qFilterUseOrg};
                try (DataSet dataSet = this.orm.queryDataSet(ResDataModel.class.getSimpleName(), "bd_materialmftinfo",
                        getMftSelect(), filters, "id desc")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long createorg = row.getLong("createorg");
                        Long id = row.getLong("id");
                        String key = String.format("%s\u0001%s", entry.getKey(), row.getLong("masterid"));
                        Object[] datas = new Object[10];
                        this.putMftData(datas, row);
                        if (createorg == Long.parseLong(entry.getKey())) {
                            this.orgAndMaterial2MftData.put(key, datas);
                        } else if (!this.orgAndMaterial2MftData.containsKey(key)) {
                            this.orgAndMaterial2MftData.put(key, datas);
                        }
                        this.id2MftData.put(id.toString(), datas);
                        entry.getValue().remove(row.getLong("masterid"));
                    }
                }

                for (Long masterid : entry.getValue()) {
                    String key = String.format("%s\u0001%s", entry.getKey(), masterid);
                    this.orgAndMaterial2MftData.putIfAbsent(key, new Object[10]);
                }
            }
        }
    }

    @Deprecated
    public void batchQueryRequireType(Set<Long> requireTypeIds) {
    }

    @Deprecated
    public void batchQueryStrategyRequireType(Set<Long> manustrategyIds) {

    }

    public Long getStrategyRequireTypeCache(Object manustrategy) {
        Long requireTypeId = 0L;
        Long manustrategyId = MRPUtil.convert(manustrategy, 0L);
        if (manustrategyId <= 0L) {
            return requireTypeId;
        }
        String manustrategyIdStr = manustrategyId.toString();
        if (requireTypeCache.containsKey(manustrategyIdStr)) {
            requireTypeId = requireTypeCache.get(manustrategyIdStr);
        } else {
            String selectField = "id,requiretype";
            DynamicObject manustrategyObj = this.reloadDataById("bd_manustrategy", manustrategyId, selectField);
            if (manustrategyObj != null && manustrategyObj.getLong("id") >= 0) {
                requireTypeId = manustrategyObj.getLong("requiretype.id");
                requireTypeCache.put(manustrategyIdStr, requireTypeId);
            }
        }
        return requireTypeId;
    }

    public Long getManustrategyId(String materialId, String orgId) {
        Long manustrategy = 0L, manustrategygroup;
        if (kd.bos.dataentity.utils.StringUtils.isBlank(materialId)
                || kd.bos.dataentity.utils.StringUtils.isBlank(orgId)) {
            return manustrategy;
        }
        String key = String.format("%s\u0001%s", materialId, orgId);
        if (!this.manuStrategyCache.containsKey(key)) {
            long createorg;
            QFilter qFilterUseOrg = this.invInfoOrgFilter.get(orgId);
            if (qFilterUseOrg == null) {
                qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.valueOf(orgId));
                this.invInfoOrgFilter.put(orgId, qFilterUseOrg);
            }
            QFilter dataFilter = new QFilter("status", QCP.equals, "C");
            dataFilter.and(new QFilter("enable", QCP.equals, "1"));
            QFilter mFilter = new QFilter("masterid", QCP.equals, Long.valueOf(materialId));
            QFilter[] filters = {dataFilter, mFilter, qFilterUseOrg};
            manustrategygroup = 0L;
            String select = "id,createorg,masterid,manustrategygroup";
            try (DataSet dataSet = this.orm.queryDataSet(ResDataModel.class.getSimpleName(), "bd_materialinventoryinfo",
                    select, filters, "id desc")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    createorg = row.getLong("createorg");
                    manustrategygroup = row.getLong("manustrategygroup");
                    if (createorg == Long.parseLong(orgId))
                        break;
                }
            }
        } else {
            return this.manuStrategyCache.get(key);
        }
        if (manustrategygroup == 0L) {
            this.manuStrategyCache.putIfAbsent(key, manustrategy);
            return manustrategy;
        }
        QFilter manustrategyGroupQf = new QFilter("id", QCP.equals, manustrategygroup);
        Map<Long, Integer> lastPriorityMap = new HashMap<>(16);
        QFilter[] qfilters = new QFilter[]{manustrategyGroupQf};
        String selectField = "id,entryentity.manustrategy,entryentity.priority";
        try (DataSet strategyGroupDataSet = this.orm.queryDataSet(ResDataModel.class.getSimpleName(),
                "bd_manustrategygroup", selectField, qfilters, "id desc")) {
            while (strategyGroupDataSet.hasNext()) {
                Row data = strategyGroupDataSet.next();
                Long manustrategygroupId = data.getLong("id");
                int priority = data.getInteger("entryentity.priority");
                Integer lastPriority = lastPriorityMap.getOrDefault(manustrategygroupId, 0);
                if (priority >= lastPriority) {
                    manustrategy = data.getLong("entryentity.manustrategy");
                    lastPriorityMap.put(manustrategygroupId, priority);
                }
            }
        }
        this.manuStrategyCache.put(key, manustrategy);
        return manustrategy;
    }


    /**
     * 批量查询生产策略
     */
    public void batchQueryManuStrategy(Map<String, Set<Long>> manuStrategyMap) {
        if (!manuStrategyMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : manuStrategyMap.entrySet()) {
                QFilter qFilterUseOrg = this.invInfoOrgFilter.get(entry.getKey());
                if (qFilterUseOrg == null) {
                    qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.valueOf(entry.getKey()));
                    this.invInfoOrgFilter.put(entry.getKey(), qFilterUseOrg);
                }
                boolean isIgnore = "IGNORE".equals(this.env.getCfgValue(EnvCfgItem.MATERIAL_INV_INFO_SETTINGS));
                QFilter dataFilter = new QFilter("status", QCP.equals, "C");
                dataFilter.and(new QFilter("enable", QCP.equals, "1"));
                QFilter mFilter = new QFilter("masterid", QCP.in, entry.getValue());
                QFilter[] filters = isIgnore ? new QFilter[]{mFilter, qFilterUseOrg}
                        : new QFilter[]{mFilter, qFilterUseOrg, dataFilter};
                String select = "id,createorg,masterid,manustrategygroup";
                Map<Long, String> manustrategygroupMap = new HashMap<>(16);
                try (DataSet dataSet = this.orm.queryDataSet(ResDataModel.class.getSimpleName(),
                        "bd_materialinventoryinfo", select, filters, "id desc")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        long createorg = row.getLong("createorg");
                        String key = String.format("%s\u0001%s", row.getLong("masterid"), entry.getKey());
                        Long manustrategygroup = row.getLong("manustrategygroup");
                        if (createorg == Long.parseLong(entry.getKey())) {
                            manustrategygroupMap.put(manustrategygroup, key);
                        } else if (!manustrategygroupMap.containsValue(key)) {
                            manustrategygroupMap.put(manustrategygroup, key);
                        }
                        entry.getValue().remove(row.getLong("masterid"));
                    }
                }
                for (Long masterid : entry.getValue()) {
                    String key = String.format("%s\u0001%s", masterid, entry.getKey());
                    this.manuStrategyCache.putIfAbsent(key, 0L);
                }
                // 生产策略组
                QFilter manustrategyGroupQf = new QFilter("id", QCP.in, manustrategygroupMap.keySet());
                Map<Long, Integer> lastPriorityMap = new HashMap<>(16);
                QFilter[] qfilters = new QFilter[]{manustrategyGroupQf};
                String selectField = "id,entryentity.manustrategy,entryentity.priority";
                try (DataSet strategyGroupDataSet = this.orm.queryDataSet(ResDataModel.class.getSimpleName(),
                        "bd_manustrategygroup", selectField, qfilters, "id desc")) {
                    while (strategyGroupDataSet.hasNext()) {
                        Row data = strategyGroupDataSet.next();
                        Long manustrategygroupId = data.getLong("id");
                        int priority = data.getInteger("entryentity.priority");
                        Integer lastPriority = lastPriorityMap.getOrDefault(manustrategygroupId, 0);
                        if (priority >= lastPriority) {
                            String key = manustrategygroupMap.getOrDefault(manustrategygroupId, "");
                            if (StringUtils.isBlank(key))
                                continue;
                            this.manuStrategyCache.put(key, data.getLong("entryentity.manustrategy"));
                            lastPriorityMap.put(manustrategygroupId, priority);
                        }
                    }
                }
            }
        }
    }

    private Map<Long, Set<Long>> childByFeatureTypeCache = new HashMap<>(16);

    public Set<Long> getChildByFeatureType(Long featuretype) {
        return this.getChildByFeatureTypes(Collections.singleton(featuretype));
    }

    public Set<Long> getChildByFeatureTypes(Set<Long> featuretypes) {
        Set<Long> childs = new HashSet<>(4);
        featuretypes = new HashSet<>(featuretypes);
        Iterator<Long> ites = featuretypes.iterator();
        while (ites.hasNext()) {
            Long featuretype = ites.next();
            if (this.childByFeatureTypeCache.containsKey(featuretype)) {
                childs.addAll(this.childByFeatureTypeCache.get(featuretype));
                ites.remove();
            } else {
                this.childByFeatureTypeCache.put(featuretype, new HashSet<>(2));
            }
        }

        if (!featuretypes.isEmpty()) {
            QFilter filter = new QFilter("featureinfo.featuretype", QCP.in, featuretypes);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pdm_proconfigscheme",
                    "id,materielnum,featureinfo.featuretype featuretype", new QFilter[]{filter}, null)) {
                for (Row row : dataSet) {
                    Long materielnum = row.getLong("materielnum");
                    Long featuretype = row.getLong("featuretype");
                    if (materielnum > 0L) {
                        childs.add(materielnum);
                        Set<Long> newChilds = this.childByFeatureTypeCache.computeIfAbsent(featuretype, k -> new HashSet<>(2));
                        newChilds.add(materielnum);
                    }
                }
            }
        }
        return childs;
    }

    /**
     * 获取源单单据类型
     */
    private Map<String, String> resId2BillEntity;

    public String getBillTypeByResId(String resId) {
        if (this.resId2BillEntity == null) {
            this.resId2BillEntity = new HashMap<>(4);
        }
        String billEntity = this.resId2BillEntity.get(resId);
        if (billEntity == null) {
            QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(resId));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "mrp_resource_dataconfig",
                    "id,billfieldtransfer.srcbill srcbill", new QFilter[]{qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    billEntity = row.getString("srcbill");
                }
            }
            this.resId2BillEntity.put(resId, billEntity == null ? "" : billEntity);
        }
        return billEntity;
    }

    /**
     * 依赖需求的数据源id缓存
     */
    private Set<String> dependDataSourceIds;

    public Set<String> getDependDataSourceIds() {
        if (this.dependDataSourceIds == null) {
            String json = MRPCacheManager.getInst()
                    .getData(this.env, MRPRuntimeConsts.getIsDependRequireDataSourceKey(this.env.getMRPContextId()));
            this.dependDataSourceIds = json == null ? new HashSet<>(0) : new HashSet<>(JSON.parseArray(json, String.class));
        }
        return this.dependDataSourceIds;
    }

    /**
     * 是否指定单据选择计划的来源单据
     */
    private Map<String, Set<Long>> selectBillMap = new HashMap<>(2);

    public boolean isSelectBillRequire(String resId, Long id, Long entryId) {
        Set<Long> bills = this.selectBillMap.computeIfAbsent(resId, k -> {
            String jsonStr = MRPCacheManager.getInst().getSubData(this.env, "selectbills",
                    MRPRuntimeConsts.getSelectBillDataKey(this.env.getMRPContextId(), resId));
            if (jsonStr == null) {
                return new HashSet<>(0);
            }
            List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
            Long billId, billEntryId;
            String billEntryKey = null;
            Set<Long> ids = new HashSet<>(list.size());
            for (Object[] obj : list) {
                billId = MRPUtil.convert(obj[0], 0L);
                billEntryId = MRPUtil.convert(obj[1], 0L);
                if (StringUtils.isEmpty(billEntryKey)) {
                    billEntryKey = MRPUtil.convert(obj[2], "");
                }
                if (StringUtils.isNotEmpty(billEntryKey) && billEntryId > 0L) {
                    ids.add(billEntryId);
                } else if (billId > 0L) {
                    ids.add(billId);
                }
            }
            return ids;
        });
        return bills.contains(entryId > 0L ? entryId : id);
    }
}
