package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

public class ASSUtil {
    private static final Log logger = LogFactory.getLog(ASSUtil.class);

    public static String buildTopReqSourceBillNoCacheKey(IMRPEnvProvider ctx) {
        return ctx.getMRPContextId() + "\u0001cacheTopReqSourceBillNo";
    }

    public static String buildChildIsIncReqCacheKey(IMRPEnvProvider ctx) {
        return ctx.getMRPContextId() + "\u0001cacheChildIsIncReq";
    }

    private static String buildMatDetailHeadIdCacheKey(IMRPEnvProvider ctx) {
        return ctx.getMRPContextId() + "\u0001cacheMatDetailHeadId";
    }

    /**
     * 计算服务——取ASS追溯运算重算后的物料需求明细（重算后的）运算记录id，结果缓存到运算上下文
     *
     * @param ctx 运算上下文
     * @return 重算后的物料需求明细id
     */
    public static long getMatDetailAftHeadIdFromCache(IMRPEnvProvider ctx) {
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        Object detailId = dStore.get(buildMatDetailHeadIdCacheKey(ctx));
        if (detailId == null) {
            KDCloudASSEnv assEnv = (KDCloudASSEnv) ctx;

            // 物料需求明细（重算后的）
            QFilter filter = new QFilter("billno", "=", assEnv.getSrcRunLogNumber());
            DynamicObject assDetail = QueryServiceHelper.queryOne("mrp_materialdetail_after", "id", filter.toArray());
            if (assDetail == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("根据原运算号“%s”未找到对应的重算后供需追溯明细数据。", "ASSUtil_0", "mmc-mrp-mservice", new Object[0]), assEnv.getSrcRunLogNumber()));
            }
            dStore.set(buildMatDetailHeadIdCacheKey(ctx), assDetail.getLong("id"));
            return assDetail.getLong("id");
        }
        return Long.parseLong(detailId.toString());
    }

    // 更新追溯明细重点料件标识（分批更新）
    public static int markKeyPartBatch(IMRPEnvProvider ctx, List<Long> markMaterialIdList) {

        if (markMaterialIdList == null || markMaterialIdList.isEmpty()) {
            return 0;
        }

        // 追溯明细
        QFilter filter = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        DynamicObject assDetail = QueryServiceHelper.queryOne("mrp_assdetail", "id", filter.toArray());
        if (assDetail == null) {
            return 0;
        }
        long assDetailId = assDetail.getLong("id");

        DBRoute dbRoute = DBRoute.of("scm");
        int updateCnt = 0;
        final int batchSize = 2000;
        // 分次更新
        List<Object> batchMaterialIdList = new ArrayList<>(batchSize);
        for (Long materialId : markMaterialIdList) {
            batchMaterialIdList.add(materialId);
            if (batchMaterialIdList.size() >= batchSize) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("update t_mrp_assdetailentry set fiskeypart = '1' where fid = ? and ", assDetailId);
                sql.appendIn("fmaterial", batchMaterialIdList);
                updateCnt += DB.update(dbRoute, sql);
                batchMaterialIdList.clear();
            }
        }
        if (!batchMaterialIdList.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_mrp_assdetailentry set fiskeypart = '1' where fid = ? and ", assDetailId);
            sql.appendIn("fmaterial", batchMaterialIdList);
            updateCnt += DB.update(dbRoute, sql);
            batchMaterialIdList.clear();
        }
        return updateCnt;
    }

    public static long getReCalcBizPlanId(long planOrgId) {
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", planOrgId);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Map<String, Object> reCalcBizPlan = (Map<String, Object>) mrpParam.get("recalcbizplan");
        if (reCalcBizPlan == null) {
            return 0L;
        }

        return Long.parseLong(reCalcBizPlan.get("id").toString());
    }
}
