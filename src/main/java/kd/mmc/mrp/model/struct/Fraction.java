/*
 * A ratio kept as numerator and denominator (no reducing here; callers pass reduced values with the
 * sign on the numerator). multiply scales a quantity by the ratio. The only bean properties are
 * numerator and denominator, so the JSON form is {"denominator":...,"numerator":...}.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class Fraction implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Fraction ONE = new Fraction(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;

    private final BigInteger denominator;

    public Fraction(BigInteger numerator, BigInteger denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public BigInteger getDenominator() {
        return denominator;
    }

    /**
     * qty x numerator / denominator, divided at the given scale and rounding; for example 10 x 1/3
     * at scale 10, HALF_UP gives 3.3333333333.
     */
    public BigDecimal multiply(BigDecimal qty, int scale, RoundingMode roundingMode) {
        return qty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), scale, roundingMode);
    }
}
