/*
 * Holds app settings as strings with built-in defaults. Push notifications are on ("1"), location
 * and touch_id are off ("0"), and the last page is empty. Each c_ constant spells the name of its
 * field.
 */
package com.gv.igv.model;

public class IgvSettings {
    /**
     * Defaults apply to every new instance, so a setting that is never set keeps these values.
     */
    private String push_notifications="1";
    private String location="0";
    private String touch_id="0";
    private String last_igv_page="";

    public String getPush_notifications() {
        return push_notifications;
    }

    public void setPush_notifications(final String push_notifications) {
        this.push_notifications = push_notifications;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getTouch_id() {
        return touch_id;
    }

    public void setTouch_id(final String touch_id) {
        this.touch_id = touch_id;
    }

    /**
     * Like the constants below, its value is exactly the matching field's name.
     */
    public static final String c_last_igv_page = "last_igv_page";

    public String getLast_igv_page() {
        return last_igv_page;
    }

    public void setLast_igv_page(final String last_igv_page) {
        this.last_igv_page = last_igv_page;
    }

    public static final String c_push_notifications = "push_notifications";
    public static final String c_location = "location";
    public static final String c_touch_id = "touch_id";
}
