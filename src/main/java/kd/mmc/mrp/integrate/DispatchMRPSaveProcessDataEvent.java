/*
 * Builds the save event that stores one calculation subtask's results. It decides per material
 * whether anything needs saving, then stamps the event with the subtask id and a replacement head
 * id.
 */
package kd.mmc.mrp.integrate;

import java.util.Iterator;
import java.util.Map;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * @ClassName: DispatchMRPSaveProcessDataEvent
 * @Des: 计算结果入库事件
 */
public class DispatchMRPSaveProcessDataEvent extends AbstractDispatchMRPSaveEvent {

    private final Long detailId;
    /**
     * Stays 0 unless setReplaceOptId is called before the event parameters are filled.
     */
    private Long replaceOptId = 0L;

    public DispatchMRPSaveProcessDataEvent(CalEnv ctx, Long detailId, String modelId) {
        super(ctx, modelId);
        this.detailId = detailId;
    }

    public Long getReplaceOptId() {
        return replaceOptId;
    }

    public void setReplaceOptId(Long replaceOptId) {
        this.replaceOptId = replaceOptId;
    }

    @Override
    protected boolean isNotDispatchEvent(String material) {
        // A cached balance-split count decides first; without one, the material is skipped only
        // when its cached detail iterator is empty. A cached 3 dispatches, while 0 or a negative
        // count skips.
        Object obj = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), material));
        int size = 0;
        if (obj == null) {
            Iterator<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails2(ctx, material);
            return !datas.hasNext();
        } else {
            size = Integer.parseInt(String.valueOf(obj));
        }
        return size <= 0;
    }

    @Override
    protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {
        // The parent parameters go in first, then both head ids are added to the same event.
        super.saveEventSetPublicParams(evt);
        evt.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, detailId);
        evt.setParam(MultiThreadCacheKey.KEY_REPLACE_OBP_HEAD_ID, replaceOptId);
    }

}
