package com.calrazo.client;

/** 
 * Exception thrown by KeyUtils when a key or certificate cannot be read.
 */
class KeyUtilException extends Exception {
  public KeyUtilException(String _strString) { super(_strString); }
}
