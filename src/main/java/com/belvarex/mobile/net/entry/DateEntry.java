package com.belvarex.mobile.net.entry;

/**
 * A tracker date, yyyy-MM-dd (a time part may follow), and the referrer to send with it.
 */
public class DateEntry {
    public String Date;
    public String Referrer;
}
