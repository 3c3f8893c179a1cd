/*
 * Gives the base date transformer the XML date format, read from a localized string resource and
 * applied with the device's default locale.
 */
package com.belvarex.mobile.net;

import android.content.Context;

import com.belvarex.mobile.nlnl.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WWDateFormatTransformer  extends DateFormatTransformer{

    public WWDateFormatTransformer(Context context) {
        super(new SimpleDateFormat(context.getString(R.string.i18n_xmlDateFormat), Locale.getDefault()));
    }

}
