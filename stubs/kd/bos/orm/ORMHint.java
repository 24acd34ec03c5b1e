/*
 * Stand-in for the platform's ORM query hint; carries nothing here.
 */
package kd.bos.orm;

public class ORMHint {

    public ORMHint() {
    }
}
