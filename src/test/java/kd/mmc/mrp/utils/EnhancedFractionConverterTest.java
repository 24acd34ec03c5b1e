/*
 * Checks that convertToFraction turns the quotient of two decimals into a fraction in lowest
 * terms, with the sign on the numerator and a zero divisor refused.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.model.struct.Fraction;

class EnhancedFractionConverterTest {

    @Test
    void decimalsBecomeAReducedFraction() {
        // 0.14 / 3529 = 14 / 352900, and dividing both terms by 2 gives 7 / 176450.
        Fraction f = EnhancedFractionConverter.convertToFraction(new BigDecimal("0.14"), new BigDecimal("3529"));
        assertEquals(BigInteger.valueOf(7), f.getNumerator());
        assertEquals(BigInteger.valueOf(176450), f.getDenominator());
        // 0.5 / 1.5 reduces to 1/3; times ten at 10 places with HALF_UP gives 3.3333333333.
        assertEquals(new BigDecimal("3.3333333333"),
                EnhancedFractionConverter.convertToFraction(new BigDecimal("0.5"), new BigDecimal("1.5"))
                        .multiply(BigDecimal.TEN, 10, RoundingMode.HALF_UP));
    }

    @Test
    void theSignGoesOnTheNumeratorAndZeroIsRefused() {
        // 6 / -4 reduces to -3/2: the minus sign moves to the numerator and the denominator stays
        // positive.
        Fraction f = EnhancedFractionConverter.convertToFraction(new BigDecimal("6"), new BigDecimal("-4"));
        assertEquals(BigInteger.valueOf(-3), f.getNumerator());
        assertEquals(BigInteger.valueOf(2), f.getDenominator());
        assertEquals(BigInteger.ZERO, EnhancedFractionConverter.convertToFraction(BigDecimal.ZERO, BigDecimal.ONE).getNumerator());
        // A zero divisor written with scale 2 is still zero and is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> EnhancedFractionConverter.convertToFraction(BigDecimal.ONE, new BigDecimal("0.00")));
    }
}
