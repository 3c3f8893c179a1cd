package com.belvarex.mobile.util;

import com.belvarex.mobile.exception.BarcodeValidationException;
import com.google.zxing.BarcodeFormat;

import java.util.LinkedHashMap;

/**
 * Turns a scanned or typed bar code into the codes a product may be listed under. A UPC-A code
 * is also an EAN-13 with a leading 0, and a UPC-E code is a short form of a UPC-A code, so the
 * lookup tries each form.
 */
public class BarcodeUtil {

    public enum Format {
        UPC_A("UPC-A"),
        UPC_E("UPC-E"),
        EAN_13("EAN-13"),
        EAN_8("EAN-8");

        private final String omnitureString;

        Format(String omnitureString) {
            this.omnitureString = omnitureString;
        }

        public String getOmnitureString() {
            return omnitureString;
        }
    }

    /**
     * Candidates for a typed code, whose format is read from its length: 12 digits UPC-A, 13
     * EAN-13, 8 UPC-E when it starts with 0 or 1 and is a valid UPC-E, else EAN-8.
     *
     * @throws BarcodeValidationException when it is not such a code or its check digit is wrong
     */
    public static LinkedHashMap<String, Format> validate(String code) throws BarcodeValidationException {
        return validate(code, null);
    }

    /**
     * Candidates for a code in the given format (null: read from the length), the code itself
     * first.
     *
     * @throws BarcodeValidationException when it is not a valid code of a product format
     */
    public static LinkedHashMap<String, Format> validate(String code, BarcodeFormat barcodeFormat)
            throws BarcodeValidationException {
        if (code == null || !code.trim().matches("[0-9]+")) {
            throw new BarcodeValidationException();
        }
        code = code.trim();
        Format format = getFormat(code, barcodeFormat);

        LinkedHashMap<String, Format> codes = new LinkedHashMap<String, Format>();
        codes.put(code, format);
        switch (format) {
            case UPC_A:
                codes.put("0" + code, Format.EAN_13);
                break;
            case EAN_13:
                if (code.charAt(0) == '0') {
                    codes.put(code.substring(1), Format.UPC_A);
                }
                break;
            case UPC_E:
                String upcA = expandUpcE(code);
                codes.put(upcA, Format.UPC_A);
                codes.put("0" + upcA, Format.EAN_13);
                break;
            default:
                break;
        }
        return codes;
    }

    private static Format getFormat(String code, BarcodeFormat barcodeFormat) throws BarcodeValidationException {
        Format format;
        if (barcodeFormat == null) {
            switch (code.length()) {
                case 12:
                    format = Format.UPC_A;
                    break;
                case 13:
                    format = Format.EAN_13;
                    break;
                case 8:
                    format = (code.charAt(0) == '0' || code.charAt(0) == '1') && hasValidCheckDigit(expandUpcE(code))
                            ? Format.UPC_E : Format.EAN_8;
                    break;
                default:
                    throw new BarcodeValidationException();
            }
        } else {
            switch (barcodeFormat) {
                case UPC_A:
                    format = Format.UPC_A;
                    break;
                case UPC_E:
                    format = Format.UPC_E;
                    break;
                case EAN_13:
                    format = Format.EAN_13;
                    break;
                case EAN_8:
                    format = Format.EAN_8;
                    break;
                default:
                    throw new BarcodeValidationException();
            }
        }

        int length = format == Format.UPC_A ? 12 : format == Format.EAN_13 ? 13 : 8;
        if (code.length() != length) {
            throw new BarcodeValidationException();
        }
        String checked = format == Format.UPC_E ? expandUpcE(code) : code;
        if (!hasValidCheckDigit(checked)) {
            throw new BarcodeValidationException();
        }
        return format;
    }

    /**
     * The UPC-A form of an 8-digit UPC-E code (number system, six digits, check digit).
     */
    private static String expandUpcE(String upcE) {
        char numberSystem = upcE.charAt(0);
        String digits = upcE.substring(1, 7);
        char check = upcE.charAt(7);
        String manufacturer;
        String product;
        switch (digits.charAt(5)) {
            case '0':
            case '1':
            case '2':
                manufacturer = digits.substring(0, 2) + digits.charAt(5) + "00";
                product = "00" + digits.substring(2, 5);
                break;
            case '3':
                manufacturer = digits.substring(0, 3) + "00";
                product = "000" + digits.substring(3, 5);
                break;
            case '4':
                manufacturer = digits.substring(0, 4) + "0";
                product = "0000" + digits.charAt(4);
                break;
            default:
                manufacturer = digits.substring(0, 5);
                product = "0000" + digits.charAt(5);
                break;
        }
        return numberSystem + manufacturer + product + check;
    }

    /**
     * The GTIN check: from the right, digits before the check digit weigh 3, 1, 3, … and the sum
     * with the check digit is a multiple of 10.
     */
    private static boolean hasValidCheckDigit(String code) {
        int sum = 0;
        int weight = 3;
        for (int i = code.length() - 2; i >= 0; i--) {
            sum += (code.charAt(i) - '0') * weight;
            weight = 4 - weight;
        }
        return (sum + code.charAt(code.length() - 1) - '0') % 10 == 0;
    }
}
