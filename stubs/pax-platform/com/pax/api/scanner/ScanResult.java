// Stands in for the PAX terminal's platform API: one read barcode, its format and its content.
package com.pax.api.scanner;

public class ScanResult {
    private final String format;
    private final String content;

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
