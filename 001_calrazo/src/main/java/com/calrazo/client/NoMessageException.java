package com.calrazo.client;

/** 
 * Exception thrown when a stream holds no (further) message.
 */
class NoMessageException extends Exception {
  /**
   * A checked exception outside the IOException hierarchy, so IOException handlers let it pass.
   */
  public NoMessageException() { }
  public NoMessageException(String _strString) { super(_strString); }
}
