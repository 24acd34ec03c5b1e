/*
 * Stand-in for the platform's tree of SQL statements of a query (used for logging only).
 */
package kd.bos.orm.query;

import java.util.List;

public class SqlTreeNode {

    private final SqlRequest value;
    private final List<SqlTreeNode> children;

    public SqlTreeNode(SqlRequest value, List<SqlTreeNode> children) {
        this.value = value;
        this.children = children;
    }

    public SqlRequest getValue() {
        return value;
    }

    /** The child statements, or null for a leaf. */
    public List<SqlTreeNode> getChildren() {
        return children;
    }
}
