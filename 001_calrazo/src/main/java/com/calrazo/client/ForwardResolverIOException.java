package com.calrazo.client;

import java.io.IOException;

/**
 * Subclass of IOException, so existing IOException handlers also catch it.
 */
class ForwardResolverIOException extends IOException
{
  /**
    * <p>Creates new exception without detail message.</p>
    */
  public ForwardResolverIOException() {
  }


  /**
   * <p>Constructs an exception with the specified detail message.</p>
   * @param s       the detail message
   */
  public ForwardResolverIOException(String s) {
     super(s);
  }
}
