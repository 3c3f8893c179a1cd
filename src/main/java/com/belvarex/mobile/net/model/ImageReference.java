package com.belvarex.mobile.net.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One image of a recipe. SequenceNumber 1 to 4 is the size, from small to extra large; the URL
 * "NA" means there is no image of that size.
 */
@Root(name = "ImageReference", strict = false)
public class ImageReference implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private String ImageUrl;

    @Element(required = false)
    private int SequenceNumber;

    public String getImageUrl() {
        return ImageUrl;
    }

    public int getSequenceNumber() {
        return SequenceNumber;
    }
}
