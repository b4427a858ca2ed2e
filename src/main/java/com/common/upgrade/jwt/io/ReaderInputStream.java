/*
 * Turns a character Reader into a byte InputStream by encoding the chars with a CharsetEncoder as
 * bytes are requested. Chars are read from the reader into a char buffer and encoded into a small
 * byte buffer. The read methods drain that byte buffer and call fillBuffer whenever it is empty.
 * Both buffers stay in read mode between calls, so fillBuffer compacts each one before writing
 * into it and flips it afterwards.
 */
package com.common.upgrade.jwt.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class ReaderInputStream extends InputStream {

    private final Reader reader;
    private final CharsetEncoder encoder;

    private final CharBuffer charBuffer;
    private final ByteBuffer byteBuffer;

    /**
     * Result of the last encode. While it is null (no encode yet) or an underflow, the encoder
     * needs more chars, so fillBuffer reads from the reader again.
     */
    private CoderResult coderResult;
    private boolean endOfInput;

    public ReaderInputStream(Reader reader, Charset charset) {
        this(reader, charset, 1024);
    }

    public ReaderInputStream(Reader reader, Charset charset, int bufferSize) {
        // Malformed or unmappable chars are replaced instead of making encode throw.
        this(reader, charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE), bufferSize);
    }

    public ReaderInputStream(Reader reader, CharsetEncoder charsetEncoder, int bufferSize) {
        this.reader = reader;
        encoder = charsetEncoder;
        charBuffer = CharBuffer.allocate(bufferSize);
        ((Buffer) charBuffer).flip();
        byteBuffer = ByteBuffer.allocate(128);
        ((Buffer) byteBuffer).flip();
    }

    private void fillBuffer() throws IOException {
        if (!endOfInput && (coderResult == null || coderResult.isUnderflow())) {
            charBuffer.compact();
            int position = charBuffer.position();
            // Reads straight into the backing array after the chars kept by compact, then moves
            // the position on by the count read.
            int c = reader.read(charBuffer.array(), position, charBuffer.remaining());
            if (c == -1) {
                endOfInput = true;
            } else {
                ((Buffer) charBuffer).position(position + c);
            }
            ((Buffer) charBuffer).flip();
        }
        byteBuffer.compact();
        // Passing endOfInput lets the encoder treat the leftover chars as final input once the
        // reader is exhausted.
        coderResult = encoder.encode(charBuffer, byteBuffer, endOfInput);
        ((Buffer) byteBuffer).flip();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read() throws IOException {
        while (true) {
            if (byteBuffer.hasRemaining()) {
                return byteBuffer.get() & 0xFF;
            }
            fillBuffer();
            if (endOfInput && !byteBuffer.hasRemaining()) {
                return -1;
            }
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException("Byte array must not be null");
        }

        if (len < 0 || off < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException("Array Size=" + b.length + ", offset=" + off + ", length=" + len);
        }

        int read = 0;
        if (len == 0) {
            return 0;
        }  // Always return 0 if len == 0

        while (len > 0) {
            if (byteBuffer.hasRemaining()) {
                int c = Math.min(byteBuffer.remaining(), len);
                byteBuffer.get(b, off, c);
                off += c;
                len -= c;
                read += c;
            } else {
                fillBuffer();
                if (endOfInput && !byteBuffer.hasRemaining()) {
                    break;
                }
            }
        }
        // With len 10 and only 4 bytes left before end of input, this returns 4; the next call
        // finds the buffer empty at end of input and returns -1.
        return read == 0 && endOfInput ? -1 : read;
    }
}
