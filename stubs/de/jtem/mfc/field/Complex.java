/*
 * Stand-in for de.jtem.mfc.field.Complex, which no package registry serves: a mutable complex
 * number with only the members that ComplexMapStill calls.
 */
package de.jtem.mfc.field;

public class Complex {
    public double re, im;

    public Complex() {
    }

    public Complex(Complex c) {
        assign(c);
    }

    public void assign(Complex c) {
        assign(c.re, c.im);
    }

    public void assign(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public void assignTimes(double factor) {
        assign(re * factor, im * factor);
    }

    public void assignConjugate() {
        im = -im;
    }

    public void assignPlus(double re, double im) {
        assign(this.re + re, this.im + im);
    }

    public void assignMinus(Complex c) {
        assign(re - c.re, im - c.im);
    }
}
