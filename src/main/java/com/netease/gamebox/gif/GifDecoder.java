/*
 * Parses a GIF byte array once into frames that keep their LZW data compressed, then renders
 * frames on demand into one shared ARGB canvas. read() resets all state and leaves frames only
 * when it returns STATUS_OK; advance() moves a wrapping pointer, and getNextFrame() replays the
 * dispose and draw steps from the last drawn frame up to that pointer. Parsing moves a cursor pos
 * over bytes, and running past the end surfaces as ArrayIndexOutOfBoundsException, which read()
 * catches. The prefix, suffix and pixelStack tables are reused by every frame's LZW decode.
 */
package com.netease.gamebox.gif;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 逐帧解码 GIF 字节：read 解析全部帧的位置和参数，advance 前进到下一帧，getNextFrame 画出当前帧。
 * 帧要按顺序画，因为每帧是在上一帧的基础上绘制的。
 */
public class GifDecoder {

    /**
     * The values read() returns.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;

    /**
     * GIF LZW codes are at most 12 bits, so no table exceeds 4096 entries.
     */
    private static final int MAX_STACK_SIZE = 4096;
    /**
     * GIF disposal methods: 2 clears the frame's area, 3 restores what was under it; other values
     * leave the pixels in place.
     */
    private static final int DISPOSAL_BACKGROUND = 2;
    private static final int DISPOSAL_PREVIOUS = 3;

    private static class Frame {
        int x;
        int y;
        int width;
        int height;
        boolean interlaced;
        boolean transparent;
        int transparentIndex;
        int dispose;
        /**
         * In milliseconds.
         */
        int delay;
        /**
         * Local color table; null means the global table is used.
         */
        int[] colorTable;
        /**
         * LZW minimum code size from the image data; read() keeps only frames with 1 to 11.
         */
        int codeSize;
        byte[] data;
    }

    /**
     * Held only while read() runs, then released; frames keep their own copies of the image data.
     */
    private byte[] bytes;
    private int pos;
    private int status;
    private int width;
    private int height;
    private int[] globalColorTable;
    private final ArrayList<Frame> frames = new ArrayList<>();

    /**
     * Index of the current frame; -1 until the first advance().
     */
    private int framePointer = -1;
    /**
     * The frame whose pixels are in canvas, or -1.
     */
    private int drawnFrame = -1;
    /**
     * width*height ARGB pixels, allocated by a successful read() and redrawn in place for each
     * frame.
     */
    private int[] canvas;
    /**
     * Snapshot of the canvas taken before drawing a frame with disposal 3.
     */
    private int[] previousCanvas;
    private Bitmap bitmap;

    /**
     * LZW string table: each code is its prefix code plus one suffix byte; pixelStack holds one
     * string's bytes in reverse, with one extra slot for the first byte of a code not yet defined.
     */
    private final short[] prefix = new short[MAX_STACK_SIZE];
    private final byte[] suffix = new byte[MAX_STACK_SIZE];
    private final byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];
    /**
     * Color indices of the frame being drawn; grows to the largest frame and is never shrunk.
     */
    private byte[] indexPixels;

    public int read(byte[] data) {
        bytes = data;
        pos = 0;
        status = STATUS_OK;
        // Everything from a previous file is dropped so frames and pointers describe only this
        // one.
        frames.clear();
        framePointer = -1;
        drawnFrame = -1;
        try {
            readHeader();
            if (status == STATUS_OK) {
                readContents();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A truncated file keeps the frames read so far.
            if (frames.isEmpty()) {
                // Only a file cut off before its first complete image is an error.
                status = STATUS_FORMAT_ERROR;
            }
        }
        bytes = null;
        // A bad header or a zero logical size ends with FORMAT_ERROR and no frames, so
        // getNextFrame returns null.
        if (status == STATUS_OK && width > 0 && height > 0) {
            canvas = new int[width * height];
        } else {
            status = STATUS_FORMAT_ERROR;
            frames.clear();
        }
        return status;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public void advance() {
        if (frames.isEmpty()) {
            return;
        }
        // Wraps around; with 3 frames the pointer goes -1, 0, 1, 2, 0.
        framePointer = (framePointer + 1) % frames.size();
    }

    /**
     * The delay of the current frame in milliseconds, 0 before the first advance.
     */
    public int getNextDelay() {
        if (framePointer < 0 || framePointer >= frames.size()) {
            return 0;
        }
        return frames.get(framePointer).delay;
    }

    /**
     * Draws the current frame. The same bitmap is reused for every frame.
     */
    public Bitmap getNextFrame() {
        if (frames.isEmpty() || framePointer < 0) {
            return null;
        }
        // framePointer below drawnFrame means the animation wrapped, e.g. drawn 2 and pointer 0
        // with 3 frames; pointer 0 also restarts from a clear canvas.
        if (framePointer == 0 || framePointer < drawnFrame) {
            // Back to the start: a clear canvas.
            Arrays.fill(canvas, 0);
            drawnFrame = -1;
        }
        // Frames between the drawn one and the current one are drawn too, so each builds on the
        // right background.
        for (int i = drawnFrame + 1; i <= framePointer; i++) {
            // Before each frame after the first, the one before it is disposed.
            if (i > 0) {
                disposeFrame(frames.get(i - 1));
            }
            drawFrame(frames.get(i));
        }
        drawnFrame = framePointer;
        // The bitmap is created once per size and reused, so callers holding an earlier return see
        // it change.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.setPixels(canvas, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private void disposeFrame(Frame frame) {
        if (frame.dispose == DISPOSAL_BACKGROUND) {
            // The frame's area goes back to transparent.
            for (int y = frame.y; y < Math.min(frame.y + frame.height, height); y++) {
                int start = y * width + frame.x;
                // Columns are clipped to the canvas width; Math.max gives 0 when frame.x lies
                // beyond the right edge.
                Arrays.fill(canvas, start, start + Math.max(0, Math.min(frame.width, width - frame.x)), 0);
            }
        } else if (frame.dispose == DISPOSAL_PREVIOUS && previousCanvas != null) {
            System.arraycopy(previousCanvas, 0, canvas, 0, canvas.length);
        }
    }

    private void drawFrame(Frame frame) {
        if (frame.dispose == DISPOSAL_PREVIOUS) {
            // The snapshot is taken before drawing, so disposing this frame later restores what
            // lay beneath it.
            if (previousCanvas == null || previousCanvas.length != canvas.length) {
                previousCanvas = new int[canvas.length];
            }
            System.arraycopy(canvas, 0, previousCanvas, 0, canvas.length);
        }
        int[] colors = frame.colorTable != null ? frame.colorTable : globalColorTable;
        // A frame with no color table draws nothing but still counts as drawn.
        if (colors == null) {
            return;
        }
        decodePixels(frame);
        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < frame.height; i++) {
            int row = i;
            if (frame.interlaced) {
                // Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
                // then every 2nd from 1.
                if (line >= frame.height) {
                    // Passes change when line runs past the frame; e.g. a 10-row frame fills rows
                    // 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        case 4:
                            line = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = row + frame.y;
            // Rows below the canvas are skipped.
            if (y >= height) {
                continue;
            }
            int dest = y * width + frame.x;
            // The end is clamped to the current canvas row, so a frame wider than the canvas does
            // not spill into the next row.
            int end = Math.min(dest + frame.width, (y + 1) * width);
            // Source rows are read in stored order i, while row gives where they land.
            int src = i * frame.width;
            for (; dest < end; dest++, src++) {
                int index = indexPixels[src] & 0xff;
                // Transparent pixels leave whatever is already on the canvas.
                if (frame.transparent && index == frame.transparentIndex) {
                    continue;
                }
                // Indices past the end of the color table leave the pixel unchanged.
                if (index < colors.length) {
                    canvas[dest] = colors[index];
                }
            }
        }
    }

    /**
     * LZW decoding of one frame's image data into color indices.
     */
    private void decodePixels(Frame frame) {
        int pixelCount = frame.width * frame.height;
        if (indexPixels == null || indexPixels.length < pixelCount) {
            indexPixels = new byte[pixelCount];
        }
        byte[] data = frame.data;
        int dataSize = frame.codeSize;
        // E.g. dataSize 2 gives clear 4, end 5, first free code 6 and 3-bit codes with mask 7.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        // Root codes stand for themselves as one-byte strings.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int in = 0;
        int top = 0;
        int out = 0;
        // Each pass outputs one index popped from pixelStack; a new code is read only when the
        // stack is empty.
        while (out < pixelCount) {
            if (top == 0) {
                // Bytes enter datum low bits first, since GIF packs codes least significant bit
                // first.
                while (bits < codeSize && in < data.length) {
                    datum |= (data[in++] & 0xff) << bits;
                    bits += 8;
                }
                if (bits < codeSize) {
                    // Out of data; the rest of the frame is filled with index 0 below.
                    break;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // A clear code resets the code width and table size, so codes after it start over.
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The end code stops decoding, as does any code beyond the next one to be defined.
                if (code == endOfInformation || code > available) {
                    break;
                }
                if (oldCode == -1) {
                    // The first code after a clear is a root and is output directly, with no table
                    // entry added.
                    indexPixels[out++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                if (code == available) {
                    // The code being defined: the previous string plus its own first byte.
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Walks the chain back to a root, pushing suffixes; the stack reverses them into
                // reading order.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                pixelStack[top++] = (byte) first;
                if (available < MAX_STACK_SIZE) {
                    // The new entry is the previous string plus the first byte of this one; once
                    // 4096 entries exist nothing more is added.
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        // The width grows when available reaches a power of two: codeSize 3 with
                        // mask 7 and available 8 becomes codeSize 4 with mask 7 + 8 = 15.
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            // Pops one byte per output pixel.
            indexPixels[out++] = pixelStack[top];
        }
        // Missing data leaves the rest of the frame at index 0.
        Arrays.fill(indexPixels, out, pixelCount, (byte) 0);
    }

    private void readHeader() {
        // 13 bytes is the 6-byte signature and version plus the 7-byte logical screen descriptor.
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        // Skips the version, which is not checked.
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        boolean hasGlobalTable = (packed & 0x80) != 0;
        // Table size 2 << n; e.g. n 7 gives 256 entries of 3 bytes each.
        int tableSize = 2 << (packed & 7);
        // Background color index and pixel aspect ratio are not used.
        pos += 2;
        globalColorTable = hasGlobalTable ? readColorTable(tableSize) : null;
    }

    private void readContents() {
        Frame pending = new Frame();
        while (true) {
            int code = readByte();
            // 0x2C starts an image descriptor, 0x21 an extension, and label 0xF9 a graphic control
            // extension.
            if (code == 0x2C) {
                readImage(pending);
                // A fresh Frame after each image, so a graphic control block applies only to the
                // image that follows it.
                pending = new Frame();
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readGraphicControl(pending);
                } else {
                    skipBlocks();
                }
            } else {
                // 0x3B ends the file; anything else is treated as the end too.
                return;
            }
        }
    }

    private void readGraphicControl(Frame frame) {
        // Block size, always 4.
        readByte();
        int packed = readByte();
        // Bits 2 to 4 of the packed byte hold the disposal method.
        frame.dispose = (packed & 0x1C) >> 2;
        frame.transparent = (packed & 1) != 0;
        // GIF delays are in hundredths of a second; e.g. 5 becomes 50 ms.
        int delay = readShort() * 10;
        // Very short delays play at 10 frames a second, as browsers do.
        frame.delay = delay < 20 ? 100 : delay;
        // Read even when the transparent flag is off; drawFrame only uses it when the flag is set.
        frame.transparentIndex = readByte();
        // Block terminator.
        readByte();
    }

    private void readImage(Frame frame) {
        frame.x = readShort();
        frame.y = readShort();
        frame.width = readShort();
        frame.height = readShort();
        int packed = readByte();
        boolean hasLocalTable = (packed & 0x80) != 0;
        frame.interlaced = (packed & 0x40) != 0;
        int tableSize = 2 << (packed & 7);
        if (hasLocalTable) {
            frame.colorTable = readColorTable(tableSize);
        }
        // An image without a graphic control block plays for 100 ms.
        if (frame.delay == 0) {
            frame.delay = 100;
        }
        frame.codeSize = readByte();
        frame.data = readBlocks();
        // Frames with no area or an out-of-range code size are parsed past but dropped.
        if (frame.width > 0 && frame.height > 0 && frame.codeSize > 0 && frame.codeSize < 12) {
            frames.add(frame);
        }
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            // Color table entries are fully opaque ARGB.
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /**
     * Joins a run of data sub-blocks, ending at a zero-length block.
     */
    private byte[] readBlocks() {
        // Two passes: the first finds the total size, the second copies the sub-blocks into one
        // array.
        int start = pos;
        int total = 0;
        int size;
        while ((size = readByte()) > 0) {
            total += size;
            pos += size;
        }
        byte[] data = new byte[total];
        int p = start;
        int offset = 0;
        // Rereads the same sub-blocks from start, now copying the payload after each length byte.
        while ((size = bytes[p++] & 0xff) > 0) {
            System.arraycopy(bytes, p, data, offset, size);
            offset += size;
            p += size;
        }
        return data;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            // Skips each sub-block's payload; the zero-length block ends the extension.
            pos += size;
        }
    }

    private int readByte() {
        // Unsigned value; reading past the end throws, which read() treats as end of data.
        return bytes[pos++] & 0xff;
    }

    private int readShort() {
        // Little-endian, as GIF stores all 16-bit values.
        return readByte() | (readByte() << 8);
    }
}
