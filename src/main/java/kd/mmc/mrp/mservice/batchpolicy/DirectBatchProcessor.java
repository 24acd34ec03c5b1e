/*
 * Splits a planning mapping's demand into batch orders under the direct lot policy, then hands out
 * the surplus those batches create. splitOrdersByDirectLotPolicy gets the remaining quantity from
 * richMappingSupply, rounds it into a batch size and then shapes it by the minimum batch, maximum
 * batch and partition values. It fills a stack of mappings and drains the surplus from that stack
 * through productRichMapping. splitOrderByMergedMapping gives a split order's quantity, kept in
 * virtualQty, to the mapping's child mappings and to earlier surplus mappings. Every clone or
 * split mapping it produces goes onto the provider's unvisited-mapping list.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 直接批量运算策略
 **/
public class DirectBatchProcessor extends AbstractBatchProcessor {

    /**
     * The provider is passed to the parent class and is used later to reach calcBalanceDetails.
     */
    public DirectBatchProcessor(IMRPEnvProvider provider) {
        super(provider);
    }

    /**
     * 批量运算直接批量法
     */
    public void splitOrdersByDirectLotPolicy(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {

        // Batch parameters are read from the demand row, and a missing increment or batch quantity
        // counts as zero.
        RequireRowData require = mapping.getRequire();
        // 获取批量参数;
        BigDecimal batchincrement = require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        // A batch quantity of zero or less turns batch rounding off below, so the batch size
        // becomes the remaining quantity itself.
        BigDecimal batchQty = require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName());

        // 计算本次拆单后的剩余数量
        BigDecimal rQty;
        // The trace span covers only the supply lookup; richMappingSupply returns the quantity
        // still unmet, and nothing further happens when it is null or not positive.
        try (TraceSpan ts = Tracer.create("DirectBatchProcessor.richMappingSupply", "richMappingSupply")) {
            rQty = richMappingSupply(mapping, cache);
        }
        if (rQty != null && rQty.compareTo(BigDecimal.ZERO) > 0) {
            // Only the first pass records the pre-merge quantity; later passes keep it, because
            // the split handlers reduce it step by step.
            if (mapping.getBeforeMergedQty() == null) {
                // 记录拆单数据相关的 rQty
                mapping.setBeforeMergedQty(rQty);
            }
            // 批量计算：按批量增量向上取整，得到批量数量
            BigDecimal mQty = batchQty.compareTo(BigDecimal.ZERO) <= 0
                    ? rQty
                    : rQty.add(batchincrement)
                    .divide(batchQty, 0, RoundingMode.CEILING)
                    .multiply(batchQty);
            // A worked case: rQty 23, increment 2 and batch quantity 10 give ceil(25/10)*10 = 30
            // just above.
            BigDecimal minBatchQty = require.getBigDecimal(DefaultField.RequireField.MINBATCHQTY.getName());
            BigDecimal maxBatchQty = require.getBigDecimal(DefaultField.RequireField.MAXBATCHQTY.getName());
            BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());
            int intervalperiod = MRPUtil.getIntervalperiod(require);
            // The demand DATE field holds epoch milliseconds; date keeps the raw demand date for
            // single-mapping cases, while cycleDate is moved by the planning calendar and used
            // when splitting.
            Date cycleDate = new Date((Long) mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
            Date date = cycleDate;
            cycleDate = MRPUtil.getDateByCalendar(cycleDate, mapping, provider);

            // The chosen branch fills this stack with the mappings that later absorb surplus
            // quantity.
            Stack<DataBalanceTable.RSMapping> rsMappingStack = new Stack<>();
            // 最小批量>0 ，取批量=最小批量
            if (minBatchQty.compareTo(BigDecimal.ZERO) > 0 && mQty.compareTo(minBatchQty) <= 0) {
                // Example: a computed batch of 30 with a minimum batch of 50 becomes 50, which
                // later leaves a surplus of 27 against rQty 23.
                mQty = minBatchQty;
                // 批量数量不超过最小批量，按最小批量设置当前mapping
                setCurrentMappingToBatchQty(mapping, date, intervalperiod, minBatchQty, rsMappingStack);
            }
            // 当前批量 > 最小批量，取批量=当前批量，按批量基数拆分销售需求
            else if (mQty.compareTo(minBatchQty) > 0 && partitionbase.compareTo(BigDecimal.ZERO) > 0) {
                // 按批量拆分mapping。
                splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
            }
            // 最大批量、批量基数均未填写  按公式返回当前批量
            else if (maxBatchQty.compareTo(BigDecimal.ZERO) <= 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
                // Reached when neither maximum batch nor partition base is positive, so the
                // rounded quantity is kept as one batch.
                setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
            } else if (maxBatchQty.compareTo(BigDecimal.ZERO) > 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
                // 先按最大批量拆分    不以批量为基数
                splitMappingByBatchQty(mapping, mQty, maxBatchQty, cycleDate, intervalperiod, rsMappingStack);
            } else {
                // 其他情况按当前批量处理
                setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
            }
            // The surplus is the batch size minus the real need, for example 30 - 23 = 7; zero
            // means the batch matched the need exactly.
            BigDecimal richQty = mQty.subtract(rQty);
            if (richQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qty = richQty;
                // productRichMapping returns the quantity still to place, and the loop stops when
                // that reaches zero or the stack runs out of mappings.
                while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()) {
                    try (TraceSpan ts = Tracer.create("DirectBatchProcessor.productRichMapping", "productRichMapping")) {
                        qty = productRichMapping(rsMappingStack, mapping, qty);
                    }
                }
            }
        }
    }

    /**
     * 直接批量法下处理未满足需求的剩余mapping
     *
     * @param provider     上下文
     * @param batchQty     拆单量
     * @param mapping      拆单前mapping
     * @param rsmapping    拆单后mapping
     * @param poNum        拆单单据号码
     * @param poId         拆单单据id
     * @param richMappings 充裕量数据集合
     */
    @Override
    public void splitOrderByMergedMapping(IMRPEnvProvider provider
            , BigDecimal batchQty, DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping rsmapping,
                                          String poNum, Long poId, List<DataBalanceTable.RSMapping> richMappings) {
        // 直接批量法中，VirtualQty，暂存virtualQty
        rsmapping.setVirtualQty(batchQty);
        // 判断mapping是否为合并单；
        boolean isMergeMapping = mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0;
        // 判断当前mapping中，是否含有除当前拆单mapping订单外的子单
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            // 合并单
            if (isMergeMapping) {
                // 拆单前为合并单，进行微调
                singleMergeMappingHandle(mapping, rsmapping, poNum, poId);
            }
            // The iterator is used so children that are fully covered can be removed from the live
            // child list while it is walked.
            Iterator<DataBalanceTable.RSMapping> mappingIterator = mapping.getChildMappings().iterator();
            // 当前mapping的子mapping是否处理完成，用于跳出循环
            boolean currentRsMappingOver = false;
            // Each child first draws on earlier surplus mappings and then on this split order, for
            // example virtualQty 30 with children needing 12 and 25. The first child takes 12,
            // leaving 18, and rsmapping joins the surplus list; the second child takes the 18
            // through the surplus loop, keeps a need of 7, and the loop then breaks.
            while (mappingIterator.hasNext()) {
                // 当前子单对应多个需求匹配的情况，标识当前循环子单是否已处理；
                boolean hasVirtualRichSupply = false;
                DataBalanceTable.RSMapping childMapping = mappingIterator.next();
                //mapping拆单之后新产生的充裕量
                if (!richMappings.isEmpty()) {
                    //拆单产生的充裕量是否处理过
                    Iterator<DataBalanceTable.RSMapping> richIterator = richMappings.iterator();
                    // hasVirtualRichSupply&&richIterator非常重要，若漏掉可能导致一个充裕量被同时指定到一个销售需求上
                    while (richIterator.hasNext() && !hasVirtualRichSupply) {
                        // A surplus entry that covers the child ends this inner loop; a smaller
                        // one is used up completely, and the loop moves on to the next entry.
                        DataBalanceTable.RSMapping richMapping = richIterator.next();
                        // 判断拆单产生的充裕量是否满足下游需求
                        if (richMapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                            // 产生的充裕量只有部分用来满足该需求，继续满足其他需求
                            richMapping.setVirtualQty(richMapping.getVirtualQty().subtract(childMapping.getrQty()));
                            // 产生的充裕量可以满足当前需求，将当前mapping中该子单移除；安全移除iterator
                            mappingIterator.remove();
                            // 已经处理过的mapping标记
                            hasVirtualRichSupply = true;
                            // The child is fully covered, so it is updated in place against the
                            // surplus mapping's own bill number and order id rather than poNum and
                            // poId.
                            MRPUtil.batchRichUpdateFields(childMapping, richMapping, richMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName())
                                    , richMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName()));

                        } else {
                            // 充裕量全部用来满足下游子需求；
                            // 不能用拆单mapping克隆，有可能新生成的充裕量是一部分满足下游，剩余的充裕量再满足配置的下游；
                            curMappingOccupyByOrderMapping(childMapping, richMapping.getVirtualQty(), richMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName())
                                    , richMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName()), richMapping);
                            // A partial cover clones only the covered part, and the rest of the
                            // child's need stays open for later entries or for rsmapping.
                            childMapping.setrQty(childMapping.getrQty().subtract(richMapping.getVirtualQty()));
                            richMapping.setVirtualQty(BigDecimal.ZERO);
                        }
                        // Used-up surplus entries are taken off the list and marked so their
                        // details are not calculated.
                        if (richMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
                            richMapping.setCalDetail(false);
                            richIterator.remove();
                        }
                    }
                }
                // 判断拆单产生的充裕量是否已被处理完毕；
                if (hasVirtualRichSupply) {
                    // The child is fully covered by earlier surplus, so this split order's
                    // quantity is left for the next child.
                    continue;
                }
                // Once the split order has nothing left, the remaining children stay as they are.
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0 || currentRsMappingOver) {
                    break;
                }
                // 需求满足充裕量
                if (rsmapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                    // Full cover: the child's need is subtracted from the split quantity and the
                    // child leaves the list.
                    rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(childMapping.getrQty()));
                    mappingIterator.remove();
                    MRPUtil.batchRichUpdateFields(childMapping, rsmapping, poNum, poId);
                } else {
                    // 充裕量只能部分满足子需求；
                    // 需求满足处理；
                    childMapping.setrQty(childMapping.getrQty().subtract(rsmapping.getVirtualQty()));
                    // mapping满足处理,只影响当前的childMapping；
                    curMappingOccupyByOrderMapping(childMapping, rsmapping.getVirtualQty(), poNum, poId, rsmapping);
                    // Partial cover uses up all of the split quantity, so the check just below
                    // marks this order as finished.
                    rsmapping.setVirtualQty(BigDecimal.ZERO);
                }
                // Leftover split quantity is put in the surplus list, so the next child draws on
                // it through the surplus loop first.
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) > 0) {
                    // rsmapping还有剩余充裕量，加入充裕量集合供后续子单使用
                    richMappings.add(rsmapping);
                } else {
                    currentRsMappingOver = true;
                    rsmapping.setCalDetail(false);
                }
            }
        } else {
            // 当前没有子子单
            if (isMergeMapping) {
                // With no children, a merged mapping still takes what it can of the split
                // quantity.
                singleMergeMappingHandle(mapping, rsmapping, poNum, poId);
            } else {
                // Neither children nor a merge means there is nothing to allocate, so detail
                // calculation for this order is switched off.
                rsmapping.setCalDetail(false);
            }
        }
        // Whatever path was taken, the split mapping is queued for later processing after its
        // clear-supply flag has been set.
        setIsClearSupplys(rsmapping);
        provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }

    /**
     * 拆单Mapping或合并Mapping，生成Mapping
     */
    private void singleMergeMappingHandle(DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping rsmapping, String poNum, Long poId) {
        //直接批量法中，rsmapping的对象是VirtualQty，暂存virtualQty
        //   拆单量>=合并量
        if (mapping.getBeforeMergedQty().compareTo(rsmapping.getVirtualQty()) <= 0) {
            // The split covers the whole merged quantity, for example merged 20 against virtualQty
            // 30, which leaves 10 in virtualQty and 0 on the merged mapping.
            curMappingOccupyByOrderMapping(mapping, mapping.getBeforeMergedQty(), poNum, poId, rsmapping);
            rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(mapping.getBeforeMergedQty()));
            // Setting the merged quantity to zero stops later passes from taking it again, and the
            // mapping's children are then not calculated.
            mapping.setBeforeMergedQty(BigDecimal.ZERO);
            // 不计算子子单
            mapping.setCalDetail(false);
        } else {
            //    拆单量<合并量 等于微调后由RQty->VirtualQty;
            // 等于后续拆单量和合并量的差值，继续处理
            mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
            // mapping 部分满足rsmapping，克隆出了满足的部分，并更新投放、日期
            curMappingOccupyByOrderMapping(mapping, rsmapping.getVirtualQty(), poNum, poId, rsmapping);
            // Example: merged 40 against virtualQty 30 leaves 10 still merged and uses up all of
            // this split.
            rsmapping.setVirtualQty(BigDecimal.ZERO);
        }
        if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
            rsmapping.setCalDetail(false);
        }
    }

    /**
     * 部分克隆充裕量
     *
     * @param rsmapping     充裕量
     * @param targetMapping 记录对象
     * @param poNum         对应拆单单号
     * @param poId          对应拆单单据id
     * @return rsmapping
     */
    @Deprecated
    public DataBalanceTable.RSMapping partCloneMapping(DataBalanceTable.RSMapping rsmapping, DataBalanceTable.RSMapping targetMapping, String poNum, Long poId) {
        // Returns the first argument unchanged and does not use the other parameters.
        return rsmapping;
    }

    /**
     * 用当前mapping拆单后的mapping数量，满足上游orderMapping
     *
     * @param curMapping   当前欲满足上游的mapping
     * @param rQty         满足上游mapping的数量
     * @param poNum        拆单的单号
     * @param poId         拆单的单据id
     * @param orderMapping 满足的上游mapping
     */
    private void curMappingOccupyByOrderMapping(DataBalanceTable.RSMapping curMapping, BigDecimal rQty, String poNum, Long poId, DataBalanceTable.RSMapping orderMapping) {
        // The original mapping keeps its state; only the clone carries the covered quantity.
        DataBalanceTable.RSMapping cloneMapping = curMapping.clone();
        cloneMapping.setrQty(rQty);
        // clone对象，关闭标记，避免编辑和反向编辑，影响原mapping
        cloneMapping.setGenPlanOrder(false);
        // Both flags are turned off on the clone, so it does not create planned orders or
        // dependent demand of its own.
        cloneMapping.setCreateDepentRequire(false);
        // 数据回写,更新当前投放mapping的出、入投放量，重算日期；
        MRPUtil.batchRichUpdateFields(cloneMapping, orderMapping, poNum, poId);

        setIsClearSupplys(cloneMapping);
        // The clone is queued with the other unvisited mappings, so it is processed later like the
        // split mapping itself.
        provider.calcBalanceDetails().getUnVisitedMappings().add(cloneMapping);
    }
}
