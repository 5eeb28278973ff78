/*
 * Wraps an output stream to write single bytes, little-endian ints and longs, and length-prefixed
 * byte arrays and strings; if the wrapped stream is a ByteArrayOutputStream, everything written
 * can be read back.
 */
package com.selrifen.skb.provider.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SkbOutputStream
{
  private final OutputStream _stream;

  public SkbOutputStream(OutputStream stream) {
    this._stream = stream;
  }

  public InputStream getByteInputStream() {
    // For any other stream type this returns null; otherwise it copies the bytes written so far.
    if (this._stream instanceof ByteArrayOutputStream) {
      return new ByteArrayInputStream(((ByteArrayOutputStream)this._stream).toByteArray());
    }
    return null;
  }

  public void writeByte(int value) throws IOException {
    this._stream.write(value);
  }

  // Little-endian, four bytes
  public void writeInt(int value) throws IOException {
    byte[] data = new byte[4];
    for (int i = 0; i < 4; i++) {
      // The cast keeps the low eight bits, so 0x01020304 writes 04 03 02 01.
      data[i] = (byte)value;
      value >>= 8;
    }

    this._stream.write(data);
  }

  // Little-endian, eight bytes
  public void writeLong(long value) throws IOException {
    byte[] data = new byte[8];
    for (int i = 0; i < 8; i++) {
      data[i] = (byte)value;
      value >>= 8;
    }

    this._stream.write(data);
  }

  // Length-prefixed byte array
  public void writeBytes(byte[] value) throws IOException {
    writeInt(value.length);
    this._stream.write(value);
  }

  public void writeString(String value) throws IOException {
    // getBytes encodes with the platform default charset.
    writeBytes(value.getBytes());
  }
}
