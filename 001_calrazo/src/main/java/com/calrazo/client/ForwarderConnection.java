package com.calrazo.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class handles sending the client message to the server, reading the
 * reply, and all other network communication.  Except for the read and write
 * methods the other methods provide access to this class's data members.
 * This class is package visible, and takes care of its own initialization
 * through the constructor.
 *
 *	Class takes care of all network communication so errors received here are 
 * identical to errors received by the Forwarder.
 */
class ForwarderConnection {

  /**
   * Buffer size for both socket streams and for copying file contents.
   */
  private static final int BUFFER_SIZE = 4096;
  
  private Socket m_oSocket;
  /**
   * Values are in milliseconds. m_iTimeOut is the budget for the next readResponse, and it stays 0
   * until resetTimeOut is called.
   */
  private int m_iInitialTimeOut, m_iMaximumTimeOut, m_iTimeOut;
  private OutputStream m_oOutputStream = null;
  private InputStream m_oInputStream = null;
  /**
   * Used only for the elapsed-time trace in readResponse.
   */
  private long m_lLastSendTime;

  /**
   * Creates new ForwarderConnection 
   */
  protected ForwarderConnection( Socket _oSocket,
      int _iInitialSocketTimeOut, int _iMaximumSocketTimeOut) {
    m_oSocket = _oSocket;
    m_iInitialTimeOut = _iInitialSocketTimeOut;
    m_iMaximumTimeOut = _iMaximumSocketTimeOut;
  }

  /**
   * Reinitialize time-out value 
   */
  public void resetTimeOut(){
    m_iTimeOut = m_iInitialTimeOut;
  }

  /**
   * Add delay provided by the client. Useful for GROUP waits
   * @param _iTimeOutToAdd Delay to add expressed as an integer,
   */
  public void addToTimeOut(int _iTimeOutToAdd){
    // The cap is applied after adding. For example, with a 70000 maximum, 60000 + 20000 gives
    // 70000.
    m_iTimeOut += _iTimeOutToAdd;
    if( m_iTimeOut > m_iMaximumTimeOut){
      m_iTimeOut = m_iMaximumTimeOut;
    }
  }

  public int getTimeOutValue(){ return m_iTimeOut; }

  /**
   * Closes the socket connection with the remote server, if still open,
   * so that a closed or erroneous connection is not used again.<p>
   *
   * Sets m_oSocket to null.
   */
  protected void disconnect() {
    
    if(m_oSocket != null) {
      try { m_oSocket.close(); } catch(Exception e) { }
      // Nulling the socket makes any later read or write throw IOException instead of touching a
      // closed socket.
      m_oSocket = null;
    }
    
  }

  private InputStream getInputStream() throws IOException {
    if(m_oSocket == null)
      throw new IOException("Attempted read after socket close");
    if(m_oInputStream == null) {
      // Created once and reused for the life of the connection, so bytes already buffered are not
      // lost between messages.
      m_oInputStream = new BufferedInputStream(m_oSocket.getInputStream(), BUFFER_SIZE);
    }
    return m_oInputStream;
  }

  private OutputStream getOutputStream() throws IOException {
    if(m_oSocket == null)
      throw new IOException("Attempted write after socket close");
    if(m_oOutputStream == null)
      m_oOutputStream = new BufferedOutputStream(m_oSocket.getOutputStream(), BUFFER_SIZE);
    return m_oOutputStream;
  }

  /**
   * Write message block to remote host.<p>
   *
   * Message block format:<p>
   * {MSGLEN} {MSG STREAM}
   *
   * @param _oRequest request message to send
   */
  protected void sendMessage(ClientMessage _oRequest)
    throws ForwardResolverIOException {
    
    //Send message
    try {
      OutputStream oOS = getOutputStream();
      ((ClientTPOS3Message)_oRequest).writeWithAttachments(oOS);    
    } catch(Exception e) {
	    throw new ForwardResolverIOException("Error writing message");
    }
      
    //Store time 
    m_lLastSendTime = System.currentTimeMillis();   
  }

  /**
   * Read message stream from the given input stream and write it to
   * the remote host.<P>
   *
   * Message block format:<p>
   * {MSGLEN} {MSG STREAM}
   *
   */
  protected void sendMessage(InputStream _oIS) throws ForwardResolverIOException {
    
    byte[] abytBuffer = new byte[BUFFER_SIZE];
    int iBytes;
    ByteArrayOutputStream oBOS = null;
    
    // ******** Read message into buffer
    try {      
      // available() is only a capacity hint; the loop reads until read returns no more bytes.
      oBOS = new ByteArrayOutputStream(_oIS.available());
      while((iBytes = _oIS.read(abytBuffer)) > 0)
        oBOS.write(abytBuffer, 0, iBytes);
      oBOS.flush();
    } catch (Exception e){
        throw new  ForwardResolverIOException("General error reading message from file: "+
                   e.getMessage());
    }
    
    // ******* Write message to socket's outputstream
    try {
      // The whole file goes out in a single write, followed by a flush.
      getOutputStream().write(oBOS.toByteArray());
      getOutputStream().flush();
    } catch(Exception e) {
	    throw new ForwardResolverIOException("General error writing message from file: " + e.getMessage());
    }
      
    //Store time  
    m_lLastSendTime = System.currentTimeMillis();
    
  }
  
  /** 
   * Read response and, if multi-block, add attachments
   * Remote engine writes responses as a message
   * block {length} {message} {attachments}
   * @return ClientMessage response from remote host
   * @exception ForwardResolverIOException if error reading response
   */
  protected ClientMessage readResponse(LogTarget _oLogTarget)
    throws ForwardResolverIOException {
                                            
    ClientMessage oResponse = null;
    byte[] abytBlock = null;
    // One timeout value is used for every block of this response. Each attachment block gets the
    // full budget again, not what remains.
    int iTimeOut = getTimeOutValue();

    //Read the main block plus attachments, add them to the message
    abytBlock = readMessageBlock(iTimeOut);
    try {
      oResponse = ClientServiceHandler.getMessageFromBuffer(abytBlock, _oLogTarget);
    }  catch (Exception e) {
      //Recoverable ?
      _oLogTarget.logBadError("Error parsing message", this);
      _oLogTarget.logBadError(e, this);
      throw new InvalidResponseException("Invalid message");
    }
     
    if (oResponse == null)
      //Recoverable ?
      throw new NoResponseException("Error (null) parsing message");

    // Attachments follow the main block until a zero-length block, which readMessageBlock returns
    // as null.
    while(true){
      abytBlock = readMessageBlock(iTimeOut);
      if(abytBlock == null)
        break;
      ((ClientTPOS3Message)oResponse).addAttachment(abytBlock);
    }
    
    //Report time
    _oLogTarget.logTrace("Message received. Time : " + 
        (System.currentTimeMillis()-m_lLastSendTime) +
                         " msec.", this);
     
    return oResponse;
  }

  /**
   * Obtains the message size from the first four bytes of the message and
   * returns it.  Accepts _iTimeOut which times-out
   * the read if the server does not respond before the time-out value.
   * The format of the IO block is as follows:
   * <pre>
   * {MESSAGE SIZE} {DATA}
   * </pre>
   * @param _iTimeOut time-out value
   * @return size of subsequent block
   */
  protected int readMessageSize(int _iTimeOut)
    throws IOException { 
    // The length prefix is always 4 bytes; CommUtils decodes it.
    byte[] abytSize = new byte[4]; 

    //Read {MESSAGE SIZE} block
    readRawBlock(abytSize, _iTimeOut);
      
    return CommUtils.decodeLength(abytSize);
    
  } 


  /** 
   * Reads a stream of data from remote host.  Accepts _abytBuffer (used for storing
   * read data) and _iTimeOut which times-out the read if the server does not respond
   * before the given _iTimeOut value.
   * @param _abytBuffer
   * @param _iTimeOut
   * @exception IOException
   */
  protected void readRawBlock(byte[] _abytBuffer, int _iTimeOut) 
    throws IOException {
                                   
    int iReadNow, iNextTimeOut, iReadBytes = 0;
    long lStartTime = System.currentTimeMillis();

    if(m_oSocket == null)
      throw new IOException("Attempted read after socket close");

    // The total wait across partial reads stays within _iTimeOut, because the remaining time is
    // recomputed after each chunk. For example, with a 10000 ms budget and 3000 ms elapsed, the
    // next SO_TIMEOUT is 7000.
    m_oSocket.setSoTimeout(_iTimeOut);
    try {      
      do { // **** keep reading till everything is read
        try { // ***** read chunk or throw exception
          // A socket timeout that fires before the full budget has elapsed counts as zero bytes
          // read, and the loop continues.
          iReadNow = getInputStream().read(_abytBuffer, iReadBytes, 
                                           _abytBuffer.length - iReadBytes);
        }
        catch ( InterruptedIOException e) {
          //Check if the time-out is correct or if it's a real time_out
          if ( System.currentTimeMillis() > lStartTime+_iTimeOut )
            throw e;
          else
            iReadNow = 0;
        }
          
        if (iReadNow < 0) // ***** end of file notification
          throw new IOException("Unexpected end of stream (" + iReadBytes +
              " of " + _abytBuffer.length + " bytes read)");
          
        iReadBytes += iReadNow;
  
        // reading complete notification
        if (iReadBytes >= _abytBuffer.length) 
          break;
          
        //Not complete, calculate remaining time and set it up
        iNextTimeOut = _iTimeOut - 
            ((int) (System.currentTimeMillis() - lStartTime));
          
        // This must stop at or below zero, because Socket.setSoTimeout(0) means wait forever.
        if (iNextTimeOut <= 0)
          //Time-out ! Notify it
          throw new
            InterruptedIOException("Timeout reading block (" + iReadBytes +
                                   " of " + _abytBuffer.length + " bytes read)");

        //Ok, got some more time, keep going
        m_oSocket.setSoTimeout(iNextTimeOut);
      } while (true);    // ===== end of outer all read loop
    } catch (InterruptedIOException e) {
      // Timeouts are rethrown with the number of bytes read so far.
      throw new
        InterruptedIOException("Timeout reading block (" + iReadBytes +
                               " of " + _abytBuffer.length + " bytes read)");
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("General error reading block: " + e.getMessage());
    }
  }  			    

  /** 
   * Reads an io block from a remote system.  Accepts _iTimeOut which times-out
   * the read if the server does not respond before the given _iTimeOut value.
   * Returns the block as a byte array.<p>
   *
   *    The IOBlock contains the given format:
   *          <pre>{MESSAGE LENGTH} {MESSAGE STREAM}</pre>
   * <p>
   * 
   * A block length of zero means there is nothing more to read and null
   * is returned. A negative length or a length above 10000000 bytes is
   * rejected with an InvalidResponseException. <BR>
   * Cases when data is not received in time throw an IOException
   * @param _iTimeOut Time-out value to use during read.
   * @return message byte stream
   * @exception ForwardResolverIOException Error reading or parsing data
   */
  protected byte[] readMessageBlock(int _iTimeOut) throws ForwardResolverIOException {

    int iSize, iNextTimeOut;
    byte[] abytMessageBlock = null;
    long lStartTime = System.currentTimeMillis();

    //Now read {MESSAGE SIZE}, 
    try{
      // The size read gets the full budget; the data read gets what is left. For example, 10000 ms
      // with the size arriving after 4000 ms leaves 6000 ms.
      iSize = readMessageSize(_iTimeOut);
    }catch(IOException e) {
      throw new ForwardResolverIOException("Error reading message size: "
                                           + e.getMessage());
    }

    //Calculate time spent till now
    iNextTimeOut = _iTimeOut -
        ((int) (System.currentTimeMillis() - lStartTime));

    // Accepted lengths are 0 to 10,000,000 bytes. Anything else is treated as a corrupt stream,
    // not as a size to allocate.
    if(iSize < 0 || iSize > 10000000){
      throw new InvalidResponseException("Invalid message length (" + iSize +
                                         ") read from remote host");
    }
    
    // Zero length ends the attachment list.
    if ( iSize == 0 ) //Client standing by or just disconnected
      return null;

    try{
      abytMessageBlock = new byte[iSize];
    }catch(OutOfMemoryError e){
      System.gc();
      // Allocation failure is reported as a read error, so resolve's normal error path handles it.
      throw new ForwardResolverIOException("Out of memory when allocating buffer for read message (" +
                        iSize + ")");
    }

    //Read the whole buffer now
    try{
      // No time left after the size is a timeout too; readRawBlock would take 0 as wait forever.
      if (iNextTimeOut <= 0)
        throw new InterruptedIOException("Timeout reading block (0 of " + iSize + " bytes read)");
      readRawBlock(abytMessageBlock, iNextTimeOut);
      
    } catch(IOException e) {
      //Recoverable? 
      throw new ForwardResolverIOException(e.getMessage());
    }
    
    return abytMessageBlock;
  }
}
