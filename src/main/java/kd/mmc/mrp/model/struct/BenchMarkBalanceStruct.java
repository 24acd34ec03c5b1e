/*
 * Holds the working state of a benchmark-part balance run: keyed balance records kept in insertion
 * order, a registry of source bill ids that can each carry a demand index, per-replacement lists
 * of level sets of old materials, and a set of materials outside the groups. Each
 * BenchMarkBalanceSubStruct wraps one top BenchMarkMaterialStruct and its related structs. It
 * tracks an available quantity that callers draw down with subQty while they record occupation per
 * replacement key, per demand index and per parent and organisation. Keys and indices come from
 * callers, and nothing here checks them beyond addSrcBillId's filter.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;

/**
 * 标杆件平衡计算结果结构
 */
public class BenchMarkBalanceStruct {

    /**
     * 标杆件平衡中关键数据结构
     *
     * @see BenchMarkBalanceStruct.BenchMarkBalanceSubStruct
     */
    private final Map<String, BenchMarkBalanceSubStruct> key2BenchMarkSubStruct = new LinkedHashMap<>();

    /**
     * 标记该需求数据是否已平衡过，参考所有来源单据，没有来源单号的需求数据默认是参与平衡的，选中后会自动放入
     */
    private final Map<String, Integer> srcBillIds = new HashMap<>(2);

    /**
     * 标杆件关系逐层计算独立的结构
     */
    private Map<Long, List<Set<String>>> rep2LevelOldMaterials;

    /**
     * 标杆件关系中记录非组结点的其他物料，用以规划独立关系的接口屏蔽其他物料
     */
    private Set<String> otherMaterials;

    /**
     * 将标记需求单据id放入容器
     *
     * @param srcBillId 来源单据Id
     */
    public void addSrcBillId(String srcBillId) {
        // 空字符串 或者 0L值 不允许添加
        if (!DynamicObjDataUtil.isNullStringOr0Long(srcBillId)) {
            // The id is registered with a null index and putIdxBySrcBill fills the index in later.
            // Until then containSrcBillId is true while getIdxBySrcBill still returns null.
            this.srcBillIds.put(srcBillId, null);
        }
    }

    /**
     * Returns the map's live key view, so later removeSrcBill calls show through it, and removing
     * from the view also drops the id.
     */
    public Set<String> getSrcBillIds() {
        return srcBillIds.keySet();
    }

    public boolean containSrcBillId(String srcBillId) {
        return srcBillIds.containsKey(srcBillId);
    }

    /**
     * Unlike addSrcBillId this skips the null-or-zero filter, so an id that addSrcBillId would
     * reject can still be registered here.
     */
    public void putIdxBySrcBill(String srcBillId, Integer idx) {
        srcBillIds.put(srcBillId, idx);
    }

    public Integer getIdxBySrcBill(String srcBillId) {
        return srcBillIds.get(srcBillId);
    }

    public void removeSrcBill(String srcBillId) {
        srcBillIds.remove(srcBillId);
    }

    /**
     * Putting a key again replaces the earlier record but keeps that key's original position in
     * the iteration order.
     */
    public void setSubStruct(String key, BenchMarkBalanceSubStruct subStruct) {
        key2BenchMarkSubStruct.put(key, subStruct);
    }

    public int size() {
        return key2BenchMarkSubStruct.size();
    }

    /**
     * Keys that StringUtils.isEmpty rejects return null without a lookup, and an unknown key also
     * yields null.
     */
    public BenchMarkBalanceSubStruct getSubStruct(String key) {
        return StringUtils.isEmpty(key) ? null : key2BenchMarkSubStruct.get(key);
    }


    /**
     * Returns a fresh list in insertion order. Changing the list leaves the map alone, but the
     * records in it are shared.
     */
    public List<BenchMarkBalanceSubStruct> getAllBenchMarkBalanceSubStruct() {
        return new ArrayList<>(key2BenchMarkSubStruct.values());
    }

    /**
     * Creates the outer map and the per-id list on the first request, so this never returns null
     * and even a read registers the id. The stored list itself is returned for callers to fill
     * level by level.
     */
    public List<Set<String>> getLevelOldMaterialsById(Long repId) {
        if (rep2LevelOldMaterials == null) {
            rep2LevelOldMaterials = new HashMap<>(2);
        }
        return rep2LevelOldMaterials.computeIfAbsent(repId, k -> new ArrayList<>(2));
    }

    /**
     * Returns null, not an empty list, until getLevelOldMaterialsById has run at least once.
     */
    public List<List<Set<String>>> getAllLevelOldMaterials() {
        if (rep2LevelOldMaterials != null) {
            return new ArrayList<>(rep2LevelOldMaterials.values());
        }
        return null;
    }

    /**
     * The set is created lazily on the first add, and duplicates collapse.
     */
    public void addOtherMaterials(String material) {
        if (otherMaterials == null) {
            otherMaterials = new HashSet<>(4);
        }
        otherMaterials.add(material);
    }

    /**
     * Null until addOtherMaterials has run, so callers must check before iterating. The stored set
     * is returned directly.
     */
    public Set<String> getOtherMaterials() {
        return otherMaterials;
    }

    /**
     * 标杆件领料链条平衡数据结构
     *
     * @see BenchMarkMaterialStruct
     */
    public static class BenchMarkBalanceSubStruct {
        /**
         * 标杆件的已平衡数量，可提供使用的有效数量
         */
        private BigDecimal qty = BigDecimal.ZERO;

        /**
         * 标杆件的初始的平衡数量，原始有效数量
         */
        private BigDecimal origQty = BigDecimal.ZERO;

        /**
         * 标记已平衡的相关标杆件of需求的组合中所消耗的标杆件数量
         */
        private Map<String, BigDecimal> relyRequire2SumQty = new HashMap<>(2);

        /**
         * 标记占用其他链条标杆件的标杆件，其中占用数量的净需求信息，避免重复计算
         */
        private Map<String, Map<String, BigDecimal>> relyRequire2NetDemandQty = new HashMap<>(2);

        /**
         * 标记占用其他链条标杆件的标杆件，其中占用该标杆件的的需求id对应数量，通常只限定同一个需求中不同分支占用同一个标杆件的相关信息
         */
        private Map<String, Map<String, BigDecimal>> relyRequire2OccupyQty = new HashMap<>(2);

        // 按照需求的替代关系层维 平衡 该标杆件占用数量
        private Map<String, BigDecimal> replaceRequire2OccupyQty = new HashMap<>(4);

        // 按照替代组维 平衡 该标杆件消耗数量
        private Map<String, BigDecimal> sumReplaceRequire2OccupyQty = new HashMap<>(4);

        /**
         * 用于采购申请按数量计算中，按组织分类最大件规划总量所需要的相关数据结构<br>
         * parentIdx2OccupyQty<parentIdx, <orgId, qty>
         */
        private Map<Integer, Map<Long, BigDecimal>> parentIdx2OccupyQty = new HashMap<>(4);

        // key: 最小的一层结点的需求，value: 替代组为最小分类时取最小分类需求的数据 ，否则为当前节点的需求数据
        private Map<Integer, BigDecimal> require2OccupyQty = new HashMap<>(4);

        // 按非标杆件分支的原始数量为锚记录下来的该需求的标杆件去数量
        private Map<Integer, BigDecimal> sumRequire2OccupyQty = new HashMap<>(4);

        /**
         * Maps a demand index to its node, filled by putNodeByRequire. Its key set is what
         * getAllRequireIdxs exposes.
         */
        private Map<Integer, BenchMarkMaterialStruct.Node> benchMarkRequire2Node = new HashMap<>(4);

        /**
         * 相同物料和名称属性标识的数据中最顶层物料结点
         */
        private final BenchMarkMaterialStruct mBenchMarkMaterialStruct;

        /**
         * 该物料和名称属性标识相同的数据结构
         */
        private final List<BenchMarkMaterialStruct> benchMarkMaterialStructList;

        /**
         * Both arguments are stored as given. The list is not copied, so later changes by the
         * caller show through getBenchMarkMaterialStructList.
         */
        public BenchMarkBalanceSubStruct(BenchMarkMaterialStruct mBenchMarkMaterialStruct, List<BenchMarkMaterialStruct> benchMarkMaterialStructList) {
            this.mBenchMarkMaterialStruct = mBenchMarkMaterialStruct;
            this.benchMarkMaterialStructList = benchMarkMaterialStructList;
        }

        public BigDecimal getQty() {
            return qty;
        }

        /**
         * Sets both the remaining and the original quantity, so calling it after subQty resets the
         * baseline. For example, setQty(10) then subQty(4) leaves qty 6 and origQty 10, but a
         * later setQty(6) makes origQty 6 as well.
         */
        public void setQty(BigDecimal qty) {
            this.qty = qty;
            this.origQty = qty;
        }

        /**
         * Stores the default on the first lookup and returns the stored value after that. So
         * getRelyQty(k, 5) followed by getRelyQty(k, 8) yields 5 both times.
         */
        public BigDecimal getRelyQty(String key, BigDecimal defaultValue) {
            relyRequire2SumQty.putIfAbsent(key, defaultValue);
            return relyRequire2SumQty.getOrDefault(key, defaultValue);
        }

        public BigDecimal getOrigQty() {
            return origQty;
        }

        public List<BenchMarkMaterialStruct> getBenchMarkMaterialStructList() {
            return benchMarkMaterialStructList;
        }

        public BenchMarkMaterialStruct getmBenchMarkMaterialStruct() {
            return mBenchMarkMaterialStruct;
        }

        /**
         * No lower bound is applied, so the remaining quantity can go below zero. origQty is not
         * touched.
         */
        public void subQty(BigDecimal subQty) {
            this.qty = this.qty.subtract(subQty);

        }

        // ***********************************************主维标识************************************************ \
        public BigDecimal getReplaceOccupyQtyByRKey(String replaceKey) {
            return this.replaceRequire2OccupyQty.getOrDefault(replaceKey, BigDecimal.ZERO);
        }

        /**
         * Adds into the per-replacement-key occupation and then into the group total, so both maps
         * grow together. For example, calls of 3 and 2 for key R leave 5 in each map, while
         * calling addSumReplaceOccupyQtyByRKey directly raises only the total.
         */
        public void addReplaceOccupyQtyByRKey(String replaceKey, BigDecimal qty) {
            BigDecimal occupyQty = this.replaceRequire2OccupyQty.getOrDefault(replaceKey, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.replaceRequire2OccupyQty.put(replaceKey, occupyQty);

            this.addSumReplaceOccupyQtyByRKey(replaceKey, qty);
        }

        public BigDecimal getSumReplaceOccupyQtyByRKey(String replaceKey) {
            return this.sumReplaceRequire2OccupyQty.getOrDefault(replaceKey, BigDecimal.ZERO);
        }

        /**
         * Accumulates only the total. A key with no entry starts from zero.
         */
        public void addSumReplaceOccupyQtyByRKey(String replaceKey, BigDecimal qty) {
            BigDecimal occupyQty = this.sumReplaceRequire2OccupyQty.getOrDefault(replaceKey, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.sumReplaceRequire2OccupyQty.put(replaceKey, occupyQty);
        }

        public BigDecimal getOccupyQtyByRequire(Integer requireIdx) {
            return this.require2OccupyQty.getOrDefault(requireIdx, BigDecimal.ZERO);
        }

        /**
         * Follows the same two-step pattern keyed by demand index: the per-demand map and the
         * running sum both receive qty. Calling addSumOccupyQtyByRequire on its own updates only
         * the sum.
         */
        public void addOccupyQtyByRequire(Integer requireIdx, BigDecimal qty) {
            BigDecimal occupyQty = this.require2OccupyQty.getOrDefault(requireIdx, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.require2OccupyQty.put(requireIdx, occupyQty);

            //合计
            this.addSumOccupyQtyByRequire(requireIdx, qty);
        }

        public BigDecimal getSumOccupyQtyByRequire(Integer requireIdx) {
            return this.sumRequire2OccupyQty.getOrDefault(requireIdx, BigDecimal.ZERO);
        }

        public void addSumOccupyQtyByRequire(Integer requireIdx, BigDecimal qty) {
            BigDecimal occupyQty = this.sumRequire2OccupyQty.getOrDefault(requireIdx, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.sumRequire2OccupyQty.put(requireIdx, occupyQty);
        }

        /**
         * Returns zero when either the parent index or the organisation has no entry. A missing
         * parent is read through a fresh empty map, so a read inserts nothing.
         */
        public BigDecimal getMaxCpsOccupyQtyByParentAndOrg(Long org, Integer parentIdx) {
            return this.parentIdx2OccupyQty.getOrDefault(parentIdx, new HashMap<>(0)).getOrDefault(org, BigDecimal.ZERO);
        }

        /**
         * Overwrites rather than adds: a second call for the same parent and organisation replaces
         * the earlier quantity.
         */
        public void setMaxCpsOccupyQtyByParentAndOrg(Long org, Integer parentIdx, BigDecimal qty) {
            this.parentIdx2OccupyQty.computeIfAbsent(parentIdx, k -> new HashMap<>()).put(org, qty);
        }

        /**
         * A later call for the same demand index replaces the stored node.
         */
        public void putNodeByRequire(Integer requireIdx, BenchMarkMaterialStruct.Node node) {
            this.benchMarkRequire2Node.put(requireIdx, node);
        }

        public BenchMarkMaterialStruct.Node getNodeByRequire(Integer requireIdx) {
            return this.benchMarkRequire2Node.get(requireIdx);
        }

        /**
         * Live key view of the node map, not a copy.
         */
        public Set<Integer> getAllRequireIdxs() {
            return this.benchMarkRequire2Node.keySet();
        }
        // ***********************************************主维标识************************************************ /

        /**
         * 根据需求，替代组标识维度 累加 占用其他链条标杆件的数量
         *
         * @param key        需求标识
         * @param replaceKey 替代链条标识
         * @param qty        累加的数量
         */
        public void addRelyRequireOccupyQtyByReplaceKey(String key, String replaceKey, BigDecimal qty) {
            // Accumulates on two levels. The inner map for the demand key is created on first use,
            // and qty is then added to any amount already held for replaceKey.
            Map<String, BigDecimal> map = relyRequire2OccupyQty.computeIfAbsent(key, k -> new HashMap<>(2));

            BigDecimal occupyQty = map.getOrDefault(replaceKey, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            map.put(replaceKey, occupyQty);
        }

        /**
         * 根据需求，替代组标识维度 获取 占用其他链条标杆件的数 的数量
         *
         * @param key        需求标识
         * @param replaceKey 替代链条标识
         * @return 返回 占用其他链条对应替代链条上的数量
         */
        public BigDecimal getRelyRequireOccupyQtyByReplaceKey(String key, String replaceKey) {
            // A missing demand key or replacement key reads as zero, and no entries are created.
            Map<String, BigDecimal> map = relyRequire2OccupyQty.getOrDefault(key, Collections.emptyMap());
            return map.getOrDefault(replaceKey, BigDecimal.ZERO);
        }

        /**
         * 根据需求标识，获取该需求中是否有占用其他链条标杆件的数量的信息
         *
         * @param key 需求标识
         * @return True： 有数据，False：没数据
         */
        public boolean isHavRelyRequireOccupyQty(String key) {
            // True once any addRelyRequireOccupyQtyByReplaceKey call has run for this key, even if
            // the amounts added sum to zero.
            return !relyRequire2OccupyQty.getOrDefault(key, Collections.emptyMap()).isEmpty();
        }

        /**
         * 根据需求标识，获取该需求是否计算出净需求信息
         *
         * @return True ：计算过，False：没计算过
         */
        public boolean isHavRelyRequireNetDemandQty(String key) {
            // True after any setRelyRequire2NetDemandQty call for this key, whatever quantity was
            // stored.
            return !relyRequire2NetDemandQty.getOrDefault(key, Collections.emptyMap()).isEmpty();
        }

        /**
         * 设置需求中其他链条上的净需求数量
         *
         * @param key  需求标识
         * @param rKey 其他链条标识
         * @param qty  净需求信息
         */
        public void setRelyRequire2NetDemandQty(String key, String rKey, BigDecimal qty) {
            // Replaces any earlier net demand for the same key pair instead of adding to it,
            // unlike the occupation maps.
            Map<String, BigDecimal> map = relyRequire2NetDemandQty.computeIfAbsent(key, k -> new HashMap<>(2));
            map.put(rKey, qty);
        }

        /**
         * 根据需求标识，其他链条标识 获取需求数量信息
         *
         * @param key  需求标识
         * @param rKey 其他链条标识
         * @return 返回对应需求中其他链条标识的净需求信息
         */
        public BigDecimal getRelyRequire2NetDemandQty(String key, String rKey) {
            Map<String, BigDecimal> map = relyRequire2NetDemandQty.getOrDefault(key, Collections.emptyMap());
            return map.getOrDefault(rKey, BigDecimal.ZERO);
        }

        /**
         * 根据需求标识，获取该需求中所有占用其他链条结构的净需求信息
         *
         * @param key 需求标识
         * @return 占用其他链条结构净需求信息
         */
        public Map<String, BigDecimal> getRelyRequire2NetDemandQtyMap(String key) {
            // Returns the stored inner map itself when present, so writing to it changes this
            // record. An unknown key gets an immutable empty map that rejects writes.
            return relyRequire2NetDemandQty.getOrDefault(key, Collections.emptyMap());
        }
    }

    /**
     * 获取所有对象，并按需求节点优先级比较器排序
     *
     * @param requirePriorityComparatorByIdx 需求节点优先级
     * @return 标杆件平衡结果核心结构
     */
    public List<BenchMarkBalanceSubStruct> getAllBenchMarkBalanceSubStruct(Comparator<Integer> requirePriorityComparatorByIdx) {
        // Sorts a copy by the demand index of each record's top requirement node, using the
        // caller's comparator. Every top struct must already have its requireNode set, because the
        // sort reads it. List.sort is stable, so ties keep insertion order.
        List<BenchMarkBalanceSubStruct> list = new ArrayList<>(key2BenchMarkSubStruct.values());

        list.sort((o1, o2) -> {
            int idx1 = o1.getmBenchMarkMaterialStruct().getRequireNode().getRequireIdx();
            int idx2 = o2.getmBenchMarkMaterialStruct().getRequireNode().getRequireIdx();
            return requirePriorityComparatorByIdx.compare(idx1, idx2);
        });

        return list;
    }


    /**
     * Drops only the per-part records. Source bill ids, level sets and other materials are kept.
     */
    public void clear() {
        key2BenchMarkSubStruct.clear();
    }
}
