/*
 * Stand-in for the de.jtem mathExpr library, which no package registry serves: a variable of an
 * ExpressionConfiguration, bound to the Complex it was defined with.
 */
package de.jtem.mathExpr.evaluator;

import de.jtem.mfc.field.Complex;

public class Variable {
    private final Complex value;

    public Variable(Complex value) {
        this.value = value;
    }

    /** Copies v into the bound Complex, which the next evaluation reads. */
    public void setValue(Complex v) {
        value.assign(v);
    }
}
