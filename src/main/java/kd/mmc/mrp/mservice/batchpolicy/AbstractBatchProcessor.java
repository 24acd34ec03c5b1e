/*
 * Splits MRP requirement mappings into batch-policy planned orders and matches later requirements
 * against the surplus (rich quantity) those orders leave. A subclass splits through
 * splitMappingByBatchQty or setCurrentMappingToBatchQty, which give every generated order a new
 * order number and id and push it on a caller-supplied stack. productRichMapping pops an order off
 * that stack and files the surplus as new mappings per material in the provider's shared mapping
 * map, and richMappingSupply later uses those filed surpluses for matching requirements. Work
 * still to be matched is queued in the provider's unvisited-mapping set, and a running order count
 * in the provider's local params is checked against a configured cap.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 批量策略处理抽象类
 * 
 */
public abstract class AbstractBatchProcessor {
	/**
	 * Environment holding the shared per-material mapping map, the local params (running order
	 * count, over-limit order ids), config values and the unvisited-mapping set that the methods
	 * here read and write.
	 */
	protected IMRPEnvProvider provider;
	/**
	 * Shared by all calls on this processor, so which mapping keeps its supplies depends on call
	 * order.
	 */
	protected boolean isClearSupplys;
	
	public AbstractBatchProcessor(IMRPEnvProvider provider) {
		this.isClearSupplys = false;
		this.provider = provider;
	}
	
	/**
	 * 产生新的需求，直接进行富裕量及采购申请的关联
	 */
	public BigDecimal productRichMapping(Stack<RSMapping> rsMappingStack, RSMapping mapping, BigDecimal qty) {
		// Precondition: the stack is not empty, since pop throws EmptyStackException otherwise;
		// the popped order is never pushed back, so each call uses up one order even when it has
		// nothing left.
		RequireRowData require = mapping.getRequire();
		Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
		RSMapping quoteMapping = rsMappingStack.pop();
		// An order set up by setCurrentMappingToBatchQty has a virtual quantity (the pre-merge
		// quantity still unclaimed), which is drawn down here; otherwise the order's own rQty is
		// read and left unchanged.
		boolean isVirtual = quoteMapping.getVirtualQty() != null;
		BigDecimal quoteQty = isVirtual ? quoteMapping.getVirtualQty() : quoteMapping.getrQty();
		if (quoteQty.compareTo(BigDecimal.ZERO) > 0) {
			RSMapping nsmapping = mapping.clone();					
			setIsClearSupplys(nsmapping);
			String poNum = quoteMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
			Long poId =quoteMapping.getRequire().getLong(RequireField.__PO_ID__.getName());
			// The new mapping gets the smaller of what is asked and what the order holds, and that
			// amount is written to the order's rich-quantity field.
			if (quoteQty.compareTo(qty) < 0) {
				nsmapping.setrQty(quoteQty);
				quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), quoteQty);
				if (isVirtual) {
					quoteMapping.setVirtualQty(BigDecimal.ZERO);					
				}
			} else {
				nsmapping.setrQty(qty);
				quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), qty);
				if (isVirtual) {
					quoteMapping.setVirtualQty(quoteQty.subtract(qty));					
				}
			}
			// The full quoted amount is subtracted, so the result is negative when the order held
			// more: asking 30 from virtual 50 gives a mapping of 30, leaves virtual 20 and returns
			// -20; asking 80 from 50 gives 50, virtual 0, and returns 30.
			qty = qty.subtract(quoteQty);
			MRPUtil.batchRichUpdateFields(nsmapping, quoteMapping, poNum, poId);
			// Files the new mapping under its material id, creating the list on first use;
			// richMappingSupply looks surpluses up by the same key.
			if(provider.getRsMappings().get(mId) != null) {
				List<RSMapping> mappingList = provider.getRsMappings().get(mId);
				mappingList.add(nsmapping);
			} else {
				List<RSMapping> mappingList = new ArrayList<>(16);
				mappingList.add(nsmapping);
				provider.getRsMappings().put(mId, mappingList);
			}
			// Once its virtual quantity is used up, the order is excluded from detail calculation.
			if (isVirtual && quoteMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
				quoteMapping.setCalDetail(false);				
			}
		}
		return qty;
	}
	
	/**
	 * 设置当前供需信息的供给量为批量策略批量（此处归入批量策略时用到）
     * 将当前需求的所有子节点设置为批量策略的量
	 */
	public void setCurrentMappingToBatchQty(RSMapping mapping, BigDecimal minBatchQty,
			Stack<RSMapping> rsMappingStack) {
		setCurrentMappingToBatchQty(mapping, null, 0, minBatchQty, rsMappingStack);
	}
	
	/**
	 * 设置当前供需信息的供给量为批量策略批量（此处归入周期批量时用到）
     * 将当前需求的所有子节点设置为批量策略的量
	 */
	public void setCurrentMappingToBatchQty(RSMapping mapping, Date date, int intervalperiod, BigDecimal batchQty,
            Stack<RSMapping> rsMappingStack) {
		RequireRowData require = mapping.getRequire();
		// 更新时间基准日
		if (date != null) {
			// Shifts the mapping's dates to the cycle base date only when one is given; the
			// overload without a date skips this.
			MRPUtil.updateDates(0, date, intervalperiod, mapping, provider);
		}
		// The pre-merge quantity becomes the virtual quantity that productRichMapping later draws
		// from, while the order itself is sized at the full batch.
		mapping.setVirtualQty(mapping.getBeforeMergedQty());
		mapping.setrQty(batchQty);
		
		//生产组织
		Long reqOrg = require.getLong(RequireField.PRODUCTIONORGUNIT.getName());
		String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
		Long poId = MRPUtil.genLongId();

		// This path always counts exactly one order and does not compare the count with the
		// configured limit.
		incrementOrderGenCount(1);

		// 缓存当前订单对应的上层需求+行标
		// 设置批量策略控制缓存
		mapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
		mapping.getRequire().update(RequireField.__PO_ID__.getName(), poId);
		// Number and id are stamped before the clone is taken; on the processor's first
		// setIsClearSupplys call the mapping keeps its supplies and only the clone's are emptied,
		// after that both are emptied.
		setIsClearSupplys(mapping);
		RSMapping nsmapping = mapping.clone();
		setIsClearSupplys(nsmapping);
		// 新增的mapping推到栈顶，以做后续处理
		rsMappingStack.push(nsmapping);
		
		// 遍历mapping的子mapping 进行批量批划分处理
		if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
			// Children get the same order number and id, tying them to this order.
			for (RSMapping child : mapping.getChildMappings()) {
				// 展开批量策略控制缓存
				MRPUtil.batchRichUpdateFields(child, mapping, poNum, poId);
			}
		}
	}

	/**
	 * 批量划分订单时将mapping分解订单结果放入到合并mapping中
	 */
	public abstract void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal qty, RSMapping mapping,
                                                   RSMapping nsmapping, String poNum, Long poId, List<RSMapping> transforMapping);
	
	/**
	 * Adds size to the running total of generated batch orders in local params, starting from 0
	 * when none is stored; splitMappingByBatchQty compares this total with the configured limit.
	 */
	protected void incrementOrderGenCount(int size) {
		// 计算当前总生成订单数
		int count = MRPUtil.convert(provider.getLocalParams(LocalParamField.POLICY_BATCH_ORDER_GEN_COUNT.name()), 0);
		// 缓存当前总生成订单数
		provider.putLocalParam(LocalParamField.POLICY_BATCH_ORDER_GEN_COUNT.name(), count + size);
	}
	
	/**
	 * 按批量批量分解mapping周期批量                   
	 * @param mapping 
	 * @param mQty 未充裕需求量
	 * @param batchQty 批量批量
	 * @param cycleDate 基准日
	 * @param intervalperiod 周期
	 */
	public void splitMappingByBatchQty(RSMapping mapping, BigDecimal mQty, BigDecimal batchQty, Date cycleDate, 
			int intervalperiod, Stack<RSMapping> rsMappingStack) {
		// Shared by every splitOrderByMergedMapping call made during this one split.
		List<RSMapping> transforMapping = new ArrayList<>(16);
		RequireRowData require = mapping.getRequire();
		// 按批量批量分解订单
		int orders = mQty.divide(batchQty, 0, RoundingMode.FLOOR).intValue();
		BigDecimal lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));

		// 获取生成计划订单数最大值
		int limitCount = MRPUtil.convert(provider.getCfgValue(EnvCfgItem.POLICY_BATCH_ORDER_GEN_LIMIT), 0);
		boolean isOverLimit = false;
		// A limit of 0 or less, which is also the result when the setting is absent, turns the cap
		// off, and the running count is then not updated.
		if (limitCount > 0) {
			// 计算当前总生成订单数
			int hisCount = MRPUtil.convert(provider.getLocalParams(LocalParamField.POLICY_BATCH_ORDER_GEN_COUNT.name()), 0);
			// 计划订单生成结束之后当前总生成订单数
			int curCount = orders + (lastQty.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0);
			int ableCount = limitCount - hisCount;
			// Over the limit, all but one of the free slots get full batches and the rest of the
			// quantity goes into the last order: limit 10 with 8 already made leaves 2 slots, so
			// 250/100 becomes one order of 100 and one of 150. With no slots free, orders is 0 and
			// the whole quantity still becomes one order, so the cap can be passed by one.
			if (curCount > ableCount) {
				orders = Math.max((ableCount - 1), 0);
				lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));
				curCount = orders + (lastQty.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0);
				isOverLimit = true;
			}
			incrementOrderGenCount(curCount);
		}

		// Each full order is a clone dated by its index from the running cycle date, which then
		// moves on by intervalperiod days; its number comes from the production org of the source
		// requirement.
		for (int o = 0; o < orders; o++) {
			RSMapping rsmapping = mapping.clone();
			MRPUtil.updateDates(o, cycleDate, intervalperiod, rsmapping, provider);
			cycleDate = MRPUtil.addDays(cycleDate, intervalperiod);
			rsmapping.setrQty(batchQty);
			
            //生产组织
            Long reqOrg = require.getLong(RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            Long poId = MRPUtil.genLongId();
			
            //缓存当前订单对应的上层需求+行标
			rsmapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
			rsmapping.getRequire().update(RequireField.__PO_ID__.getName(), poId);
			rsMappingStack.push(rsmapping);
			// Called once per order, right after that order is pushed, so the subclass sees orders
			// in stack order.
			splitOrderByMergedMapping(provider, batchQty, mapping, rsmapping, poNum, poId, transforMapping);					
		}
		// The remainder order takes index orders, the slot after the last full batch.
		if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
			RSMapping rsmapping = mapping.clone();
			MRPUtil.updateDates(orders, cycleDate, intervalperiod, rsmapping, provider);
			rsmapping.setrQty(lastQty);
			
			//生产组织
            Long reqOrg = require.getLong(RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            Long poId = MRPUtil.genLongId();

            //缓存当前订单对应的上层需求+行标
			rsmapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
			rsmapping.getRequire().update(RequireField.__PO_ID__.getName(), poId);
			rsMappingStack.push(rsmapping);
			splitOrderByMergedMapping(provider, lastQty, mapping, rsmapping, poNum, poId, transforMapping);					
			
			//超过最大计划订单数
			if (isOverLimit) {                    				
				Set<String> poIds = (Set<String>) provider.getLocalParams(LocalParamField.POLICY_BATCH_LIMIT_ORDER_RECORD.name());
				if (poIds == null) {
					poIds = new HashSet<>(8);
					provider.putLocalParam(LocalParamField.POLICY_BATCH_LIMIT_ORDER_RECORD.name(), poIds);
				}
				poIds.add(String.valueOf(poId));
			}
		}
		provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
	}

	/**
	 * 生产的采购需求优先缓存的富裕量
	 *
	 * @param mapping
	 * @param cache
	 */
	public BigDecimal richMappingSupply(RSMapping mapping, Map<Integer, Boolean> cache) {
		// rQty tracks what is still unmet and is returned: 0 once a surplus covers the rest,
		// otherwise what remains after every matching surplus is taken.
		BigDecimal rQty = mapping.getrQty();
		Map<Long, List<RSMapping>> mappingMap = provider.getRsMappings();
		RequireRowData require = mapping.getRequire();
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
		if (mappingMap.get(mId) != null) {
			List<RSMapping> mappingList = provider.getRsMappings().get(mId);

			for (Iterator<RSMapping> rsMappingIterator = mappingList.iterator(); rsMappingIterator.hasNext(); ) {
				RSMapping xsMapping = rsMappingIterator.next();
				// A surplus counts only when its material attribute (OTHER when absent) and quota
				// supplier (0 when absent) equal the requirement's, and DataBalanceUtil.isMatch
				// then accepts it as a supply.
				if(!(MRPUtil.convert(
						xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
							Integer.valueOf(MaterialAttribute.OTHER.getValue())).equals(
								MRPUtil.convert(
								mapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
								Integer.valueOf(MaterialAttribute.OTHER.getValue())) ))
						|| !(MRPUtil.convert(
								xsMapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()),
								0L).equals(
								MRPUtil.convert(
								mapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()),
								0L)))) {
					continue;
				}
				RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
				if (DataBalanceUtil.isMatch(provider, require, rowData, cache)) { //物控维度一致
					//若富裕量大于等于需求量则不再分解，结束
					BigDecimal richQty = xsMapping.getrQty();
					// Full cover: rQty may already be lowered by earlier partial matches, so the
					// requirement's rQty is rewritten to what remains; e.g. need 100, a surplus of
					// 30 then one of 80 sets rQty to 70 and leaves the second surplus at 10.
					if (richQty.compareTo(rQty) >= 0) {
						String poNum = xsMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
						Long poId = xsMapping.getRequire().getLong(RequireField.__PO_ID__.getName());
						richQty = richQty.subtract(rQty);
						mapping.setrQty(rQty);
						xsMapping.setrQty(richQty);
						// An exhausted surplus is dropped from the material's list, so later
						// lookups skip it.
						if (richQty.compareTo(BigDecimal.ZERO) <= 0) {
							rsMappingIterator.remove();
						}
						RSMapping newnxMapping = mapping.clone();
						//父mapping的合并丢失量=0
						if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
							newnxMapping.setrQty(mapping.getBeforeMergedQty());
							mapping.setBeforeMergedQty(BigDecimal.ZERO);
							mapping.setCalDetail(false);
						}
						// 分解生成新需求，无需强制生成计划订单
						newnxMapping.setGenPlanOrder(false);
						newnxMapping.setCreateDepentRequire(false);
						setIsClearSupplys(newnxMapping);
						MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
						// 新mapping同层可再次匹配，提交到无序计算齐套单元中
						provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
						
						// 遍历mapping的子mapping 进行批量批划分处理
						if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
							for (RSMapping child : mapping.getChildMappings()) {
								// 展开批量策略控制缓存
								MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
							}
						}
						// 当前是否充裕完成
						provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
						return BigDecimal.ZERO;
					} else if (richQty.compareTo(rQty) < 0) {
						// Partial cover: the surplus is used up and removed at the end of this
						// branch; the requirement's own rQty is not changed here, only the local
						// remainder that is returned.
						rQty = rQty.subtract(richQty);
						String poNum = xsMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
						Long poId = xsMapping.getRequire().getLong(RequireField.__PO_ID__.getName());
						//存在top需求分解，且父级存在合并丢失量时
						if ((mapping.getChildMappings() != null) && (mapping.getBeforeMergedQty() != null) && (mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) && (!mapping.getChildMappings().isEmpty())){
							boolean isContinue=true;   //是否继续遍历子级
							if(xsMapping.getrQty().compareTo(mapping.getBeforeMergedQty())>=0 && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) >0) {   //富裕库存大于父级合并丢失量，可以先满足合并丢失量的量
								RSMapping newnxMapping = mapping.clone();
								newnxMapping.setrQty(mapping.getBeforeMergedQty());
								newnxMapping.setGenPlanOrder(false);
								newnxMapping.setCreateDepentRequire(false);
								setIsClearSupplys(newnxMapping);
								MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
								provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
								xsMapping.setrQty(xsMapping.getrQty().subtract(mapping.getBeforeMergedQty()));
								mapping.setBeforeMergedQty(BigDecimal.ZERO);
								mapping.setCalDetail(false);
								if(xsMapping.getrQty().compareTo(BigDecimal.ZERO) ==0) {
									isContinue=false;
								}
								if(isContinue) {     //还有富裕库存,需要继续遍历子级    
									richSupplyChildMappings(mapping, xsMapping, poNum, poId);
								}
							}else {   //合并丢失量大于富裕量
								// Surplus smaller than the pending quantity: the pending quantity
								// shrinks by the surplus and a split of the surplus size is
								// queued; the children get nothing.
								mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(xsMapping.getrQty()));
								RSMapping newnxMapping = mapping.clone();
								newnxMapping.setrQty(xsMapping.getrQty());
								newnxMapping.setGenPlanOrder(false);
								setIsClearSupplys(newnxMapping);
								newnxMapping.setCreateDepentRequire(false);
								MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
								provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
							}
						}else if ((mapping.getBeforeMergedQty() != null) && (mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) == 0) && (mapping.getChildMappings() != null) && (!mapping.getChildMappings().isEmpty())){  //合并丢失量为0,直接遍历子级分解
							// With no pending pre-merge quantity, the whole surplus goes to the
							// children.
							richSupplyChildMappings(mapping, xsMapping, poNum, poId);
						}else {    //不存在top节点分解或没有子级
							//重新赋值合并丢失量
							if(mapping.getChildMappings()==null ||(mapping.getChildMappings()!=null && mapping.getChildMappings().isEmpty())) {
								mapping.setBeforeMergedQty(rQty);
							}							
							RSMapping splitMapping = mapping.clone();
							splitMapping.setrQty(richQty);
							splitMapping.setGenPlanOrder(false);
							splitMapping.setCreateDepentRequire(false);
							if(splitMapping.getPoList()!=null) {
								splitMapping.getPoList().clear();
							}
							setIsClearSupplys(splitMapping);
							MRPUtil.batchRichUpdateFields(splitMapping, xsMapping, poNum, poId);
							provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
						}
						// Every partly used surplus leaves the list, whichever case above applied.
						rsMappingIterator.remove();
					}
				}
			}
		}
		return rQty;
	}

	/**
	 * Covers child mappings in list order from the surplus, lowering its rQty as it goes: children
	 * fully covered are removed from the parent's child list and stamped with the surplus's order,
	 * and the first child not fully covered is reduced while a split for the rest of the surplus
	 * is queued; e.g. surplus 50 with children 20 and 40 removes the first, leaves the second at
	 * 10, queues a split of 30 and sets the surplus to 0.
	 */
	public void richSupplyChildMappings(RSMapping mapping, RSMapping xsMapping, String poNum, Long poId) {

		for (Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator(); childMappingIterator.hasNext(); ) {
			// Checked before next(), so an empty surplus stops without taking another child.
			if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
				break; //富裕量不够则跳出
			}
			RSMapping child = childMappingIterator.next();
			if (xsMapping.getrQty().compareTo(child.getrQty()) >= 0) {  //富裕量大于等于子级量，整体满足
				xsMapping.setrQty(xsMapping.getrQty().subtract(child.getrQty()));
				childMappingIterator.remove();
				MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
			} else if (xsMapping.getrQty().compareTo(child.getrQty()) < 0) { //富裕量小于子级量，部分满足
				child.setrQty(child.getrQty().subtract(xsMapping.getrQty()));
				RSMapping newChildMapping = child.clone();
				newChildMapping.setrQty(xsMapping.getrQty());
				newChildMapping.setGenPlanOrder(false);
				newChildMapping.setCreateDepentRequire(false);
				setIsClearSupplys(newChildMapping);
				MRPUtil.batchRichUpdateFields(newChildMapping, xsMapping, poNum, poId);
				provider.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
				xsMapping.setrQty(BigDecimal.ZERO);
				break; //富裕量不再需要则跳出
			}
		}
	}
	
	/**
	 * 是第一个mapping时再设置为真
	 */
	protected void setIsClearSupplys(RSMapping mapping) {
		// The first call on a processor only sets the flag and leaves that mapping's supplies in
		// place; every later call gives the mapping a new empty supply list.
		if(isClearSupplys) {
			mapping.setSupplys(new ArrayList<>());
		} else {
			isClearSupplys = true;
		}
	}
}
