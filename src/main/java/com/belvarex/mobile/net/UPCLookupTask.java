/*
 * Looks up a food by barcode in the background, trying each candidate code the subclass supplies
 * until one returns a food or a failure stops the search. A code that comes back 404 or raises a
 * LookupException is skipped. A missing connection or another network error records a failure with
 * a localized message. The found item is left in foodItem for the subclass to read.
 */
package com.belvarex.mobile.net;

import android.content.Context;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.exception.LookupException;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.BarcodeUtil;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public abstract class UPCLookupTask extends BackgroundTask{
    protected Food foodItem;
    protected UPCLookupTask(Context context)
    {
        super(context);
        // The hook runs before subclass field initializers and before the subclass constructor
        // body, so overrides must not rely on fields set there.
        postUPCConstructor();
    }

    @Override
    public void work() {
        if(EnvUtil.hasConnectivity(getContext())) {
            // LinkedHashMap keeps insertion order, so codes are tried in the order the subclass
            // added them.
            LinkedHashMap<String,BarcodeUtil.Format> barcodes = getPossibleBarcodes();
            for (String code : barcodes.keySet()) {
                try {
                    foodItem = new FoodServiceCall(getContext()).lookupFood(getContext(), code);
                } catch (NoConnectionException e) {
                    // A lost connection during the loop ends the search at once with the
                    // no-internet message.
                    fail(e, getContext().getString(R.string.noInternet));
                    return;
                } catch (NoConnectivityException e) {
                    // A wrapped HTTP 404 means this code is unknown: it is logged and the next
                    // code is tried, while any other connectivity error fails the task.
                    if (e.getCause() != null && e.getCause() instanceof HttpResponseException && ((HttpResponseException) e.getCause()).getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        LogIt.e(this,e,new Object[]{"issue with: "+code});
                    } else {
                        fail(e, getContext().getString(R.string.networkErrorMessage));
                        break;
                    }
                } catch (LookupException e) {
                    // continue to the next in the loop
                } catch (IOException e) {
                    fail(e, getContext().getString(R.string.networkErrorMessage));
                    break;
                }
                // foodItem holds the latest lookup result; if no code yields a food, the task ends
                // neither failed nor with a food.
                if (foodItem != null || failed())
                    return;
            }
        }
        else{
            fail(new NoConnectionException(), getContext().getString(R.string.noInternet));
        }
    }

    protected void postUPCConstructor(){}
    protected abstract LinkedHashMap<String,BarcodeUtil.Format> getPossibleBarcodes();
}
