/*
 * Stand-in for the platform's value of a multi-select base data field: rows holding
 * "fbasedataid" (the referenced object) and "fbasedataid_id" (its id).
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(IDataEntityType itemType, Object parent) {
        super(itemType, parent);
    }
}
