/*
 * Holds the four text fields of a monthly pass card as a plain bean with no XML mapping. All four
 * start as null until the setters fill them.
 */
package com.belvarex.mobile.net.model;

import java.io.Serializable;

/**
 * The member's monthly pass card. Serializable, because it is stored as a user object.
 */
public class MonthlyPassResponse implements Serializable {

    /**
     * Keep this at 1L: a changed value makes Java deserialization reject pass objects stored
     * earlier.
     */
    private static final long serialVersionUID = 1L;

    private String memberName;
    private String endDate;
    private String passId;
    private String imageSrc;

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setPassId(String passId) {
        this.passId = passId;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getPassId() {
        return passId;
    }

    public String getImageSrc() {
        return imageSrc;
    }
}
