/*
 * Stand-in for a column of the platform's DataSet engine: a column of a RowMeta, known by its name.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
