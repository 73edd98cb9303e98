/*
 * Parses a text-framed feed into the shared ClientState: a header of key=value lines, then parts
 * that are either a frame header followed by raw payload bytes or a message of named parameters.
 * The constructor reads the header and then parts up to the first frame, so the first nextFrame
 * returns that payload without reading a part, and later calls read one part first. Fields are
 * found by skipping to each '=' sign, so their order in the stream must match the code.
 */
package app.monitor;

import cc.utils.ErrorLogger;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class FrameReader extends FilterInputStream {
  static final int BUFFER_SIZE = 256;

  byte[] buffer = new byte[BUFFER_SIZE];
  boolean stopped = false;

  private long bytesRead = 0;
  private long frameStart = 0;
  private boolean firstFrame = true;
  private boolean inFrame = false;

  byte[] frameData = new byte[1];

  ClientState state;

  private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy kk:mm:ss");

  public FrameReader(InputStream in, ClientState state) throws EOFException {
    super(in);
    this.state = state;
    firstFrame = true;
    try {
      readHeader();
      // Read parts until the first frame arrives or reading must stop
      do
        readPart();
      while (!inFrame && state.attached && !stopped);
    } catch (EOFException e) {
      throw(e);
    } catch (IOException e) {
      ErrorLogger.log(e);
    }
  }

  protected final void skipUntil(char ch) throws IOException, EOFException {
    while ((char) readByte() != ch);
  }

  /**
   * Every header byte goes through here so bytesRead stays counted; end of stream becomes
   * EOFException.
   */
  protected final byte readByte() throws IOException, EOFException {
    int ch = read();
    if (ch != -1) {
      bytesRead++;
      return (byte) ch;
    } else {
      throw new EOFException();
    }
  }

  /**
   * Fills session id, status message, status code and pending request count in that order; a
   * non-numeric status or count throws NumberFormatException, which the constructor does not
   * catch. With exactly one pending request one more field is read, and if it starts with 'P' it
   * is consumed up to '.' plus one byte.
   */
  private void readHeader() throws IOException, EOFException {
    skipUntil('n');
    skipUntil('i');
    skipUntil('d');
    skipUntil('=');
    state.sessionId = readLine('\n');
    skipUntil('=');
    state.statusMessage = readLine('\n');
    skipUntil('=');
    String status = readLine('\n');
    state.statusCode = Integer.parseInt(status);
    skipUntil('=');
    String requestCount = readLine('\n');
    state.pendingRequests = Integer.parseInt(requestCount);
    if (state.pendingRequests == 1) {
      skipUntil('=');
      if (readByte() == (byte) 'P') {
        readLine('.');
        readByte();
      }
    }
  }

  /**
   * Decimal digits up to breaker, with an optional leading minus: the bytes '-', '4', '2' and a
   * newline give 4, then 42, returned as -42.
   */
  private long readNumber(byte breaker) throws IOException, EOFException {
    long num = 0;
    byte ch = readByte();
    int factor = 1;
    if ((char) ch == '-') {
      factor = -1;
      ch = readByte();
    }
    while (ch != breaker) {
      num = num * 10 + (int) ch - 0x30;
      ch = readByte();
    }
    return num * factor;
  }

  // Reads up to BUFFER_SIZE bytes; the rest of an overlong field is skipped
  private String readLine(char breaker) throws IOException, EOFException {
    int i;
    byte ch;
    for (i = 0; (ch = readByte()) != (byte) breaker && i < BUFFER_SIZE; ++i) {
      buffer[i] = ch;
    }
    // With exactly 256 bytes before the breaker, the loop condition has already consumed the
    // breaker, so skipping runs only when the last byte read is another one.
    if (i >= BUFFER_SIZE && (char) ch != breaker) while ((ch = readByte()) != (byte) breaker);
    return new String(buffer, 0, i);
  }

  private String readUntil(char breaker) throws IOException, EOFException {
    StringBuffer buffer = new StringBuffer();
    byte ch;
    while ((ch = readByte()) != (byte) breaker) buffer.append((char) ch);
    return buffer.toString();
  }

  private void readPart() throws IOException, EOFException {
    // Lines other than Frame and Msg=start are consumed and ignored.
    String line = readLine('\n');
    if (line.equalsIgnoreCase("Frame")) {
      inFrame = true;
      skipUntil('=');
      state.frameLength = (int) readNumber((byte) '\n');
      skipUntil('=');
      state.previousFrameTime = state.frameTime;
      state.frameTime = readNumber((byte) '\n');
      frameStart = bytesRead;
      skipUntil('=');
      state.frameWidth = (int) readNumber((byte) '\n');
      skipUntil('=');
      state.frameHeight = (int) readNumber((byte) '\n');
      skipUntil('=');
      state.fileName = readLine('\n');
      skipUntil('=');
      byte b = readByte();
      // Single digit; VideoPanel sizes raw frames at (1 + color) bytes per pixel.
      state.color = (int) b - 0x30;
      readByte();
      frameStart = bytesRead - frameStart;
      skipUntil('=');
      state.frameCount = (int) readNumber((byte) '\n');
      skipUntil('=');
      state.frameId = (int) readNumber((byte) '\n');
      skipUntil('=');
      try {
        state.frameDate = dateFormat.parse(readLine('\n'));
      } catch (ParseException e) {
        ErrorLogger.log(e);
      }
      skipUntil('=');
      state.offsetY = (int) readNumber((byte) '\n');
    } else if (line.equalsIgnoreCase("Msg=start")) {
      state.command.params.clear();
      inFrame = false;
      skipUntil('=');
      state.command.source = readLine('\n').toLowerCase(Locale.ENGLISH);
      skipUntil('=');
      state.command.tag = readLine('\n');
      skipUntil('=');
      state.command.command = readLine('\n').toLowerCase(Locale.ENGLISH);
      String key = readLine('=');
      String value;
      // Only intervals may exceed 256 bytes; in every value ';' becomes a newline.
      if ("intervals".equals(key))
        value = readUntil('\n').replace(';', '\n');
      else
        value = readLine('\n').replace(';', '\n');
      // A key equal to Msg, in any case, ends the block; its value is read and dropped.
      while (!"Msg".equalsIgnoreCase(key)) {
        state.command.params.put(key, value);
        key = readLine('=');
        if ("intervals".equals(key))
          value = readUntil('\n').replace(';', '\n');
        else
          value = readLine('\n').replace(';', '\n');
      }
      if (!firstFrame &&
          state.command.command.equalsIgnoreCase("setup") &&
          "cam".equals(state.command.source)) {
        // firstFrame is raised so a setup message met inside this loop does not nest again; after
        // the loop, nextFrame goes on to read the payload of the frame found here.
        firstFrame = true;
        do
          readPart();
        while (!inFrame && state.attached && !stopped);
        firstFrame = false;
      }
      // The constructor's loop stops once the state rejects a command.
      stopped = !state.isCommandAccepted();
    }
  }

  /**
   * Returns null when the part read was a message; otherwise the shared frameData, which may be
   * longer than the frame, so callers must use state.frameLength. A zero or negative length
   * returns at once.
   */
  public byte[] nextFrame() throws EOFException, IOException {
    int bytesTotal = 0;
    if (firstFrame)
      firstFrame = false;
    else
      readPart();
    if (inFrame) {
      int bytesRead;
      do {
        if (bytesTotal >= state.frameLength) {
          // Payload bytes bypass readByte, so they are counted here; the local bytesRead shadows
          // the field.
          this.bytesRead += bytesTotal;
          return frameData;
        }
        if (bytesTotal >= frameData.length) {
          // Growth doubles, at least to 256, capped at frameLength + 4: for a 1000-byte frame
          // starting from length 1, this gives 256, then 512, then 1004.
          long grownLength = Math.min((long) state.frameLength + 4,
              Math.max((long) frameData.length * 2, (long) BUFFER_SIZE));
          byte[] grown = new byte[(int) Math.min(grownLength, (long) Integer.MAX_VALUE)];
          System.arraycopy(frameData, 0, grown, 0, bytesTotal);
          frameData = grown;
        }
        // Never past the frame's end or the array's free space; -1 ends the loop and throws
        // EOFException.
        bytesRead = read(frameData, bytesTotal,
            Math.min(state.frameLength - bytesTotal, frameData.length - bytesTotal));
        bytesTotal += bytesRead;
      } while (bytesRead != -1);
      throw new EOFException();
    }
    return null;
  }
}
