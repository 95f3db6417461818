package com.calrazo.client;

class ClientForwarderHandler
implements ForwarderHandler
{
  TPOS3Listener
    m_oListener;    // may be null

  /**
   * @param _oListener - null if not used
   */

  protected void setTPOS3Listener(final TPOS3Listener _oListener)
  {
    m_oListener = _oListener;
  }

  private long
    startTime,            // time send was initiated
    deadline;             // time we should stop sending (or waiting for ack)

  /**
   * The deadline is in milliseconds from the start, so a start of 1000 with a timeout of 30000
   * gives a deadline of 31000.
   */
  protected void startSend(final int _iInitialTimeout)
  {
    startTime = System.currentTimeMillis();
    deadline = startTime + _iInitialTimeout;
  }

  public void setRemoteConnFlag(final boolean _bSet)
  {
  }

  public void onWaitLongerReceived(final int _iDelay, final String _strReason)
  {
    // Extensions add up: the deadline moves each time while startTime stays fixed.
    deadline += (long)_iDelay;
    if (m_oListener != null)
      m_oListener.statusChange(_strReason, startTime, deadline);
  }
}
