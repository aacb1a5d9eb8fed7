/*
 * Pairs a scan's format with its content; both are fixed by the constructor and exposed only
 * through getters.
 */
package com.pax.poslink.entity;

public class ScanResult {
    private String format;
    private String content;

    public ScanResult(String format, String content) {
        this.format = format;
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public String getContent() {
        return content;
    }
}
