package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.ZipMemGrid;
import kd.mmc.mrp.utils.ConsistentUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class RequirementDataTable extends AbstractResModelDataTable implements Serializable {

    private static final Log logger = LogFactory.getLog(RequirementDataTable.class);

    private static final long serialVersionUID = 1L;

    private StringBuilder buffer = new StringBuilder();

    private int llc = 0;

    private HashMap<String, SafeInvRequire> latestSafeInvRequires = new HashMap<>();

    private List<Object[]> safeInvs;

    public Map<String, Set<String>> getBill2billEntrys() {
        return bill2billEntrys;
    }

    public RequirementDataTable(CalEnv runParam, Set<String> indexCols) {
        super(runParam, indexCols);
        this.filterKeyName = MultiThreadCacheKey.KEY_REQUIRE_FILTER;
        // 增加关联字段
        index.put(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), new ColumnDatas());

        // 使用内存压缩版存储
        boolean isEnable = (Boolean) runParam.getCfgValue(EnvCfgItem.ENABLE_REQUIRE_COMPRESS_STORAGE);
        if (isEnable) {
            this.srcDatas = new GridData("MEM-ROW-COMPRESS", (IMRPEnvProvider) runParam);
        }
    }

    public void setLLC(int llc) {
        this.llc = llc;
    }

    @Override
    public String getLogo(Object[] row) {

        Object value = row[getColIdx().get(DefaultField.RequireField.BILLNUMBER.getName())];
        Object seq = row[getColIdx().get(DefaultField.RequireField.BILLENTRYSEQ.getName())];
        Object material = row[getColIdx().get(DefaultField.RequireField.MATERIAL.getName())];

        String name = value == null ? null
                : String.format(
                ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "RequirementDataTable_0",
                        "mmc-mrp-mservice"), value.toString(), seq == null ? 0 : seq);

        if (name == null) {
            value = row[getColIdx().get(DefaultField.RequireField.BILLID.getName())];
            name = value == null ? null
                    : String.format(ResManager.loadKDString("单据ID(%s)-", "RequirementDataTable_1",
                    "mmc-mrp-mservice"), value.toString());
        }

        if (material != null) {
            MtPlanInfoModel planInfoModel = this.runParam.getService(MtPlanInfoModel.class);
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name = (name == null ? "" : name) + String.format(ResManager.loadKDString("物料编码(%s)-", "RequirementDataTable_2",
                    "mmc-mrp-mservice"), number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.RequireField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    @Override
    protected void afterFillRow(final Object[] row, String modelId, String resDataName,
                                String resDataId) {
        this.afterFillRowImpl(row, modelId, resDataName, resDataId);
    }

    public void afterFillRowImpl(final Object[] row, String modelId, String resDataName,
                                 String resDataId) {

        row[getColIdx().get(DefaultField.RequireField.__REAL_QUATA__.getName())] = BigDecimal.ZERO;
        row[getColIdx().get(DefaultField.RequireField.__SUPPLY_QTY__.getName())] = BigDecimal.ZERO;
        row[getColIdx().get(DefaultField.RequireField.__INV_PO_QTY__.getName())] = BigDecimal.ZERO;

        if (row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] == null) {
            row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        }

        if (row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] == null) {
            row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        }

        if (row[getColIdx().get(DefaultField.RequireField.__PRIORITY_LEVEL__.getName())] == null) {
            row[getColIdx().get(DefaultField.RequireField.__PRIORITY_LEVEL__.getName())] = 0;
        }

        // 设置默认的动态实体标识
        if (StringUtils.isNotBlank(modelId)) {
            row[getColIdx().get(DefaultField.RequireField.BILL_ENTITY.getName())] = modelId;
        }

        // 原始需求日期
        row[getColIdx().get(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName())] =
                row[getColIdx().get(DefaultField.RequireField.DATE.getName())];

        Integer idx = getColIdx().get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String product = String.valueOf(row[idx]);

        PlanModel planModel = this.runParam.getService(PlanModel.class);

        // 需求数量
        row[getColIdx().get(DefaultField.RequireField.QTY.getName())] =
                MRPUtil.toBigDecimal(
                        row[getColIdx().get(DefaultField.RequireField.QTY.getName())]);

        // 默认配置单
        if (row[getColIdx().get(DefaultField.RequireField.CONFIGUREDCODE.getName())] == null) {
            row[getColIdx().get(DefaultField.RequireField.CONFIGUREDCODE.getName())] = 0L;
        }

        // 默认跟踪号
        if (row[getColIdx().get(DefaultField.RequireField.TRACKNUMBER.getName())] == null) {
            row[getColIdx().get(DefaultField.RequireField.TRACKNUMBER.getName())] = 0L;
        }

        // default inv is track match
        row[getColIdx().get(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName())] =
                Boolean.TRUE;

        this.buildReuireSourceNumber(row);

        // 设置一致性供应上报
        this.updateConsistSuppliers(row);
    }

    private void updateConsistSuppliers(Object[] row) {

        String consistsuppliers = null;

        if (runParam instanceof IMRPEnvProvider) {

            Set<String> dimFieldCol = (Set<String>) ((IMRPEnvProvider) runParam).getLocalParams(
                    LocalParamField.CONSIST_RECORD_KEYS.name());

            if (dimFieldCol != null) {

                StringBuilder valueBuilder = new StringBuilder();

                for (String consistKey : dimFieldCol) {

                    String[] dims = consistKey.split(",");

                    valueBuilder.setLength(0);

                    Object v;

                    for (String dim : dims) {
                        v = row[getColIdx().get(dim)];
                        ConsistentUtil.appendValueBySign(valueBuilder, "\u0001", v);
                    }

                    List<Long> suppliers = this.getConsistSuppliersByKAndV(consistKey.hashCode(),
                            valueBuilder.toString().hashCode());

                    if (suppliers != null) {

                        valueBuilder.setLength(0);

                        for (Long supplier : suppliers) {
                            ConsistentUtil.appendValueBySign(valueBuilder, ",", supplier);
                        }

                        consistsuppliers = valueBuilder.toString();
                    }
                }
            }

        }

        Integer idx = getColIdx().get(DefaultField.RequireField.CONSISTSUPPLIERS.getName());

        if (idx != null) {
            row[idx] = consistsuppliers;
        }
    }

    private List<Long> getConsistSuppliersByKAndV(Integer key, Integer value) {

        Map<Integer, List<Long>> vAndSuppliers = this.k2vAndSupplier.computeIfAbsent(key,
                k -> new HashMap<>(16));

        if (!vAndSuppliers.containsKey(value)) {
            String cacheValue = MRPCacheManager.getInst().getSubData(this.runParam,
                    "consist_record_prefix_" + key,
                    MRPRuntimeConsts.getConsistentRecordValue(this.runParam.getMRPContextId(),
                            value));

            List<Long> suppliers = null;
            if (cacheValue != null) {
                suppliers = new ArrayList<>(JSON.parseArray(cacheValue, Long.class));
            }

            vAndSuppliers.put(value, suppliers);
        }

        return vAndSuppliers.get(value);
    }

    @Override
    protected Object[][] splitRow(Object[] row) {
        return super.splitRow(row);
    }

    @Override
    public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId,
                              String resDataId, String resDataName, String modelName) {

        RunLogModel runLogModel = this.runParam.getService(RunLogModel.class);
        PlanModel planModel = this.runParam.getService(PlanModel.class);

        String jsonStr = MRPCacheManager.getInst().getSubData(runParam,
                "selectbills",
                MRPRuntimeConsts.getSelectBillDataKey(runParam.getMRPContextId(), resDataId));

        if (jsonStr != null) {
            List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
            list.forEach(obj -> {
                String key = String.valueOf(obj[0]) + "\u0001" + String.valueOf(obj[1]);
                if (!obj[3].equals(0)) {
                    if (obj[3] instanceof Integer) {
                        this.selectDatas.put(key, (long) (Integer) obj[3]);
                    } else {
                        this.selectDatas.put(key, (Long) obj[3]);
                    }
                }
            });
        }

        StringBuilder ret = super.fill(cols, rows, modelId, resDataId, resDataName, modelName);

        if (safeInvs == null) {
            return ret;
        }

        // 检查安全库存虚拟需求
        if ("1".equals(this.runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-safeInvs-require-fill, size: %s", safeInvs.size()));
        }

        for (Object[] rowData : safeInvs) {

            if ("1".equals(this.runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("mrprunner-safeInvs-data: %s",
                        new RequireRowData(this.srcDatas, 0, colIdx, rowData)));
            }

            Integer idx = getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName());
            Object val = rowData[idx];
            String supplyStorageOrgUnitID = String.valueOf(val);
            idx = getColIdx().get(DefaultField.RequireField.DATE.getName());
            Date requireDate = MRPUtil.normalize(new Date((Long) rowData[idx]));
            idx = getColIdx().get(DefaultField.RequireField.INVALIDDATE.getName());
            Date invalidDate = rowData[idx] == null ? runLogModel.getPlanDate()
                    : MRPUtil.normalize(new Date((Long) rowData[idx]));

            this.checkStorageRequire(requireDate, invalidDate, supplyStorageOrgUnitID, rowData);
        }

        if (planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG) {
            // 直接记录异常
            for (Object[] rowData : safeInvs) {
                this.fill(new RowData(srcDatas, colIdx, rowData, -1, ResType.REQUIRE));
                afterFillRow(rowData, modelId, resDataName, resDataId);
            }
        } else {
            // 每个供应组织只取离计划日期最近的安全库存需求
            for (SafeInvRequire sr : latestSafeInvRequires.values()) {
                this.fill(new RowData(srcDatas, colIdx, sr.rowData, -1, ResType.REQUIRE));
                afterFillRow(sr.rowData, modelId, resDataName, resDataId);
            }
        }

        // 释放变量
        latestSafeInvRequires.clear();

        safeInvs.clear();
        safeInvs = null;

        return ret;
    }

    // 物料->单据ID->数量比例
    private Map<String, Map<Long, BigDecimal>> mid2billQtyRatio = new HashMap<>(2);

    private Map<String, Long> selectDatas = new HashMap<>();

    private Map<String, Set<String>> bill2billEntrys = new HashMap<>(2);

    private Map<Integer, Map<Integer, List<Long>>> k2vAndSupplier = new HashMap<>(2);

    private Map<Long, BigDecimal> getSelectPlanBillQtyRatioMap(String product) {

        return mid2billQtyRatio.computeIfAbsent(product, s -> {
            String cacheValue = MRPCacheManager.getInst().getData(this.runParam,
                    MRPRuntimeConsts.getDependSupplyKey(this.runParam.getMRPContextId(), product));

            return cacheValue != null ? JSON.parseObject(cacheValue,
                    new TypeReference<Map<Long, BigDecimal>>() {
                    }) : new HashMap<>(0);
        });
    }

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId,
                                  String resDataId) {
        return isValidDateImpl(runParam, rowData, modelId, resDataId);
    }

    public boolean isValidDateImpl(CalEnv runParam, Object[] rowData, String modelId,
                                   String resDataId) {

        PlanModel planModel = runParam.getService(PlanModel.class);
        RunLogModel runLogModel = runParam.getService(RunLogModel.class);
        CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
        RequireDataModel requireDataModel = runParam.getService(RequireDataModel.class);

        if (MRPUtil.isRemoveHisBill(runParam,
                MRPUtil.convert(rowData[getColIdx().get(DefaultField.RequireField.BILLID.getName())],
                        0L), modelId, this.llc)) {
            return false;
        }

        Integer isDependIdx =
                getColIdx().get(DefaultField.RequireField.ISDEPENDENT.getName());
        boolean isToDependRequire = MRPUtil.convert(rowData[isDependIdx], Boolean.FALSE);
        if (cacheDatas.isSelectBillPlan() && isToDependRequire
                && StringUtils.isNotBlank(resDataId)) {

            Set<String> dependDataSourceIds = cacheDatas.getDependDataSourceIds();
            if (dependDataSourceIds.contains(resDataId)) {

                Integer productIdx =
                        getColIdx().get(DefaultField.RequireField.PRODUCT.getName());

                boolean isRemove = true;
                if (productIdx != null) {
                    String product = String.valueOf(rowData[productIdx]);
                    Map<Long, BigDecimal> billQtyRatioMap = getSelectPlanBillQtyRatioMap(product);
                    if (billQtyRatioMap != null && !billQtyRatioMap.isEmpty()) {
                        // 判断需求是否在所选需求中
                        Long supplybillid = MRPUtil.convert(
                                rowData[getColIdx()
                                        .get(DefaultField.RequireField.SUPPLYBILLID.getName())],
                                0L);
                        BigDecimal billRatio = billQtyRatioMap.get(supplybillid);
                        if (billRatio != null) {
                            isRemove = false;
                            // 需要修改数量比例
                            BigDecimal qty =
                                    MRPUtil.convert(
                                            rowData[getColIdx()
                                                    .get(DefaultField.RequireField.QTY.getName())],
                                            BigDecimal.ZERO);

                            rowData[getColIdx()
                                    .get(DefaultField.RequireField.QTY.getName())] = MRPUtil
                                    .multiply(qty, billRatio);
                        }
                    }
                }

                Long id = MRPUtil.convert(
                        rowData[getColIdx().get(DefaultField.RequireField.BILLID.getName())], 0L);
                Long entryId = MRPUtil.convert(
                        rowData[getColIdx().get(DefaultField.RequireField.BILLENTRYID.getName())],
                        0L);

                if (isRemove && !cacheDatas.isSelectBillRequire(resDataId, id, entryId)) {
                    return false;
                }

            } else {
                // 非依赖数据源时置为否
                rowData[isDependIdx] = 0;
            }
        }

        Long planscope = runLogModel.getRunLogPlanScope();

        if ("1".equals(this.runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-safeInvs-require-init, rowdata: %s",
                    new RequireRowData(this.srcDatas, 0, colIdx, rowData)));
        }

        Integer idx = getColIdx().get(DefaultField.RequireField.DATE.getName());
        Date requireDate = MRPUtil.normalize(new Date(
                MRPUtil.convert(rowData[idx], 0L)));
        rowData[idx] = requireDate.getTime();

        if (rowData[getColIdx().get(DefaultField.RequireField.TOP_REQUIRE_DATE.getName())] == null) {
            rowData[getColIdx()
                    .get(DefaultField.RequireField.TOP_REQUIRE_DATE.getName())] =
                    requireDate.getTime();
        }

        idx = getColIdx().get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String productStorageOrgUnitID = String.valueOf(rowData[idx]);

        idx = getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        Object val = rowData[idx];
        String supplyStorageOrgUnitID = String.valueOf(val);
        if (DynamicObjDataUtil.isNullStringOr0Long(supplyStorageOrgUnitID)) {
            if (!planModel.getRequirorgs().contains(productStorageOrgUnitID)) {

                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_83.getCode();
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        "- " + ExceptionInfo.CODE_83.getName();

                return planModel
                        .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            } else {
                supplyStorageOrgUnitID = productStorageOrgUnitID;
            }
        } else if (!planModel.getRequirorgs().contains(supplyStorageOrgUnitID)) {

            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                    ExceptionInfo.CODE_83.getCode();
            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                    "- " + ExceptionInfo.CODE_83.getName();

            return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        MRPWorkCalendarManager manager = runParam.dateManager();
        OrgBasedCalendarModel sOcm =
                manager.get(supplyStorageOrgUnitID, productStorageOrgUnitID);
        int dayseq = sOcm.getWorkDaySeq(requireDate);
        Date startDate = manager
                .getBeginDateRequire(supplyStorageOrgUnitID, productStorageOrgUnitID);
        Date endDate = manager.getEndDateOutLook(supplyStorageOrgUnitID, productStorageOrgUnitID);

        int startseq = sOcm.getWorkDaySeq(startDate);
        int endseq = sOcm.getWorkDaySeq(endDate);
        boolean ret = startseq <= dayseq && endseq >= dayseq;

        if (!ret) {
            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                    ExceptionInfo.CODE_84.getCode();
            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                    "- " + ExceptionInfo.CODE_84.getName();
            return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        } else {
            // 结束日期
            Integer planOutLook = planModel.getPlanOutLook();
            if (dayseq > manager.getPlanDatePeriod(supplyStorageOrgUnitID,
                    productStorageOrgUnitID) + planOutLook) {
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_84.getCode();
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        "- " + ExceptionInfo.CODE_84.getName();
                return planModel.getOORDataResolveStrategy()
                        == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }
        }

        // 计算安全库存
        if (MRPUtil.convert(
                rowData[getColIdx().get(DefaultField.RequireField.ISSTOCK.getName())],
                Boolean.FALSE)) {

            boolean issafestock =
                    (Boolean) planModel.getPlanDataByParam("issafestock", true);

            if (!issafestock) {
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_122.getCode();
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        "- " + ExceptionInfo.CODE_122.getName();
                return planModel
                        .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            } else {

                // 允许虚拟需求直接转供应，设定为需求有效
                if ("REQUIRE_ADJUST".equals(
                        this.runParam.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
                    return true;
                }
            }

            if (this.safeInvs == null) {
                this.safeInvs = new ArrayList<>();
            }

            safeInvs.add(rowData);

            // 返回false，计算安全库存
            return false;
        }

        if (!this.selectDatas.isEmpty()) {

            Integer billIdIdx = getColIdx().get(DefaultField.RequireField.BILLID.getName());
            Integer billEntryIdIdx =
                    getColIdx().get(DefaultField.RequireField.BILLENTRYID.getName());
            String id = MRPUtil.convert(rowData[billIdIdx], "0");
            String entryId = MRPUtil.convert(rowData[billEntryIdIdx], "0");

            // 定案数据
            idx = getColIdx().get(DefaultField.RequireField.DATE.getName());
            if (this.selectDatas.containsKey(id + "\u0001" + entryId)) {
                rowData[idx] = this.selectDatas.get(id + "\u0001" + entryId);
            }
        }

        // 未处于当前计划范围，记录异常
        SupplyStruct ss =
                planModel.getPriorityRelations().get(supplyStorageOrgUnitID);
        if (planscope > 0 && ss != null && !planscope.equals(ss.getPlanScope())) {
            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                    ExceptionInfo.CODE_83.getCode();
            rowData[getColIdx().get(
                    DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                    ExceptionInfo.CODE_83.getName();
            return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        Long materialId = MRPUtil.convert(
                rowData[getColIdx().get(DefaultField.RequireField.MATERIAL.getName())], 0L);
        Long dataOrg = MRPUtil.convert(rowData[getColIdx()
                .get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())], 0L);
        Long supplyOrg = MRPUtil.convert(
                rowData[getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName())], 0L);

        if (supplyOrg > 0 && !supplyOrg.equals(dataOrg)) {
            dataOrg = supplyOrg;
        }

        String exp = MRPUtil.convert(
                rowData[getColIdx().get(DefaultField.RequireField.EXCEPTIONNUMBER.getName())], "");
        if (cacheDatas.isSelectMaterialPlan4PlanScope() && !MRPUtil.hasException(exp)) {
            Set<String> cacheValue = cacheDatas.getSelectMaterialPlanScope(this.runParam,
                    dataOrg.toString(), materialId.toString());

            if (cacheValue == null) {
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_83.getCode();
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        ExceptionInfo.CODE_83.getName();
                return planModel
                        .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }
        }

        if (requireDataModel.isIs_single_calc()) {
            idx = getColIdx()
                    .get(DefaultField.RequireField.__IS_EXPANDABLE__.getName());
            rowData[idx] = false;
        }

        if (cacheDatas.isSelectBillPlan() && !MRPUtil.convert(
                rowData[getColIdx()
                        .get(DefaultField.RequireField.__ISDEPENDENT__.getName())],
                Boolean.FALSE)) {

            // 记录所选单据的分录
            Long billId =
                    MRPUtil.convert(rowData[getColIdx()
                            .get(DefaultField.RequireField.BILLID.getName())], 0L);
            Long billEntryId =
                    MRPUtil.convert(
                            rowData[getColIdx()
                                    .get(DefaultField.RequireField.BILLENTRYID.getName())],
                            0L);
            Set<String> entrys = bill2billEntrys.computeIfAbsent(billId.toString(),
                    k -> new HashSet<>(2));
            if (billEntryId <= 0) {
                entrys.add("");
                entrys.add("0");
            } else {
                entrys.add(billEntryId.toString());
            }
        }

        return true;
    }

    /**
     * 构建原始单据编码 根据单据类型分别构建
     */
    private void buildReuireSourceNumber(Object[] rowData) {

        if (rowData[getColIdx().get(DefaultField.RequireField.__REQUIRE_SOURCE__.getName())] != null) {
            return;
        }

        String rt = String.valueOf(rowData[getColIdx()
                .get(DefaultField.RequireField.REQUIRETYPE.getName())]);
        Long ts =
                (Long) rowData[getColIdx().get(DefaultField.RequireField.DATE.getName())];
        Date date = new Date(ts);

        String dateStr = MRPUtil.createSimpleDateFormat().format(date);

        buffer.setLength(0);

        if ("ORDER".equals(rt)) {
            if (rowData[getColIdx().get(DefaultField.RequireField.BILLNUMBER.getName())] != null) {
                buffer.append(rowData[getColIdx()
                        .get(DefaultField.RequireField.BILLNUMBER.getName())]);
            } else {
                buffer.append(ResManager.loadKDString("未设置", "RequirementDataTable_7", "mmc-mrp-mservice"));
            }
            appendValue(rowData, DefaultField.RequireField.BILLENTRYSEQ, buffer);
        }
        if ("SOP".equals(rt)) {
            buffer.append("SOP");
            appendValue(rowData, DefaultField.RequireField.MATERIALNUMBER, buffer);
        }
        if ("ID".equals(rt)) {
            buffer.append("ID");
            appendValue(rowData, DefaultField.RequireField.MATERIALNUMBER, buffer);
        }
        if ("SS".equals(rt)) {
            buffer.append("SS");
            appendValue(rowData, DefaultField.RequireField.MATERIALNUMBER, buffer);
        }
        if ("OH".equals(rt)) {
            buffer.append("OH");
            appendValue(rowData, DefaultField.RequireField.MATERIALNUMBER, buffer);
        }
        if ("WIP".equals(rt)) {
            buffer.append("WIP");
            appendValue(rowData, DefaultField.RequireField.BILLNUMBER, buffer);
            appendValue(rowData, DefaultField.RequireField.PRODUCTORGNUMBER, buffer);
        }

        if (buffer.length() == 0) {
            buffer.append("DEFAULT");
            appendValue(rowData, DefaultField.RequireField.BILLNUMBER, buffer);
            appendValue(rowData, DefaultField.RequireField.BILLENTRYSEQ, buffer);
            appendValue(rowData, DefaultField.RequireField.MATERIALNUMBER, buffer);
        }

        // 唯一标识
        buffer.append("_");
        buffer.append(dateStr);
        buffer.append("_");
        buffer.append(size());

        rowData[getColIdx()
                .get(DefaultField.RequireField.__REQUIRE_SOURCE__.getName())] =
                buffer.toString();
    }

    private void appendValue(Object[] require, DefaultField.RequireField field,
                             StringBuilder buffer) {
        buffer.append("_");
        if (require[getColIdx().get(field.getName())] != null) {
            buffer.append(require[getColIdx().get(field.getName())]);
        } else {
            buffer.append(ResManager.loadKDString("未设置", "RequirementDataTable_7", "mmc-mrp-mservice"));
        }
    }

    private static class SafeInvRequire {

        Object[] rowData;

        int distance;
    }

    @Override
    public Integer size() {
        return super.size();
    }

    @Override
    public RequireRowData fetchRow(int rowIdx) {

        if (this.srcDatas.getDatas() instanceof ZipMemGrid) {
            ZipMemGrid zipMemGrid = (ZipMemGrid) this.srcDatas.getDatas();
            return new RequireRowData(this.srcDatas, rowIdx, getColIdx(),
                    zipMemGrid.innerGet(rowIdx));
        }

        return new RequireRowData(this.srcDatas, rowIdx, getColIdx(),
                getSrcDatas().getDatas().get(rowIdx));
    }

    @Override
    public List<RequireRowData> fetchRow(Collection<Integer> rows) {
        List<RequireRowData> datas = new ArrayList<>(rows.size());
        for (Integer next : rows) {
            datas.add(fetchRow(next));
        }
        return datas;
    }

    /**
     * 临时锁住数据行的编号
     */
    private HashSet<Integer> lockRows = new HashSet<>();

    private int lockPos = 0;

    @Override
    public void clear() {
        super.clear();
        this.latestSafeInvRequires.clear();
        this.lockRows.clear();
        this.lockPos = 0;
        this.mid2billQtyRatio.clear();
        this.k2vAndSupplier.clear();

    }

    @Override
    public Object getValue(String colLabel, int rowIdx) {
        return super.getValue(colLabel, rowIdx);
    }

    @Override
    public synchronized int fill(RowData data) {

        Object[] row = data.getValues();
        int rowIdx = getSrcDatas().getDatas().size();

        for (Map.Entry<String, Integer> entry : getColIdx().entrySet()) {
            if (index.containsKey(entry.getKey())) {
                index.get(entry.getKey())
                        .put((Comparable) row[getColIdx().get(entry.getKey())],
                                rowIdx);
            }
        }

        getSrcDatas().getDatas().add(row);

        return getSrcDatas().getDatas().size() - 1;
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        ColumnDatas col = super.getCol(colLabel);
        col.setRemovedRows(lockRows);
        return col;
    }

    public void lockAll() {

        // 锁定上次锁定位置之后新增的所有行
        for (int i = this.lockPos; i < this.getSrcDatas().getDatas().size(); i++) {
            this.lockRows.add(i);
        }

        this.lockPos = this.getSrcDatas().getDatas().size();
    }

    public void lock(Integer rowIdx) {
        lockRows.add(rowIdx);
    }

    /**
     * 判断当前需求索引行是否锁定
     */
    public boolean isLock(Integer rowIdx) {
        if (lockRows.contains(rowIdx)) {
            return true;
        }
        return false;
    }

    /**
     * 当前需求数据是否不存在锁定的记录
     */
    public boolean noLock() {
        return lockRows.isEmpty();
    }

    /**
     * 检查安全库存的有效性，最近的安全库存
     */
    private void checkStorageRequire(final Date requireDate, final Date invalidDate,
                                     String supplyStorageOrgUnitID, Object[] rowData) {

        RunLogModel runLogModel = this.runParam.getService(RunLogModel.class);

        SafeInvRequire sr = this.latestSafeInvRequires.get(supplyStorageOrgUnitID);

        if (sr == null) {

            sr = new SafeInvRequire();
            sr.rowData = rowData;

            // 距离当前计划时间越近越好
            if (requireDate.compareTo(runLogModel.getPlanDate()) <= 0
                    && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0) {
                sr.distance = 0;
            } else {
                sr.distance = Math.abs(
                        (int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime())
                                / 86400000L));
            }

            this.latestSafeInvRequires.put(supplyStorageOrgUnitID, sr);

        } else {

            int distance = -1;
            if (requireDate.compareTo(runLogModel.getPlanDate()) <= 0
                    && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0) {
                distance = 0;
            } else {
                distance = Math.abs(
                        (int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime())
                                / 86400000L));
            }

            // 需求日期需要双向判断，离安全库存越近越好
            if (sr.distance > distance) {
                // 存在更优的安全库存
                sr.rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_123.getCode();
                sr.rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        ExceptionInfo.CODE_123.getName();

                sr.rowData = rowData;
                sr.distance = distance;

            } else {
                // 需求记录异常，但不参与计算
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName())] =
                        ExceptionInfo.CODE_123.getCode();
                rowData[getColIdx().get(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName())] =
                        ExceptionInfo.CODE_123.getName();
            }
        }
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {

        // 辅助属性默认值
        this.setDefDlexmetric(rowData,
                DefaultField.RequireField.FLEXMETRICID.getName(),
                DefaultField.RequireField.FLEXMETRICVALUE.getName(),
                DefaultField.RequireField.ISDEPENTREQ.getName());

        return super.setDefaultData(rowData);
    }

}
