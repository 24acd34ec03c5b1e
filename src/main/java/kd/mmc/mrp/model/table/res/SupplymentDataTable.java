/*
 * Holds the supply rows of an MRP run in a column-indexed grid and manages them from load to
 * allocation. Rows are screened by isValidDate, normalised by setDefaultData and afterFillRowImpl,
 * read through fetchRow, ordered by sortByPriority or sortSupplyByReserve, cut by split when only
 * part of a quantity is used, and marked occupied by lock and unlock. A second group of maps links
 * requirement rows to supply columns through "billId-entryId" keys that initReserveMapping builds
 * from reservation records. splitSupplyByReserveMapping then carves reserved pieces off supply
 * rows, and sortSupplyByReserve moves those pieces to the front for the requirement that owns
 * them. The mapping must be built before sortSupplyByReserve runs, and refreshReserveMapping or
 * clearReserveDataCache reset it.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.ZipMemGrid;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 供给数据模型
 */
public class SupplymentDataTable extends AbstractResModelDataTable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Value handed to MRPUtil.isRemoveHisBill in both isValidDate and initReserveMapping when
     * historical bills are filtered. It stays 0 unless setLLC is called, so set it before rows are
     * loaded or the reservation mapping is built.
     */
    private int llc = 0;

    /**
     * Does no setup of its own. Only the field initializers declared in this class run, so
     * runParam and filterKeyName are not set here.
     */
    public SupplymentDataTable() {

    }

    public SupplymentDataTable(CalEnv runParam, Set<String> indexCols) {
        super(runParam, indexCols);
        // Selects the supply-side multi-thread cache key, so filtering in the superclass uses
        // supply entries rather than requirement entries.
        this.filterKeyName = MultiThreadCacheKey.KEY_SUPPLY_FILTER;
        // The config value is unboxed straight to boolean, so ENABLE_SUPPLY_COMPRESS_STORAGE must
        // resolve to a Boolean. When it is true, the srcDatas prepared by the superclass is
        // replaced with a compressed-row GridData, and fetchRow(int) checks for a ZipMemGrid
        // backing store to read those rows.
        boolean isEnable = (Boolean)runParam.getCfgValue(EnvCfgItem.ENABLE_SUPPLY_COMPRESS_STORAGE);
        if (isEnable) {// 使用压缩存储
            this.srcDatas = new GridData("MEM-ROW-COMPRESS", (IMRPEnvProvider)runParam);
        }
    }

    public void setLLC(int llc) {
        this.llc = llc;
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        int idx = getColIdx().get(SupplyField.ISSTORAGEDATA.getName());
        // A row counts as stock only when ISSTORAGEDATA converts to 1, and a null flag converts to
        // 0 (non-stock). Stock rows get their date overwritten with the run log's plan date, so
        // inventory is treated as available on the run day.
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            rowData[getColIdx().get(SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
        }
        // 设置默认柔性件
        setDefDlexmetric(rowData, SupplyField.FLEXMETRICID.getName(), SupplyField.FLEXMETRICVALUE.getName(), null);

        // The superclass defaults run last, after the stock date and the flex metric have been
        // filled in.
        return super.setDefaultData(rowData);
    }

    @Override
    public String getLogo(Object[] row) {
        // Builds a readable label for a supply row from bill number and entry sequence; a null
        // sequence prints as 0. If there is no bill number, a label is built from BILLID instead.
        // When the material is set, its number is appended.
        Object value = row[getColIdx().get(SupplyField.BILLNUMBER.getName())];
        Object seq = row[getColIdx().get(SupplyField.BILLENTRYSEQ.getName())];
        Object material = row[getColIdx().get(SupplyField.MATERIAL.getName())];

        String name = value == null ? null
            : String.format(ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "SupplymentDataTable_0", "", new Object[0]),
                value.toString(), seq == null? 0 : seq);
        if (name == null) {
            value = row[getColIdx().get(SupplyField.BILLID.getName())];
            name = value == null ? null : String.format(ResManager.loadKDString("", "SupplymentDataTable_1", "", new Object[0]), value.toString());
        }
        if (material != null) {
            MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
            // 0 -mNumber, 1-mname
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            // Only the first element of the material data is used in the label.
            String number = mData[0];
            name += String.format(ResManager.loadKDString("", 
                    "SupplymentDataTable_2", "", new Object[0]),
                    number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        // Names without a SupplyField alias pass through unchanged, so callers can treat every
        // column name the same way.
        String alias = SupplyField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
        // Delegates so that the same post-fill steps can also be invoked directly through the
        // public afterFillRowImpl.
        afterFillRowImpl(row, modelId, resDataName, resDataId);
    }

    /**
     * Stamps derived columns onto a freshly filled row. BILL_ENTITY is written only when modelId
     * is non-blank, so a value already in the row is kept otherwise. QTY is converted to
     * BigDecimal before it is copied into the internal source-quantity column.
     */
    public void afterFillRowImpl(Object[] row, String modelId, String resDataName, String resDataId) {
        PlanModel planModel = runParam.getService(PlanModel.class);
        row[getColIdx().get(CommonField.__MODEL_ID__.name())] = resDataId;
        row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = resDataName;
        if (StringUtils.isNotBlank(modelId)) {
            row[getColIdx().get(SupplyField.BILL_ENTITY.getName())] = modelId;
        }
        // 先忽略没有取到值的情况，以后再考虑补齐数据
        Integer pidx = planModel.getSupplyPrioritys(resDataId);
        // pidx may be null; it is stored as is, and sortByPriority later reads this priority
        // column through ResDataModelCollection.
        row[getColIdx().get(SupplyField.__PRIORITY_LEVEL__.getName())] = pidx;
        // Every newly filled row starts unoccupied. lock sets the flag, and fetchRow(Collection)
        // hides rows that carry it.
        row[getColIdx().get(SupplyField.__IS_OCCUPIED__.getName())] = false;

        // 是否是中转
        Integer idx = getColIdx().get(SupplyField.SUPPLYORGUNIT.getName());
        // String.valueOf turns a missing org into the text "null", which is then passed to
        // isOnWayTransfer.
        String supplyOrgId = String.valueOf(row[idx]);
        row[getColIdx().get(SupplyField.__ISCENTERTRANS__.getName())] = planModel.isOnWayTransfer(supplyOrgId);

        // 统一结果的数量类型为 decimal
        row[getColIdx().get(SupplyField.QTY.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(SupplyField.QTY.getName())]);
        // A missing track number becomes 0L so later comparisons on this column see a Long instead
        // of null.
        if (row[getColIdx().get(SupplyField.TRACKNUMBER.getName())] == null) {
            row[getColIdx().get(SupplyField.TRACKNUMBER.getName())] = 0L;
        }
        row[getColIdx().get(SupplyField.INV_IS_TRACK_MATCH.getName())] = true;
        // Copied after QTY has been converted, so this column keeps the loaded BigDecimal quantity
        // even though split later rewrites QTY but never this column.
        row[getColIdx().get(SupplyField.__INTERNALE_SRC_QTY__.getName())] =
            row[getColIdx().get(SupplyField.QTY.getName())];
    }

    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        // By default, occupied rows are left out of the result.
        return fetchRow(rows, false);
    }

    /**
     * Returns null for a null collection and keeps the input order otherwise. Each index is
     * fetched through fetchRow(int); rows whose occupied flag converts to true are skipped unless
     * isIgnoreOccupation is set. Example: for rows [3, 5, 7] with row 5 locked, the result is the
     * rows for 3 and 7.
     */
    public List<RowData> fetchRow(Collection<Integer> rows, boolean isIgnoreOccupation) {
        if (rows == null) {
            return null;
        }
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Iterator<Integer> iterator = rows.iterator(); iterator.hasNext();) {
            Integer next = iterator.next();
            RowData data = this.fetchRow(next);
            if (!isIgnoreOccupation
                && MRPUtil.convert(data.get(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)) {
                continue;
            }
            datas.add(data);
        }

        return datas;
    }

    /**
     * 将供给数据排序
     * 
     * @param productOrgUnitID
     * @param rows
     * @param requiretypeId
     * @return
     */
    public List<Integer> sortByPriority(String productOrgUnitID, List<Integer> rows,
        String requiretypeId) {
        // Ordering is done entirely by the ResDataModelCollection service. This table is passed in
        // so the service can read row values, and the result is a list of row indices.
        ResDataModelCollection res = runParam.getService(ResDataModelCollection.class);
        return res.sortByPriority(this, productOrgUnitID, rows, requiretypeId);
    }

    /**
     * 被占用的行
     */
    private IntBitSet removedRows = BitSetFactory.createIntBitSet();

    /**
     * 需求对应的供给被占用，则不再被其他的需求所使用
     * 
     * @param rows
     * @param requireIdx 占用供给的需求行
     */
    public void lock(Collection<Integer> rows, Integer requireIdx) {
        // For every index, writes the occupied flag and the locking requirement's row index
        // straight into the grid and sets its bit in removedRows. The same rows are then handed to
        // the MATERIAL column index's lockRows.
        for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
            Integer idx = iter.next();
            getSrcDatas().getDatas().updateValue(idx,
                getColIdx().get(SupplyField.__IS_OCCUPIED__.name()), true);
            getSrcDatas().getDatas().updateValue(idx,
                getColIdx().get(SupplyField.__REQUIRE_IDX__.name()), requireIdx);
            removedRows.set(idx);
        }
        // 锁定物料索引中的行
        ColumnDatas col = this.index.get(SupplyField.MATERIAL.getName());
        // Copying into a HashSet collapses duplicate indices before they reach the column index.
        col.lockRows(new HashSet<>(rows));
    }

    /**
     * Reverses lock for the given rows: clears the occupied flag and the bit, and unlocks them in
     * the MATERIAL column index. __REQUIRE_IDX__ is left holding the last requirement that locked
     * the row.
     */
    public void unlock(Collection<Integer> rows) {
        for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
            Integer idx = iter.next();
            getSrcDatas().getDatas().updateValue(idx,
                getColIdx().get(SupplyField.__IS_OCCUPIED__.name()), false);
            removedRows.remove(idx);
        }

        ColumnDatas col = this.index.get(SupplyField.MATERIAL.getName());
        col.unLockRows(new HashSet<>(rows));
    }

    /**
     * Argument order is column label, value, then row index. updateValue(label, row, value), used
     * elsewhere in this class, takes the row before the value.
     */
    public void setValue(String colLabel, Object value, Integer idx) {
        getSrcDatas().getDatas().updateValue(idx, getColIdx().get(colLabel), value);
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        // Returns the superclass column unchanged. sortSupplyByReserve uses it to find rows by
        // __RESERVE_REQUIRE_KEY_.
        ColumnDatas col = super.getCol(colLabel);
        return col;
    }

    /**
     * 拆分库存数据
     * 
     * @param src 存数据行
     * @param newQty 新数量
     * @return 拆分后的行
     */
    public RowData split(RowData src, BigDecimal newQty) {
        // runParam is cast to IMRPEnvProvider without a check, so it must implement that interface
        // for this overload to work.
        return split(src, newQty, (IMRPEnvProvider)runParam);
    }

    /**
     * Creates a copy of src holding newQty and leaves src with the remainder, so the total is
     * kept. The copy is not added to the grid here; callers such as splitSupplyByReserveQty must
     * fill it. Example without yield: src QTY 10, newQty 4 gives src QTY and ORIGINQTY 6, and copy
     * QTY and ORIGINQTY 4.
     */
    public RowData split(RowData src, BigDecimal newQty, IMRPEnvProvider ctx) {
        // 新行和原行的差只有数量(注意这个数量并没有相减)
        RowData splitCopy = src.clone();
        splitCopy.update(SupplyField.QTY.getName(), newQty);
        splitCopy.update(SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        // __SPLIT_SRC_ID__ is kept from the source when it is already set. A piece split again
        // from an earlier piece therefore still points at the first row, not at its immediate
        // parent.
        Object srcID = src.getValue(SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getRowIdx();
        }
        splitCopy.update(SupplyField.__SPLIT_SRC_ID__.name(), srcID);

        // 原来行的数量
        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(SupplyField.QTY.getName())).subtract(newQty);

        BigDecimal yieldCal = BigDecimal.ONE;
        // Yield applies only when the row has a YIELD value and the environment has yield enabled;
        // otherwise yieldCal stays at 1.
        if (src.getValue(SupplyField.YIELD.getName()) != null && ctx.isYield()) {
            yieldCal = MRPUtil.toBigDecimal(src.getValue(SupplyField.YIELD.getName()));
        }

        // Only a yield strictly between 0 and 1 recomputes ORIGINQTY through calcYield. A yield of
        // exactly 1, or one that is zero, negative or above 1, takes the else branch, where
        // ORIGINQTY simply equals QTY.
        if (yieldCal.compareTo(BigDecimal.ONE) < 0 && yieldCal.compareTo(BigDecimal.ZERO) > 0) {
            Object unitId = src.getValue(SupplyField.BASEUNIT.getName());
            BigDecimal originQty =
                MRPUtil.calcYield(yieldCal, unitId, qty, ctx, false);
            BigDecimal splitCopyOriginQty =
                MRPUtil.calcYield(yieldCal, unitId, newQty, ctx, false);
            // src QTY is reduced in both branches, and only after the copy has been cloned with
            // the full row, so the copy's other columns reflect the source before the split.
            src.update(SupplyField.QTY.getName(), qty);
            src.update(SupplyField.ORIGINQTY.getName(), originQty);
            splitCopy.update(SupplyField.ORIGINQTY.getName(), splitCopyOriginQty);
        } else {
            src.update(SupplyField.QTY.getName(), qty);
            src.update(SupplyField.ORIGINQTY.getName(), qty);
            splitCopy.update(SupplyField.ORIGINQTY.getName(), newQty);
        }
        return splitCopy;
    }

    @Deprecated
    public RowData[] splitStorage(RowData src, BigDecimal newQty) {
        // Wraps split's copy in a one-element array. An empty array is returned when runParam does
        // not implement IMRPEnvProvider.
        if (runParam instanceof IMRPEnvProvider) {
            return new RowData[] {split(src, newQty, (IMRPEnvProvider)runParam)};
        }
        return new RowData[0];
    }

    private static final Log logger = LogFactory.getLog(SupplymentDataTable.class);

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId,
        String resDataId) {
        // Returns true to keep a row and false to drop it. A rejected row gets an exception code
        // and message, and is still kept when the plan's out-of-range strategy is
        // RECORDEXCEPTIONTAG.
        PlanModel planModel = runParam.getService(PlanModel.class);

        CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
        RequireDataModel requireDataModel = runParam.getService(RequireDataModel.class);

        // 是否是历史单据
        if (MRPUtil.isRemoveHisBill(runParam,
            MRPUtil.convert(rowData[getColIdx().get(SupplyField.BILLID.getName())], 0L), modelId,
            llc)) {
            return false;
        }

        // 物料用于剔除时的日志记录
        Integer idx = getColIdx().get(SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(rowData[idx]);
        idx = getColIdx().get(SupplyField.QTY.getName());
        String materialId = String.valueOf(rowData[getColIdx().get(SupplyField.MATERIAL.getName())]);

        // 供给的基本数量不能小于等于0
        if (BigDecimal.ZERO.compareTo(MRPUtil.convert(rowData[idx], BigDecimal.ZERO)) >= 0) {
            idx = getColIdx().get(SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = ExceptionInfo.CODE_96.getCode();
            idx = getColIdx().get(SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = "-"+ExceptionInfo.CODE_96.getName();
            
            // 是否移除数量为0的供给
            boolean isRemove = 
                    (Boolean)ReplaceUtil.getPlanFiledValueByCfgItem(runParam,
                        EnvCfgItem.REMOVE_ZERO_SUPPLY_FIELDKEY, true);
            
            // Decision for non-positive quantities: with strategy REMOVE and the config item
            // false, the row is kept. In every other case it is kept only when the strategy is
            // RECORDEXCEPTIONTAG, so REMOVE with the default config drops the row.
            if (planModel
                .getOORDataResolveStrategy() == OORBillResolveStrategy.REMOVE && !isRemove) {
                rowData[idx] = "-"+ExceptionInfo.CODE_96.getName();
                return true;
            }

            return planModel
                .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        // 判断是否为库存数据
        idx = getColIdx().get(SupplyField.ISSTORAGEDATA.getName());
        // Stock rows are checked against planModel.getOrgs(), while all other supplies are checked
        // against getRequirorgs().
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            // 将单据日期设置为运行日期
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            // The date is overwritten before the org check, so even a stock row that is then
            // rejected carries the plan date.
            rowData[getColIdx().get(SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();

            if (!planModel.getOrgs().contains(supplyOrgId)) {
                idx = getColIdx().get(SupplyField.__EXCEPTIONNUMBER__.getName());
                rowData[idx] = ExceptionInfo.CODE_85.getCode();
                idx = getColIdx().get(SupplyField.__EXCEPTIONMESSAGE__.getName());
                rowData[idx] = "-"+ExceptionInfo.CODE_85.getName();
                logger.warn(String.format(
                    "ctxid: %s, mrprunner-remove-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
                    runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
                return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }
            // Stock rows in a planned org are kept without any date-window check.
            return true;
        } else {
            if (!planModel.getRequirorgs().contains(supplyOrgId)) {
                idx = getColIdx().get(SupplyField.__EXCEPTIONNUMBER__.getName());
                rowData[idx] = ExceptionInfo.CODE_85.getCode();
                idx = getColIdx().get(SupplyField.__EXCEPTIONMESSAGE__.getName());
                rowData[idx] = "-"+ExceptionInfo.CODE_85.getName();
                logger.warn(String.format(
                    "ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
                    runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
                return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }

            // 供给时间是否在 范围内
            MRPWorkCalendarManager manager = runParam.dateManager();
            idx = getColIdx().get(SupplyField.DATE.getName());
            // A missing date falls back to the current time. The normalized date is written back
            // into the row before the window check, whether or not the row is kept.
            Date supplyDate = MRPUtil.normalize(new Date(
                MRPUtil.convert(rowData[idx], System.currentTimeMillis())));
            
            rowData[idx] = supplyDate.getTime();
            // 供应组织的日历信息
            Date startDate = manager.getBeginDateSupply(supplyOrgId, null);
            Date endDate = manager.getEndDateOutLook(supplyOrgId, null);
            OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, null);
            // The window is compared as work-day sequences in the supply org's calendar, inclusive
            // at both ends. Example: with start seq 10 and end seq 60, a supply at seq 60 is kept,
            // while one at seq 61 is tagged CODE_86.
            int startseq = sOcm.getWorkDaySeq(startDate);
            int endseq = sOcm.getWorkDaySeq(endDate);
            int dayseq = sOcm.getWorkDaySeq(supplyDate);
            boolean ret = startseq <= dayseq && endseq >= dayseq;
            if (!ret) {
                idx = getColIdx().get(SupplyField.__EXCEPTIONNUMBER__.getName());
                rowData[idx] = ExceptionInfo.CODE_86.getCode();
                idx = getColIdx().get(SupplyField.__EXCEPTIONMESSAGE__.getName());
                rowData[idx] = "-"+ExceptionInfo.CODE_86.getName();
                logger.warn(String.format(
                    "ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
                    runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
                return planModel
                    .getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            }
        }
        return true;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        // A compressed grid is read through ZipMemGrid.innerGet, other grids through get. Either
        // way the RowData carries this table's column index, the row number and ResType.SUPPLY.
        if (srcDatas.getDatas() instanceof ZipMemGrid) {
            ZipMemGrid zipMemGrid = (ZipMemGrid)srcDatas.getDatas();
            return new RowData(srcDatas, getColIdx(), zipMemGrid.innerGet(rowIdx), rowIdx, ResType.SUPPLY);
        } else {
            return new RowData(srcDatas, getColIdx(), getSrcDatas().getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);
        }
    }

    @Override
    public void clear() {
        // Resets the occupied-row bit set together with the superclass data. The reservation maps
        // are not touched here; clearReserveDataCache resets those.
        super.clear();
        removedRows = BitSetFactory.createIntBitSet();
    }

    /**
     * 建立预留关系映射相关属性
     */
    /**
     * 需求与行号的映射 key 单据id-分录id， value 行号
     */
    private Map<String, Integer> r2Row = new HashMap<>(16);
    /**
     * 供给与列号的映射 key 单据id-分录id， value 列号
     */
    private Map<String, Integer> s2Col = new HashMap<>(16);
    /**
     * 供给与预留数量的映射关系 key 单据id-分录id， value 预留数量
     */
    private Map<String, ReserveData> s2Reserve = new HashMap<>(16);
    /**
     * 需求与预留数量的映射关系 key 单据id-分录id， value 预留数量
     */
    private Map<String, ReserveData> r2Reserve = new HashMap<>(16);
    /**
     * 需求行和供给列交叉的预留数量(二维映射)
     */
    private Map<String, ReserveData> reserveDatas;
    /**
     * 同一供给单据分录的供给数量合计
     */
    private Map<String, BigDecimal> singleSpSumQty = new HashMap<>(16);
    /**
     * 需求是否已经进行过预留关系计算 若计算过则不再计算
     */
    private Set<String> requireIsCheckReserve = new HashSet<>(2);

    /**
     * 建立需求供给关联映套关系，参与运算的数据必须包含 requireTb的 billid 和 billentryid、supplyTb的 billid billentryid
     * 
     * @param requireTb 需求
     * @param datas 需求供给关联关系集合
     */
    public void initReserveMapping(RequirementDataTable requireTb, List<Object[]> datas) {
        // Builds the reservation maps from reservation records. Requirement keys get dense row
        // numbers and supply keys dense column numbers, in order of first appearance. Quantities
        // are summed per requirement, per supply and per (row, column) pair. Reservations against
        // supplies outside this table are deducted from requirement quantities, and finally supply
        // rows are split so reserved amounts sit in their own rows. With no records it returns at
        // once and leaves every map as it was.
        if (datas.isEmpty()) {
            return;
        }

        // Example of numbering: requirement keys A, A, B map to A→0 and B→1; the duplicate A does
        // not consume a number.
        int row = 0;
        int col = 0;
        // 初始化需求映射
        for (int i = 0; i < requireTb.size().intValue(); i++) {
            Long bill_id = MRPUtil.convert(requireTb.getValue(RequireField.BILLID.getName(), i), 0L);
            Long billentry_id =
                MRPUtil.convert(requireTb.getValue(RequireField.BILLENTRYID.getName(), i), 0L);

            // KDCloudCPSEnv 下采用核心单据的单据id、分录id
            if (runParam instanceof KDCloudCPSEnv) {
                Long coreBillId = MRPUtil
                    .convert(requireTb.getValue(RequireField.COREBILLID.getName(), i), 0L);
                if (coreBillId != 0L) {
                    bill_id = coreBillId;
                    billentry_id = MRPUtil
                        .convert(requireTb.getValue(RequireField.COREBILLENTRYID.getName(), i), 0L);
                }
            }

            // A bill without an entry id is keyed by its bill id twice; for example, bill 100
            // becomes "100-100". The supply side and sortSupplyByReserve use the same rule so the
            // keys match.
            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }

            String key = bill_id.toString() + '-' + billentry_id;
            if (!r2Row.containsKey(key)) {
                r2Row.put(key, row++);
            }
        }

        // 初始化供给映射
        for (int i = 0; i < this.size(); i++) {
            Long bill_id = MRPUtil.convert(this.getValue(SupplyField.BILLID.getName(), i), 0L);
            Long billentry_id =
                MRPUtil.convert(this.getValue(SupplyField.BILLENTRYID.getName(), i), 0L);

            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }

            String key = bill_id.toString() + '-' + billentry_id;
            if (!s2Col.containsKey(key)) {
                s2Col.put(key, col++);
            }

            // Sums quantities over every supply row sharing a key. Example: two rows of the same
            // bill entry with 3 and 5 give 8. split keeps the total per key, so this sum still
            // holds after splitSupplyByReserveMapping.
            BigDecimal qty =
                MRPUtil.convert(this.getValue(SupplyField.QTY.getName(), i), BigDecimal.ZERO);
            qty = singleSpSumQty.getOrDefault(key, BigDecimal.ZERO).add(qty);
            singleSpSumQty.put(key, qty);
        }

        // The requirement count is only a capacity hint; entries are added per matched pair below.
        reserveDatas = new HashMap<>(row);

        // Reservation records use their own column layout. Each record is wrapped as a RowData
        // with row index -1 and ResType.RESERVE, so it is read by column name and does not point
        // at a grid row.
        Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
        Map<String, LinkedHashMap<String, BigDecimal>> reqResSupQtyNotCalc = new HashMap<>(16);
        Set<Integer> useRequireRow = new HashSet<>(16);
        Set<Integer> useSupplyCol = new HashSet<>(16);
        // Maps supply key to requirement key to reserved quantity. It is filled for every record
        // that passes the checks, even when a key has no row in either table, and it drives the
        // splitting at the end.
        Map<String, Map<String, ReserveData>> sup2reqQtyMap = new HashMap<>(datas.size());
        for (Object[] value : datas) {
            RowData rowData = new RowData(this.srcDatas, reserveColIndex, value, -1, ResType.RESERVE);

            String bal_obj = rowData.getString("");
            String bill_obj = rowData.getString("bill_obj");
            Long bill_id = 0L;
            if (rowData.getLong("bill_id") != null) {
                bill_id = rowData.getLong("bill_id");
            }

            Long billentry_id = 0L;
            if (rowData.getLong("billentry_id") != null) {
                billentry_id = rowData.getLong("billentry_id");
            }

            // Here a non-positive entry id falls back to the bill id, while the table-side key
            // building checks only for exactly 0.
            if (billentry_id <= 0L) {
                billentry_id = bill_id;
            }

            Long bal_id = 0L;
            if (rowData.getLong("") != null) {
                bal_id = rowData.getLong("");
            }

            Long bal_entryid = 0L;
            if (rowData.getLong("bal_entryid") != null) {
                bal_entryid = rowData.getLong("bal_entryid");
            }

            if (bal_entryid <= 0L) {
                bal_entryid = bal_id;
            }

            BigDecimal base_qty = rowData.getBigDecimal("base_qty");

            // 是否为历史预留单据
            if (MRPUtil.isRemoveHisBill(runParam, bill_id, bill_obj, llc)
                || MRPUtil.isRemoveHisBill(runParam, bal_id, bal_obj, llc)
                || base_qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // The weak flag travels into ReserveData.addReserveQty, which keeps strong and weak
            // amounts apart; the splitting step reads them back separately through getReserveQty
            // and getWeakReserveQty.
            boolean isweak = rowData.getBoolean("isweak");
            /* 计算需求和供给的预留量 **/
            // 按需求汇总预留数量
            String key = bill_id.toString() + '-' + billentry_id;
            Integer r = r2Row.get(key);
            // Per-requirement totals are kept only for requirement keys present in the requirement
            // table, and per-supply totals below only for supply keys present in this table.
            if (r != null) {
                ReserveData requireR = r2Reserve.computeIfAbsent(key, k -> new ReserveData());
                requireR.addReserveQty(base_qty, isweak);
            }
            // 按供给汇总预留数量
            key = bal_id.toString() + '-' + bal_entryid;
            Integer c = s2Col.get(key);
            if (c != null) {
                ReserveData supplyR = s2Reserve.computeIfAbsent(key, k -> new ReserveData());
                supplyR.addReserveQty(base_qty, isweak);
            }

            // A reservation whose requirement is known but whose supply is not in this table is
            // collected per requirement. The LinkedHashMap keeps record order, which fixes the
            // order in which the later pass takes these amounts.
            if (r != null && c == null) {
                Map<String, BigDecimal> map = reqResSupQtyNotCalc.computeIfAbsent(bill_id.toString() + '-' + billentry_id, k -> new LinkedHashMap<>(4));
                String balKey = String.format("", rowData.get(""), bal_id, bal_entryid);
                BigDecimal notCalcQty = map.getOrDefault(balKey, BigDecimal.ZERO);
                notCalcQty = notCalcQty.add(base_qty);
                map.put(balKey, notCalcQty);
            }

            // 同时指定某需求和供给
            Map<String, ReserveData> reqQtyMap = sup2reqQtyMap.computeIfAbsent(bal_id.toString() + '-' + bal_entryid, k -> new HashMap<>(2));
            ReserveData reqQtyReserveData = reqQtyMap.computeIfAbsent(bill_id.toString() + '-' + billentry_id, k -> new ReserveData());
            reqQtyReserveData.addReserveQty(base_qty, isweak);
            // Only when both sides exist are the row and column marked used and the quantity added
            // under the pair key "row-col"; for example, r=2 and c=5 give "2-5".
            if (r != null && c != null) {
                useRequireRow.add(r);
                useSupplyCol.add(c);
                
                ReserveData reserveData = reserveDatas.computeIfAbsent(String.valueOf(r) + '-'
                        + String.valueOf(c), k -> new ReserveData());
                reserveData.addReserveQty(base_qty, isweak);
            }
        }
        
        // r2Row and s2Col are pruned to keys that take part in at least one matched pair. With no
        // pairs at all, they are replaced by empty maps.
        if (useRequireRow.isEmpty()) {
            r2Row = new HashMap<>(0);
        } else {
            
            r2Row.entrySet().removeIf(entry -> !useRequireRow.contains(entry.getValue()));
        }
        
        if (useSupplyCol.isEmpty()) {
            s2Col = new HashMap<>(0);
        } else {
           
            s2Col.entrySet().removeIf(entry -> !useSupplyCol.contains(entry.getValue()));
        }
        
        // Second pass over requirements: for each requirement that reserved supplies outside this
        // table, that reserved amount is deducted from its quantity, and matching records are
        // added to the environment's reserve cache when the requirement is linked to a reserve
        // bill.
        if (!reqResSupQtyNotCalc.isEmpty()) {
            for (int i = 0; i < requireTb.size().intValue(); i++) {
                Long bill_id = MRPUtil.convert(requireTb.getValue(RequireField.BILLID.getName(), i), 0L);
                Long billentry_id =
                    MRPUtil.convert(requireTb.getValue(RequireField.BILLENTRYID.getName(), i), 0L);

                // KDCloudCPSEnv 下采用核心单据的单据id、分录id
                if (runParam instanceof KDCloudCPSEnv) {
                    Long coreBillId = MRPUtil
                        .convert(requireTb.getValue(RequireField.COREBILLID.getName(), i), 0L);
                    if (coreBillId != 0L) {
                        bill_id = coreBillId;
                        billentry_id = MRPUtil
                            .convert(requireTb.getValue(RequireField.COREBILLENTRYID.getName(), i), 0L);
                    }
                }

                if (billentry_id == 0L) {
                    billentry_id = bill_id;
                }

                String key = bill_id.toString() + '-' + billentry_id;
                // A null map means this requirement has no reservations against supplies outside
                // the table.
                Map<String, BigDecimal> map = reqResSupQtyNotCalc.get(key);
                if (map != null) {
                    Long material = MRPUtil.convert(requireTb.getValue(RequireField.MATERIAL.getName(), i), 0L);
                    String billEntity =
                            MRPUtil.convert(requireTb.getValue(RequireField.BILL_ENTITY.getName(), i), "");
                        String billNo =
                                MRPUtil.convert(requireTb.getValue(RequireField.BILLNUMBER.getName(), i), "");
                        Integer billEntrySeq = MRPUtil.convert(requireTb.getValue(RequireField.BILLENTRYSEQ.getName(), i), 0);
                        String reserve_billno = MRPUtil
                            .convert(requireTb.getValue(RequireField.RESERVE_BILLNO.getName(), i), "");
                        Long reserve_billid =
                            MRPUtil.convert(requireTb.getValue(RequireField.RESERVE_BILLID.getName(), i), 0L);
                        Long reserve_billentryid = MRPUtil
                            .convert(requireTb.getValue(RequireField.RESERVE_BILLENTRYID.getName(), i), 0L);
                        Integer reserve_billentryseq = MRPUtil
                            .convert(requireTb.getValue(RequireField.RESERVE_BILLENTRYSEQ.getName(), i), 0);
                    

                        // 需求是否关联预留单据
                        boolean isGetReserveData =
                                reserve_billno != null && reserve_billid != null && reserve_billid > 0;

                    // runParam must implement IMRPEnvProvider here, since the reserve cache and
                    // the output type are read through it.
                    IMRPEnvProvider ctx = (IMRPEnvProvider)runParam;

                    RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                    String outPutType = requireDataModel.getOutputType();

                    BigDecimal notCalcQty = BigDecimal.ZERO;
                    BigDecimal qty = MRPUtil.convert(requireTb.getValue(RequireField.QTY.getName(), i), BigDecimal.ZERO);

                    // Takes the outside amounts in record order until the requirement quantity is
                    // covered, trimming the last one. Example: qty 10 with entries 6 and 7 takes
                    // 6, then 10-(13-7)=4, leaving the entries at 0 and 3; the loop then stops.
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        BigDecimal noQty = entry.getValue();
                        if (notCalcQty.compareTo(qty) >= 0) {
                            break;
                        }
                        
                        // Entries that are already zero or negative are skipped and do not add to
                        // the total taken.
                        if (noQty.compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        
                        notCalcQty = notCalcQty.add(noQty);
                        if (notCalcQty.compareTo(qty) >= 0) {
                            noQty = qty.subtract(notCalcQty.subtract(noQty));
                            notCalcQty = qty;
                        }
                        
                        //更新预留量
                        entry.setValue(entry.getValue().subtract(noQty));
                        
                        //更新预留单据缓存
                        if (isGetReserveData && noQty.compareTo(BigDecimal.ZERO) > 0) {
                            List<Map<String, Object>> list = ctx.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
                            String[] str = entry.getKey().split("");
                            Map<String, Object> resMap = new HashMap<>(32);
                            resMap.put("ori_bill_obj", billEntity);
                            resMap.put("", billNo);
                            resMap.put("", bill_id);
                            resMap.put("ori_billentry_id", billentry_id);
                            resMap.put("ori_billentry_seq", billEntrySeq);
                            resMap.put("bill_obj", outPutType);
                            resMap.put("r_sale_org",
                                    MRPUtil.convert(requireTb.getValue(RequireField.PRODUCTIONORGUNIT.getName(), i), 0L));
                            resMap.put("bill_no", reserve_billno); 
                            resMap.put("bill_id", reserve_billid);
                            resMap.put("billentry_id", reserve_billentryid);
                            resMap.put("billentry_seq", reserve_billentryseq);
                            resMap.put("s_materiel", material);
                            resMap.put("", str[0]);
                            resMap.put("", MRPUtil.convert(str[1], 0L));
                            resMap.put("bal_entryid", MRPUtil.convert(str[2], 0L));
                            resMap.put("qty", noQty);
                            resMap.put("base_qty", noQty);
                            resMap.put("", noQty);
                            resMap.put("isDependReqReserve", "1");
                            list.add(resMap);
                        }
                    }
                    
                    // When anything was deducted, __MERGE_REQQTY_ keeps the original quantity, QTY
                    // is reduced by the amount taken, and CODE_100 is appended to the existing
                    // exception number and message. Example: qty 10 with 10 taken leaves QTY 0.
                    if (notCalcQty.compareTo(BigDecimal.ZERO) > 0) {
                        requireTb.updateValue(RequireField.__MERGE_REQQTY_.getName(), i, qty);
                        requireTb.updateValue(RequireField.QTY.getName(), i, qty.subtract(notCalcQty));
                        String msg = MRPUtil.appendExceptionMsg(requireTb.getValue(RequireField.EXCEPTIONMESSAGE.getName(), i),
                                ExceptionInfo.CODE_100.getName());
                        String num = MRPUtil.appendExceptionNumber(requireTb.getValue(RequireField.EXCEPTIONNUMBER.getName(), i), ExceptionInfo.CODE_100.getCode());
                        requireTb.updateValue(RequireField.EXCEPTIONNUMBER.getName(), i, num);
                        requireTb.updateValue(RequireField.EXCEPTIONMESSAGE.getName(), i, msg);
                    }
                }
            }
        }
        // Splitting runs after all maps are built, because it appends new rows through fill; the
        // split pieces keep their bill keys, so s2Col still matches them.
        splitSupplyByReserveMapping(sup2reqQtyMap);
    }
    
    /**
     * 
     * 若指定某需求和某库存, 相关库存分量分配给对应的需求, 并进行标注
     */
    private void splitSupplyByReserveMapping(Map<String, Map<String, ReserveData>> sup2reqQtyMap) {
        // Size is captured before the loop, so rows appended by fill during splitting are not
        // visited again. For each supply row, every requirement that reserved its key is served
        // with strong quantity first and then weak. Because the ReserveData amounts are reduced as
        // they are used, later rows with the same key get only what is left. Example: 5 reserved
        // on key K with rows of 3 and 4 tags the whole first row, then splits 2 off the second
        // row, leaving 2 in the original untagged.
        int size = this.size();
        for (int i = 0; i < size; i++) {
            Long bill_id = MRPUtil.convert(this.getValue(SupplyField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(this.getValue(SupplyField.BILLENTRYID.getName(), i), 0L);

            if (billentry_id == 0L) {
                billentry_id = bill_id;
            }

            BigDecimal sQty = MRPUtil.convert(this.getValue(SupplyField.QTY.getName(), i), BigDecimal.ZERO);

            String key = bill_id.toString() + '-' + billentry_id;
            Map<String, ReserveData> reqQtyMap = sup2reqQtyMap.get(key);
            if (reqQtyMap == null || sQty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            for (Map.Entry<String, ReserveData> entry : reqQtyMap.entrySet()) {
                String requireKey = entry.getKey();
                ReserveData reserveData = entry.getValue();
                BigDecimal reserveQty = reserveData.getReserveQty();
                BigDecimal weakQty = reserveData.getWeakReserveQty();

                // Both reserved amounts are read before either call, and sQty carries the
                // remaining supply from one call to the next and on to the next requirement.
                sQty = splitSupplyByReserveQty(reserveQty, reserveData, sQty, i, requireKey, false);
                sQty = splitSupplyByReserveQty(weakQty, reserveData, sQty, i, requireKey, true);
            }
        }
    }

    /**
     * Returns the supply quantity left in row i after serving reserveQty. When the row holds more
     * than the reservation, a piece of exactly reserveQty is split off, filled as a new row and
     * tagged; otherwise the whole row is tagged and the quantity left is zero.
     */
    private BigDecimal splitSupplyByReserveQty(BigDecimal reserveQty, ReserveData reserveData,
            BigDecimal sQty, int i, String requireKey, boolean isWeak) {
        
        if (reserveQty.compareTo(BigDecimal.ZERO) > 0 && sQty.compareTo(BigDecimal.ZERO) > 0) {
            if (sQty.compareTo(reserveQty) > 0) {
                RowData split = this.split(this.fetchRow(i), reserveQty);
                // i is switched to the new row's index, so the tags below go to the split-off
                // piece and the original row stays untagged with the remainder.
                i = this.fill(split);
                reserveData.addReserveQty(reserveQty.negate(), isWeak);
                sQty = sQty.subtract(reserveQty);
            } else {
                reserveData.addReserveQty(sQty.negate(), isWeak);
                sQty = BigDecimal.ZERO;
            }
            
            // The requirement key stored here is what sortSupplyByReserve compares with the
            // requirement's own key. The weak flag is only ever set to true here, never cleared.
            this.updateValue(SupplyField.__RESERVE_REQUIRE_KEY_.getName(), i, requireKey);
            this.updateValue(SupplyField._IS_RESERVE_SUPPLY_.getName(), i, true);
            if (isWeak) {
                this.updateValue(SupplyField._IS_WEAK_RESERVE_SUPPLY_.getName(), i, true);
            }
        }
        return sQty;
    }

    /**
     * 刷新需求供给映射关系，涉及到重建供给必须保持和映射关系一致
     * 
     * @param requireTbl
     * @param datas
     */
    public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
        // Empties the existing maps in place and rebuilds them, so maps already obtained through
        // the getters see the new contents. Clearing requireIsCheckReserve lets each requirement
        // pull in its reserved rows again in sortSupplyByReserve.
        r2Row.clear();
        s2Col.clear();
        s2Reserve.clear();
        r2Reserve.clear();
        singleSpSumQty.clear();
        requireIsCheckReserve.clear();
        reserveDatas = null;

        initReserveMapping(requireTbl, datas);
    }

    /**
     * 保留预留关系并排序
     * 
     * @param env 环境对象
     * @param supplys 供给集合
     * @param requireData 需求行
     * @return
     */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider env, List<Integer> supplys,
        RequireRowData requireData) {
        // With reservation off, the same list object is returned untouched. Otherwise the supplys
        // argument is modified: rows reserved for this requirement may be added to it, and rows
        // reserved for other requirements are removed from it. A new list is then returned with
        // this requirement's reserved rows first.
        PlanModel planModel = env.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        String ocpWeakReserve = planModel.getOcpWeakReserve();
        if (!isReserve) {
            return supplys;
        }

        Long reqBillId =
            MRPUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);
        Long reqBillEntryId =
            MRPUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);

        // KDCloudCPSEnv 下采用核心单据的单据id、分录id
        if (runParam instanceof KDCloudCPSEnv) {
            Long coreBillId = MRPUtil
                .convert(requireData.getValue(RequireField.COREBILLID.getName()), 0L);
            if (coreBillId != 0L) {
                reqBillId = coreBillId;
                reqBillEntryId = MRPUtil
                    .convert(requireData.getValue(RequireField.COREBILLENTRYID.getName()), 0L);
            }
        }

        if (reqBillEntryId == 0L) {
            reqBillEntryId = reqBillId;
        }
        // The key is built with the same core-bill and zero-entry rules as initReserveMapping, so
        // it matches r2Row and the stored __RESERVE_REQUIRE_KEY_ values.
        String rKey = reqBillId.toString() + '-' + reqBillEntryId;
        Integer row = r2Row.get(rKey);
        Set<Integer> supplySet = new HashSet<>(supplys);
        // requireIsCheckReserve.add returns true only on the first call for a key, so reserved
        // rows outside the candidate list are pulled in once per requirement until the mapping is
        // refreshed or cleared.
        if (row != null && requireIsCheckReserve.add(rKey)) {
            // 需求的计划范围组织
            Long productStorageOrgUnitID =
                DataBalanceUtil.getPlanScopeRequireOrg(requireData);
            String material =
                String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
            String cacheKey = PlanScopeRelationConst
                .getRedisPlanScopeRelationKey(productStorageOrgUnitID.toString(), material);


            // 供给范围信息
            SupplyStruct ss =
                planModel.getPriorityRelations().getOrDefault(productStorageOrgUnitID.toString(), new SupplyStruct());


            // 按预留需求键取供给行
            ColumnDatas columnDatas = this.getCol(SupplyField.__RESERVE_REQUIRE_KEY_.getName());
            // These are the rows splitSupplyByReserveQty tagged with this requirement's key; rows
            // already among the candidates are skipped.
            List<Integer> list = columnDatas.get(rKey);
            for (Integer i : list) {
                if (supplySet.contains(i)) {
                    continue;
                }
                RowData supply = this.fetchRow(i);
                Object isLocked = supply.getValue(SupplyField.__IS_OCCUPIED__.name());
                Object isReplace = supply.getValue(SupplyField.__IS_REPLACE__.getName());
                // Occupied rows and rows flagged as replaced are not added.
                if ((isLocked != null && (Boolean)isLocked)
                    || (isReplace != null && (Boolean)isReplace)) {
                    continue;
                }

                Long bill_id = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
                Long billentry_id =
                    MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
                if (billentry_id == 0L) {
                    billentry_id = bill_id;
                }
                String key = bill_id.toString() + '-' + billentry_id;
                Integer col = s2Col.get(key);
                // A row is added only if its supply key survived the pruning of s2Col and a
                // reserved quantity exists for this exact requirement and supply pair.
                if (col != null
                    && reserveDatas.get(String.valueOf(row) + '-' + String.valueOf(col)) != null) {
                    // 补充动态计划范围
                    if (supply.getValue(SupplyField.DYNAMIC_PLANSCOPE.getName()) == null) {
                        Long planScope = DataBalanceUtil.getSupplyPlanScope(env, ss,
                            productStorageOrgUnitID, material, false, cacheKey, supply);
                        supply.update(SupplyField.DYNAMIC_PLANSCOPE.getName(), planScope);
                    }
                    supplys.add(i);
                }
            }
        }

        List<Integer> sp = new ArrayList<>();
        // Moves rows reserved for this requirement to the front, keeping their order, and drops
        // rows reserved for other requirements. A weak reservation is left in the list only when
        // ocpWeakReserve is "1", compared case-insensitively. Unreserved rows stay. Example:
        // [1,2,3] with 2 reserved here and 3 strongly reserved elsewhere gives [2,1].
        ListIterator<Integer> its = supplys.listIterator();
        while (its.hasNext()) {
            Integer next = its.next();
            RowData supply = this.fetchRow(next);
            String requireKey =
                supply.getString(SupplyField.__RESERVE_REQUIRE_KEY_.getName());
            boolean isReserveRequire = MRPUtil.convert(
                supply.getValue(SupplyField._IS_RESERVE_SUPPLY_.getName()), Boolean.FALSE);
            boolean isWeakReserve = MRPUtil.convert(
                supply.getValue(SupplyField._IS_WEAK_RESERVE_SUPPLY_.getName()), Boolean.FALSE);
            if (isReserveRequire && StringUtils.isNotBlank(requireKey)) {
                if (requireKey.equals(rKey)) {
                    sp.add(next);
                    its.remove();
                } else {
                    // 是否强预留，强预留不能够被占用，弱要进行判断是否允许占用
                    if (isWeakReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1")) {
                        continue;
                    }
                    its.remove();
                }
            }
        }
        // The result is this requirement's reserved rows followed by whatever remains in supplys.
        sp.addAll(supplys);
        return sp;
    }

    /**
     * Returns the internal map itself, so changes made by callers affect this table's reservation
     * state.
     */
    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public Map<String, ReserveData> getR2Reserve() {
        return r2Reserve;
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    /**
     * Null until initReserveMapping runs with records, and null again after refreshReserveMapping
     * begins or clearReserveDataCache runs.
     */
    public Map<String, ReserveData> getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }

    /**
     * Unlike refreshReserveMapping, this swaps in new empty instances, so maps obtained earlier
     * through the getters keep their old contents.
     */
    public void clearReserveDataCache() {
        r2Row = new HashMap<>(16);
        s2Col = new HashMap<>(16);
        s2Reserve = new HashMap<>(16);
        r2Reserve = new HashMap<>(16);
        singleSpSumQty = new HashMap<>(16);
        requireIsCheckReserve = new HashSet<>(2);
        reserveDatas = null;
    }
}
