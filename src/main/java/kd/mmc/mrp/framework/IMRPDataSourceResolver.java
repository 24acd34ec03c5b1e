/*
 * Extension point through which a plug-in filters and reshapes demand, supply and BOM rows while
 * they are fetched for each source bill type. Only the row check and the filter string must be
 * written. Splitting, date checks and the before and after hooks default to leaving rows as they
 * are.
 */
package kd.mmc.mrp.framework;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * MRP的取数插件
 * 结合取数过滤实现取数过滤以及取数前后的逻辑处理
 *
 */
@SdkPublic(scriptName = "MRP计算-需求供应BOM数据源取数相关业务场景扩展接口")
public interface IMRPDataSourceResolver {
    /**
     * 取数后的数据过滤，过滤后的数据进入设置好的需求或供应表中，
     * 对个别单据需要修改其中字段的也可以改成返回false,不入库，只对内存中的记录字段做修改
     * 不要修改源记录，源记录是按单据行集区分，同一单据，如果在doc的时候是true, 在supply的时候换组后变成flase了，
     * modify时才修改了一条行记录，源行数据没有变，影响其他单据里该组。
     *
     * @param resTypeId 类型：0需求，1供应，2BOM
     * @param resDataTypeId 需求或供应或BOM的实体id
     * @param row 可以修改row的字段值
     * @return 返回true，数据入表；数据为false，不入DataTable
     */
    boolean isValidRowData(String resTypeId, String resDataTypeId, Row row);

    /**
     * 取数过滤KDFilterElement表达式，或所在类别下【整合_数据选择SQL】的 key
     * @param resTypeId 类型：0需求，1供应，2BOM
     * @param resDataTypeId 需求或供应或BOM的实体id
     * @return null不作其他的算法过滤; 以 A + 数字结尾的特殊过滤返回key， 适用于多个非整合的源头数据过滤
     */
    String getAlgoFilterStr(String resTypeId, String resDataTypeId);

    /**
     * 每一行算法数据转成beginTableData的，先调用本方法在转换。
     * @param row Object[]类型, 按照需求或供应供应集合序号取值
     * @return 返回一个拆分后的值集合;不拆分就返回单条就可以
     */
    default List<Object[]> splitRowData(IMRPEnvProvider provider, String resTypeId, Map<String, Integer> colIdx, Object[] row) {
        // The default keeps the row as is, in an immutable single-element list that holds the same
        // array. Callers must not add to or remove from the result.
        return Collections.singletonList(row);
    }

    /**
     *
     * @param provider 环境信息, 可以通过它获取 字段对应关系（区分源头单据类型使用适合的字段）
     * @param colIdx 字段索引
     * @param row 单条需求或供应行数据
     *
     * @return true 此有效
     */
    default boolean isValidDate(IMRPEnvProvider provider, Map<String, Integer> colIdx, Object[] row, String planOrgId, String resTypeId, int version) {
        // The default accepts every row, whatever its planning org, resource type or version.
        return true;
    }


    /**
     * 每个需求或供应源单据类型的表数据取完之前调用
     */
    default void beforeDataFetch(IMRPEnvProvider provider, String resTypeId, String typeId) {

    }
    /**
     *
     * 在需求或供应源单据类型的表数据取完时调用
     */
    default void endDataFetch(IMRPEnvProvider provider, String resTypeId, String typeId) {
    }
}
