package com.belvarex.mobile.net.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One healthy check of a tracker day: Id 1..n and its value.
 */
@Root(strict = false)
public class HealthCheckEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    public int Id;

    @Element(required = false)
    public int Value;
}
