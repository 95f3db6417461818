package com.calrazo.client;

/** 
 * Exception thrown by Forwarder when the properties are invalid.
 */
class InvalidPropertiesException extends Exception {
  /**
   * Declared by Forwarder.init when the given properties cannot be used.
   */
  public InvalidPropertiesException() { }
  public InvalidPropertiesException(String _strString) { super(_strString); }
}
