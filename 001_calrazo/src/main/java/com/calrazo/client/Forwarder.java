package com.calrazo.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

/**
 * Implements connection pooling and processing logic for the forwarding 
 * of messages to a remote host.<p>
 *
 * Usage is to initialize with properties then call openConnection and closeConnection
 * to get a connection to the remote host; then use this connection to call resolve to
 * have a message processed by the remote host. 
 */
class Forwarder {

  LogTarget m_oLogTarget;
  ClientConnectionType m_oConnectionType;
  ObjectFIFO m_oFIFO;

  /**
   * At most this many idle connections are pooled. When the pool is full, closeConnection
   * disconnects the oldest one to make room.
   */
  private static final int CONNECTION_POOL_SIZE = 5;
  /**
   * Idle lifetime of a pooled connection, counted from when it was returned. For example, a
   * connection returned at t=1000 ms can be reused until t=46000 ms.
   */
  private static final long CONNECTION_IDLE_MILLIS = 45000;
  /**
   * All three timeouts are in milliseconds. The initial read timeout can grow with added delays,
   * but never beyond the maximum.
   */
  private static final int DEFAULT_INITIAL_TIMEOUT = 10000; //10 seg
  private static final int DEFAULT_MAXIMUM_TIMEOUT = 70000; // 70 seg
  /**
   * Used only as the socket's SO_TIMEOUT when the connection is created. readRawBlock sets its own
   * timeout before every read.
   */
  private static final int DEFAULT_POLLING_INTERVAL = 5000; //5 seg
  protected int m_iInitialSocketTimeOut, m_iMaximumSocketTimeOut,
                m_iSocketPollingInterval;
      
  /** 
   * Creates new Forwarder 
   */
  public Forwarder() {
    // Capacity equals CONNECTION_POOL_SIZE, so isFull in closeConnection means five idle
    // connections are waiting.
    m_oFIFO = new ObjectFIFO(CONNECTION_POOL_SIZE);
  }

  /**
   * Initialize the forwarder with the given properties and prefix string.<p>
   *
   *  Forwarder takes the following properties from the set given:<p>
   *  -Properties needed for the ConnectionType class to supply details
   *    of the remote host, plus whether or not SSL is used.<p>
   *  -The (optional) properties InitialSocketTimeOut and MaximumSocketTimeout
   *    which refer to the socket read timeout at the start of a reply and max
   *    timeout respectively.<p> 
   */
  public void init(Properties _oProperties, String _strPrefix,
                   LogTarget _oLogTarget) throws InvalidPropertiesException {
    m_oLogTarget = _oLogTarget;
    m_oConnectionType = new ClientConnectionType();
    m_oConnectionType.init(_oProperties, _strPrefix);
    // Property keys are the prefix followed by the name. For example, prefix "X." reads
    // "X.InitialSocketTimeOut".
    m_iInitialSocketTimeOut = ClientUtils.getIntProp(_oProperties,
      _strPrefix + "InitialSocketTimeOut" , DEFAULT_INITIAL_TIMEOUT);
    m_iMaximumSocketTimeOut = ClientUtils.getIntProp(_oProperties,
      _strPrefix + "MaximumSocketTimeOut" , DEFAULT_MAXIMUM_TIMEOUT);
    m_iSocketPollingInterval = ClientUtils.getIntProp(_oProperties,
      _strPrefix + "SocketPollingInterval" , DEFAULT_POLLING_INTERVAL);
  }

  /**
   * Get a connection to the remote host. An idle pooled connection that
   * has not expired is reused; otherwise a new connection is created.<P>
   *
   * Opening or reusing a connection is logged to the LogTarget.<p>
   *
   * @return ForwarderConnection connection to remote host.
   */
  public synchronized ForwarderConnection openConnection()
      throws HostUnreachableException {
    // Synchronized together with the two-argument closeConnection, so taking from and returning to
    // the shared FIFO never interleave.
    ForwarderConnection oConn;

    try {

      // If no idle connections then create and return a new connection
      if( m_oFIFO.isEmpty() == true ) {
        oConn = createConnection();
        // Log for diagnostic purposes
        m_oLogTarget.logBadError("Opening new connection", this);
        return oConn;
      }

      // Otherwise take the head of the FIFO
      while(m_oFIFO.isEmpty() == false) {
        // Entries come out oldest first. An expired entry is disconnected and dropped from the
        // pool, and the next one is tried.
        ConnectionData oConnData = (ConnectionData) m_oFIFO.remove();

        // Check for timeout case
        if(oConnData.m_lExpires > System.currentTimeMillis()) {
          m_oLogTarget.logBadError(
              "Reusing connection " + oConnData.m_oConn.toString(), this);
          return oConnData.m_oConn;
        }
        disconnectConnection(oConnData.m_oConn);
      }

      // If we get here there were no connections left in the pool
      // thus create and return a new connection.
      oConn = createConnection();
      m_oLogTarget.logBadError("Opening new connection " +
          oConn.toString(), this);
      return oConn;
      
    } catch(InterruptedException e) {

      // Something went wrong. Most probably this should never happen.
      // Produce a large amount of logging to try to find out why this
      // even happened if is does.
      m_oLogTarget.logBadError(
          "Interrupted while pooling connection", this);
      m_oLogTarget.logBadError(e, this);
      
      // Recover by creating a new connection and returning it.
      oConn = createConnection();
      m_oLogTarget.logBadError("Opening new connection " +
          oConn.toString(), this);
      return oConn;
    }
  }
  
  /**
   * Close connection to remote host, releasing resources. This will
   * cause the connection to be placed back into a connection pool
   * (maybe).<P>
   *
   * If the error flag is set then the connection is not pooled for
   * re-use; instead the supplied ForwarderConnection is destoyed.
   *
   * @param _oConnection Connection to close
   */
  public void closeConnection(ForwarderConnection _oConnection) {
    // Normal return path: the connection goes back into the pool rather than being closed.
    closeConnection(_oConnection, false);
  }

  /**
   * Close connection to remote host, releasing resources. This will
   * cause the connection to be placed back into a connection pool
   * (maybe).<P>
   *
   * If the error flag is set then the connection is not pooled for
   * re-use; instead the supplied ForwarderConnection is destroyed.
   *
   * @param _oConnection Connection to close
   * @param _bCloseAfterError If set then the connection will be destroyed.
   */
  public synchronized void closeConnection(ForwarderConnection _oConnection,
      boolean _bCloseAfterError) {

    // A null connection is ignored, so callers can close unconditionally, even when openConnection
    // failed.
    if(_oConnection == null)
      return;

    try {

      // If this is an unused connection, e.g. an error case then
      // it should not be added back into the used connections Q.
      if(_bCloseAfterError == true) { 
        m_oLogTarget.logBadError("Disconnecting connection " +
            _oConnection.toString(), this);
        // Connections closed after an error are never pooled, so a broken socket is not handed out
        // again.
        disconnectConnection(_oConnection);        
        return;
      }

      // Kill off a connection if the FIFO is full.
      if(m_oFIFO.isFull()) {
        // Evicts the oldest idle connection so the pool never holds more than
        // CONNECTION_POOL_SIZE.
        ConnectionData oConnData = (ConnectionData) m_oFIFO.remove();
        if(oConnData != null && oConnData.m_oConn != null) {
          m_oLogTarget.logBadError("Disconnecting older connection " +
              oConnData.m_oConn.toString(), this);
          oConnData.m_oConn.disconnect();
        }
      }

      m_oLogTarget.logBadError("Saving connection " + 
          _oConnection.toString(), this);
      // The idle clock starts now, not when the connection was first opened.
      m_oFIFO.add(new ConnectionData(_oConnection,
			         (System.currentTimeMillis() + CONNECTION_IDLE_MILLIS)));

    } catch(InterruptedException e) {

      // Something went wrong. Most probably this should never happen.
      m_oLogTarget.logBadError("Interrupted while pooling connection", this);
      m_oLogTarget.logBadError(e, this);

      // Recover by closing the connection
      m_oLogTarget.logBadError("Disconnecting connection " +
              _oConnection.toString(), this);
      _oConnection.disconnect();
      
    }
   
  }

  
  /**
   * Disconnect from the remote host.
   */
  private void disconnectConnection(ForwarderConnection _oConnection) {
    if(_oConnection != null)
      _oConnection.disconnect();
  }
  

  /**
   * Closes a socket that was opened but could not be made into a connection.
   */
  private void closeSocket(Socket _oSocket) {
    if(_oSocket != null)
      try { _oSocket.close(); } catch(IOException e) { }
  }

  /**
   * Create connection for sending messages to remote host
   * @return ForwarderConnection to remote host.
   */
  protected ForwarderConnection createConnection()
    throws HostUnreachableException {
    Socket oSocket = null;
    
    try {

      m_oLogTarget.logTrace("Trying to connect to host " +
          m_oConnectionType.m_oHost + " port " +
          m_oConnectionType.getPort(), this);
      
      oSocket = m_oConnectionType.connectToHost();
      // Only a starting value; every response read replaces it with the message timeout.
      oSocket.setSoTimeout(m_iSocketPollingInterval);
      
      // Forcing the TLS handshake here makes handshake failures surface as
      // HostUnreachableException instead of failing on the first send.
      if(oSocket instanceof  SSLSocket)
        ((SSLSocket) oSocket).startHandshake();
      
      m_oLogTarget.logTrace("Socket to remote host established", this);
      return new ForwarderConnection( oSocket, m_iInitialSocketTimeOut,
          m_iMaximumSocketTimeOut);
              
    } catch(IOException e) {
      closeSocket(oSocket);
      m_oLogTarget.logBadError("IO Error establishing socket to remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      // Any failure becomes HostUnreachableException; the cause survives only in the log.
      throw new HostUnreachableException("IO Error connecting to host");
    } catch(Exception e) {
      closeSocket(oSocket);
      m_oLogTarget.logBadError("General error establishing socket to remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      e.printStackTrace();
      throw new HostUnreachableException("General Error connecting to host");
    }    
  }
  
  /**
   * Resolve request and return the response.
   * @param _oRequest Outgoing request message
   * @param _oConn Connection to remote host
   * @return ClientMessage Response from remote host
   * @exception ForwardResolverIOException If error occurred (check cause)
   */
  public ClientMessage resolve(ClientMessage _oRequest, ForwarderConnection _oConn,
                               ForwarderHandler _oHandler)  throws ForwardResolverIOException {
    // No extra delay: the first response gets just the initial timeout.
    return resolve(_oRequest, _oConn, _oHandler, 0);
  }
  
  /**
   * Resolve request and return the response.
   * @param _oRequest Outgoing request message
   * @param _oConn Connection to remote host
   * @return ClientMessage Response from remote host
   * @exception ForwardResolverIOException If error occurred (check cause)
   */
  public ClientMessage resolve(ClientMessage _oRequest, ForwarderConnection _oConn,
                               ForwarderHandler _oHandler, int _iAddDelay) 
                                          throws ForwardResolverIOException {
                                            
    // Timeout budget per message: reset to the initial value, then add _iAddDelay, capped at the
    // maximum. For example, 10000 + 5000 gives 15000, while 10000 + 80000 is capped at 70000.
    ClientMessage oResponse;
    boolean bAgain;
    
    
    //Beginning of a chained transaction
    _oHandler.setRemoteConnFlag(true);
    
    // Reinitialize timeout for this new message
    _oConn.resetTimeOut();
    // For GROUP, add the delay before first response
    _oConn.addToTimeOut(_iAddDelay);


    m_oLogTarget.logTrace("Sending message to remote host", this);
    try {
      _oConn.sendMessage(_oRequest);
    } catch(Exception e) {
      m_oLogTarget.logBadError("General error sending message to remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      throw new ForwardResolverIOException("General error sending message to remote host");
    }
    
    m_oLogTarget.logTrace("Message sent to remote host", this);
    // Utility disconnect for testing disconnection mid call.
    if( _oRequest instanceof ClientTPOS3Message && 
        !((ClientTPOS3Message)_oRequest).getMTID().equalsIgnoreCase("C_CANCEL_AUTH_Q") &&
        _oRequest.getProperty("TP217").equalsIgnoreCase("DEBUG:DISCONNECT_AFTER_SEND") ) { // testing stuff
      try {Thread.sleep(5000);}catch(Exception e){}; // simulate delay in network call
      _oConn.disconnect(); // disconnect
    }

    //Now, read responses (handling X_WAIT_LONG responses)
    do{
      // Each pass reads one response. X_WAIT_LONG extends the timeout and reads again; any other
      // response ends the loop and is returned.
      bAgain = false;

      try {
        oResponse = _oConn.readResponse(m_oLogTarget);
        m_oLogTarget.logTrace("Message read from remote host (" + 
                  ClientUtils.getShortClassName(oResponse) + ")", this);
      } catch (Exception e) {
        m_oLogTarget.logBadError("General error reading response from remote host: ", this);
        m_oLogTarget.logBadError(e, this);
        throw new ForwardResolverIOException("General error reading response from remote host");
      }

      //Rare case in which the server needs additional time to respond
      if(isTPOS3MTID(oResponse, "X_WAIT_LONG")){
        int iDelay = 0;
        String strDelay = oResponse.getProperty("TP278");
        try {
          // A missing or non-numeric TP278 leaves the delay at 0, so the next read uses the
          // unchanged timeout.
          iDelay = Integer.parseInt(strDelay);
        } catch(Exception e) {}
        // Second parameter Reason (DEBUG purposes)
        String strReason = oResponse.getProperty("TP279");
        if(_oHandler != null)
          _oHandler.onWaitLongerReceived(iDelay,strReason);
        //Add the delay to the Forwarder connection (for next read)
        _oConn.addToTimeOut(iDelay); 
        // Delays accumulate across repeated X_WAIT_LONG replies, but only up to the maximum. For
        // example, 10000 + 30000 + 40000 gives 70000. readResponse picks the value up on the next
        // pass.
        bAgain = true; //go back to the reading loop
      }else{ // not a delay
        // An approved L_VOID_RSP has to be confirmed to the remote host
        if(isTPOS3MTID(oResponse, "L_VOID_RSP")) {
          String strApproved = oResponse.getProperty("TP238");
          // Only an approved void (TP238 "0") is confirmed. If confirmation fails,
          // CL_INT_ERR_CONFIRM_ACKNOWLEDGE_MISSING is set on the void response, which is still
          // returned.
          if(strApproved.equalsIgnoreCase("0"))
            //send confirmation back to the remote host.
            if(!sendVoidConfirmation(_oConn))
                ClientError.setError(oResponse, ClientError.CL_INT_ERR_CONFIRM_ACKNOWLEDGE_MISSING);
        }
      } //else
    }while(bAgain);

    return oResponse;
  } //resolve

  // Send confirmation to void response
  private boolean sendVoidConfirmation(ForwarderConnection _oConn) {

    //Create the confirmation message
    ClientTPOS3Message oConf = new ClientTPOS3Message("C_VOID_CONF");
    // Sends C_VOID_CONF on the same connection and expects L_VOID_ACK within the connection's
    // current timeout. Failures return false rather than throw, so resolve still returns the void
    // response.
    m_oLogTarget.logTrace("Sending confirmation message for a successfull void", this);
    ClientMessage oConfRsp;

    //Send confirm message
    try{
      _oConn.sendMessage(oConf);
    } catch(Exception e) {
      m_oLogTarget.logBadError("General error sending confirm message to remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      return false;
    }
    
    //read response
    try {
      oConfRsp = _oConn.readResponse(m_oLogTarget);
      m_oLogTarget.logTrace("Message read from remote host (" +
          ClientUtils.getShortClassName(oConfRsp) + ")", this);
    } catch (Exception e) {
      m_oLogTarget.logBadError("General error reading confirm response from remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      return false;
    }

    //Check we received something
    if(oConfRsp == null){
      m_oLogTarget.logBadError("Error sending void confirmation", this);
      return false;
    }

    if(isTPOS3MTID(oConfRsp, "L_VOID_ACK")){
      m_oLogTarget.logTrace("Acknowledge for void confirm received", this);
      return true;
    }else{
      // The log shows the Java class of the unexpected reply, not its MTID.
      m_oLogTarget.logBadError("Unexpected response to confirm message (expecting "+
      "L_VOID_ACK" + ", received \"" + oConfRsp.getClass().getName()
      + "\")", this);
      return false;
    }
  }

  /** 
   * Resolve request and return the response.
   * This method reads the request from a file instead of a ClientMessage.
   * @param _oFile File to read request from
   * @param _oConn Connection to remote host
   * @return ClientMessage Response from remote host
   * @exception ForwardResolverIOException If error occurred (check cause)
   */
  public ClientMessage resolve(File _oFile, ForwarderConnection _oConn,
                               ForwarderHandler _oHandler)
                                               throws ForwardResolverIOException {
    return resolve(_oFile, _oConn, _oHandler, 0);
  }

  /**
   * File variant: the file's bytes are sent unchanged, so they must already be framed. Unlike the
   * message variant, a null handler is tolerated throughout.
   */
  public ClientMessage resolve(File _oFile, ForwarderConnection _oConn,
                               ForwarderHandler _oHandler, int _iAddDelay)
                                               throws ForwardResolverIOException {                                                 
                                                 
    ClientMessage oResponse;
    FileInputStream oFIS = null;
    BufferedInputStream oBIS = null;
    byte[] abytBuffer = null;
    boolean bAgain;
    
    
    if(_oHandler != null)
      _oHandler.setRemoteConnFlag(true);    // Beginning of chained transaction
    
    // Reinitialize timeout for this new message
    _oConn.resetTimeOut();
    // Add the delay before first response (GROUP)
    _oConn.addToTimeOut(_iAddDelay);
    
    //Create input stream for reading the file
    try{
      oFIS = new FileInputStream(_oFile);
      oBIS = new BufferedInputStream(oFIS, 4096);
    } catch(FileNotFoundException e) {
      m_oLogTarget.logBadError("Queue file \"" + _oFile.getName() +
                   "\" not found", this);
      throw new ForwardResolverIOException("Queue file not found");
    }

    m_oLogTarget.logTrace("Sending message to remote host", this);

    // ******* Read and send message to host using buffered input stream
    
    try {
      _oConn.sendMessage(oBIS);
    } catch(Exception e) {
      m_oLogTarget.logBadError("General error sending message to remote host: ", this);
      m_oLogTarget.logBadError(e, this);
      // Closes the file before the exception leaves, so the handle is not kept open.
      try { oFIS.close(); } catch(Exception ex) {}
      throw new ForwardResolverIOException("General error sending message to remote host");
    }
    
    m_oLogTarget.logTrace("Message sent to remote host", this);

    // ******** Close file input stream
    try {
      // The file is closed before waiting for responses, so it is not held open during long
      // X_WAIT_LONG waits.
      oFIS.close();
    } catch(Exception e) {
      m_oLogTarget.logBadError("Error closing message file", this);
    }
    
    //Now, read responses (handling X_WAIT_LONG responses)
    do{
      bAgain = false;
      
      try {
        oResponse = _oConn.readResponse(m_oLogTarget);
        m_oLogTarget.logTrace("Message read from remote host (" +
          ClientUtils.getShortClassName(oResponse) + ")", this);
      } catch (Exception e) {
        m_oLogTarget.logBadError("General error reading response from remote host: ", this);
        m_oLogTarget.logBadError(e, this);
        throw new ForwardResolverIOException("General error reading response from remote host");
      }

      //Rare case in which the server needs additional time to respond
      if(isTPOS3MTID(oResponse, "X_WAIT_LONG")){
        int iDelay = 0;
        String strDelay = oResponse.getProperty("TP278");
        try {
          iDelay = Integer.parseInt(strDelay);
        } catch(Exception e) {}
        // Second parameter Reason (DEBUG purposes)
        String strReason = oResponse.getProperty("TP279");
        if(_oHandler != null)
          _oHandler.onWaitLongerReceived(iDelay,strReason);
        _oConn.addToTimeOut(iDelay); //Add the delay to the Forwarder connection (for next read)
        bAgain = true; //go back to the reading loop
      }else{ // not a delay
        // An approved L_VOID_RSP has to be confirmed to the remote host
        if(isTPOS3MTID(oResponse, "L_VOID_RSP")) {
          String strApproved = oResponse.getProperty("TP238");
          if(strApproved.equalsIgnoreCase("0"))
            if(!sendVoidConfirmation(_oConn))
                ClientError.setError(oResponse, ClientError.CL_INT_ERR_CONFIRM_ACKNOWLEDGE_MISSING);
        }
      }
    }while(bAgain);

    return oResponse;
  } //resolve

  /**
   * Returns false for any message that is not a ClientTPOS3Message. The MTID comparison ignores
   * case.
   */
  boolean isTPOS3MTID(ClientMessage _oMsg, String _strMTID) {
    if(!(_oMsg instanceof ClientTPOS3Message))
      return false;
    return ((ClientTPOS3Message)_oMsg).getMTID().equalsIgnoreCase(_strMTID);
  }
  
  public int getInitialTimeout(){
    return m_iInitialSocketTimeOut;
  }
}
