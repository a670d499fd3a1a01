/*
 * Streams an InputStream as a one-shot HTTP entity in 2048-byte chunks. It copies up to the
 * declared length, or to end of stream when that length is negative, and with a known length it
 * reports the running byte count to the progress handler after each chunk. The entity is not
 * repeatable, and isStreaming turns false once writeTo completes or consumeContent runs.
 */
package com.netease.filepicker;

import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * 以输入流的方式上传文件
 *
 */
public class FileRequestEntity extends AbstractHttpEntity {
    private final InputStream inputStream;

    private final long contentLength;

    private boolean consumed = false;

    /**
     * These are running totals for progress; bytesWritten is never reset, so the code assumes
     * writeTo runs once.
     */
    private int bytesWritten = 0;
    private int totalBytes = 0;
    private ResponseHandlerInterface progressHandler;

    /**
     * Creates a new FileRequestEntity.
     *
     * @param sourceIn    the new input stream, must not be <code>null</code>
     * @param sourceLen   the length of data in the input stream, or -1 if unknown
     * @param progressHandler 进度回调
     */
    public FileRequestEntity(final InputStream sourceIn, final int sourceLen, ResponseHandlerInterface progressHandler) {
        super();
        if (sourceIn == null) {
            throw new IllegalArgumentException("Source input stream may not be null");
        }
        this.inputStream = sourceIn;
        this.contentLength = sourceLen;
        this.progressHandler = progressHandler;
        // A length of -1 marks an unknown size and is reported unchanged as the total.
        this.totalBytes = sourceLen;
    }

    public FileRequestEntity(final InputStream sourceIn, final int sourceLen) {
        this(sourceIn, sourceLen, null);
    }

    public void setProgressHandler(ResponseHandlerInterface progressHandler) {
        this.progressHandler = progressHandler;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public long getContentLength() {
        return this.contentLength;
    }

    @Override
    public InputStream getContent() {
        return this.inputStream;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        if (outStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = this.inputStream;
        byte[] tmp = new byte[2048];
        int l;
        // updateProgress is never called in this unknown-length branch, so no progress is
        // reported.
        if (this.contentLength < 0) {
            // consume until EOF
            while ((l = instream.read(tmp)) != -1) {
                outStream.write(tmp, 0, l);
            }
        } else {
            // consume no more than length
            long remaining = this.contentLength;
            while (remaining > 0) {
                // Reads at most what is left, so for a length of 5000 the reads ask for 2048, 2048
                // and then 904 bytes.
                l = instream.read(tmp, 0, (int) Math.min(2048, remaining));
                // A stream that ends early stops the copy, leaving fewer bytes written than
                // getContentLength announced.
                if (l == -1) {
                    break;
                }
                outStream.write(tmp, 0, l);
                remaining -= l;
                updateProgress(l);
            }
        }
        this.consumed = true;
    }

    @Override
    public boolean isStreaming() {
        return !this.consumed;
    }

    @Override
    public void consumeContent() throws IOException {
        // Closes the source stream, which FilePickerClient's handler also closes in onFinish.
        this.consumed = true;
        this.inputStream.close();
    }

    private void updateProgress(int ln) {
        bytesWritten += ln;
        // Sends the cumulative count against the constructor length, for example 2048 and then
        // 4096 of 5000. This needs a non-null handler.
        progressHandler.sendProgressMessage(bytesWritten, totalBytes);
    }
}
