package com.wellavex.engage.models;

/**
 * A notification the user has seen, kept with Gson until the web page is told of it.
 */
public class EngageNotification {

    private String id;
    private String url;
    private String body;
    private String eventCode;
    private String pushNoteUtcDate;

    public EngageNotification(String id, String url, String body, String eventCode, String pushNoteUtcDate) {
        this.id = id;
        this.url = url;
        this.body = body;
        this.eventCode = eventCode;
        this.pushNoteUtcDate = pushNoteUtcDate;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getPushNoteUtcDate() {
        return pushNoteUtcDate;
    }
}
