/*
 * Reads locale-dependent feature flags, date patterns and number symbols from Android resources,
 * and compares the resource configuration's locale with fixed country locales. Every country check
 * and symbol lookup goes through getLocale, and setLocale changes both that configuration and the
 * JVM default, so after a call to it the checks, the symbols and the Accept-Language value built
 * from the default locale all follow the new locale. Flags are read either through the application
 * singleton's resources or through the passed Context. A few checks also need the signed-in
 * member's weight unit or subscriber status.
 */
package com.belvarex.mobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleUtil {

    /**
     * Locales the JDK has no constant for. Locale.equals compares language, country and variant,
     * so a configuration locale with a variant never matches any of these.
     */
    public static final Locale AUSTRALIA = new Locale("en", "AU");
    public static final Locale NETHERLANDS = new Locale("nl", "NL");
    public static final Locale SPAIN = new Locale("es", "ES");
    public static final Locale SWEDEN = new Locale("sv", "SE");
    public static final Locale FRENCH_BELGIUM = new Locale("fr", "BE");
    public static final Locale FLEMISH_BELGIUM = new Locale("nl", "BE");

    private static final List<Locale> SUPER_FLUX_LOCALES = Arrays.asList(NETHERLANDS, SPAIN, SWEDEN);

    /**
     * Names that getFillingType builds from the i18n_fillingStyle string resource, which must
     * spell one of them apart from letter case.
     */
    public enum FillingType {
        ICON,
        BACKGROUND
    };

    public static boolean useOnlineBrands() {
        return WWApplication.getInstance().getResources().getBoolean(R.bool.use_online_brands);
    }

    public static boolean isScannerEmbedded() {
        return WWApplication.getInstance().getResources().getBoolean(R.bool.use_embedded_scanner);
    }

    public static boolean supportsMultiAdd() {
        return WWApplication.getInstance().getResources().getBoolean(R.bool.use_multi_add);
    }

    public static Locale getLocale(Context context) {
        // Reads the Configuration.locale field that setLocale writes. The is* checks below need an
        // exact language and country match, so a language-only "en" equals neither Locale.US nor
        // Locale.UK.
        return context.getResources().getConfiguration().locale;
    }

    public static void setLocale(Context context, Locale locale) {
        // The default is set first so Locale.getDefault and the resource configuration agree. The
        // shared configuration object is then changed in place and applied through
        // updateConfiguration.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static boolean isFrenchCanada(Context context) {
        return Locale.CANADA_FRENCH.equals(getLocale(context));
    }

    public static boolean isCanada(Context context) {
        // True for both en_CA and fr_CA; isFrenchCanada matches fr_CA only.
        return Locale.CANADA.equals(getLocale(context)) || Locale.CANADA_FRENCH.equals(getLocale(context));
    }

    public static boolean isGermany(Context context) {
        return Locale.GERMANY.equals(getLocale(context));
    }

    public static boolean isFrance(Context context) {
        return Locale.FRANCE.equals(getLocale(context));
    }

    public static boolean isUk(Context context) {
        return Locale.UK.equals(getLocale(context));
    }

    public static boolean isAustralia(Context context) {
        return AUSTRALIA.equals(getLocale(context));
    }

    public static boolean isUS(Context context) {
        return Locale.US.equals(getLocale(context));
    }

    public static boolean isNetherlands(Context context) {
        return NETHERLANDS.equals(getLocale(context));
    }

    public static boolean isSweden(Context context) {
        return SWEDEN.equals(getLocale(context));
    }

    public static boolean isSpain(Context context) {
        return SPAIN.equals(getLocale(context));
    }

    public static boolean isFlemishBelgium(Context context) {
        return FLEMISH_BELGIUM.equals(getLocale(context));
    }

    public static boolean isFrenchBelgium(Context context) {
        return FRENCH_BELGIUM.equals(getLocale(context));
    }

    public static SimpleDateFormat getLongDateFormat(Context context) {
        // The pattern comes from a localized string resource, and SimpleDateFormat(String) takes
        // month and day names from the default locale. Each call returns a new instance, so
        // callers never share one formatter.
        return new SimpleDateFormat(context.getString(R.string.i18n_longDateFormat));
    }

    public static SimpleDateFormat getSuperLongDateFormat(Context context) {
        return new SimpleDateFormat(context.getString(R.string.i18n_superLongDateFormat));
    }

    public static SimpleDateFormat getWeekOfDateFormat(Context context) {
        return new SimpleDateFormat(context.getString(R.string.i18n_weekof));
    }

    public static SimpleDateFormat getDateFormat(Context context) {
        return new SimpleDateFormat(context.getString(R.string.i18n_dateFormat));
    }

    /**
     * Example: a default of nl_NL gives "nl-NL, en-US", a default of en_US gives just "en-US", and
     * a language-only "fr" gives "fr, en-US".
     */
    public static String getHttpAcceptLanguage() {
        // Have a current locale be the first followed by English (US)
        final Locale currentLocale = Locale.getDefault();
        StringBuilder httpAcceptLanguage = new StringBuilder();
        addLocaleToHttpAcceptLanguage(httpAcceptLanguage, currentLocale);
        if (!currentLocale.equals(Locale.US)) {
            // A locale with no language appends only an empty string, so the length check keeps
            // the list from starting with a separator.
            if (httpAcceptLanguage.length() > 0) {
                httpAcceptLanguage.append(", ");
            }
            addLocaleToHttpAcceptLanguage(httpAcceptLanguage, Locale.US);
        }
        return httpAcceptLanguage.toString();
    }

    private static void addLocaleToHttpAcceptLanguage(StringBuilder sb, Locale locale) {
        // getLanguage returns "" rather than null when no language is set, so this branch still
        // runs. The country is added after a hyphen only when it is non-empty.
        String language = locale.getLanguage();
        if (language != null) {
            sb.append(language);
            String country = locale.getCountry();
            if (country != null && country.length() > 0) {
                sb.append("-");
                sb.append(country);
            }
        }
    }

    public static boolean isMonthBeforeDate(Context context) {
        return context.getResources().getBoolean(R.bool.is_month_before_date);
    }

    public static boolean isPushActive() {
        return WWApplication.getInstance().getResources().getBoolean(R.bool.locale_push_active);
    }

    public static boolean isUkAndStone(Context context) {
        // Each link of the chain is null-checked before the next dereference. The symbol is
        // trimmed and compared without regard to case, so " ST " matches, and the locale is tested
        // only after the unit matches.
        return WWApplication.getMemberUser() != null &&
                WWApplication.getMemberUser().getWeightUnit() != null &&
                WWApplication.getMemberUser().getWeightUnit().getSymbol() != null &&
                WWApplication.getMemberUser().getWeightUnit().getSymbol().trim().equalsIgnoreCase("st") && isUk(context);
    }

    public static boolean isCanadaAndMetric(Context context) {
        // Same chain as isUkAndStone, but it needs "kg" and either Canadian locale.
        return WWApplication.getMemberUser() != null &&
                WWApplication.getMemberUser().getWeightUnit() != null &&
                WWApplication.getMemberUser().getWeightUnit().getSymbol() != null &&
                WWApplication.getMemberUser().getWeightUnit().getSymbol().trim().equalsIgnoreCase("kg") && isCanada(context);
    }

    public static boolean hasSetPoints(Context context) {
        return context.getResources().getBoolean(R.bool.use_setpoints_button);
    }

    public static boolean useRestaurants(Context context) {
        return context.getResources().getBoolean(R.bool.use_restaurants);
    }

    public static boolean isZeroPointFoodsSupported(Context context) {
        return context.getResources().getBoolean(R.bool.i18n_zeroPointSupported);
    }

    public static boolean useInterAppComponent(Context context) {
        // Needs API level 14 or higher and at least one of the two chat flags. The 24/7 check
        // below also requires the user to be a subscriber.
        return Build.VERSION.SDK_INT >= 14 &&
                (context.getResources().getBoolean(R.bool.use_interapp_tap_to_chat) ||
                context.getResources().getBoolean(R.bool.use_interapp_24_7_chat));
    }

    public static boolean useInterApp24_7Chat(Context context) {
        return Build.VERSION.SDK_INT >= 14 &&
                context.getResources().getBoolean(R.bool.use_interapp_24_7_chat) &&
                WWApplication.getUserState().isSubscriber();
    }

    public static boolean useCoaching(Context context) {
        // The resource flag alone is not enough: the user must also be a subscriber, and user
        // state is read only when the flag is true.
        return context.getResources().getBoolean(R.bool.use_coaching) && WWApplication.getUserState().isSubscriber();
    }

    public static boolean useLegacyTrackerService(Context context) {
        return context.getResources().getBoolean(R.bool.use_legacy_tracker_call);
    }

    public static boolean useNppDialog(Context context) {
        return context.getResources().getBoolean(R.bool.use_npp_dialog);
    }

    public static char getDecimalSeparator() {
        // Uses the application object's configuration locale.
        return getDecimalSeparator(WWApplication.getInstance());
    }

    public static char getDecimalSeparator(Context context) {
        // Symbols follow the configuration locale: nl_NL gives ',' and en_US gives '.'.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale(context));
        return symbols.getDecimalSeparator();
    }

    public static char getMinusSign(Context context) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale(context));
        return symbols.getMinusSign();
    }

    public static FillingType getFillingType(Context context) {
        // The resource text is upper-cased before valueOf, so "icon" maps to ICON. Text that names
        // no constant makes valueOf throw IllegalArgumentException.
        String fillingType = context.getString(R.string.i18n_fillingStyle).toUpperCase();
        return FillingType.valueOf(fillingType);
    }

    public static boolean hasCrittercism(Context context) {
        // True only when the app id string resource holds non-whitespace text; StringUtil.isEmpty
        // treats null and blank text as empty.
        return !StringUtil.isEmpty(getCrittercismId(context));
    }

    public static String getCrittercismId(Context context) {
        return context.getString(R.string.crittercism_app_id);
    }
}
