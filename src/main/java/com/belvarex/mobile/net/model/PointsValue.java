/*
 * Wraps one integer points amount that Simple XML reads and writes as a Value child element. The
 * no-argument constructor serves the parser and leaves Value at 0, while the int constructor is
 * what the entry classes use.
 */
package com.belvarex.mobile.net.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A points amount, sent as &lt;X type="PointsUnit"&gt;&lt;Value&gt;n&lt;/Value&gt;&lt;/X&gt;.
 */
@Root(strict = false)
public class PointsValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "Value", required = false)
    private int Value;

    public PointsValue() {
    }

    public PointsValue(int value) {
        this.Value = value;
    }

    public int getValue() {
        return Value;
    }
}
