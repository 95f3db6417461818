package com.calrazo.client;

/**
 * Classes that are capable of receiving transaction progress / status messages should
 * implement this interface
 */

public interface TPOS3Listener {
    /**
     * Reports a change in transaction processing status.
     * 
     * @param _strType Kind of status change
     * @param _iType TPOS Message type for this transaction
     * @param _iState State of processing
     */

    void statusChange(String _strType, long _iType, long _iState);

    /** Reports a line of transaction log text.
     *  @param _strLine Line of text to report through Listener
     */
    void logLine(String _strLine);
}
