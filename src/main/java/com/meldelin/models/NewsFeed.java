/*
 * Ordered list of NewsArticle entries; getLatest returns index 0, so the list's order decides
 * which article counts as latest.
 */
package com.meldelin.models;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed {
    private List<NewsArticle> newsFeed;

    public NewsFeed() {
        this.newsFeed = new ArrayList<>();
    }

    /**
     * The given list is kept by reference, so addNewsArticle changes the caller's list too.
     */
    public NewsFeed(List<NewsArticle> newsFeed) {
        this.newsFeed = newsFeed;
    }

    public List<NewsArticle> getNewsFeed() {
        return newsFeed;
    }

    public void setNewsFeed(List<NewsArticle> newsFeed) {
        this.newsFeed = newsFeed;
    }

    public void addNewsArticle(NewsArticle article)
    {
        this.newsFeed.add(article);
    }

    public NewsArticle getLatest() {
        // An empty feed yields null rather than throwing.
        return newsFeed.size() == 0 ? null : newsFeed.get(0);
    }
}
