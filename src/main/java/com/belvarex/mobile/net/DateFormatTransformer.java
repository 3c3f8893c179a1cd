package com.belvarex.mobile.net;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes the dates of Simple XML models with the given format. SimpleDateFormat is not
 * thread safe, so each use holds the format's lock.
 */
public class DateFormatTransformer implements Transform<Date> {

    private final SimpleDateFormat format;

    public DateFormatTransformer(SimpleDateFormat format) {
        this.format = format;
    }

    @Override
    public Date read(String value) throws Exception {
        synchronized (format) {
            return format.parse(value);
        }
    }

    @Override
    public String write(Date value) throws Exception {
        synchronized (format) {
            return format.format(value);
        }
    }
}
