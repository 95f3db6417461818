package com.calrazo.client;

/** 
 * Exception thrown by ForwarderConnection when the response from the remote host is invalid.
 */
class InvalidResponseException extends ForwardResolverIOException {
  /**
   * Extends ForwardResolverIOException, so resolve's read handling wraps it like any other read
   * failure.
   */
  public InvalidResponseException() { }
  public InvalidResponseException(String _strString) { super(_strString); }
}
