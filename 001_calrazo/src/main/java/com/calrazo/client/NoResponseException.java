package com.calrazo.client;

/** 
 * Exception thrown by ForwarderConnection when no response could be read from the remote host.
 */
class NoResponseException extends ForwardResolverIOException {
  public NoResponseException() { }
  public NoResponseException(String _strString) { super(_strString); }
}
