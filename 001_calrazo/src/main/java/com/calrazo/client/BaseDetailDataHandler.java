package com.calrazo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The detail data types as specified by <code>setHandlerData()</code>
 * will be loaded into the <code>typeNames</code> vector.
 *
 * For each of the data types, the properties will be added
 * to a Hashtable, which will be added to <code>propertySets</code>.
 * <code>m_oCurrentPropertySet</code> holds the values of the detail data
 * being written. A call to <code>setProperty()</code> will set the property
 * in <code>m_oCurrentPropertySet</code>, if the type has that property.<br><br>
 *
 * <code>endDetailData()</code> writes the current detail data as a String
 * attachment into the vector <code>attachments</code>.
 */

abstract class BaseDetailDataHandler
implements DetailDataHandler
{
  /**
   * These are parallel lists: index n in typeNames names the property set at index n in
   * propertySets.
   */
  private Vector
    propertySets = new Vector(),            // vector of Hashtables
    typeNames = new Vector();               // vector of Strings

  protected abstract void setHandlerData();


  /**
   * setHandlerData runs before subclass field initializers, so it must not rely on subclass
   * instance fields.
   */
  public BaseDetailDataHandler()
  {
    setHandlerData();
  }

  /**
   * Each property name is stored as both key and value, and hasProperty tests key presence.
   * Duplicate names collapse into one entry, and a null name is rejected by Hashtable.
   */
  protected void addDetailDataType(final String _strDataType, final String[] _astrProperties)
  {
    typeNames.add(_strDataType);
    Hashtable oHashtable = new Hashtable();
    for (int n=0; n<_astrProperties.length; n++)
      oHashtable.put(_astrProperties[n], _astrProperties[n]);

    propertySets.add(oHashtable);
  }

  // the current property set of the detail data that is being written to
  protected Hashtable m_oCurrentPropertySet = null;

  // the index in typeNames of the detail data type being written
  // -1 signals we are not processing detail data
  // when finished the contents are written to a String, (representing
  // the attachment), and currentIndex is reset to -1
  private int currentIndex = -1;

  // the vector of attachments that are written to, in String format
  private Vector attachments = null;

  /**
   * Discards all attachments and any detail data in progress. The registered types are kept.
   */
  public void reset()
  {
    m_oCurrentPropertySet = null;
    currentIndex = -1;
    attachments = null;
  }


  // to set a property of the current detail data
  public boolean setProperty(final String _strPropertyName, final String _strPropertyValue)
  throws IllegalArgumentException
  {
    if (currentIndex == -1)
      throw new IllegalArgumentException("Detail processing has not been started");

    // Properties not declared for the current type are ignored and reported as false. A null value
    // is rejected by Hashtable.
    if (!hasProperty(_strPropertyName))
      return false;

    m_oCurrentPropertySet.put(_strPropertyName, _strPropertyValue);

    return true;
  }


  // to retrieve attachment
  public int getAttachmentCount()
  {
    if (attachments == null)
      return 0;

    return attachments.size();
  }

  public String getAttachment(final int _iAttachmentNumber)
  {
    if (attachments == null)
      return null;

    if (_iAttachmentNumber >= attachments.size())
      return null;

    return (String)attachments.elementAt(_iAttachmentNumber);
  }


  /**
   * Prepare to write a new detail data of the specified type
   */

  public void startDetailData(final String _strDetailDataType)
  throws IllegalArgumentException
  {
    // Every startDetailData must be paired with endDetailData before the next one begins.
    if (currentIndex != -1)
      throw new IllegalArgumentException("Detail processing has not been stopped");

    currentIndex = findType(_strDetailDataType);

    if (currentIndex == -1)
      throw new IllegalArgumentException("Unknown detail data type \"" + _strDetailDataType + "\"");

    m_oCurrentPropertySet = new Hashtable();
  }

  /**
   * Finalize the currently written detail data.
   */

  public void endDetailData()
  throws IllegalArgumentException
  {
    if (currentIndex == -1)
      throw new IllegalArgumentException("Detail processing has not been started");

    if (attachments == null)
      attachments = new Vector();

    try
    {
      ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
      // The type is found case-insensitively, but the tag is always written upper-cased.
      String strDetailTag = ((String)typeNames.elementAt(currentIndex)).toUpperCase();

      oBOS.write(("<" +  strDetailTag + " version=\"" + getVersion() + "\">\n").getBytes());
      Enumeration
        oEnum = (((Hashtable)propertySets.elementAt(currentIndex)).keys());
      // This iterates the declared properties, not the ones that were set. Unset properties are
      // written as empty elements, and the order follows Hashtable enumeration rather than
      // declaration order.
      while (oEnum.hasMoreElements())
      {
        String strName = (String)oEnum.nextElement();
        String strValue = (String)m_oCurrentPropertySet.get(strName);
        if (strValue == null)
          strValue = "";

        oBOS.write(("<" + strName.toUpperCase() + ">").getBytes());
        oBOS.write(strValue.getBytes());
        oBOS.write(("</" + strName.toUpperCase() + ">\n").getBytes());
      }
      oBOS.write(("</" + strDetailTag + ">\n").getBytes());
      attachments.add(oBOS.toString());
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException("Encoding used is not supported on this platform");
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Error writing attachment");
    }

    // If writing fails above, this line is not reached, so the detail stays open and
    // startDetailData will refuse to start a new one.
    currentIndex = -1;
  }

  /**
   * Create a list of strings from the given array of objects.
   * Basically, this is just to perform a cast.
   */

  private String[] toStringArray(final Object[] _aoObj)
  {
    if (_aoObj == null)
      return null;

    String[] astrArray = new String[_aoObj.length];

    for (int n=0; n<_aoObj.length; n++)
      astrArray[n] = _aoObj[n].toString();

    return astrArray;
  }

  /**
   * Return a list of the names of the detail data types that this handler supports
   */

  public String[] getDetailDataTypes()
  {
    return toStringArray(typeNames.toArray());
  }

  /**
   * Retrieve the value of a property for the detail data currently in the buffer
   */

  public String getProperty(final String _Prop)
  {
	  // After endDetailData the last values can still be read. Before the first startDetailData,
	  // or after reset, the set is null.
	  return (String)m_oCurrentPropertySet.get(_Prop);
  } /* End of getProperty */



  /**
   * Retrieve the property names of the detail data types that this handler supports
   */

  public String[] getDetailTypeProperties(final String _strDetailDataType)
  {
    int iType = findType(_strDetailDataType);
    if (iType < 0)
      return null;

    String[] astrDataTypeProperties = toStringArray(((Hashtable)propertySets.elementAt(iType)).keySet().toArray());

    return astrDataTypeProperties;
  }

  /**
   * Return the index of the given detail data type, or -1 if not found
   */

  private int findType(final String _strDetailDataType)
  {
    // Matching is case-insensitive, and the first registered match wins.
    if (_strDetailDataType ==null)
      return -1;

    for (int n=0; n<typeNames.size(); n++)
    {
      if (((String)typeNames.elementAt(n)).equalsIgnoreCase(_strDetailDataType))
        return n;
    }

    return -1;
  }

  /**
   * Does the detail data type in <code>currentIndex</code> have the specified property?
   */

  private boolean hasProperty(final String _strPropertyName)
  {
    // Callers must ensure currentIndex is not -1. setProperty checks this before calling.
    Hashtable oPropertySet = (Hashtable)propertySets.elementAt(currentIndex);

    return (oPropertySet.get(_strPropertyName) != null);
  }

  /**
   * Returns the version of the detail data, the default is "1.0"
   */

  protected String getVersion()
  {
    return "1.0";
  }

  /**
   * Validate each detail data and return true if its OK otherwise return false.
   */
  public boolean validateDetailData(final ClientTPOS3Message _oMsgToSend)
  {
    return true;
  }

  /**
   * Gets the error while DetailData is validated.
   */
  public String getValidationError()
  {
    return "";
  }
}
