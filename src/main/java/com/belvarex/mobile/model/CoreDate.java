/*
 * Serializable holder for a single Date that marks itself dirty whenever a date is set through the
 * constructor or the setter, and always reports itself as persistent.
 */
package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

import java.io.Serializable;
import java.util.Date;

public class CoreDate extends DirtyableCoreObject implements Serializable {
    public static final String TAG = CoreDate.class.getCanonicalName();
    private static final long serialVersionUID = 1L;
    
    private Date date;

    /**
     * Leaves the date null and the object unmarked.
     */
    public CoreDate() {
    }

    public CoreDate(Date date) {
        dirty();
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
    
    public void setDate(Date date) {
        dirty();
        this.date = date;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CoreDate{");
        sb.append("date=").append(date);
        sb.append('}');
        return sb.toString();
    }
}
