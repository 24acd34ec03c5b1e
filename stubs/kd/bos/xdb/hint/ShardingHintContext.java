/*
 * Stand-in for the platform's sharding hint scope. The database here is not sharded, so the scope
 * only opens and closes.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
