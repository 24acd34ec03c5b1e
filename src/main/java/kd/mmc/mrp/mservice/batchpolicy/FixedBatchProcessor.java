/*
 * Splits a planning mapping's demand into orders under the fixed lot policy. It rounds the
 * remaining need up to a multiple of the batch quantity, makes either one batch-sized mapping or
 * partition-based splits, and passes the surplus to productRichMapping. Its override of
 * splitOrderByMergedMapping does no allocation; it only sets the clear-supply flag and queues the
 * split mapping.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 固定批量法拆单
 **/
public class FixedBatchProcessor extends AbstractBatchProcessor {
    public FixedBatchProcessor(IMRPEnvProvider provider) {
        super(provider);
    }

    /**
     * 批量运算固定批量法
     */
    public void splitOrdersByFixedLotPolicy(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {

        RequireRowData require = mapping.getRequire();
        // 获取批量参数;
        BigDecimal batchincrement = require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        // A missing batch quantity reads as zero, which ends the call at once and so never reaches
        // the division below.
        BigDecimal batchQty = require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName());
        // 批量数量为零时，无法拆单;
        if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 计算本次拆单后的剩余数量 rQty:需求满足需求数量之差;
        BigDecimal rQty = richMappingSupply(mapping, cache);
        // Nothing is split when richMappingSupply returns null or a quantity that is not positive.
        if (rQty != null && rQty.compareTo(BigDecimal.ZERO) > 0) {
            if (mapping.getBeforeMergedQty() == null) {
                // 记录拆单数据相关的 rQty;哪个直接影响rQty的值 就记录进去 方面后面将数据进行填充
                mapping.setBeforeMergedQty(rQty);
            }
            // 批量计算：按批量增量向上取整，得到批量数量
            BigDecimal mQty = rQty.add(batchincrement)
                    // CEILING:非负无条件进位，是指数据向正无限大的方向靠拢，例如2.00-->2.00，2.12-->3.00，2.56-->3.00，-2.56-->-2.00
                    .divide(batchQty, 0, RoundingMode.CEILING)
                    .multiply(batchQty);
            // A missing partition base, or one of zero or less, makes the method return when the
            // batch is larger than one batch quantity, and then no surplus mapping is created.
            BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());
            int intervalperiod = MRPUtil.getIntervalperiod(require);
            // The DATE field holds epoch milliseconds; here the raw date is used for splitting,
            // without a calendar adjustment.
            Date cycleDate = new Date((Long) mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
            Stack<DataBalanceTable.RSMapping> rsMappingStack = new Stack<>();
            //计算出的批量数量已小于等于批量数量,直接取批量数量
            if (mQty.compareTo(batchQty) <= 0) {
                // Reached when rQty plus the increment fits in one batch, for example rQty 7 with
                // batch 10 gives one mapping of 10 and a surplus of 3.
                mQty = batchQty;
                setCurrentMappingToBatchQty(mapping, batchQty, rsMappingStack);
            } else if (partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
                //分解基准量必须大于0,如果<=0就没法分解需求数量,退出整个操作
                return;
            } else {
                // 按分解基准量拆分mapping
                splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
            }
            // 计算剩余数量
            BigDecimal richQty = mQty.subtract(rQty);
            // 充裕量数量>0 时，依次生成充裕量mapping
            if (richQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qty = richQty;
                while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()) {
                    // Example: rQty 23 and batch 10 round to 30, which is split by the partition
                    // base, leaving a surplus of 7 that is spread over the stacked mappings.
                    qty = productRichMapping(rsMappingStack, mapping, qty);
                }
            }
        }
    }

    /**
     * 固定批量法下处理未满足需求的剩余mapping
     */
    @Override
    public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty, DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping rsmapping, String poNum, Long poId, List<DataBalanceTable.RSMapping> richMappings) {
        // No surplus is passed to child mappings under this policy; the split mapping is only
        // flagged and queued for later processing.
        setIsClearSupplys(rsmapping);
        provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }

}
