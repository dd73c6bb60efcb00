/*
 * Stand-in for the de.jtem mathExpr library, which no package registry serves: the type tag that
 * asks ExpressionConfiguration for complex evaluation, the only kind this stand-in does.
 */
package de.jtem.mathExpr.evaluator.complexEvaluator;

public final class ComplexType {
    public static final ComplexType TYPE = new ComplexType();

    private ComplexType() {
    }
}
