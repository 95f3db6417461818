package com.calrazo.client;

/**
 * Exception thrown when processing cancel queue messages.
 */

class CancelQueueException
extends Exception
{
  /**
   * This is a checked exception, so callers must catch or declare it.
   */
  public CancelQueueException()
  {
  }

  public CancelQueueException(final String _strMessage)
  {
    super(_strMessage);
  }
}
