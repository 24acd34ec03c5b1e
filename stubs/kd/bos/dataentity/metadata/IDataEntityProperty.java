/*
 * Stand-in for the platform's property metadata: a declared property of an entity or entry type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The type that declares the property (an entry field's parent is the entry type). */
    IDataEntityType getParent();
}
