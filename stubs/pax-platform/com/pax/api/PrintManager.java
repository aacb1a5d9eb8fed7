// Stands in for the PAX terminal's platform API: the thermal printer, which keeps every printed image on its paper roll.
package com.pax.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {
    private static final PrintManager INSTANCE = new PrintManager();

    private final List<Bitmap> buffer = new ArrayList<>();
    private final List<Bitmap> roll = new ArrayList<>();
    private final List<Integer> cuts = new ArrayList<>();
    private int gray = 1;
    private int presetCut = -1;
    private boolean paper = true;

    public static PrintManager getInstance() {
        return INSTANCE;
    }

    public synchronized void prnInit() {
        buffer.clear();
        presetCut = -1;
    }

    public synchronized void prnSetGray(int level) {
        if (level < 1 || level > 500) {
            throw new DeviceException(98, "gray level out of range");
        }
        gray = level;
    }

    public synchronized void prnBitmap(Bitmap bitmap) {
        buffer.add(bitmap);
    }

    /** A cutter that can do full (0) and partial (1) cuts. */
    public int prnGetCutMode() {
        return 0;
    }

    public synchronized void prnPresetCutPaper(int mode) {
        presetCut = mode;
    }

    public synchronized void prnStart() {
        if (!paper) {
            throw new DeviceException(2, "out of paper");
        }
        roll.addAll(buffer);
        buffer.clear();
        if (presetCut == 0 || presetCut == 1) {
            cuts.add(presetCut);
        }
    }

    public byte prnStatus() {
        return (byte) (paper ? 0 : 2);
    }

    public synchronized int prnCutPaper(int mode) {
        if (mode != 0 && mode != 1) {
            throw new DeviceException(98, "unknown cut mode");
        }
        cuts.add(mode);
        return 0;
    }

    /** Paper is loaded into or runs out of the printer. */
    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    public synchronized List<Bitmap> getRoll() {
        return new ArrayList<>(roll);
    }

    public synchronized List<Integer> getCuts() {
        return new ArrayList<>(cuts);
    }

    public synchronized int getGray() {
        return gray;
    }
}
