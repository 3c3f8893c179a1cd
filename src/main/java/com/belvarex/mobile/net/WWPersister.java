/*
 * Provides one process-wide Simple XML Persister whose registry matcher converts Date fields with
 * the localized date format and writes Double and Float values as plain decimals. get builds the
 * instance on first use with the given context, and later calls return it whatever context they
 * pass.
 */
package com.belvarex.mobile.net;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class WWPersister extends Persister{

    private static final RegistryMatcher matcher = new RegistryMatcher();
    private static WWPersister persister;

    private WWPersister(Context context) {
        super(matcher);
        matcher.bind(Date.class, new WWDateFormatTransformer(context));
        matcher.bind(Double.class, new Transform<Double>() {
            @Override
            public Double read(String s) throws Exception {
                return Double.parseDouble(s);
            }

            @Override
            public String write(Double aDouble) throws Exception {
                // new BigDecimal(double) takes the exact binary value, then trailing zeros are
                // dropped and no exponent is written: 2.5 writes "2.5" and 100.0 writes "100".
                return new BigDecimal(aDouble).stripTrailingZeros().toPlainString();
            }
        });
        matcher.bind(Float.class, new Transform<Float>() {
            @Override
            public Float read(String s) throws Exception {
                return Float.parseFloat(s);
            }

            @Override
            public String write(Float aFloat) throws Exception {
                // The Float is widened to double before the same conversion; 2.5f writes "2.5".
                return new BigDecimal(aFloat).stripTrailingZeros().toPlainString();
            }
        }) ;
    }

    public static WWPersister get(Context context) {
        // The transforms are bound once, at creation; the date format comes from the context of
        // the first call.
        if(persister == null)
            persister = new WWPersister(context);
        return  persister;
    }
}
