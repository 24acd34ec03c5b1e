/*
 * Stand-in for the platform's sharding hint scope. The database here is not sharded, so the hint
 * only lives until it is closed.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions;
    }

    @Override
    public void close() {
    }
}
