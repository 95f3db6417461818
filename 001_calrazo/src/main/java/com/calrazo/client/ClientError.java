/*
 * Maps client-side error codes to a total response code, an error number and a text, and writes
 * all three into a ClientMessage under tags from TPOS3Defs.prop2Tag. The integer overload picks
 * the values by code; the string overload takes the number and text from the caller and always
 * reports total response 4.
 */
package com.calrazo.client;

class ClientError
{
	/**
	 * Codes passed to the integer setError overload to select its response values.
	 */
	public static final int CL_INT_ERR_SUCCESS = 0;
	public static final int CL_INT_ERR_CERTIFICATE_DECODE_ERR = 1;
	public static final int CL_INT_ERR_COMMUNICATION_ERR = 2;
	public static final int CL_INT_ERR_PROMPT_FOR_PRIVATE_KEY_PASSWORD = 3;
	public static final int CL_INT_ERR_PRIVATEKEY_DECODE_ERR = 4;
	public static final int CL_INT_ERR_WRITE_SSL_KEY = 5;
	public static final int CL_INT_ERR_ENCODING = 6;
	public static final int CL_INT_ERR_CONFIRM_ACKNOWLEDGE_MISSING = 7;
	public static final int CL_INT_ERR_PRE_CANCELQUEUE_ERROR = 8;
	public static final int CL_INT_ERR_POST_CANCELQUEUE_ERROR = 9;
	public static final int CL_INT_ERR_WRITING_PROPERTIES = 10;
	public static final int CL_INT_ERR_ILLEGAL_DETAIL_DATA = 11;


/**
 * Set the Clients errorcode, errornumber and errortext in the give ClientMessage
 */
public static void setError(final ClientMessage _oMsg, final int _iErrorCode)
{
	// Defaults for codes with no matching case, such as 4 or any value outside 0 to 11: total
	// response 4, number 2000, text Unknown error.
	String strTotalResponse = "4";
	String strErrorNumber = "2000";
	String strErrorText = "Unknown error";

	switch (_iErrorCode)
	{
		// Only success changes the total response, to 0; the prompt case uses 9, and every other
		// case keeps 4.
		case CL_INT_ERR_SUCCESS:
			strTotalResponse = "0";
			strErrorNumber = "0000";
			strErrorText = "Operation successfull";
			break;
		case CL_INT_ERR_CERTIFICATE_DECODE_ERR:
			strErrorNumber = "2029";
			strErrorText = "Certificate decoding error";
			break;
		case CL_INT_ERR_COMMUNICATION_ERR:
			strErrorNumber = "2010";
			strErrorText = "Communication error";
			break;
		case CL_INT_ERR_PROMPT_FOR_PRIVATE_KEY_PASSWORD:
			strTotalResponse = "9";
			strErrorNumber = "2014";
			strErrorText = "Need seperate password for SSL Key (prompt)";
			break;
		case CL_INT_ERR_WRITE_SSL_KEY:
			strErrorNumber = "2031";
			strErrorText = "Error writing SSL Key";
			break;
		case CL_INT_ERR_ENCODING:
			strErrorNumber = "2009";
			strErrorText = "Error converting attachment to currently used encoding";
			break;
		case CL_INT_ERR_CONFIRM_ACKNOWLEDGE_MISSING:
			strErrorNumber = "2032";
			strErrorText = "Did not receive confirmation to Void message";
			break;
		// Pre and post cancel queue failures share number 2025 and differ only in their text.
		case CL_INT_ERR_PRE_CANCELQUEUE_ERROR:
			strErrorNumber = "2025";
			strErrorText = "Error creating/sending cancel queue message";
			break;
		case CL_INT_ERR_POST_CANCELQUEUE_ERROR:
			strErrorNumber = "2025";
			strErrorText = "Error deleting cancel queue message";
			break;
		case CL_INT_ERR_WRITING_PROPERTIES:
			strErrorNumber = "2033";
			strErrorText = "Error writing client.properties";
			break;
		// Shares number 2032 with the missing void confirmation case, so only the text tells them
		// apart.
		case CL_INT_ERR_ILLEGAL_DETAIL_DATA:
			strErrorNumber = "2032";
			strErrorText = "Detaildata validation error.";
			break;
	}

	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPTotalResponseCode"), strTotalResponse);
	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPErrorNumber"), strErrorNumber);
	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPErrorText"), strErrorText);

} /* setError */ 


/**
 * Set the Clients errornumber and errortext in the give ClientMessage
 */
public static void setError(final ClientMessage _oMsg, final String _ErrorNumber, final String _ErrorText)
{
	// Fixed at 4, the same total response the integer overload uses for most failure cases.
	String strTotalResponse = "4";

	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPTotalResponseCode"), strTotalResponse);
	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPErrorNumber"), _ErrorNumber);
	_oMsg.setProperty(TPOS3Defs.prop2Tag("TPErrorText"), _ErrorText);

} /* setError */

} /* ClientError */
