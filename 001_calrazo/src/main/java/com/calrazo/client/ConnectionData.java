/*
 * Pairs a ForwarderConnection with a long expiry value, both public and set once by the
 * constructor.
 */
package com.calrazo.client;

/**
 * Data of a TPOS connection.
 */
class ConnectionData
{
    public ForwarderConnection  m_oConn;
    public long                 m_lExpires;
    
    public ConnectionData( ForwarderConnection _oConn,
                           long _lExpires )
    {
        m_oConn = _oConn;
        m_lExpires = _lExpires;
    }
}
