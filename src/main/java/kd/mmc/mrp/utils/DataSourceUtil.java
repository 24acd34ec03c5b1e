/*
 * Gives MRP code access to data-source queries and to the field mapping of a data source's
 * bill-field transfer. The getDataSetByModel and getQueryModuleByModel methods pass straight
 * through to DataSourceFetchDataUtil. getSrcMaterialField and isDependRequire load the
 * mrp_billfieldtransfer object referenced by an mrp data source and scan its entryentity mapping
 * rows. The first resolves which source-bill field feeds a given target field, and the second
 * decides from the mapped target fields whether the source is a dependent requirement.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 数据源工具类
 */
public class DataSourceUtil {

    /**
     * 获取queryMD过滤得到的数据集
     *
     * @param queryMD 初始数据源的queryMD
     * @param ds 初始数据源
     * @return 返回过滤后的数据集
     */
    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        return DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
    }

    /**
     * 获取对应modelid模型的queryMD过滤得到的数据集
     *
     * @param modelId 模型id
     * @param masterIdSet 过滤用id集合
     * @return DataSet 过滤后的数据集
     */
    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
        return  DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
    }

    /**
     * 获取对应modelid模型的queryMD
     *
     * @param modelId 模型id
     * @param masterIdSet 过滤用id集合
     * @return FetchDataQueryModule 初始数据源适用的queryMD
     */
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
        return  DataSourceFetchDataUtil.getQueryModuleByModel(modelId, masterIdSet);
    }

    /**
     * 获取过滤数据加载queryMD
     *
     * @param modelId 模型id
     * @param filter 过滤器
     * @return FetchDataQueryModule 初始数据源适用的queryMD
     */
    public static FetchDataQueryModule getQueryModuleByModelFilter(Long modelId, QFilter filter) {
        // Passes null for the id set, so only the filter narrows the query.
        return  DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null, filter);
    }

    /**
     * 给出数据源属性字段
     *
     * @param mrpDs mrp数据源设置单据
     * @param materialField 目标字段
     * @return 源单中对应的物料字段
     */
    public static String getSrcMaterialField(DynamicObject mrpDs, String materialField) {
        DynamicObject transferDyn =  mrpDs.getDynamicObject("billfieldtransfer");
        // Reloads the transfer object by its id from the cache before its mapping rows and srcbill
        // are read.
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");

        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");

        // The srcbill id serves as the entity number for metadata, and that entity's name is the
        // prefix stripped from formula expressions below.
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
        // Only the first mapping row whose destfieldflag matches materialField, ignoring case, is
        // used; with no match the empty string is returned.
        String src = "";
        for (DynamicObject mapping : fieldMappingAll) {
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula  = mapping.getString("calculateexc_tag");
            if (!materialField.equalsIgnoreCase(destField)) {
                continue;
            }
            // With no source field the row must carry a formula: calculateexc_tag holds JSON whose
            // expression is used, and a missing formula or empty expression raises KDBizException
            // naming the data source, the transfer and the field. The source entity prefix is then
            // removed, so for entity name bill the expression bill.material becomes material.
            if (!StringUtils.isNotBlank(srcField)) {
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                src = jo == null ? null: jo.getString("expression");
                if (src == null || StringUtils.isEmpty(src)) {
                    throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT",
                            String.format(ResManager.loadKDString("数据源“%1$s, id: %2$s”的取数设置“%3$s, id: %4$s”字段“%5$s”未设置。",
                                    "DataSourceUtil_0", "mmc-mrp-mservice", new Object[0]),
                                    mrpDs.getString("name"),
                                    mrpDs.getString("id"),
                                    transferDyn.getString("name"),
                                    transferDyn.getString("id"),
                                    destField
                            )));
                }
                src = src.replace(srcTypeName + ".", "");
            } else {
                src = srcField;
            }
            // Either way the field path is passed through transMaterial with the source entity's
            // property map before the loop ends.
            src = DataSourceFetchDataUtil.transMaterial(null, null, allFields, src);
            break;
        }
        return src;
    }

    /**
     * 是否为依赖需求
     *
     * 取数设置需同时满足：
     * 1. 映射了产品字段
     * 2. 映射了供应单据id字段
     * 3. 是否依赖字段的公式为真
     */
    public static boolean isDependRequire(DynamicObject mrpDs) {
        DynamicObject billfieldtransfer = mrpDs.getDynamicObject("billfieldtransfer");
        // Unlike getSrcMaterialField, this reloads with loadSingle rather than from the cache,
        // keyed by the reference's primary key.
        billfieldtransfer = BusinessDataServiceHelper.loadSingle(billfieldtransfer.getPkValue(), "mrp_billfieldtransfer");
        DynamicObjectCollection entryentity = billfieldtransfer.getDynamicObjectCollection("entryentity");
        boolean isContainPro = false;
        boolean isContainSource = false;
        boolean isContainDepend = false;
        // All three flags must end up true. Rows may come in any order, and each isdependent row
        // with a non-empty formula overwrites the result of earlier ones.
        for(DynamicObject entry : entryentity) {
            if (DefaultField.RequireField.ISDEPENDENT.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                String condition = entry.getString("calculateexc");
                if (kd.bos.util.StringUtils.isNotEmpty(condition)) {
                    // The stored formula is unescaped and one leading and one trailing quote,
                    // double or single, are removed, so "true" written with quotes becomes true
                    // before MRPUtil.convert turns it into the flag.
                    condition = StringEscapeUtils.unescapeJava(condition);
                    if (condition.startsWith("\"") || condition.startsWith("'")) {
                        condition = condition.substring(1);
                    }
                    if (condition.endsWith("\"") || condition.endsWith("'")) {
                        condition = condition.substring(0, condition.length() - 1);
                    }
                    isContainDepend = MRPUtil.convert(condition, Boolean.FALSE);
                }
            } else if (DefaultField.RequireField.PRODUCT.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                isContainPro = true;
            } else if (DefaultField.RequireField.SUPPLYBILLID.getName().equalsIgnoreCase(entry.getString("destfieldflag"))) {
                isContainSource = true;
            }
        }
        return isContainPro && isContainSource && isContainDepend;
    }






}
