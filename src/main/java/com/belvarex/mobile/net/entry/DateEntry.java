package com.belvarex.mobile.net.entry;

/**
 * A tracker date, yyyy-MM-dd (a time part may follow), and the referrer to send with it. An ItemEntry,
 * because the refresh sequences hand every entry on as one.
 */
public class DateEntry extends ItemEntry {
}
