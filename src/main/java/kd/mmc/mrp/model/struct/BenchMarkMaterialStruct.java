/*
 * Describes one benchmark part occurrence: its key, replacement id, replacement material and chain
 * key, the demand Node it sits on, and further nodes per replacement key. Node and ChildNode form
 * a demand tree. A Node groups its children by organisation through ChildNode, and a ChildNode
 * holds plain children in a list and replacement children grouped by replacement id and then
 * ordered by priority. Parent links are set only when a child is added through ChildNode.addChild,
 * so trees must be built that way for getParent to work. Nodes also carry flags, levels and ratio
 * fractions that the balance calculation reads and updates.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 标杆件详细结构数据
 */
public class BenchMarkMaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    // 替代链条标识
    private String replaceKey = "";

    /**
     * replaceId and repMaterial are set only by the constructors, since no setters exist.
     */
    private Long replaceId;
    private String repMaterial;

    // 是否为标杆件替代
    private boolean isBenchReplace = true;
    /**
     * Null until setRequireNode is called.
     */
    private Node requireNode;

    /**
     * Holds further demand nodes keyed by replacement chain key. Putting an existing key replaces
     * that key's node.
     */
    private Map<String, Node> subRequireNode = new HashMap<>(0);

    /**
     * Leaves isBenchReplace at true. Use the four-argument constructor to create a struct that is
     * not a benchmark replacement.
     */
    public BenchMarkMaterialStruct(String key, Long replaceId, String repMaterial) {
        this.key = key;
        this.replaceId = replaceId;
        this.repMaterial = repMaterial;
    }

    public BenchMarkMaterialStruct(String key, Long replaceId, String repMaterial, boolean isBenchReplace) {
        this.key = key;
        this.replaceId = replaceId;
        this.repMaterial = repMaterial;
        this.isBenchReplace = isBenchReplace;
    }

    public String getKey() {
        return key;
    }

    public void setRequireNode(Node requireNode) {
        this.requireNode = requireNode;
    }

    public Long getReplaceId() {
        return replaceId;
    }

    public String getRepMaterial() {
        return repMaterial;
    }

    public Node getRequireNode() {
        return requireNode;
    }

    public void putSubRequireNode(String replaceKey, Node node) {
        this.subRequireNode.put(replaceKey, node);
    }

    public Node getSubRequireNode(String replaceKey) {
        return subRequireNode.get(replaceKey);
    }

    /**
     * Copies the values in HashMap iteration order, which is not the order they were added.
     */
    public List<Node> getAllSubRequireNode() {
        return new ArrayList<>(subRequireNode.values());
    }

    public String getReplaceKey() {
        return replaceKey;
    }

    public void setReplaceKey(String replaceKey) {
        this.replaceKey = replaceKey;
    }

    public boolean isBenchReplace() {
        return isBenchReplace;
    }

    public void setBenchReplace(boolean benchReplace) {
        isBenchReplace = benchReplace;
    }

    /**
     * 结点数据，标记一个需求的上级
     */
    public static class Node implements Serializable {

        /**
         * Holds one ChildNode per organisation, kept in insertion order so getAllChildren visits
         * organisations as they were added. Adding a second ChildNode for the same organisation
         * replaces the first.
         */
        private final Map<Long, ChildNode> org2Children = new LinkedHashMap<>(2);

        private Node parent;
        private RequireRowData requireData;

        /**
         * Starts at -1 until setRequireIdx runs, and level starts the same way.
         */
        private int requireIdx = -1;

        // 该结点是否处于标杆件关系的位置
        private boolean isBenchMarkLink = false;
        private Integer priority;

        /*
         * 标杆件计算时，标记当前计算链条占用标杆件的比例
         */
        private Fraction ratio = Fraction.ONE;
        // 当前结点所在的层
        private int level = -1;

        // 是否为替代组根节点
        private boolean isReplaceNode = false;

        // 子节点是否处于标杆件关系的位置
        private boolean isChildBenchMarkLink = false;
        // 子节点的优先级
        private Integer childPriority;
        // 子节点的替代链条标识
        private String childReplaceKey;

        // 标记标杆件是否被扣减
        private boolean calculated;

        // 父级结点的占用比例标识 用于逐级扣除标杆件比例使用
        private Fraction parentRatio = Fraction.ONE;

        // 标记是否为一定数量的结点数据
        private boolean isByQtyNode = false;

        /**
         * Defaults to zero, so a node never given a by-quantity amount reads as zero.
         */
        private BigDecimal planOrderByQty = BigDecimal.ZERO;

        /**
         * Only the demand row is taken here. The parent, the children and every flag start at
         * their defaults and are filled later by setters or by ChildNode.addChild.
         */
        public Node(RequireRowData requireData) {
            this.requireData = requireData;
        }

        public void addChildByOrg(Long org, ChildNode childNode) {
            this.org2Children.put(org, childNode);
        }

        public ChildNode getChildNodeByOrg(Long org) {
            return this.org2Children.get(org);
        }

        public Map<Long, ChildNode> getOrg2Children() {
            return org2Children;
        }

        /**
         * 获取所有组织下的直接子结点
         *
         * @return 所有组织下的直接子结点列表
         */
        public List<Node> getAllChildren() {
            // Flattens children across organisations in the order the organisations were added.
            // Within each organisation the order comes from ChildNode.getChildren.
            List<Node> list = new ArrayList<>(2);
            for (ChildNode child : this.org2Children.values()) {
                list.addAll(child.getChildren());
            }
            return list;
        }

        /**
         * @return 同组织下内的结构
         */
        public List<ChildNode> getAllChildNodes() {
            // Returns a copy of the list. The ChildNode objects in it are shared.
            return new ArrayList<>(this.org2Children.values());
        }

        public boolean isByQtyNode() {
            return isByQtyNode;
        }

        public void setByQtyNode(boolean byQtyNode) {
            isByQtyNode = byQtyNode;
        }

        public BigDecimal getPlanOrderByQty() {
            return planOrderByQty;
        }

        public void setPlanOrderByQty(BigDecimal planOrderByQty) {
            this.planOrderByQty = planOrderByQty;
        }

        /**
         * 内部结点之间的连接接口，由ChildNode添加子结点时调用
         *
         * @param parent 当前结点的父结点
         */
        private void setParent(Node parent) {
            // Private, so parent links come only from ChildNode.addChild. Adding a node under a
            // second parent moves the link, but the earlier ChildNode still lists that node.
            this.parent = parent;
        }

        public Node getParent() {
            return parent;
        }

        public RequireRowData getRequireData() {
            return requireData;
        }

        public void setRequireData(RequireRowData requireData) {
            this.requireData = requireData;
        }

        public int getRequireIdx() {
            return requireIdx;
        }

        public void setRequireIdx(int requireIdx) {
            this.requireIdx = requireIdx;
        }

        public Fraction getRatio() {
            return ratio;
        }

        public void setRatio(Fraction ratio) {
            this.ratio = ratio;
        }

        public Fraction getParentRatio() {
            return parentRatio;
        }

        public void setParentRatio(Fraction parentRatio) {
            this.parentRatio = parentRatio;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public boolean isBenchMarkLink() {
            return isBenchMarkLink;
        }

        public void setBenchMarkLink(boolean benchMarkLink) {
            isBenchMarkLink = benchMarkLink;
        }

        public boolean isReplaceNode() {
            return isReplaceNode;
        }

        public void setReplaceNode(boolean isReplaceNode) {
            this.isReplaceNode = isReplaceNode;
        }

        public boolean isChildBenchMarkLink() {
            return isChildBenchMarkLink;
        }

        public void setChildBenchMarkLink(boolean childBenchMarkLink) {
            isChildBenchMarkLink = childBenchMarkLink;
        }

        public Integer getChildPriority() {
            return childPriority;
        }

        public void setChildPriority(Integer childPriority) {
            this.childPriority = childPriority;
        }

        public String getChildReplaceKey() {
            return childReplaceKey;
        }

        public void setChildReplaceKey(String childReplaceKey) {
            this.childReplaceKey = childReplaceKey;
        }

        public boolean isCalculated() {
            return calculated;
        }

        public void setCalculated(boolean calculated) {
            this.calculated = calculated;
        }
    }

    /**
     * 子结点数据结构，用于记录某结点的子需求节点
     */
    public static class ChildNode implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Node curNode;

        // bom子结构节点
        private int bomIdx = -1;

        /**
         * Replacement children are grouped by replacement id in insertion order, then by priority
         * in a TreeMap so smaller numbers come first, and then kept as nodes in arrival order.
         */
        private final Map<Long, Map<Integer, List<Node>>> childrenMap = new LinkedHashMap<>();

        // 记录非替代件的child
        private final List<Node> children = new ArrayList<>(1);

        public ChildNode(Node curNode) {
            this.curNode = curNode;
        }

        /**
         * Builds a new list with plain children first, then replacement children by replacement id
         * and ascending priority. For example, plain [a] with replacement 1 holding {2:[c], 1:[b]}
         * gives [a, b, c].
         */
        public List<Node> getChildren() {
            List<Node> children = new ArrayList<>(this.children);

            for (Map.Entry<Long, Map<Integer, List<Node>>> entry : childrenMap.entrySet()) {
                for (Map.Entry<Integer, List<Node>> child : entry.getValue().entrySet()) {
                    children.addAll(child.getValue());
                }
            }
            return children;
        }

        /**
         * 获取没有替代关系的子需求结点
         *
         * @return 没有替代关系的子需求结点
         */
        public List<Node> getNoReplaceChild() {
            // Returns the stored list itself, so nodes added through it bypass addChild and get no
            // parent link.
            return this.children;
        }

        public List<Map<Integer, List<Node>>> getReplaceChild() {
            // Copies only the outer level. The inner priority maps and node lists are the stored
            // ones.
            List<Map<Integer, List<Node>>> mapList = new ArrayList<>(this.childrenMap.size());
            mapList.addAll(this.childrenMap.values());
            return mapList;
        }

        /**
         * Null when no child has been added for that replacement id.
         */
        public Map<Integer, List<Node>> getReplaceChildById(Long repId) {
            return this.childrenMap.get(repId);
        }

        /**
         * 添加非替代关系的子结点数据
         *
         * @param child 子结点
         */
        public void addChild(Node child) {
            // Null children are ignored. Otherwise the child's parent becomes the node that owns
            // this ChildNode, not the ChildNode itself.
            if (child != null) {
                this.children.add(child);
                child.setParent(this.curNode);
            }
        }

        /**
         * 添加替代件的子结点数据
         *
         * @param child    子结点数据
         * @param rId      替代组的标识
         * @param priority 替代优先级排序
         */
        public void addChild(Node child, Long rId, Integer priority) {
            // Priority becomes a TreeMap key, so a null priority throws. Children with equal
            // priority share one list in arrival order.
            if (child != null) {
                this.childrenMap.computeIfAbsent(rId, k -> new TreeMap<>())
                        .computeIfAbsent(priority, k -> new ArrayList<>(2)).add(child);
                child.setParent(this.curNode);
            }
        }

        /**
         * Stays -1 until setBomIdx runs.
         */
        public int getBomIdx() {
            return bomIdx;
        }

        public void setBomIdx(int bomIdx) {
            this.bomIdx = bomIdx;
        }
    }
}
