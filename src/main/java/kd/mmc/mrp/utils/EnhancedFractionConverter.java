/*
 * Converts a BigDecimal numerator and denominator into an irreducible Fraction. Each value's
 * decimal places are counted after trailing zeros are removed, and the larger count, capped at
 * MAX_PRECISION, picks a power of ten. Both values are multiplied by that power and truncated to
 * BigInteger. cancellingByGcd then divides out the GCD and keeps the sign on the numerator.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.mmc.mrp.model.struct.Fraction;

/**
 * 将小数转换为分数的类：
 * 1、将分别以BigDecimal表示的分子和分母按统一精度放大为整数后再进行转换。
 * 2、通过GCD最大公约数对分子分母进行约分。
 *
 */
public class EnhancedFractionConverter {

    // 设置最大精度，10^20
    private static final int MAX_PRECISION = 20;

    /**
     * 核心方法：将两个 BigDecimal (分子, 分母) 转换为一个不可约分数
     * @param numerator   分子 (比如 114.3999520239772371)
     * @param denominator 分母 (比如 3529)
     * @return Fraction 对象
     */
    public static Fraction convertToFraction(BigDecimal numerator, BigDecimal denominator) {
        // compareTo ignores scale, so 0, 0.00 and 0E+5 all count as zero here, where equals would
        // treat them as different.
        if (denominator.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("The denominator cannot be zero");
        }
        // A zero numerator returns the canonical 0/1 at once, whatever the denominator's sign or
        // size.
        if (numerator.compareTo(BigDecimal.ZERO) == 0) {
            return new Fraction(BigInteger.ZERO, BigInteger.ONE);
        }

        // 2. 计算分子和分母各自的“有效精度”
        // 规则：对于整数（如 3.14E+7），有效精度为 0。
        // 规则：对于小数（如 0.140），有效精度为去除末尾0后的 scale (即 2)。
        int numeratorPrecision = getEffectivePrecision(numerator);
        // For the javadoc example, 114.3999520239772371 gives 16 and 3529 gives 0, so the target
        // precision is 16.
        int denominatorPrecision = getEffectivePrecision(denominator);

        // 3. 取两者中较大的精度作为目标精度
        int targetPrecision = Math.max(numeratorPrecision, denominatorPrecision);

        // 4. 防止精度爆炸
        if (targetPrecision > MAX_PRECISION) {
            // Any digits past 20 decimal places are dropped by toBigInteger in convertWithScale,
            // so capped inputs give an approximate fraction.
            targetPrecision = MAX_PRECISION;
        }

        // 5. 执行转换
        return convertWithScale(numerator, denominator, targetPrecision);
    }

    /**
     * 计算一个 BigDecimal 的“有效”小数位数
     * 处理科学计数法和去除末尾的无效0
     */
    private static int getEffectivePrecision(BigDecimal value) {
        // 特殊情况：整数形式如 3E+7，scale 为负数
        // 这类值当作整数处理，精度为 0
        if (value.scale() < 0) {
            // A negative scale means the value is a whole number times a power of ten; 3E+7 has
            // scale -7.
            return 0;
        }

        // 对于正常的小数，去除末尾的 0
        // 例如 0.140 -> 0.14 (scale: 3 -> 2)
        // 例如 114.3999520239772371 -> 精度为 16
        value = value.stripTrailingZeros();

        // 转成 plainString 避免科学计数法问题，取 scale
        value = new BigDecimal(value.toPlainString());
        // The plain-string round trip stops stripped whole numbers from reporting a negative
        // scale: 100.00 strips to 1E+2 (scale -2), re-parses from "100" and returns 0.
        return value.scale();
    }

    /**
     * Because precision covers the scale of both inputs (unless capped), both products are exact
     * integers. For example, 0.14 and 3529 at precision 2 give 14 and 352900, which reduce by GCD
     * 2 to 7/176450.
     */
    private static Fraction convertWithScale(BigDecimal num, BigDecimal den, int precision) {
        // 10的precision次方
        BigInteger scaleFactor = BigInteger.TEN.pow(precision);

        // 将分子分母都乘以 scaleFactor 变成整数
        BigInteger scaledNum = num.multiply(new BigDecimal(scaleFactor)).toBigInteger();
        BigInteger scaledDen = den.multiply(new BigDecimal(scaleFactor)).toBigInteger();

        // 使用 GCD 约分
        BigInteger[] simplified = cancellingByGcd(scaledNum, scaledDen);

        return new Fraction(simplified[0], simplified[1]);
    }

    /**
     * The sign is taken by XOR of the two signs, the GCD is computed on absolute values, and the
     * result is [numerator, denominator] with the denominator never negative; -6 and 4 give [-3,
     * 2]. If both inputs are zero, the GCD is zero and divide throws ArithmeticException.
     */
    public static BigInteger[] cancellingByGcd(BigInteger scaledNum, BigInteger scaledDen) {
        // 处理符号
        boolean negative = (scaledNum.signum() < 0) ^ (scaledDen.signum() < 0);
        scaledNum = scaledNum.abs();
        scaledDen = scaledDen.abs();

        // 计算 GCD
        BigInteger gcd = scaledNum.gcd(scaledDen);
        BigInteger simplifiedNum = scaledNum.divide(gcd);
        BigInteger simplifiedDen = scaledDen.divide(gcd);
        if (negative) {
            simplifiedNum = simplifiedNum.negate();
        }
        BigInteger[] resArr = new BigInteger[2];
        resArr[0] = simplifiedNum;
        resArr[1] = simplifiedDen;
        return resArr;
    }
}
