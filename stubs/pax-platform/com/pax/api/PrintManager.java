// Stands in for the PAX terminal's platform API: the thermal printer, which keeps every printed image on its paper roll.
package com.pax.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {
    private static final PrintManager INSTANCE = new PrintManager();

    private final List<Bitmap> buffer = new ArrayList<>();
    private final List<Bitmap> roll = new ArrayList<>();
    private boolean paper = true;

    public static PrintManager getInstance() {
        return INSTANCE;
    }

    public synchronized void prnInit() {
        buffer.clear();
    }

    public synchronized void prnSetGray(int level) {
        if (level < 1 || level > 500) {
            throw new DeviceException(98, "gray level out of range");
        }
    }

    public synchronized void prnBitmap(Bitmap bitmap) {
        buffer.add(bitmap);
    }

    /** A cutter that can do full (0) and partial (1) cuts. */
    public int prnGetCutMode() {
        return 0;
    }

    public void prnPresetCutPaper(int mode) {
        if (mode < -1 || mode > 1) {
            throw new DeviceException(98, "unknown cut mode");
        }
    }

    public synchronized void prnStart() {
        if (!paper) {
            throw new DeviceException(2, "out of paper");
        }
        roll.addAll(buffer);
        buffer.clear();
    }

    public byte prnStatus() {
        return (byte) (paper ? 0 : 2);
    }

    public int prnCutPaper(int mode) {
        if (mode != 0 && mode != 1) {
            throw new DeviceException(98, "unknown cut mode");
        }
        return 0;
    }

    /** Paper is loaded into or runs out of the printer. */
    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    public synchronized List<Bitmap> getRoll() {
        return new ArrayList<>(roll);
    }
}
