package com.calrazo.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * A class for decoding Base64 text found between a header and a footer
 * in a stream. An example of use:
 *
 *    Base64InputStream bis = new Base64InputStream(is, <header>, <footer>);
 *    byte[] abytOutput = new byte[501];
 *    int iLen, iRead;
 *
 *    do
 *    {
 *      iRead = 0;
 *      try{
 *        while (iRead < 500)
 *        {
 *          iLen = bis.read(abytOutput, iRead, 500-iRead);
  *         if (iLen < 0)
 *            break;
 *          iRead += iLen;
 *        }
 *      }
 *      catch (Exception e)
 *      {...}
 *    }
 *    while (iRead > 0);
 *
 *
 */

class Base64InputStream
extends FilterInputStream
{
  /**
   * Header and footer are held as bytes in the platform default charset and are compared byte by
   * byte with the raw input.
   */
  private byte[] headerBytes, footerBytes;

  // current state for decoding
  // -1 = we have already read entire stream
  //  0 = a new group has to be decoded
  //  1 = second byte of the decoded group not returned yet
  //  2 = third byte of the decoded group not returned yet
  //  3 = second byte of the decoded group not returned yet, and it is the last one
  private int state;

  private boolean checkHeader;

  // buffer for holding decoded bytes
  // 4 encoded characters decode into up to 3 bytes
  private byte decodedBuf[], quad[];

  public Base64InputStream(final InputStream _oIS, final String _strHeader, final String _strFooter)
  {
    super(_oIS);
    headerBytes = null;
    footerBytes = null;
    state = 0;
    checkHeader = true;
    decodedBuf = new byte[3];
    quad = new byte[4];
    headerBytes = _strHeader.getBytes();
    footerBytes = _strFooter.getBytes();
  }

  /**
   * Consumes input up to and including the header. Returns false if the stream ends before the
   * whole header is matched. Only the first read call runs this scan.
   */
  private boolean findHeader()
  throws IOException
  {
    if (headerBytes == null)
    {
      checkHeader = false;
      return true;
    }

    byte bH;
    int iL, iHeaderOffset = 0;

    for (;;)
    {
      iL = in.read();
      if (iL < 0)
        return false;

      bH = (byte)iL;

      if (bH == headerBytes[iHeaderOffset])
      {
        iHeaderOffset++;
        if (iHeaderOffset >= headerBytes.length)
        {
          checkHeader = false;
          return true;
        }
      }
      else
      {
        iHeaderOffset = 0;
      }
    }
  }


  /**
   * Reports four fifths of the raw byte count, so 100 available input bytes are reported as 80.
   */
  public int available()
    throws IOException
  {
    return (in.available() * 4) / 5;
  }

  public int read()
  throws IOException
  {
    if (checkHeader)
      if (!findHeader())
        return -1;

    if (state == -1)            // already finished reading stream
      return -1;

    // State 3 comes from a two byte group, so its second byte ends the stream.
    if (state == 3)
    {
      state = -1;               // after this byte, we're done
      return byte2int(decodedBuf[1]);
    }

    if (state == 1)
    {
      state = 2;
      return byte2int(decodedBuf[1]);
    }

    if (state == 2)
    {
      state = 0;
      return byte2int(decodedBuf[2]);
    }

    // state must == 0, so read in a four digits and save the
    // state of the stream for later

    if (!readQuad())
      return -1;

    int iGroupSize = decodeQuad();

    // A pad at position 0 or 1 carries no data and ends the stream.
    if (iGroupSize == 0)
    {
      state = -1;
      return -1;
    }

    if (iGroupSize == 1)
    {
      state = -1;
      return byte2int(decodedBuf[0]);
    }

    if (iGroupSize == 2)
    {
      state = 3;
      return byte2int(decodedBuf[0]);
    }

    state = 1;
    return byte2int(decodedBuf[0]);
  }


  /**
   * Reads exactly 4 characters from the input stream, ignoring
   * characters outside '+'..'z'. Returns true if 4 characters were read,
   * and false at the end of the stream or at the footer.
   */
  private boolean readQuad()
  throws IOException
  {
    int iCount = 0, iNext;

    while (iCount < 4)
    {
      iNext = in.read();
      // The stream may end cleanly only on a quad boundary. Ending part way through a quad is an
      // error.
      if (iNext == -1)
      {
        if (iCount > 0)
        {
          // we've encountered a premature end of the stream
          throw new IOException("Unexpected end of data encountered");
        }
        return false;                       // stream is finished in a clean way
      }
      else if ((footerBytes != null) && iNext == footerBytes[0])
      {
        // A byte equal to the footer's first byte ends decoding, and any characters already
        // collected for this quad are dropped.
        in.skip(footerBytes.length);        // skip footer
        return false;
      }
      else if (iNext >= '+' && iNext <= 'z')
      {
        quad[iCount] = (byte)iNext;
        iCount++;
      }
    }

    return true;
  }


  /**
   * Takes the quad of characters that we have read, finds the first
   * pad character (if any), and decodes the group into decodedBuf.
   *
   * Return 3 if a three byte group
   *        2 if a two byte group (pad at position 3)
   *        1 if a one byte group (pad at position 2)
   *        0 if the pad is at position 0 or 1.
   */
  private int decodeQuad()
  {
    int iIndexOfPad = -1;

    byte bT;
    int[] aiValues = new int[4];

    for (int i = 0; i < 4; i++)
    {
      bT = quad[i];

      // Scanning stops at the first pad, and characters after it are not decoded.
      if (bT == '=')
      {
        iIndexOfPad = i;
        break;
      }

      // 'a'..'z' map to 26..51, 'A'..'Z' to 0..25 and '0'..'9' to 52..61. For example, "TWFu"
      // gives 19, 22, 5, 46.
      if (bT > '`')
        aiValues[i] = bT - 'a' + 26;
      else if (bT > '@')
        aiValues[i] = bT - 'A';
      else if (bT > '/')
        aiValues[i] = bT - '0' + 52;
      else if (bT == '+')
        aiValues[i] = 62;
      else if (bT == '/')
        aiValues[i] = 63;
    }


    if (iIndexOfPad == -1)
    {
      // Each cast keeps only the low 8 bits. 19, 22, 5, 46 decode to the bytes 77, 97, 110.
      decodedBuf[0] =
        (byte)((aiValues[0] & 0xff) << 2 | (aiValues[1] & 0xff) >> 4);
      decodedBuf[1] =
        (byte)((aiValues[1] & 0xff) << 4 | (aiValues[2] & 0xff) >> 2);
      decodedBuf[2] =
        (byte)((aiValues[2] & 0xff) << 6 | aiValues[3] & 0xff);
      return 3;
    }
    else if (iIndexOfPad == 2)
    {
      decodedBuf[0] =
        (byte)((aiValues[0] & 0xff) << 2 | (aiValues[1] & 0xff) >> 4);
      return 1;
    }
    else if (iIndexOfPad == 3)
    {
      decodedBuf[0] =
        (byte)((aiValues[0] & 0xff) << 2 | (aiValues[1] & 0xff) >> 4);
      decodedBuf[1] =
        (byte)((aiValues[1] & 0xff) << 4 | (aiValues[2] & 0xff) >> 2);
      return 2;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Reads up to <code>iLen</code> bytes from this stream.
   */


  public int read(byte abytData[], int iOffset, int iLen)
    throws IOException
  {
    int iLength = 0;


    // At end of stream, with nothing read, this returns -1, which ends the inner loop in the
    // class comment; the outer loop then stops because iRead is 0.
    for (int iIter = 0; iIter < iLen; iIter++)
    {
      int iByte = read();
      if (iByte < 0)
        return iLength == 0 ? -1 : iLength;

      abytData[iOffset + iIter] = (byte)iByte;
      iLength++;
    }

    return iLength;
  }

  public int read(byte abytData[])
    throws IOException
  {
    return read(abytData, 0, abytData.length);
  }

  /**
   * Maps a signed byte to 0..255, so -1 becomes 255 and -128 becomes 128.
   */
  protected int byte2int(byte _abytByte)
  {
    if (_abytByte < 0)
      return 256 + _abytByte;
    else
      return _abytByte;
  }
}
