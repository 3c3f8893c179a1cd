package com.belvarex.mobile.net.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of the reviews of a recipe, and the number of reviews in all.
 */
@Root(name = "CommunityThreads", strict = false)
public class CommunityThreads implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private int TotalCount;

    @ElementList(entry = "CommunityThread", required = false)
    private List<CommunityThread> Threads = new ArrayList<CommunityThread>();

    public int getTotalCount() {
        return TotalCount;
    }

    public List<CommunityThread> getThreads() {
        return Threads;
    }
}
