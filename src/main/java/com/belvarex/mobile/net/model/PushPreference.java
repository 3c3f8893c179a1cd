package com.belvarex.mobile.net.model;

import com.belvarex.mobile.nlnl.R;

import java.io.Serializable;

/**
 * One push alert setting of the member, as the preference service stores it: its name, the title
 * shown for it and its value, "true"/"false". The hour of an alert is kept in a separate
 * preference named after it with the suffix "_time".
 */
public class PushPreference implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String TIME_SUFFIX = "_time";

    /**
     * The member's consent to push alerts; it is not shown as a setting.
     */
    private static final String OPTED_IN = "alert_optedin";

    protected String Name;
    protected String Title;
    protected String Value;

    public PushPreference(String name, boolean enabled) {
        this.Name = name;
        this.Value = String.valueOf(enabled);
    }

    /**
     * The preference of that name in prefs, or null (also for null prefs).
     */
    public static PushPreference find(PushPreference[] prefs, String name) {
        if (prefs != null) {
            for (PushPreference pref : prefs) {
                if (name.equals(pref.Name)) {
                    return pref;
                }
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(Value);
    }

    public void setEnabled(boolean enabled) {
        this.Value = String.valueOf(enabled);
    }

    /**
     * False for the consent flag and for the hours of the alerts.
     */
    public boolean shouldShow() {
        return !OPTED_IN.equals(Name) && !Name.endsWith(TIME_SUFFIX);
    }

    public CharSequence getTitle() {
        return Title != null ? Title : Name;
    }

    public int getDescription() {
        return R.string.push_enable_dialog_message;
    }

    /**
     * The hour preference of this alert in prefs, or null when it has none.
     */
    public PushTimePreference getTimePref(PushPreference[] prefs) {
        PushPreference time = find(prefs, Name + TIME_SUFFIX);
        return time == null ? null : new PushTimePreference(time);
    }
}
