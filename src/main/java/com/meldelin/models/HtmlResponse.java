/*
 * Result of an HTML request: either content with its platform and a message, or an error flag with
 * a message.
 */
package com.meldelin.models;

public class HtmlResponse {
    private String htmlEntity;
    private String platform;
    private String message;

    private boolean error;

    public HtmlResponse(String html, String platform, String message) {
        this.htmlEntity = html;
        this.platform = platform;
        this.message = message;
        this.error = false;
    }

    /**
     * This form leaves htmlEntity and platform null, so callers should check isError before
     * reading them.
     */
    public HtmlResponse(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public String getHtmlEntity() {
        return htmlEntity;
    }

    public String getPlatform() {
        return platform;
    }

    public String getMessage() {
        return message;
    }
}
