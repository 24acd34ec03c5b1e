/*
 * Applies a parameter map of edits onto a plan DynamicObject in three ordered steps. beginUpdate
 * first gathers every Long id found in the reference fields of the scentryentity rows and the
 * orgentryentity stock-range rows. It then bulk-loads the matching objects from cache for each
 * target entity, and finally writes plain fields, entry-row fields and resolved objects. The id
 * sets and loaded objects live in static maps that the three steps share; one call runs at a time,
 * and the id sets are cleared at its start, so only the loaded objects of earlier calls remain
 * until replaced. updateSupplyStrategy separately rewrites a plan's
 * supply-strategy entries from an entryinvstrategy map, and getInvstrategyParams indexes
 * orgentryentity rows by id.
 */
package kd.mmc.mrp.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CPSUpdateUtil {
    private static final Log logger = LogFactory.getLog(CPSUpdateUtil.class);

    /**
     * 入口实体边界字段
     */
    private static final String SCENTRYENTITY = "scentryentity";
    /**
     * Key under which each orgentryentity row nests its stock-strategy map.
     */
    private static final String ENTRYINVSTRATEGY = "entryinvstrategy";
    private static final String ORGENTRYENTITY = "orgentryentity";
    private static final String OBJID = "id";

    private static final String RESOURCEREGISTERS = "resourceregisters";
    /**
     * 普通字段列表(入口实体)
     */
    private static final List<String> scCommonFields = Arrays.asList("entryisscmrpoperat",
            "supplypriority");
    /**
     * 动态对象字段
     */
    private static final List<String> scDyObjFields = Collections.singletonList(RESOURCEREGISTERS);
    /**
     * 动态对象实体
     */
    private static final Map<String, String> scDyObjEntityMap = new HashMap<String, String>(16) {{
        // Keys are reference field names and values are the entity queryAllDyObjInfo loads for
        // them; the stock constants used here are compile-time constants, so Java allows referring
        // to them before their declarations below.
        put(RESOURCEREGISTERS, "mrp_resource_dataconfig");
        put(STOCKTYPE1, "bd_invstatus");
        put(STOCKORG, "bos_org");
        put(STOCKNUMBER, "bd_warehouse");
        put(STOCKINDEX, "bd_location");
    }};
    /**
     * 动态对象id
     */
    private static final Map<String, Set<Long>> scDyObjEntityIdsMap = new HashMap<>(16);
    /**
     * 动态对象id-DyObj
     */
    private static final Map<String, Map<Long, DynamicObject>> scDyObjEntityIdsDyObjMap = new HashMap<>(16);

    /**
     * 父节点需要更新的字段
     */
    private static final List<String> needUpdateFields = Arrays.asList(
            "cpstype",
            "isyield",
            "islossrate",
            "islet",
            "iskeypart",
            "isreserve",
            "releasemode",
            "resultreserve"
            );



    /////////////////////////////////////////////////////////////////////////////////////
    //                           战略相关的边界
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * 库存参与相关边界
     */
    private static final String STOCKTYPE1 = "stocktype1";
    private static final String ISMRP1 = "ismrp1";
    private static final String ENTRYENTITY2 = "entryentity2";
    /**
     * 库存属性边界
     */
    private static final String STOCKTYPE = "stocktype";
    private static final String ISMRP = "ismrp";
    private static final String STOCKSTYPEENTITY = "stockstypeentity";
    /**
     * 库存范围
     */
    private static final String STOCKSETUPENTRY = "stocksetupentry";
    private static final String STOCKORG= "stockorg";
    private static final String STOCKNUMBER= "stocknumber";
    private static final String STOCKINDEX = "stockindex";
    private static final String SUPPLYPRIORITY = "supplypriority";
    private static final String STOCKSETUP = "stocksetup";

    /**
     * Reference fields of a stock-range row: getDyObjIdSet collects their ids, setDyObj swaps
     * those ids for objects, and addStockSetUpEntryRow copies whatever value it finds into new
     * rows.
     */
    private static final List<String> stockSetupDyObjFields = Arrays.asList(STOCKORG, STOCKNUMBER, STOCKINDEX);
    private static final List<String> stockSetupCommonFields = Collections.singletonList(SUPPLYPRIORITY);
    /**
     * Top-level fields of the entryinvstrategy map, which updateSupplyStrategy copies onto the
     * plan only when they are non-null.
     */
    private static final List<String> commonFields = Collections.singletonList(STOCKSETUP);



    /////////////////////////////////////////////////////////////////////////////////////
    //                           对外暴露方法
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * 开始更新
     *
     * @param params 参数
     */
    public static synchronized void beginUpdate(DynamicObject plan, Map<String, Object> params){
        scDyObjEntityIdsMap.clear();
        // 获取id
        getAllDyObjIds(params);
        // 查询所有动态对象相关数据
        queryAllDyObjInfo(scDyObjEntityIdsMap, scDyObjEntityMap, scDyObjEntityIdsDyObjMap);
        // 更新字段
        updateField(plan, params);
    }

    /**
     * First step of beginUpdate: fills scDyObjEntityIdsMap from the two entry lists in params,
     * keyed by field name; a value that is not a List is skipped, and other keys are ignored in
     * this pass.
     */
    private static void getAllDyObjIds(Map<String, Object> params) {
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for (Map.Entry<String, Object> next : entries) {
            String key = next.getKey();
            Object value = next.getValue();
            if (SCENTRYENTITY.equals(key)) {
                if (!(value instanceof List)){
                    continue;
                }
                List<Map<String, Object>> entryValue = ((List<Map<String, Object>>) value);
                getDyObjIdSet(entryValue, scDyObjFields, scDyObjEntityIdsMap);
            } else if (ORGENTRYENTITY.equals(key)) {
                logger.warn("orgentryentity = " + value);
                if (!(value instanceof List)){
                    continue;
                }
                List<Map<String, Object>> entryValue = ((List<Map<String, Object>>) value);
                logger.warn("orgentryentity entryValue  = " + entryValue);
                // 收集供应策略的动态对象字段
                getStrategyDyObjs(entryValue);
            }
        }
    }

    /**
     * Third step, after the objects are loaded. scentryentity rows are written into the plan's
     * matching entry rows, and orgentryentity stock-range ids are swapped for objects inside the
     * params themselves. Any key in needUpdateFields is set on the plan as given, with no type
     * check, and all other keys are ignored.
     */
    private static void updateField(DynamicObject plan, Map<String, Object> params) {
        Set<Map.Entry<String, Object>> entries = params.entrySet();

        for (Map.Entry<String, Object> next : entries) {
            String key = next.getKey();
            Object value = next.getValue();
            if (SCENTRYENTITY.equals(key)) {
                if (!(value instanceof List)){
                    continue;
                }
                List<Map<String, Object>> entryValue = ((List<Map<String, Object>>) value);
                setScEntryField(plan.getDynamicObjectCollection(SCENTRYENTITY), entryValue, scCommonFields, scDyObjFields);
            } else if(ORGENTRYENTITY.equals(key)){
                if (!(value instanceof List)){
                    continue;
                }
                List<Map<String, Object>> entryValue = ((List<Map<String, Object>>) value);
                setOrgValues(entryValue);
            } else if(needUpdateFields.contains(key)) {
                plan.set(key, value);
            }
        }

    }

    /**
     * Changes only the params maps, not the plan: for each org row whose entryinvstrategy is a
     * Map, its stocksetupentry rows get their stockorg, stocknumber and stockindex ids replaced by
     * loaded objects.
     */
    private static void setOrgValues(List<Map<String, Object>> entryValue) {
        for (Map<String, Object> orgentrys : entryValue) {
            // 库存设置
            Object entryStrategyObj = orgentrys.get(ENTRYINVSTRATEGY);
            if (!(entryStrategyObj instanceof Map)){
                continue;
            }
            Map<String, Object> entryStrategyMap = (Map<String, Object>) entryStrategyObj;
            //  库存状态参与设置
            List<Map<String, Object>> entryEntry = (List<Map<String, Object>>) entryStrategyMap.get(ENTRYENTITY2);
            //  物料库存设置
            List<Map<String, Object>> stockEntry = (List<Map<String, Object>>) entryStrategyMap.get(STOCKSTYPEENTITY);
            // 库存范围
            List<Map<String, Object>> setupEntry = (List<Map<String, Object>>) entryStrategyMap.get(STOCKSETUPENTRY);
            // 将库存范围中的id替换为动态对象
            setDyObj(setupEntry, stockSetupDyObjFields);
        }
    }

    /**
     * Replaces each Long id in the listed fields with the object loaded for it. If nothing was
     * loaded for that field the value becomes null, and an id missing from a loaded map also
     * becomes null because get returns null. Values that are not Long, including ones already
     * replaced, are left as they are, so a second run changes nothing more.
     */
    private static void setDyObj(List<Map<String, Object>> entryentity, List<String> objFileds) {
        if (entryentity == null){
            return;
        }
        for (Map<String, Object> entry : entryentity) {
            for (String field : objFileds) {
                Object idObj = entry.get(field);
                if (!(idObj  instanceof Long)) {
                    // 非id值不处理
                    continue;
                }
                Map<Long, DynamicObject> dyObjIdsMap = scDyObjEntityIdsDyObjMap.get(field);
                if (dyObjIdsMap == null || dyObjIdsMap.isEmpty()){
                    entry.put(field, null);
                    continue;
                }
                entry.put(field, dyObjIdsMap.get(((Long) idObj)));
            }
        }
    }

    /**
     * Collecting counterpart of setOrgValues: walks the same org rows and strategy maps and adds
     * the stock-range reference ids to scDyObjEntityIdsMap; an org row whose strategy is not a Map
     * is skipped.
     */
    private static void getStrategyDyObjs(List<Map<String, Object>> entryValue) {
        // entryValue orgentryentity
        // orgentry 供应组织行
        for (Map<String, Object> orgentrys : entryValue) {
            // 库存设置
            Object entryStrategyObj = orgentrys.get(ENTRYINVSTRATEGY);
            if (!(entryStrategyObj instanceof Map)){
                continue;
            }
            Map<String, Object> entryStrategyMap = (Map<String, Object>) entryStrategyObj;
            //  库存状态参与设置
            List<Map<String, Object>> entryEntry = (List<Map<String, Object>>) entryStrategyMap.get(ENTRYENTITY2);
            //  物料库存设置
            List<Map<String, Object>> stockEntry = (List<Map<String, Object>>) entryStrategyMap.get(STOCKSTYPEENTITY);
            // 库存范围
            List<Map<String, Object>> setupEntry = (List<Map<String, Object>>) entryStrategyMap.get(STOCKSETUPENTRY);
            // 收集库存范围中的动态对象id
            getDyObjIdSet(setupEntry, stockSetupDyObjFields, scDyObjEntityIdsMap);
        }
    }

    /**
     * Adds every Long value of the listed fields to that field's set, creating the set on first
     * use. A null list does nothing, and values of other types such as an Integer or String are
     * ignored. Example: rows {stockorg:1, stocknumber:5} and {stockorg:1} give stockorg→{1} and
     * stocknumber→{5}.
     */
    private static void getDyObjIdSet(List<Map<String, Object>> entryentity, List<String> objFileds, Map<String, Set<Long>> EntityIdsMap) {
        // setupEntry 内行嵌套hashMap对象
        if (entryentity == null){
            return;
        }
        for (Map<String, Object> entry : entryentity) {
            for (String field : objFileds) {
                Object idObj = entry.get(field);
                if (!(idObj  instanceof Long)) {
                    // 非id值不处理
                    continue;
                }
                // Set 去重，便于后续批量查询
                Set<Long> idsSet = EntityIdsMap.computeIfAbsent(field, t -> new HashSet<>(16));
                idsSet.add((Long) idObj);
            }
        }
    }



    /**
     * 设置入口实体字段
     */
    private static void setScEntryField(DynamicObjectCollection planEntry, List<Map<String, Object>> params, List<String> commonFields,  List<String> dyObjFields) {
        // Indexes the plan's existing rows by id; Collectors.toMap throws IllegalStateException if
        // two rows share an id.
        Map<Long, DynamicObject > entryIdObjMap = planEntry.stream().
                collect(Collectors.toMap(
                        t -> t.getLong(OBJID),
                        t -> t));

        for (Map<String, Object> next : params) {
            Object idObj = next.get(OBJID);
            if (!(idObj  instanceof Long)) {
                continue;
            }
            Long entryId = ((Long) idObj);
            // 校验当前策略更新数据的资源是否存在
            if (!entryIdObjMap.containsKey(entryId)) {
                continue;
            }
            DynamicObject entryRow = entryIdObjMap.get(entryId);
            if (entryRow == null) {
                continue;
            }
            Set<Map.Entry<String, Object>> entrySet = next.entrySet();
            for (Map.Entry<String, Object> mapNext : entrySet) {
                String key = mapNext.getKey();
                Object value = mapNext.getValue();
                // 设置属性值
                if (commonFields != null && commonFields.contains(key)) {
                    entryRow.set(key, value);
                } else if (dyObjFields != null && dyObjFields.contains(key)) {
                    if (!(value instanceof Long)) {
                        continue;
                    }
                    Long dyObjId = (Long) value;
                    Map<Long, DynamicObject> dyObjIdsMap = scDyObjEntityIdsDyObjMap.get(key);
                    DynamicObject dyObj = dyObjIdsMap.get(dyObjId);
                    entryRow.set(key, dyObj);
                }
            }

        }
    }

    /**
     * Second step of beginUpdate. For each field with a non-empty id set and a mapped entity name,
     * it loads all those ids in one cached query and stores them under the field name, keyed by
     * each object's Long id. Fields with no entity name are skipped, and a null result leaves any
     * earlier map for that field in place.
     */
    private static void queryAllDyObjInfo(Map<String, Set<Long>> idsMap,
            Map<String, String> entityNameMap,
            Map<String, Map<Long, DynamicObject>> filedNameIdObjMap) {
        Set<Map.Entry<String, Set<Long>>> entries = idsMap.entrySet();
        for (Map.Entry<String, Set<Long>> next : entries) {
            String key = next.getKey();
            Set<Long> value = next.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            String entityName = entityNameMap.get(key);
            if (StringUtils.isBlank(entityName)) {
                continue;
            }

            QFilter qFilter = new QFilter(OBJID, "in", value);
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName,
                    qFilter.toArray());
            if (dynamicObjectMap != null) {
                Map<Long, DynamicObject> collect = dynamicObjectMap.values().stream().collect(Collectors.toMap(t -> t.getLong(OBJID), t -> t));
                filedNameIdObjMap.put(key, collect);
            }
        }
    }

    /**
     * The working input is the map under entryinvstrategy, which replaces params for the rest of
     * the method; without that map nothing changes. From it stocksetup is copied when non-null,
     * the participation flags of entryentity2 and stockstypeentity are recomputed, and
     * stocksetupentry, when given, is rebuilt from scratch.
     */
    public static void updateSupplyStrategy(DynamicObject plan, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        logger.warn("updateSupplyStrategy + " + params);
        Object entryInvStrategyObj = params.get(ENTRYINVSTRATEGY);
        if (!(entryInvStrategyObj instanceof Map)) {
            return;
        }
        params = ((Map<String, Object>) entryInvStrategyObj);
        logger.warn("updateSupplyStrategy2 + " + params);
        for (String commonField : commonFields) {
            if (params.get(commonField) != null) {
                plan.set(commonField, params.get(commonField));
            }
        }
        // 处理供应组织更新内容
        List<Map<String, Object>> entryEntry = (List<Map<String, Object>>)params.get(ENTRYENTITY2);
        DynamicObjectCollection entryCollection = plan.getDynamicObjectCollection(ENTRYENTITY2);
        logger.warn("entryEntry + " + entryEntry);
        // entryentity2 rows are flagged in ismrp1 by whether their stocktype1 id is listed;
        // stockstypeentity below follows the same rule with ismrp and stocktype.
        setEntryIsmrp(entryCollection, entryEntry, ISMRP1, STOCKTYPE1);
        //  物料库存设置
        List<Map<String, Object>> stockTypeEntry = (List<Map<String, Object>>) params.get(STOCKSTYPEENTITY);
        DynamicObjectCollection stockTypeCollection = plan.getDynamicObjectCollection(STOCKSTYPEENTITY);
        setEntryIsmrp(stockTypeCollection, stockTypeEntry, ISMRP, STOCKTYPE);
        logger.warn("stockTypeEntry + " + stockTypeEntry);
        // 库存范围
        List<Map<String, Object>> stockSetUpEntry = (List<Map<String, Object>>) params.get(STOCKSETUPENTRY);
        DynamicObjectCollection stockSetUpCollection = plan.getDynamicObjectCollection(STOCKSETUPENTRY);
        logger.warn("stockSetUpEntry + " + stockSetUpEntry);
        addStockSetUpEntryRow(stockSetUpCollection, stockSetUpEntry, stockSetupCommonFields, stockSetupDyObjFields);
    }

    /**
     * 将所有策略字段重新按规则填充
     * @param stockSetUpCollection 指定实体
     * @param stockSetUpEntry 数据源
     * @param stockSetupCommonFields 普通字段
     * @param stockSetupDyObjFields 动态对象字段
     */
    private static void addStockSetUpEntryRow(DynamicObjectCollection stockSetUpCollection,
            List<Map<String, Object>> stockSetUpEntry,
            List<String> stockSetupCommonFields,
            List<String> stockSetupDyObjFields) {
        // A null source keeps the plan's stock-range rows; any other source replaces them all.
        if (stockSetUpEntry == null) {
            return;
        }
        stockSetUpCollection.clear();

        for (Map<String, Object> entry : stockSetUpEntry) {
            DynamicObject addNew = stockSetUpCollection.addNew();
            // Each rebuilt row gets a fresh id from ID.genLongId, so old row ids are not kept.
            addNew.set(OBJID, ID.genLongId());
            for (String field : stockSetupCommonFields) {
                addNew.set(field, entry.get(field));
            }
            for (String field : stockSetupDyObjFields) {
                Object objId = entry.get(field);
                // The reference value is written as found, with no lookup: a Long id, or the
                // loaded object if setOrgValues already ran over this same map.
                addNew.set(field, objId);
            }
        }

    }

    /**
     * 按id收集供应组织行参数
     * @param params 全部入参
     */
    public static Map<Long, Map<String, Object>> getInvstrategyParams(Map<String, Object> params) {
        logger.warn("getInvstrategyParams + " + params);

        if (params == null){
            return null;
        }
        Object invstrategy = params.get(ORGENTRYENTITY);
        logger.warn("invstrategy = " + invstrategy);
        if (!(invstrategy instanceof List)) {
            return null;
        }

        List<Map<String, Object>> invstrategyList = (List<Map<String, Object>>) invstrategy;
        logger.warn("invstrategyList = " + invstrategyList);
        // Keys are the org rows' Long ids; rows without one are dropped, and a repeated id keeps
        // the later row. The method returns null rather than an empty map when params is null or
        // orgentryentity is not a List.
        Map<Long, Map<String, Object>> returnMap = new HashMap<>(invstrategyList.size());
        for (Map<String, Object> map : invstrategyList) {
            Object idObj = map.get(OBJID);
            if (!(idObj  instanceof Long)) {
                continue;
            }
            returnMap.put(((Long) idObj), map);
        }
        logger.warn("returnMap = " + returnMap);
        return returnMap;
    }

    /**
     * 按最新数据更新资源相关的子节点
     * @param stockTypeCollection 资源行
     * @param stockTypeEntry 设置信息
     * @param ismrp 参与/不参与标识
     * @param stockType 当前资源行库存类型
     */
    private static void setEntryIsmrp(DynamicObjectCollection stockTypeCollection, List<Map<String, Object>> stockTypeEntry, String ismrp, String stockType) {
        // Sets each plan row's flag to whether its referenced id appears in the incoming list, so
        // rows that are not listed are switched off. Example: rows referencing ids 10, 20 and 30
        // with incoming [{stocktype:20}] end up false, true, false. Rows with no referenced object
        // are left unchanged, a null list changes nothing, and an empty list clears every flag.
        if (stockTypeEntry == null) {
            return;
        }
        // 取出库存类型id
        Set<Long> ids = getKeyIds(stockTypeEntry, stockType);
        // 更新库存状态
        for (DynamicObject entry : stockTypeCollection) {
            DynamicObject stockTypeObj = entry.getDynamicObject(stockType);
            if (stockTypeObj == null) {
                continue;
            }
            long id = stockTypeObj.getLong(OBJID);
            if (ids.contains(id)) {
                entry.set(ismrp, true);
            } else {
                entry.set(ismrp, false);
            }
        }
    }

    /**
     * Collects the Long values stored under one key, with the set presized to the list length;
     * values of other types are skipped.
     */
    private static Set<Long> getKeyIds(List<Map<String, Object>> stockTypeEntry, String stockType) {
        Set<Long> idsSet = new HashSet<>(stockTypeEntry.size());
        for (Map<String, Object> map : stockTypeEntry) {
            Object idObj = map.get(stockType);
            if (!(idObj  instanceof Long)) {
                continue;
            }
            idsSet.add((Long) idObj);
        }
        return idsSet;
    }
}
