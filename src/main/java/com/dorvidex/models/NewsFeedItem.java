/*
 * Serializable holder for a title, description and creation date, filled in by subclasses such as
 * NewsItem.
 */
package com.dorvidex.models;

import java.io.Serializable;

public class NewsFeedItem implements Serializable {

    private static final long serialVersionUID = -4541314265914187009L;

    public String title;
    public String description;
    public String creationDate;
}
