/*
 * News item holding an id, text content and date; there are no setters, so the values are fixed at
 * construction.
 */
package com.meldelin.models;

import java.util.Date;

public class NewsArticle {
    private String articleId;
    private String articleContent;
    private Date articleDate;

    public NewsArticle(String articleId, String articleContent, Date articleDate) {
        this.articleId = articleId;
        this.articleContent = articleContent;
        this.articleDate = articleDate;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleContent() {
        return articleContent;
    }

    public Date getArticleDate() {
        return articleDate;
    }
}
