package com.belvarex.mobile.net.model;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One recipe review: its rating, text and author, and how many members found it helpful.
 */
@Root(name = "CommunityThread", strict = false)
public class CommunityThread implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private long Id;

    @Element(required = false)
    private float Rating;

    @Element(required = false)
    private String Review = ""; // an empty element leaves it empty, not null

    @Element(required = false)
    private long AuthorId;

    @Element(required = false)
    private String AuthorName;

    @Element(required = false)
    private Date CreationDate;

    @Element(required = false)
    private int HelpfulVotes;

    /**
     * True when the current member already voted the review helpful.
     */
    @Element(required = false)
    private boolean Voted;

    public long getId() {
        return Id;
    }

    public float getRating() {
        return Rating;
    }

    public String getReview() {
        return Review;
    }

    public long getAuthorId() {
        return AuthorId;
    }

    public String getAuthorName() {
        return AuthorName;
    }

    public Date getCreationDate() {
        return CreationDate;
    }

    public int getHelpfulVotes() {
        return HelpfulVotes;
    }

    public boolean isVoted() {
        return Voted;
    }
}
