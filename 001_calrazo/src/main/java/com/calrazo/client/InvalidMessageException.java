package com.calrazo.client;

/** 
 * Exception for an invalid message.
 */
class InvalidMessageException extends Exception {
  /**
   * A checked exception outside the ForwardResolverIOException hierarchy.
   */
  public InvalidMessageException() { }
  public InvalidMessageException(String _strString) { super(_strString); }
}
