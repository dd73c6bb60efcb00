/*
 * Stand-in for the de.jtem mathExpr library, which no package registry serves: parses and
 * evaluates a complex formula in z. The parsing and the complex arithmetic are handed on to JEP
 * (org.nfunk.jep), set up for the syntax of ComplexMapStill's formulas: i the imaginary unit, Pi
 * the constant pi, log the natural logarithm, and multiplication written as juxtaposition ("2 z").
 */
package de.jtem.mathExpr;

import de.jtem.mathExpr.evaluator.Variable;
import de.jtem.mathExpr.evaluator.complexEvaluator.ComplexType;
import de.jtem.mfc.field.Complex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.NaturalLogarithm;

public class ExpressionConfiguration {
    private final JEP jep = new JEP();
    private final Map<String, Complex> variables = new LinkedHashMap<>();
    private Node expression;

    public ExpressionConfiguration(ComplexType type) {
        jep.addStandardFunctions();
        jep.addComplex();
        jep.setImplicitMul(true);
        jep.addConstant("Pi", Math.PI);
        jep.addFunction("log", new NaturalLogarithm());
    }

    /** Defines a variable whose value is read from the given Complex at each evaluation. */
    public Variable defineVariable(String name, Complex value, ComplexType type) {
        variables.put(name, value);
        jep.addVariable(name, value.re, value.im);
        return new Variable(value);
    }

    /** Parses the formula; throws IllegalArgumentException when it does not parse. */
    public void setExpression(String formula) {
        try {
            expression = jep.parse(formula);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Evaluates the formula at the variables' current values; the result is a Complex. */
    public Object evaluateExpression() {
        for (Map.Entry<String, Complex> v : variables.entrySet()) {
            jep.setVarValue(v.getKey(), new org.nfunk.jep.type.Complex(v.getValue().re, v.getValue().im));
        }
        Object value;
        try {
            value = jep.evaluate(expression);
        } catch (ParseException e) {
            throw new ArithmeticException(e.getMessage());
        }
        Complex result = new Complex();
        if (value instanceof org.nfunk.jep.type.Complex) {
            org.nfunk.jep.type.Complex c = (org.nfunk.jep.type.Complex) value;
            result.assign(c.re(), c.im());
        } else {
            result.assign(((Number) value).doubleValue(), 0);
        }
        return result;
    }
}
