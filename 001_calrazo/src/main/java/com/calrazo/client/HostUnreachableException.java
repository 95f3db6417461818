package com.calrazo.client;

/** 
 * Exception thrown by Forwarder when a connection to the remote host cannot be established.
 */
class HostUnreachableException extends ForwardResolverIOException {
  /**
   * Extends ForwardResolverIOException, so callers catching that type also catch connect failures.
   */
  public HostUnreachableException() { }
  public HostUnreachableException(String _strString) { super(_strString); }
}
