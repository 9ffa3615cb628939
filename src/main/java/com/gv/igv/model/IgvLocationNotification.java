package com.gv.igv.model;

/**
 * A local notification the page asks for; notification_datetime is "yyyyMMddHHmmss".
 */
public class IgvLocationNotification {
    private String notification_title;
    private String notification_message;
    private String notification_datetime;

    public String getNotification_title() {
        return notification_title;
    }

    public String getNotification_message() {
        return notification_message;
    }

    public String getNotification_datetime() {
        return notification_datetime;
    }
}
