/*
 * Allocates supply quantities to demands and returns, for each demand id, how much it took from
 * each supply id. Each demand is served first from dated supplies not after its date, then from
 * storage, then from later dated supplies. deductSupplyQty drains one ordered list and
 * circularDeduct walks the date groups. Supply quantities shrink in place across demands, so the
 * caller's Supply objects and demand order change, and an unmet demand simply records less.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class PurchaseOptService {

    /**
     * 需求
     */
    public static class Demand extends Base {

        public Demand(String id, BigDecimal qty, Integer priority, Long date) {
            super(id, qty, priority, date);
        }
    }

    /**
     * 供给
     */
    public static class Supply extends Base {
        /**
         * 是否库存
         */
        private final boolean isStorageData;

        public Supply(String id, BigDecimal qty, Integer priority, Long date, boolean isStorageData) {
            super(id, qty, priority, date);
            this.isStorageData = isStorageData;
        }

        public boolean isStorageData() {
            return isStorageData;
        }
    }


    /**
     * 属性基类
     */
    public static class Base {
        /**
         * 标识
         */
        private final String id;

        /**
         * 数量
         */
        private BigDecimal qty;

        /**
         * 优先级
         */
        private final Integer priority;

        /**
         * 日期
         */
        private final Long date;

        public Base(String id, BigDecimal qty, Integer priority, Long date) {
            this.id = id;
            this.qty = qty;
            this.priority = priority;
            this.date = date;
        }

        public String getId() {
            return id;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public Integer getPriority() {
            return priority;
        }

        public Long getDate() {
            return date;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }
    }

    public static Map<String, Map<String, BigDecimal>> purchaseOptCalc(List<Demand> demands, List<Supply> supplies) {
        Map<String, Map<String, BigDecimal>> result = new LinkedHashMap<>(demands.size());

        // 需求排序 - 优先级高->日期早
        demands.sort((o1, o2) -> {
            // Higher priority comes first, and ties go to the earlier date. List.sort is stable,
            // so equal priority and date keep input order. A null priority or date throws on
            // unboxing.
            int cmp = o2.getPriority() - o1.getPriority();
            if (cmp == 0) cmp = o1.getDate().compareTo(o2.getDate());
            return cmp;
        });

        // 供给分组
        // key - 供给日期
        // value - 该日期的供给列表
        TreeMap<Long, List<Supply>> date2Sps = new TreeMap<>();
        List<Supply> storageDatas = new ArrayList<>(10);
        for (Supply supply : supplies) {
            // Storage supplies never enter the date map, so their date is not read. They are used
            // only after every supply dated on or before the demand date is exhausted.
            if (supply.isStorageData) {
                storageDatas.add(supply);
                continue;
            }
            // 分组
            List<Supply> list = date2Sps.computeIfAbsent(supply.getDate(), k -> new ArrayList<>(7));
            list.add(supply);
        }

        // 库存的优先级降序
        storageDatas.sort((o1, o2) -> o2.getPriority() - o1.getPriority());

        // 组内排序
        date2Sps.forEach((key, value) -> value.sort((o1, o2) -> o2.getPriority() - o1.getPriority()));

        // 需求分配
        for (Demand demand : demands) {
            Map<String, BigDecimal> sp2qty = new HashMap<>(2);
            BigDecimal qty = demand.getQty();
            Long date = demand.getDate();
            // 优先消耗日期小于等于需求日期的供给
            qty = circularDeduct(qty, date, sp2qty, date2Sps, true);
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                // 其次消耗库存数据
                if (!storageDatas.isEmpty()) qty = deductSupplyQty(storageDatas, qty, sp2qty);
                // 消耗日期大于需求日期的供给
                qty = circularDeduct(qty, date, sp2qty, date2Sps, false);
            }
            result.put(demand.getId(), sp2qty);
        }

        return result;
    }

    /**
     * @param qty        需要分配的数量
     * @param date       日期
     * @param sp2qty     分配记录
     * @param date2Sps   日期->供给
     * @param isFloor    true - 取小于等于date的记录  false：取大于等于date的记录
     */
    private static BigDecimal circularDeduct(BigDecimal qty, Long date, Map<String, BigDecimal> sp2qty, TreeMap<Long, List<Supply>> date2Sps, boolean isFloor) {
        while (qty.compareTo(BigDecimal.ZERO) > 0) {
            // floorKey picks the latest date not after the demand date, so the nearest earlier
            // supplies go first. ceilingKey picks the earliest date not before it.
            Long key = isFloor ? date2Sps.floorKey(date) : date2Sps.ceilingKey(date);
            if (key == null || date2Sps.get(key) == null) break;
            qty = deductSupplyQty(date2Sps.get(key), qty, sp2qty);
            // Dropping an emptied group is what advances the loop. Otherwise the same key would be
            // found again and, with nothing left to deduct, the loop would never end.
            if (date2Sps.get(key).isEmpty()) date2Sps.remove(key);
        }
        return qty;
    }


    private static BigDecimal deductSupplyQty(List<Supply> supplies, BigDecimal qty, Map<String, BigDecimal> sp2qty) {
        ListIterator<Supply> supplyIterator = supplies.listIterator();
        while (supplyIterator.hasNext()) {
            Supply supply = supplyIterator.next();
            // A supply no larger than the remaining need is taken whole: it is recorded, zeroed
            // and removed from its list, so later demands skip it.
            if (qty.compareTo(supply.getQty()) >= 0) {
                qty = qty.subtract(supply.getQty());
                sp2qty.put(supply.getId(), supply.getQty());
                supply.setQty(BigDecimal.ZERO);
                supplyIterator.remove();
            } else {
                // sp2qty里为当前供应消耗掉的数量
                sp2qty.put(supply.getId(), qty);
                supply.setQty(supply.getQty().subtract(qty));
                qty = BigDecimal.ZERO;
            }
            if (qty.compareTo(BigDecimal.ZERO) <= 0) break;
        }
        return qty;
    }

    /**
     * 匹配接口
     */
    public interface IMatch {

        /**
         * 是否匹配
         *
         * @param rd 需求
         * @param sp 供应
         * @return true/false
         */
        boolean isMatch(Demand rd, Supply sp);
    }

}
