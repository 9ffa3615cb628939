package com.gv.igv.model;

/**
 * Device details answered to the page; Gson writes it as {"data":"..."}.
 */
public class DeviceDetails {
    private String data;

    public void setData(final String data) {
        this.data = data;
    }
}
