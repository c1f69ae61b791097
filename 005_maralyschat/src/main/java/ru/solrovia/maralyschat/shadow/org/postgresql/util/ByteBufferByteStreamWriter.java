/*
 * Streams the bytes left in a ByteBuffer to a target's output stream, with the length fixed at
 * construction from the buffer's remaining count.
 */
package ru.solrovia.maralyschat.shadow.org.postgresql.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Byte stream writer that writes the contents of a {@link ByteBuffer}.
 */
public class ByteBufferByteStreamWriter implements ByteStreamWriter {
  private final ByteBuffer buf;
  private final int length;

  public ByteBufferByteStreamWriter(ByteBuffer buf) {
    this.buf = buf;
    this.length = buf.remaining();
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public void writeTo(final ByteStreamTarget target) throws IOException {
    // The array path writes straight from the backing array and leaves the buffer's position
    // alone, while the channel path advances it.
    if (buf.hasArray()) {
      target.getOutputStream()
          .write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
    } else {
      try (WritableByteChannel c = Channels.newChannel(target.getOutputStream())) {
        c.write(buf);
      }
    }
  }
}
