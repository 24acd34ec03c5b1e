/*
 * Fetches the rows of one configured data model for the planning engine. queryDatas loads the
 * model configuration and builds the filter array from the query module, run-log history, any
 * screen filter and an extension plugin. It then reads either a snapshot version or the live
 * entity, applies resolver and screen filters, and sorts by the requested columns. fetchDatas
 * wraps that DataSet in a DynamicRowSet with its column names and the model id, number and source
 * entity. Those three values are fields written by queryDatas, so on a shared instance they
 * describe the most recent query.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.plugin.IKDCloudDataFetcherExt;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * @ClassName: KDCloudDataFetcher
 * @Des: 实时取数逻辑
 */
public class KDCloudDataFetcher implements IMRPDataFetcher {

    private static final Log logger = LogFactory.getLog(KDCloudDataFetcher.class);
    /**
     * Environment that provides run-log data, services and the data source resolver; it is fixed
     * at construction.
     */
    protected IMRPEnvProvider ctx;

    /**
     * The fields below are overwritten on every queryDatas call and are read afterwards by
     * fetchDatas.
     */
    private DynamicObject mrpDs;
    private FetchDataQueryModule dataQueryModule;
    private String resId;
    private String resNumber;
    private String sourceEntity;
    // 升序
    protected String TYPE_ASC = "asc";
    // 降序
    protected String TYPE_DESC = "desc";

    public KDCloudDataFetcher(IMRPEnvProvider ctx) {
        super();
        this.ctx = ctx;
    }

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols) {
        // Delegates with no filter, which makes queryDatas load the whole model and skip all
        // screen-filter handling.
        return this.fetchDatas(modelId, metaCols, null, false);
    }

    /**
     * Returns a new array one element longer, with qFilter at index 0 and the old filters shifted
     * right; the input array is not changed. For [a, b] plus c the result is [c, a, b].
     */
    private QFilter[] addFilter(QFilter[] qFilters, QFilter qFilter) {
        QFilter[] newFilters = new QFilter[qFilters.length + 1];
        System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
        newFilters[0] = qFilter;
        qFilters = newFilters;
        return qFilters;
    }

    @Override
    public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        ORM orm = ORM.create();
        // Loads the model configuration from cache; its id and number become the model id and
        // number reported on the result.
        this.mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        this.resId = String.valueOf(mrpDs.get("id"));
        this.resNumber = mrpDs.getString("number");
        if (filter == null || isSelectFilter) {//未指定或者是筛选页面配置的filter直接取出model全量DataSet,返回后再细化
            this.dataQueryModule = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId), null);
        } else {//筛选页面指定了config和filter,使用mt,oql取 带filter的dataSet.
            // Only a filter not marked as a screen selection is pushed into the query module
            // itself, and it must be a serialized QFilter string.
            this.dataQueryModule = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(modelId), QFilter.fromSerializedString(filter));
        }
        String mt = dataQueryModule.getMt();
        String oql = dataQueryModule.getOql();

        final String className = this.getClass().getName();
        QFilter[] qFilters = dataQueryModule.getqFilters();

        // 如果filter选中则看下filter的属性是否是源头单据的属性
        boolean isFilter = (null != filter && isSelectFilter) ? true : false;

        //加入入库条件： 如果是仿真数据,需求供应都追加快照实体... 实战数据,如果是入库的,需求仿真,供应实战,取计划版本的执行日志号过滤;
        //               供应寻source,需求寻mt.
        sourceEntity = mt;
        // The two record entities hold simulated data and are narrowed by the history run-log id;
        // every other entity is narrowed by the history run-log number on its mapped source field.
        if ("mrp_demandbill_record".equals(mt) || "mrp_supply_model_record".equals(mt)) {
            //仿真数据
            RunLogModel runLogModel = (RunLogModel) ctx.getService(RunLogModel.class);
            // A null or non-positive history id adds no condition, so all records are read.
            if (runLogModel.getHisRunLogId() != null && runLogModel.getHisRunLogId() > 0) {
                qFilters = addFilter(qFilters, new QFilter("runlog", "=", runLogModel.getHisRunLogId()));
            }
        } else {
            //实战数据
            RunLogModel runLogModel = (RunLogModel) ctx.getService(RunLogModel.class);
            String hisRunLogNumber = runLogModel.getHisRunLogNumber();
            if (StringUtils.isNotBlank(hisRunLogNumber)) {
                // 按 01-供应 动态   02-需求 动态 区分
                DynamicObject cgnumber = mrpDs.getDynamicObject("cgnumber");
                // Without a configured cgnumber the type stays empty, neither branch below
                // matches, and no run-log condition is added.
                String type = "";
                if (cgnumber != null) {
                    type = cgnumber.getString("type");
                }

                // 需求模型肯定来自需求单据 ,供应可以选择来自供应单据和库存同步东台
                String srcHisNumber = null;
                // Type 01 maps the supply run-log field and 02 the requirement one; any other type
                // leaves srcHisNumber null.
                if ("01".equals(type)) {
                    srcHisNumber = DataSourceUtil.getSrcMaterialField(mrpDs,
                            DefaultField.SupplyField.RUNLOGNUMBER.getName().toLowerCase(Locale.ENGLISH));
                } else if ("02".equals(type)) {
                    srcHisNumber = DataSourceUtil.getSrcMaterialField(mrpDs,
                            DefaultField.RequireField.RUNLOGNUMBER.getName().toLowerCase(Locale.ENGLISH));
                }
                if (StringUtils.isNotBlank(srcHisNumber)) {
                    qFilters = addFilter(qFilters, new QFilter(srcHisNumber, "=", hisRunLogNumber));
                }
            }
        }

        //如果是筛选页面post的fullfilter
        if (isFilter) {
            // A screen filter whose property maps to a source field is rewritten to that field and
            // added to the query; otherwise isFilter stays true and the filter is applied later to
            // the fetched DataSet.
            QFilter qFilter = QFilter.fromSerializedString(filter);
            String srcMaterial = DataSourceUtil.getSrcMaterialField(mrpDs, qFilter.getProperty());
            if (StringUtils.isNotBlank(srcMaterial)) {
                //1. 存在字段与源单映射,替换property
                qFilter.__setProperty(srcMaterial);
                qFilters = addFilter(qFilters, qFilter);
                isFilter = false;//2. 筛选完了,后面不需要处理
            }
        }

        // When an extension plugin is registered, it receives the assembled filters and the array
        // it returns replaces them entirely.
        IKDCloudDataFetcherExt iDataFetcher = ExtPluginUtil.getProxyPlugin(null, IKDCloudDataFetcherExt.class, "MRP_DATA_FETCHER_EXT", null);
        if (iDataFetcher != null) {
            qFilters = iDataFetcher.getQfilter(ctx, modelId, qFilters);
        }

        DataSet ds = null;

        //如果有历史版本,生成的sql不是从版本实体查询,替换qfilter去快照实体查询DataSet
        Map<String, Long> idMap = SnapshotDataIntegrateUtils.getDsIdsByRunLogNumber(ctx.getRunLogNumber());
        // A run log tied to a snapshot version sends the query to the snapshot data, using the
        // same entity, oql and filters.
        Long versionId = idMap.get("versionId");
        Long hisEntryId = idMap.get("hisEntryId");
        if (versionId != null) {
            ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, hisEntryId, mt, oql, qFilters, null);
        }
        //走默认逻辑,从原单取数据
        if (ds == null) {
            // The live entity is queried when there is no version or the snapshot visitor returned
            // nothing.
            ds = loadRealTimeDatas(orm, mt, qFilters, mrpDs, className, oql);
        }
        //---- 算法引擎增加取数过滤flag
        IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        String algoFilter;
        // The resolver may supply an extra filter expression for this model; a null resolver or a
        // null expression leaves ds unchanged.
        if (dataResolver != null && (algoFilter = dataResolver.getAlgoFilterStr(resId, resNumber)) != null) {//钩子获取指定字段过滤
            ds = ds.where(algoFilter);
        }

        ds = DataSourceUtil.getDataSetByModel(dataQueryModule, ds);

        if (isFilter) { //请求参数中的except filter在返回四个分组DataSet和合并的总DataSet前，要对源DataSet做一次过滤,或者包在返回的DataSet上,但这两个都是返回后调用点的逻辑
            QFilter qFilter = QFilter.fromSerializedString(filter);
            // This filter keeps the model's own property name, since no source mapping was found
            // for it.
            ds = ds.filter(qFilter.toString());
        }
        // 获取config中的转换实体,看下是否是升降序和映射字段

        DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");

        //再次重查一次
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(transferDyn.getLong("id")), "mrp_billfieldtransfer");

        // The billfieldtransfer reference was reloaded by id from cache just above, so its entries
        // and sorttype are read from the full object.
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        //去除不存在的meta列,存在特例,部分模型的切换字段先勾选了,后域单据中没有这个属性
        RowMeta rowMeta = ds.getRowMeta();
        // This removes entries from the caller's own set, so a column name survives only when the
        // row meta finds it; fetchDatas and the caller then see only columns present in the
        // DataSet.
        metaCols.removeIf(s -> rowMeta.getFieldIndex(s, false) < 0);
        Set<String> metaColList = new LinkedHashSet<String>(metaCols);

        // Sort type 0 means ascending and 1 descending; a missing or other value leaves sort empty
        // and no direction is appended.
        String sorttype = transferDyn.containsProperty("sorttype") ? transferDyn.getString("sorttype") : "";
        String sort = "";
        if (StringUtils.equals(sorttype, "0")) {
            //------- 升序 ------
            sort = this.TYPE_ASC;
        } else if (StringUtils.equals(sorttype, "1")) {
            //------- 降序 ------
            sort = this.TYPE_DESC;
        }

        // 根据配置动态行添加meta列
        for (DynamicObject mappingEntry : fieldMappingAll) {
            // Destination fields flagged as sort fields are appended after the requested columns;
            // the linked set keeps first-seen order and drops duplicates.
            boolean issortfield = mappingEntry.containsProperty("issortfield") && mappingEntry.getBoolean("issortfield");
            if (issortfield) {
                // 加上排序字段
                metaColList.add(mappingEntry.getString("destfieldflag"));
            }
        }
        DataSet metaRs;
        // With no columns to order by, the DataSet is returned unsorted.
        if (metaColList.isEmpty()) {
            metaRs = ds;
        } else {
            String[] metaArrays = metaColList.toArray(new String[0]);

            // 出现orderby字段(metaCol)已经包括in指定的字段没意义了.本身还是取这些列的
            if (StringUtils.isNotBlank(sort)) {
                for (int i = 0; i < metaArrays.length; i++) {
                    // For example, column qty with a descending sort becomes "qty desc"; every
                    // column gets the same direction.
                    metaArrays[i] = String.format("%s %s", metaArrays[i], sort);
                }
            }
            // Ordering does not project columns: all fields of ds are kept and only the row order
            // changes.
            metaRs = ds.orderBy(metaArrays);
        }
        return metaRs;
    }

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        DataSet ds = this.queryDatas(modelId, metaCols, filter, isSelectFilter);
        // The rows map is handed over empty; the rows themselves stay in the DataSet set on the
        // result.
        HashMap<String, ArrayList<Object[]>> all = new HashMap<>();
        IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();

        return this.visitDataSet(ds, metaCols, all, dataResolver, resId, resNumber, sourceEntity);

    }

    private DataSet loadRealTimeDatas(ORM orm, String mt, QFilter[] filters, DynamicObject mrpDs, String className, String oql) {
        // SQL logging is best-effort: any failure while building or printing the SQL tree is
        // logged as an error and the query still runs.
        try {
            // 打印sql
            SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
            logSql(this.ctx, root, mrpDs.getString("name"), mrpDs.getString("number"), className, mt);
        } catch (Throwable e) {
            KDCloudDataFetcher.logger.error(String.format("mrprunner-fetch-datas-%s-parseSQLFailed", className), e);
        }
        return orm.queryDataSet(className, mt, oql, filters, null);
    }

    private DynamicRowSet visitDataSet(DataSet ds, Set<String> metaCols, HashMap<String, ArrayList<Object[]>> all, IMRPDataSourceResolver dataResolver, String resId, String resNumber, String sourceEntity) {

        // 构造meta
        RowMeta meta = ds.getRowMeta();
        // Column names are copied in row-meta order, so metas[i] names field i of the DataSet.
        String[] metas = new String[meta.getFieldCount()];
        int idx = 0;
        int len = meta.getFieldCount();
        for (int i = 0; i < len; i++) {
            String name = meta.getFieldName(i);
            metas[idx++] = name;
        }

        DynamicRowSet rs = new DynamicRowSet();
        rs.setMetas(metas);
        rs.setRows(all);
        rs.setData(ds);
        rs.setModelId(resId);
        rs.setModelNumber(resNumber);
        rs.setSourceEntity(sourceEntity);
        return rs;
    }

    /**
     * Walks the SQL tree depth-first, logging a node's SQL before that of its children; nodes
     * without a request are not logged but their children are still visited.
     */
    public static void logSql(IMRPEnvProvider ctx, SqlTreeNode node, String dsName, String dsNumber, String className, String mt) {
        SqlRequest req = node.getValue();
        if (req != null) {
            KDCloudDataFetcher.logger.warn(String.format("mrprunner-fetch-datas-%s, rl: %s, dsname: %s(%s), mt: %s, route: %s, sql: %s, ppk: %s", className, ctx.getRunLogNumber(), dsName, dsNumber, mt, req.getDbRoute(), req.getSql(), req.getParentFK()));
        }

        List<SqlTreeNode> children = node.getChildren();
        // A leaf may report null children, which ends the recursion.
        if (children == null) {
            return;
        }

        for (SqlTreeNode c : children) {
            logSql(ctx, c, dsName, dsNumber, className, mt);
        }
    }

}
