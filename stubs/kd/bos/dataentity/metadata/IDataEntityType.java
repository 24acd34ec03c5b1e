/*
 * Stand-in for the platform's entity type interface: the name of an entity (or of an entry, as
 * "entity.entry") and the properties it declares.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
