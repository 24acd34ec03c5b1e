/*
 * Stand-in for the platform's sharding hint condition. The database here is not sharded, so the
 * condition is only accepted.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType type, Object value) {
    }
}
