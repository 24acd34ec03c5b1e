/*
 * Names the cache keys used to pass values between the main thread and its sub-task threads. The
 * first group is written by the main thread for the sub-threads, and the group after it is written
 * by the sub-threads back to the main thread. The constants carry no values of their own.
 */
package kd.mmc.mrp.model.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Marked with the SDK's deprecation annotation, while the constants stay available.
 */
@SdkDeprecated
public enum  MultiThreadCacheKey {
    /**
     * 主线程->子线程的缓存key
     */
    KEY_MODEL_ID,            //额外交互的modelId
    KEY_LLC,                 //当前子任务的低层码
    KEY_COMMON_FILTER,       //需求、供给数据的公共Filter
    KEY_REQUIRE_FILTER,      //需求数据Filter
    KEY_SUPPLY_FILTER,       //供给数据Filter
    KEY_MAPPING_START_IDX,   //供需对应数据的开始索引
    KEY_MAPPING_END_IDX,     //供需对应数据的结束索引
    KEY_MATERIAL_ROWS,       //子任务的物料
    KEY_MATERIAL_ID,         //物料内码
    KEY_MATERIAL_ID_BY_GROUP,//物料分组内码
    IS_INDEPENDENT_REPLACE,  //是否独立替代
    IS_BENCH_MARK_MATERIAL_BY_GROUP,//是否按分组处理基准母件下的物料
    BENCH_MARK_GROUP_NO,//基准母件分组
    KEY_SERVICE_OK,          //服务是否实例化成功
    KEY_SERVICE_EXCEPTION,   //服务实例化异常
    KEY_CALC_DETAIL_ID,      //子线程-执行明细实体ID
    KEY_SERVICE_EXCEPTION_DETAIL,//服务初始化异常明细
    /**
     * 子线程->主线程的缓存key
     */
    KEY_REPLY_TS,            //子线程-运算结果的时间戳
    KEY_PLAN_ID,             //运算数据planId
    KEY_REPLY_RANDOM,        //运算数据random
    KEY_REPLY_RC ,           //运算数据RC
    KEY_REPLY_SC ,           //运算数据SC
    KEY_REPLY_DC ,           //运算数据DC
    KEY_PO_HEAD_ID,          //订单头标识
    KEY_REPLACE_OBP_HEAD_ID,         //替代订单头标识
    KEY_PLAN_TAG,            //运算标签
    KEY_REPLY_SAVE_COUNT,    //回复数量记录
    KEY_RELOAD_CUSTOM_PARAMS,//二开参数传递
    KEY_CUSTOM_CLASS_NAME,  //二开类名
    KEY_REQUIRE_HEAD_ID,//需求头Id
    KEY_SUPPLY_HEAD_ID,//供给头Id
    KEY_DETAILS,//明细
    KEY_EVENT_STARTTIME,//事件开始时间
    KEY_LOG_INDEX,
    KEY_RES_CUSTOM_FILTER,
    KEY_IS_SELECT_MATERIAL_PLAN,
    KEY_RES_DATA_TYPE,
    KEY_IS_NOT_UPDATE_RUNLOG,
    KEY_ENTITY_NUMBER,
    KEY_DEMAND_GROUP,
    KEY_SUM_TYPE
}
