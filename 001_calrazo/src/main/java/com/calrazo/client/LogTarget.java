package com.calrazo.client;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Base of the log targets. Subclasses write a line in log(); the logXXX methods say what kind of
 * line it is and all end in log(). An exception is logged with its stack trace.
 */
abstract class LogTarget
{
  protected Properties m_oProperties;
  protected String m_strPrefix;

  /**
   * Subclasses call this first, then read their own prefixed properties.
   */
  public void init(Properties _oProperties, String _strPrefix) throws IllegalArgumentException
  {
    m_oProperties = _oProperties;
    m_strPrefix = _strPrefix;
  }

  public abstract void log(String _strMsg, Object _oSource);

  public void logTrace(String _strMsg, Object _oSource)
  {
    log(_strMsg, _oSource);
  }

  public void logTrace(Exception _oException, Object _oSource)
  {
    log(getStackTrace(_oException), _oSource);
  }

  public void logBadError(String _strMsg, Object _oSource)
  {
    log("ERROR: " + _strMsg, _oSource);
  }

  public void logBadError(Exception _oException, Object _oSource)
  {
    log("ERROR: " + getStackTrace(_oException), _oSource);
  }

  public void logBadWarning(String _strMsg, Object _oSource)
  {
    log("WARNING: " + _strMsg, _oSource);
  }

  public void logGeneralComInfo(String _strMsg, Object _oSource)
  {
    log(_strMsg, _oSource);
  }

  protected String getStackTrace(Exception _oException)
  {
    StringWriter oSW = new StringWriter();
    _oException.printStackTrace(new PrintWriter(oSW));
    return oSW.toString();
  }
}
