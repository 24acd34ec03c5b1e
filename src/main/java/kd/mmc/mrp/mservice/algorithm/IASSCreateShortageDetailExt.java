/*
 * Declares extension hooks for building shortage details. One runs before an event is published,
 * one runs before detail processing with the set of material ids, and one runs per detail row with
 * its JSON form and its DynamicObject. Two more supply extra query fields and update values. All
 * have defaults: the void hooks do nothing and the others return new empty collections, so
 * implementations override only what they need.
 */
package kd.mmc.mrp.mservice.algorithm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IASSCreateShortageDetailExt {

    /**
     * 发布事件前进行的数据准备
     * @param ctx 计算环境
     */
    default void prepareDataBeforePublishEvent(IMRPEnvProvider ctx){}

    /**
     * 明细处理前的预处理
     * @param ctx 计算环境
     * @param materialIds 物料id
     */
    default void preProcessDetailData(IMRPEnvProvider ctx, Set<Long> materialIds){}

    /**
     * 行扩展处理，对扩展字段进行计算
     * @param ctx 计算环境
     * @param json 行数据
     * @param row 明细行
     */
    default void processDetailData(IMRPEnvProvider ctx, JSONObject json, DynamicObject row){}

    /**
     * 需要额外查询的明细字段
     * @param ctx 计算环境
     * @return 需要查询的明细字段
     */
    default Set<String> getExtQueryDetailFields(IMRPEnvProvider ctx){
        return new HashSet<>(0);
    }

    /**
     * 扩展字段更新
     */
    default List<Object[]> getExtDetailInsertFields(IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }

}
