/*
 * Converts body weights among kilograms, pounds and stones and turns them into display strings.
 * Kilo and stone conversions go through pounds, so convertToType only picks the method for the
 * target unit and each of those switches on the source unit. convertToUserUnit and
 * getLocalizedWeightString read the signed-in member's weight-unit symbol from WWApplication.
 * Formatting rounds to one decimal with half-even rounding, then swaps in the locale's decimal
 * separator. Users in the UK stone locale get a stones-and-pounds split instead of a single
 * number.
 */
package com.belvarex.mobile.util;

import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.WWApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;

public class WeightUtil {

    public enum WeightType {
        KILOS,
        POUNDS,
        STONES
    }

    /**
     * Keys must match the member's unit symbol after it is lower-cased and trimmed, as
     * convertToUserUnit does; "lbs" and "livres" both resolve to pounds.
     */
    public static final Map<String, WeightType> unitMap = Collections.unmodifiableMap(new MapBuilder<String, WeightType>()
            .put("kg", WeightType.KILOS)
            .put("lbs", WeightType.POUNDS)
            .put("livres", WeightType.POUNDS)
            .put("st", WeightType.STONES)
            .toMap()
    );


    public static double convertToKilos(double inWeight, WeightType inType) {
        double outWeight;
        switch (inType) {
            case KILOS:
                outWeight = inWeight;
                break;
            case POUNDS:
                //lbs to kg = lbs / 2.2046226
                outWeight = inWeight / 2.2046226;
                break;
            case STONES:
                // Stones go to pounds (times 14), then to kilos; for example 10 st becomes 140 lb,
                // which is about 63.5 kg.
                outWeight = convertToKilos(convertToPounds(inWeight, inType), WeightType.POUNDS);
                break;
            default:
                throw new EnumConstantNotPresentException(inType.getDeclaringClass(), inType.name());
        }
        return outWeight;
    }

    public static double convertToPounds(double inWeight, WeightType inType) {
        double outWeight;
        switch (inType) {
            case KILOS:
                //kg to lbs = kg * 2.2046226
                outWeight = inWeight * 2.2046226;
                break;
            case POUNDS:
                outWeight = inWeight;
                break;
            case STONES:
                outWeight = inWeight * 14d;
                break;
            default:
                throw new EnumConstantNotPresentException(inType.getDeclaringClass(), inType.name());
        }
        return outWeight;
    }

    public static double convertToStones(double inWeight, WeightType inType) {
        double outWeight;
        switch (inType) {
            case KILOS:
                // Kilos go to pounds, then are divided by 14; for example 63.5 kg is about 139.99
                // lb, which is about 10.0 st.
                outWeight = convertToStones(convertToPounds(inWeight, inType), WeightType.POUNDS);
                break;
            case POUNDS:
                outWeight = inWeight / 14;
                break;
            case STONES:
                outWeight = inWeight;
                break;
            default:
                throw new EnumConstantNotPresentException(inType.getDeclaringClass(), inType.name());
        }
        return outWeight;
    }

    /**
     * Dispatches on the target unit, and the chosen method then switches on the source unit.
     */
    public static double convertToType(double inWeight, WeightType inType, WeightType outType) {
        switch (outType) {
            case KILOS:
                return convertToKilos(inWeight, inType);
            case POUNDS:
                return convertToPounds(inWeight, inType);
            case STONES:
                return convertToStones(inWeight, inType);
            default:
                throw new EnumConstantNotPresentException(outType.getDeclaringClass(), outType.name());
        }
    }

    public static double convertToUserUnit(double inWeight, WeightType inType) {
        // No null checks here, so a member user with a weight unit and a symbol must exist before
        // this is called.
        String symbol = WWApplication.getMemberUser().getWeightUnit().getSymbol();
        WeightType outType = unitMap.get(symbol.toLowerCase().trim());
        return convertToType(inWeight, inType, outType);
    }

    public static double getPoundsRemainderFromStones(final double weightStones) {
        // Only the fractional stones are scaled by 14, and abs keeps the result positive for
        // negative weights; for example -2.5 st gives a fraction of -0.5, which is -7 lb, returned
        // as 7.
        return Math.abs(convertToPounds(weightStones - (int) weightStones, WeightType.STONES));
    }

    private static String getStoneDisplayString(final double weightStones, final boolean multiLine,
                                                final boolean stripTrailingZero) {
        // The int cast truncates toward zero; for 10.99 st this gives stones 10 and pounds 0.99 *
        // 14 = 13.86, which rounds to 13.9.
        int stones = (int) weightStones;
        double pounds = roundWeight(getPoundsRemainderFromStones(weightStones));
        // Rounding can reach a full stone; for 10.998 st, 0.998 * 14 = 13.972 rounds to 14.0, so
        // this carries over to 11 st 0 lb.
        if (pounds == 14) {
            stones += (weightStones < 0) ? -1 : 1;
            pounds = 0;
        }
        // For -0.5 st, stones truncates to 0 and prints without a sign, so the minus is added here
        // to give "-0 st 7 lb"; a nonzero stones value already prints its own sign.
        final String sign = ((weightStones < 0) && (stones == 0)) ? "-" : "";
        final String result = sign + stones + " st" + (multiLine ? "\n" : " ")
                + roundWeight(pounds, stripTrailingZero) + " lb";
        return result;
    }

    public static String getLocalizedWeightString(final double weight, final boolean includeSymbol,
                                                  final boolean multiLine, final boolean stripTrailingZero) {
        String result;
        // The stone branch ignores includeSymbol, because "st" and "lb" are always in its text.
        if (LocaleUtil.isUkAndStone(WWApplication.getInstance())) {
            result = getStoneDisplayString(weight, multiLine, stripTrailingZero);
        } else {
            final String symbol;
            // A missing user, unit or symbol gives an empty symbol, so with includeSymbol the
            // result ends in a single space.
            if ((WWApplication.getMemberUser() == null)
                    || (WWApplication.getMemberUser().getWeightUnit() == null)
                    || (WWApplication.getMemberUser().getWeightUnit().getSymbol() == null)) {
                symbol = "";
            } else {
                symbol = WWApplication.getMemberUser().getWeightUnit().getSymbol().trim();
            }
            result = roundWeight(weight, stripTrailingZero) + (includeSymbol ? (" " + symbol) : "");
        }
        return result;
    }

    public static double roundWeight(final double weight) {
        return roundWeightInternal(weight).doubleValue();
    }

    public static String roundWeight(final double weight, final boolean stripTrailingZero) {
        BigDecimal bigDecimalResult = roundWeightInternal(weight);
        if (stripTrailingZero) {
            // Trailing zeros are dropped only when the rounded value is whole; for example 72.0
            // becomes "72", while 72.5 stays "72.5".
            if (bigDecimalResult.doubleValue() == bigDecimalResult.intValue()) {
                bigDecimalResult = bigDecimalResult.setScale(0);
            }
        }
        // toPlainString always uses '.', so it is replaced by the locale separator, for example
        // "72,5".
        final String result = bigDecimalResult.toPlainString().replace('.',
                LocaleUtil.getDecimalSeparator(WWApplication.getInstance()));
        return result;
    }

    private static BigDecimal roundWeightInternal(final double weight) {
        // new BigDecimal(double) throws NumberFormatException for NaN and infinities, so these
        // values are shown as 0.
        final double adjusted = ((Double.isInfinite(weight)) || (Double.isNaN(weight))) ? 0d : weight;
        // Half-even sends exact ties to the even digit; for example 72.25 becomes 72.2 and 72.75
        // becomes 72.8.
        return new BigDecimal(adjusted).setScale(1, RoundingMode.HALF_EVEN);
    }
}
