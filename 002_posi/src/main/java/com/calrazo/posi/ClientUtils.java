package com.calrazo.posi;

import java.util.Properties;

class ClientUtils
{
    private static final String KEY_HEX = "DAC183900387F714FCD2F6DF9F484498569D807A26FC8D24";
    private static CustomCrypto crypto = null;

    /**
    * Returns the class name of an object without the
    * package prefix.
    * @param _oObject The object to return the class for.
    * @return The class name.
    */
    public static String getShortClassName(Object _oObject)
    {
	String strClassName = _oObject.getClass().getName();
	int iLastDotPos = strClassName.lastIndexOf('.');
	if (iLastDotPos > 0)
	{
	    strClassName = strClassName.substring(iLastDotPos + 1);
	}
	return strClassName;
    }

    /**
    * Return an integral value from the specified property.
    * @param _oProperties A Properties object containing the property.
    * @param _strKey The name of the property to return.
    * @param _iDefault The default value if the property is invalid.
    * @return The integral value.
    */
    public static int getIntProp(Properties _oProperties, String _strKey, int _iDefault)
    {
	String strValue = (String)_oProperties.get(_strKey);
	if (strValue == null)
	{
	    return _iDefault;
	}
	try
	{
	    return Integer.parseInt(strValue);
	}
	catch(Exception ex)
	{
	}
	return _iDefault;
    }
    
    public static String encryptPassword(String _strPlaintextPassword) throws IllegalArgumentException
    {
        try
        {
            if (crypto == null)
            {
                crypto = new CustomCrypto(KEY_HEX);
            }
            return crypto.encrypt(_strPlaintextPassword);
        }
        catch(Exception ex)
        {
            throw new IllegalArgumentException("Error encrypting password");
        }
    }

    public static String decryptPassword(String _strCiphertextPassword) throws IllegalArgumentException
    {
        try
        {
            if (crypto == null)
            {
                crypto = new CustomCrypto(KEY_HEX);
            }
            return crypto.decrypt(_strCiphertextPassword);
        }
        catch(Exception ex)
        {
            throw new IllegalArgumentException("Error decrypting password");
        }
    }
}
