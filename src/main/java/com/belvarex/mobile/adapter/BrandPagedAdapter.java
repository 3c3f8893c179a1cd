/*
 * Turns failed page loads into user-facing alerts. Known network exception types map to a
 * localized message that UIUtil.alert shows. Any other failure is only written to the log.
 */
package com.belvarex.mobile.adapter;

import android.content.Context;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

public abstract class BrandPagedAdapter<T> extends PagedAdapter<T> {

    private static final Map<Class<? extends IOException>, Integer> BRAND_EXCEPTION_MAP = new MapBuilder<Class<? extends IOException>, Integer>()
            .put(new Object[]{NoConnectionException.class, R.string.brand_no_internet},
                    new Object[]{NoConnectivityException.class, R.string.brand_no_internet},
                    new Object[]{SocketTimeoutException.class, R.string.brand_lost_internet},
                    new Object[]{IOException.class, R.string.brand_lost_internet})
            .toMap();

    public BrandPagedAdapter(Context context, int containerResource, int resultsPerPage) {
        super(context, containerResource, resultsPerPage);
    }

    @Override
    protected void onLoadFailed(Context context, Throwable e) {
        // The lookup uses the exception's exact class rather than instanceof. An IOException
        // subclass that is not in the table, such as UnknownHostException, gets no alert and is
        // only logged.
        Integer messageRes = BRAND_EXCEPTION_MAP.get(e.getClass());
        if (messageRes != null) {
            UIUtil.alert(context, context.getString(messageRes));

        } else {
            // Unknown failures are only logged
            LogIt.e(context, e);
        }
    }
}
