package com.calrazo.client;

import java.util.Properties;

/**
 * A set of miscellaneous TPOS client utils
 *
 */
class ClientUtils
{
	private static final String ENCRYPTION_KEY = "DAC183900387F714FCD2F6DF9F484498569D807A26FC8D24";
	
	private static CustomCrypto cipher = null;
	
	/**
	 * Gets class name (without package prefix) of the object
	 */
	public static String getShortClassName(Object o)
	{
		String strClassName = o.getClass().getName();
		
		int iLastDotPos = strClassName.lastIndexOf('.');
		if (iLastDotPos > 0)
			strClassName = strClassName.substring(iLastDotPos + 1); // get rid of the package part
		
		return strClassName;
	}

	/**
	 * Gets an integer value of a property specified in the passed hashtable 
	 * 
	 * @param _oProperties A hashtable of properties 
	 * @param _strKey Name of the property
	 * @param _iDefault Default value to retrieve in case the property is not set
	 * 
	 * @return Integer value of the specified property or default value (if property not set)
	 */
	public static int getIntProp(Properties _oProperties, String _strKey, int _iDefault)
	{
		String strValue = (String)_oProperties.get(_strKey);
		
		if (strValue == null)
			return _iDefault;
		
		try
		{
			return Integer.parseInt(strValue);	 // int value
		}
		catch (Exception e)
		{
			return _iDefault;
		}
	}

        public static String encryptPassword(String _strPlaintextPassword) throws IllegalArgumentException
        {
            if ((_strPlaintextPassword == null)||(_strPlaintextPassword.equalsIgnoreCase("")))
                return "";

            try
            {
                if (cipher == null)
                {
                   cipher = new CustomCrypto(ENCRYPTION_KEY);
                }

                return cipher.encrypt(_strPlaintextPassword);
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException("Error encrypting password");
            }
        }

        public static String decryptPassword(String _strCiphertextPassword) throws IllegalArgumentException
        {
            if ((_strCiphertextPassword == null)||(_strCiphertextPassword.equalsIgnoreCase("")))
                return "";

            try
            {
                if (cipher == null)
                {
                   cipher = new CustomCrypto(ENCRYPTION_KEY);
                }

                return cipher.decrypt(_strCiphertextPassword);
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException("Error decrypting password");
            }
        }



}
