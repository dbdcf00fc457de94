/*
 * Holds the mutable parser state that HttpResponse.addIncrementalData carries between repeated
 * calls on the same response, so a read that stops partway can resume later. Fields are grouped by
 * phase: run-time flags, chunked-transfer progress, non-chunked buffering and body progress.
 * addIncrementalData itself reads only isRequestComplete and getBodyLength, passing the latter to
 * onRequestComplete as the body size. The other fields are left to the body-reading code that
 * receives this object. There is no single reset, and every field keeps its value until a setter
 * changes it.
 */
package com.velledex.web.http;

import java.nio.ByteBuffer;

public class IncrementalWorkVars {

    /******** runtime **********/
    private byte[] chunk;
    private int bufferSize = 0;
    private boolean requestComplete = false;
    private boolean requestProcessed = false;
    /**
     * Starts at -1 rather than 0, so a zero content length stays distinguishable from a length
     * that was never set.
     */
    private int contentLen = -1;
    private boolean skipCRLF = false;
    /******** runtime **********/

    /******** chunk reading ********/
    private boolean inputHasRemaining = true;
    /**
     * Also starts at -1, so a chunk of size zero is distinguishable from no chunk size having been
     * read yet.
     */
    private int chunkLength = -1;
    private int chunkNumber = 0;
    private int chunkConsumed = 0;
    private ByteBuffer chunkBuffer = null;
    /**
     * Boxed so that null, its start value, can serve as a third state beside true and false;
     * testing isChunked() directly in a condition unboxes it and throws NullPointerException while
     * it is still null.
     */
    private Boolean chunked = null;
    /**
     * Final and handed out live by getSb, so text appended during one call is still there on the
     * next; nothing in this class clears it.
     */
    private final StringBuilder sb = new StringBuilder();
    /******** chunk reading ********/

    /******** not chunk reading ********/
    private ByteBuffer buffer = null;
    /**
     * Stays -1 until the first setBytesWritten, marking that nothing has been recorded yet.
     */
    private int bytesWritten = -1;
    /******** not chunk reading ********/

    /******** body reading ********/
    private int headerRemaining = 0;
    private boolean bodyStarted = false;
    private int bodyLength = 0;
    private int crlfConsumed = 0;
    /******** body reading ********/

    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * Returns the buffer itself, not a copy, so its position and limit are shared with every
     * holder of this object.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    public byte[] getChunk() {
        return chunk;
    }

    public ByteBuffer getChunkBuffer() {
        return chunkBuffer;
    }

    public int getChunkConsumed() {
        return chunkConsumed;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    public int getChunkNumber() {
        return chunkNumber;
    }

    public int getContentLen() {
        return contentLen;
    }

    public int getCrlfConsumed() {
        return crlfConsumed;
    }

    public int getHeaderRemaining() {
        return headerRemaining;
    }

    public StringBuilder getSb() {
        return sb;
    }

    /**
     * Adds to the running body length instead of replacing it; addIncrementalData reports this
     * total to onRequestComplete.
     */
    public void incrementBodyLength(int length) {
        this.bodyLength += length;
    }

    /**
     * Adds exactly one to chunkConsumed, while setChunkConsumed replaces the value outright.
     */
    public void incrementChunkConsumer() {
        ++this.chunkConsumed;
    }

    /**
     * Post-increment: returns the number before counting, so with chunkNumber 0 it returns 0 and
     * leaves the field at 1.
     */
    public int incrementChunkNumber() {
        return this.chunkNumber++;
    }

    public void incrementCrlfConsumed() {
        ++this.crlfConsumed;
    }

    public boolean isBodyStarted() {
        return bodyStarted;
    }

    public Boolean isChunked() {
        return chunked;
    }

    public boolean isInputHasRemaining() {
        return inputHasRemaining;
    }

    /**
     * addIncrementalData returns this value, so its caller keeps calling until something sets this
     * flag to true.
     */
    public boolean isRequestComplete() {
        return requestComplete;
    }

    public boolean isRequestProcessed() {
        return requestProcessed;
    }

    public boolean isSkipCRLF() {
        return skipCRLF;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public void setBodyStarted(boolean bodyStarted) {
        this.bodyStarted = bodyStarted;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setBytesWritten(int bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public void setChunk(byte[] chunk) {
        this.chunk = chunk;
    }

    public void setChunkBuffer(ByteBuffer chunkBuffer) {
        this.chunkBuffer = chunkBuffer;
    }

    public void setChunkConsumed(int chunkConsumed) {
        this.chunkConsumed = chunkConsumed;
    }

    public void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    public void setChunkNumber(int chunkNumber) {
        this.chunkNumber = chunkNumber;
    }

    public void setChunked(Boolean chunked) {
        this.chunked = chunked;
    }

    public void setContentLen(int contentLen) {
        this.contentLen = contentLen;
    }

    public void setCrlfConsumed(int crlfConsumed) {
        this.crlfConsumed = crlfConsumed;
    }

    public void setHeaderRemaining(int headerRemaining) {
        this.headerRemaining = headerRemaining;
    }

    public void setInputHasRemaining(boolean inputHasRemaining) {
        this.inputHasRemaining = inputHasRemaining;
    }

    public void setRequestComplete(boolean requestComplete) {
        this.requestComplete = requestComplete;
    }

    public void setRequestProcessed(boolean requestProcessed) {
        this.requestProcessed = requestProcessed;
    }

    public void setSkipCRLF(boolean skipCRLF) {
        this.skipCRLF = skipCRLF;
    }

}
