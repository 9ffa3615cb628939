/*
 * Public fields holding an image's url, download timestamp and raw bytes.
 */
package com.gv.igv.model;

public class Image {
    public String url;

    public String downloadTimestamp;

    public byte[] data;
}
