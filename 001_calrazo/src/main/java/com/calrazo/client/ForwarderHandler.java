package com.calrazo.client;

/**
 * This Interface is for exposing the methods of the Forwarder that can be used
 * by other Forwarders (The chained ones).
 */
interface ForwarderHandler {
  
  //For setting if this is beginning of a chained transaction
  public void setRemoteConnFlag(boolean bFlag);

  //Notification that the remote host asked for a longer wait
  public void onWaitLongerReceived(int _iDelay, String _strReason);
  
}
