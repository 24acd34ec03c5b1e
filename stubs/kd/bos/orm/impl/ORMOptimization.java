/*
 * Stand-in for the platform's ORM optimisation settings; carries nothing here.
 */
package kd.bos.orm.impl;

public class ORMOptimization {

    public ORMOptimization() {
    }
}
