/*
 * Prints an image line by streaming raster strips to the printer through the listener instead of
 * through encode. printBitmap sends the alignment, splits the image with BitmapSplitter and starts
 * a producer thread that converts each strip to raster bytes into a queue holding at most ten. The
 * calling thread takes strips, checks printer status before each send and stops on an error bit.
 * The running flag is shared by both threads and ends the producer when cleared.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BitmapCommand.
 */
class BitmapCommand extends PrintCommand {
    private static final String TAG = BitmapCommand.class.getSimpleName();
    /**
     * Status bit tested in the reply to STATUS_QUERY; queryStatus also returns 0xff on failure,
     * which has this bit set.
     */
    private static byte STATUS_MASK = 0x08; //00001000

    private BitmapLine bitmapLine;
    private ICommListener listener;

    /**
     * Shared stop flag: the sending loop clears it on a status error or when done, and the
     * producer stops taking strips once it is false.
     */
    public volatile AtomicBoolean running = new AtomicBoolean(true);

    private List<Chunk> chunks = new ArrayList<Chunk>();

    public BitmapCommand(ICommListener listener) {
        this.listener = listener;
    }

    public BitmapCommand setBitmapLine(BitmapLine bitmapLine) {
        this.bitmapLine = bitmapLine;
        return this;
    }

    @Override
    byte[] encode() throws PrintException {
        // Image data does not pass through encode; printBitmap sends it directly.
        return new byte[0];
    }

    private byte[] alignCode(EAlign align) {
        switch (align) {
            case LEFT:
                return EscCommand.ALIGN_LEFT;
            case CENTER:
                return EscCommand.ALIGN_CENTER;
            case RIGHT:
                return EscCommand.ALIGN_RIGHT;
            default:
                return EscCommand.ALIGN_CENTER;
        }
    }

    /**
     * Strip count from the splitter; the sending loop ends after this many sends.
     */
    private volatile int totalChunks = 0;

    void printBitmap() throws CommException {

        if (bitmapLine == null) {
            return;
        }

        if (bitmapLine.getBitmap() == null) {
            return;
        }

        final BlockingQueue<Chunk> chunkQueue = new LinkedBlockingQueue<Chunk>(10);

        {
            //  Select justification
            listener.onSend(alignCode(bitmapLine.getAlign()));
        }

        Bitmap source = bitmapLine.getBitmap();
        // Bytes per raster row, rounded up: 384 pixels give 48, 385 give 49. All strips share it
        // since they keep the source width.
        int chunkWidth = source.getWidth() / 8;
        if (source.getWidth() % 8 > 0) {
            chunkWidth += 1;
        }

        ArrayList<Bitmap> split = BitmapSplitter.splitBitmap(source);
        totalChunks = split.size();

        // Set before starting the producer, since an earlier run leaves it false.
        running.getAndSet(true);

        //data convert to chunk and put to chunk queue
        new Thread(new ChunkProducer(split, chunkQueue, chunkWidth)).start();
        GLExtPrinterDebug.logDebug(TAG, "print bitmap start");

        int sendTimes = 0; // for check totalChunks
        do {
            if (!running.get()) {
                break;
            }

            // take chunk from chunk Queue
            Chunk chunk = null;
            try {
                // The short timed poll lets the loop recheck running instead of blocking while the
                // producer is still converting.
                chunk = chunkQueue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                GLExtPrinterDebug.logError(TAG, "take image data error from queue");
                e.printStackTrace();
                return;
            }

            //  send each chunk to the printer
            if (chunk != null) {


                // query printer status for bitmap print
                int status = queryStatus();
                if ((status & STATUS_MASK) != 0) {
                    running.getAndSet(false);
                    // Clearing frees queue space so a producer blocked in put can return and then
                    // see running as false.
                    chunkQueue.clear();
                    GLExtPrinterDebug.logError(TAG, "printer status: " + status);
                    break;
                }

                // Width and height go out as low and high bytes: a width of 300 becomes 44 and 1,
                // a height of 200 becomes 200 and 0.
                int widthLo = (chunk.getWidth() & 0xff);
                int widthHi = (chunk.getWidth() >> 8) & 0xff;
                int heightLo = (chunk.getHeight() & 0xff);
                int heightHi = (chunk.getHeight() >> 8) & 0xff;
                byte[] bmpData = EscCommand.rasterImage(chunk.getData(), 0, widthLo, widthHi, heightLo, heightHi);
                GLExtPrinterDebug.logDebug(TAG, "send image data");
                listener.onSend(bmpData);
                sendTimes++;
            }
        } while (sendTimes != totalChunks);  // for check totalChunks

        running.getAndSet(false);

        GLExtPrinterDebug.logDebug(TAG, "print bitmap end");
    }


    /**
     * Sends STATUS_QUERY and reads one byte; a set error bit leads to reading and dropping three
     * more bytes. Any failure, including no reply, returns 0xff, so callers testing STATUS_MASK
     * treat it as an error.
     */
    public int queryStatus() throws CommException {
        listener.onSend(EscCommand.STATUS_QUERY);
        byte[] result = listener.onRecv(1);
        if (result == null) {
            GLExtPrinterDebug.logError(TAG, "no data received for printer status");
            return 0xff;
        }
        if (result.length > 0) {
            if ((result[0] & STATUS_MASK) != 0) {
                GLExtPrinterDebug.logError(TAG, "status is " + result[0]);
                listener.onRecv(3);   //discard the remaining status bytes
                return 0xff;
            } else {
                return result[0] & 0xff;
            }
        } else {
            GLExtPrinterDebug.logError(TAG, "no data received");
            return 0xff;
        }
    }

    /**
     * Runs on its own thread, converting strips in split order so the sending loop gets them in
     * order; put blocks while ten chunks wait.
     */
    private class ChunkProducer implements Runnable {

        BlockingQueue<Chunk> queue = null;

        private ArrayList<Bitmap> bitmaps = null;

        private int chunkWidth;


        public ChunkProducer(ArrayList<Bitmap> data, BlockingQueue<Chunk> queue, int chunkWidth) {
            this.bitmaps = data;
            this.queue = queue;
            this.chunkWidth = chunkWidth;
        }

        @Override
        public void run() {
            Chunk chunk;
            byte[] chunk_8_data;
            if (Thread.currentThread().isInterrupted()) {
                GLExtPrinterDebug.logError(TAG, "bitmap process thread is interrupt");
                return;
            }
            int size = bitmaps.size();
            int index = 0;
            while (running.get()) {
                // convert data to chunk
                Bitmap bitmap = bitmaps.get(index);
                chunk_8_data = EscCommand.bitmapToRaster(bitmap, chunkWidth);

                // put the chunk to chunk Queue
                try {
                    chunk = new Chunk(chunk_8_data, chunkWidth, bitmap.getHeight());
                    queue.put(chunk);

                } catch (InterruptedException e) {
                    GLExtPrinterDebug.logError(TAG, "put image data error to queue");
                    e.printStackTrace();
                    // Restores the interrupt flag that the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
                index++;
                if (index == size) {
                    break;
                }
            }
            GLExtPrinterDebug.logDebug(TAG, "process bitmap thread is over!");
        }
    }

    /**
     * One strip's raster bytes with its width in bytes and height in rows, the values the raster
     * command header needs.
     */
    private static class Chunk {
        private byte[] data = null;
        private int width = 0;
        private int height = 0;

        public Chunk(byte[] chunk, int width, int height) {
            this.data = chunk;
            this.width = width;
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }


        public int getWidth() {
            return width;
        }


        public int getHeight() {
            return height;
        }

    }

}
