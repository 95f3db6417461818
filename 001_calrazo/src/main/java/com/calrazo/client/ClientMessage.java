/*
 * Holds a message's data elements as name/value pairs and serializes them as an XML document: one
 * SERVICE element wrapping one MESSAGE element. setProperty escapes and trims each value before
 * storing it, and getProperty decodes it again, so the map always holds the escaped form that
 * writeTo emits unchanged. writeTo fixes the output order: declaration, service header, message
 * header, contents, then both footers. Subclasses supply the service attributes by overriding
 * getApplication and getVersion, which return "unknown" here. The encoding drives both the
 * declaration text and the charset of the writer.
 */
package com.calrazo.client;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.TreeMap;

class ClientMessage
{
	/**
	 * Kept in step with encoding by setEncoding, and written verbatim as the first output line by
	 * writeTo.
	 */
	private String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";


	/* The default XML tag names for header elements */
	public static final String TAG_SERVICE = "SERVICE";
	public static final String TAG_MESSAGE = "MESSAGE";
	public static final String TAG_ATT_SERVICE_APP = "app";
	public static final String TAG_APP = "tpos3";
	public static final String TAG_ATT_SERVICE_VER = "version";

	public static final String TAG_MESSAGE_MTID = "mtid";
	public static final String TAG_MESSAGE_ATTCH = "attachments";

	private String encoding = "UTF-8";
	/**
	 * Maps each element name to its escaped, trimmed, non-empty value. Being a TreeMap, it makes
	 * writeMessageContents emit elements in ascending key order, so "AMOUNT" comes before "date"
	 * because uppercase letters sort first.
	 */
	private TreeMap properties = new TreeMap();


	public ClientMessage()
	{
	}

	/**
	 * Changes both the declared encoding and the charset writeTo encodes with, so the two cannot
	 * disagree. An unsupported name only fails later, in writeTo, as an IOException.
	 */
	public void setEncoding( String _Encoding )
	{
		encoding = _Encoding;
		xmlDeclaration = "<?xml version=\"1.0\" encoding=\""+ _Encoding + "\"?>\n";
	}


	protected String getApplication()
	{
		return "unknown";
	}

	protected String getVersion()
	{
		return "unknown";
	}


	public String description()
	{
		return "[unknown]";
	}

	/**
	 * Takes a new map holding the source's entries, so later puts or removes on either message do
	 * not affect the other. The value strings themselves are shared.
	 */
	protected void copyElementsFromMessage( ClientMessage _oFromMsg )
	{
		properties = new TreeMap( _oFromMsg.properties );
		xmlDeclaration = _oFromMsg.xmlDeclaration;
		encoding = _oFromMsg.encoding;
	}


	/**
	 * Replaces XML special characters by their entities.
	 */
	public static String replaceUnXML( String _strValue )
	{
		// Each pass replaces only the earliest special character at or after iStartFrom. It then
		// resumes behind the inserted entity, so the entity's own '&' is not escaped again.
		// Example: "a<b&c" becomes "a&lt;b&amp;c" in two passes, the second starting at index 5. A
		// null value throws.
		String strReplText = null;
		int iStartFrom = 0;
		do {

			int iNextReplPos = _strValue.length();
			strReplText = null;

			int iPosOfLt = _strValue.indexOf('<', iStartFrom );
			if( iPosOfLt >= 0 && iPosOfLt <= iNextReplPos )
			{
				strReplText = "&lt;";
				iNextReplPos = iPosOfLt;
			}
			int iPosOfGt = _strValue.indexOf('>', iStartFrom );
			if( iPosOfGt >= 0 && iPosOfGt <= iNextReplPos )
			{
				strReplText = "&gt;";
				iNextReplPos = iPosOfGt;
			}
			int iPosOfAmp = _strValue.indexOf('&', iStartFrom );
			if( iPosOfAmp >= 0 && iPosOfAmp <= iNextReplPos )
			{
				strReplText = "&amp;";
				iNextReplPos = iPosOfAmp;
			}
			int iPosOfQuote = _strValue.indexOf('"', iStartFrom );
			if( iPosOfQuote >= 0 && iPosOfQuote <= iNextReplPos )
			{
				strReplText = "&quot;";
				iNextReplPos = iPosOfQuote;
			}
			int iPosOfCopy = _strValue.indexOf((char)169 /*'©'*/, iStartFrom );
			if( iPosOfCopy >= 0 && iPosOfCopy <= iNextReplPos )
			{
				strReplText = "&copy;";
				iNextReplPos = iPosOfCopy;
			}
			int iPosOfApostrophe = _strValue.indexOf('\'', iStartFrom );
			if( iPosOfApostrophe >= 0 && iPosOfApostrophe <= iNextReplPos )
			{
				strReplText = "&apos;";
				iNextReplPos = iPosOfApostrophe;
			}

			if( strReplText != null )
			{
				_strValue = _strValue.substring(0,iNextReplPos) + strReplText + _strValue.substring(iNextReplPos+1);
				iStartFrom = iNextReplPos + strReplText.length();
			}
		} while( strReplText != null );
		return _strValue;
	}

	/**
	 * Stores the escaped, trimmed value. A value that is empty after trimming removes any existing
	 * entry instead of being stored. Example: "  a<b " is stored as "a&lt;b", and "   " deletes
	 * the key.
	 */
	public void setProperty( String _strDataElement, String _strValue )
	{
		_strValue = replaceUnXML(_strValue);

		String strStoreValue;
		try
		{
			new String( _strValue.getBytes(), encoding );
			strStoreValue = _strValue;
		}
		catch(Exception e)
		{
			strStoreValue = _strValue;
		}

		strStoreValue = strStoreValue.trim();
		if( strStoreValue.equalsIgnoreCase("") && properties.containsKey(_strDataElement))
		{
			// New value is empty, so remove property from list
			properties.remove(_strDataElement);
		}
		else if( strStoreValue.equalsIgnoreCase("") )
		{
			// ignore
		}
		else
		{
			properties.put( _strDataElement, strStoreValue );
		}
	}

	/**
	 * Passes through getProperty and setProperty, so the value is decoded and then re-escaped. An
	 * element absent from the source yields "", which removes the element here.
	 */
	public void copyProperty( ClientMessage _oFromMsg, String _strDataElement )
	{
		setProperty( _strDataElement, _oFromMsg.getProperty(_strDataElement) );
	}

	public boolean hasProperty( String _strDataElement )
	{
		return properties.containsKey(_strDataElement);
	}

	/**
	 * Returns "" for an absent element; since empty values are never stored, that result always
	 * means absent. Present values come back trimmed with entities decoded, so stored "a&lt;b"
	 * returns "a<b".
	 */
	public String getProperty( String _strDataElement )
	{
		String strValue = null;

		try {
			strValue = (String)properties.get( _strDataElement );
		} catch(Exception e){
		}

		if( strValue == null ) return "";
		return( implodeXMLEntities( strValue.trim() ) );
	}

	/**
	 * Replaces XML entities by the characters they stand for.
	 */
	public String implodeXMLEntities( String _strRaw )
	{

		// Searching resumes one past the replacement, so a decoded '&' never starts another
		// entity: "a&amp;lt;" yields "a&lt;", not "a<". Names other than the six listed are
		// dropped along with their delimiters. An '&' with no later ';' ends decoding and leaves
		// the rest as is.
		int iStartAt = 0;
		boolean bAgain;
		do {
			bAgain = false;

			int iPosOfAmp = _strRaw.indexOf('&', iStartAt );
			if( iPosOfAmp != -1 )
			{
				int iPosOfSemiColon = _strRaw.indexOf(';', iPosOfAmp + 1);
				if( iPosOfSemiColon == -1 ) return( _strRaw );

				String strType = _strRaw.substring( iPosOfAmp +1, iPosOfSemiColon );
				String strReplacement = "";
				if (strType.equalsIgnoreCase( "amp" ) ) {
					strReplacement = "&";
				} else if (strType.equalsIgnoreCase( "lt" ) ) {
					strReplacement = "<";
				} else if (strType.equalsIgnoreCase( "gt" ) ) {
					strReplacement = ">";
				} else if (strType.equalsIgnoreCase( "quot" ) ) {
					strReplacement = "\"";
				} else if (strType.equalsIgnoreCase( "apos" ) ) {
					strReplacement = "'";
				} else if (strType.equalsIgnoreCase( "copy" ) ) {
					strReplacement = "\u00a9";
				}

				_strRaw = _strRaw.substring( 0, iPosOfAmp )
					+ strReplacement
					+ _strRaw.substring( iPosOfSemiColon + 1 );

				bAgain = true;
				iStartAt = iPosOfAmp + 1;
			}

		} while( bAgain );
		return( _strRaw );
	}

	/**
	 * With the default getters this emits <SERVICE app="unknown" version="unknown">.
	 */
	protected void writeServiceHeader( java.io.Writer _oOSW )
		throws java.io.IOException
	{
		_oOSW.write(
			"<" +TAG_SERVICE
			+" "+TAG_ATT_SERVICE_APP+"=\""+getApplication()+"\" "
			+TAG_ATT_SERVICE_VER+"=\""+getVersion()+"\">\n" );
	}

	protected void writeMessageFooter( java.io.Writer _oOSW )
		throws java.io.IOException
	{
		_oOSW.write( "</"+TAG_MESSAGE+">\n" );
	}

	protected void writeServiceFooter( java.io.Writer _oOSW )
		throws java.io.IOException
	{
		_oOSW.write( "</"+TAG_SERVICE+">\n" );
	}

	protected void writeMessageHeader( java.io.Writer _oOSW )
		throws java.io.IOException
	{
		_oOSW.write( "<"+TAG_MESSAGE+">\n" );
	}


	/**
	 * Keys are written as tag names unchanged, and values in their stored, already escaped form. A
	 * value containing a newline is put on its own lines between the tags.
	 */
	protected void writeMessageContents( java.io.Writer _oOSW )
		throws java.io.IOException
	{
		Iterator oIter = properties.keySet().iterator();
		while( oIter.hasNext() )
		{
			String strKey = (String)oIter.next();
			String strValue = (String)properties.get(strKey);

			_oOSW.write( "<" );
			_oOSW.write(strKey);
			_oOSW.write( ">" );
			if( strValue.indexOf('\n') == -1 )
				_oOSW.write(strValue.trim());
			else {
				_oOSW.write( "\n" );
				_oOSW.write(strValue.trim());
				_oOSW.write( "\n" );
			}
			_oOSW.write( "</" );
			_oOSW.write(strKey);
			_oOSW.write( '>' );
			_oOSW.write('\n');
		}

	}


	/**
	 * A string shorter than the block size goes out in one write with no flush. Otherwise it is
	 * cut into blocks of at most _iBlockSize chars, with a flush after each. Example: 5000 chars
	 * with block size 2000 writes 2000, 2000 and 1000 chars and flushes three times, and exactly
	 * 2000 chars takes one write plus a flush. A positive block size is needed for the loop to
	 * advance.
	 */
	public void writeInBlocks(
		java.io.Writer _oOSW, String _strValue, int _iBlockSize
	)
		throws java.io.IOException
	{
		int iTotalLen = _strValue.length();
		if( iTotalLen < _iBlockSize )
		{
			_oOSW.write( _strValue );
			return;
		}

		int iWritten = 0;
		while( iWritten < iTotalLen )
		{
			int iToWrite = iTotalLen - iWritten;
			if (iToWrite > _iBlockSize) iToWrite = _iBlockSize;
			_oOSW.write( _strValue, iWritten, iToWrite );
			_oOSW.flush();
			iWritten += iToWrite;
		}
	}


	/**
	 * Wraps the stream in a 2000-char buffered writer for the current encoding, writes the whole
	 * document and flushes it. Neither the writer nor the caller's stream is closed, so more data
	 * can follow on the same stream.
	 */
	public void writeTo( OutputStream _oOutputStream )
		throws java.io.IOException
	{
		OutputStreamWriter oOSWInner = null;
		try {
			oOSWInner = new OutputStreamWriter( _oOutputStream, encoding );
		}
		catch(Exception e) {
			throw new java.io.IOException("Error setting output to \""+encoding+"\"");
		}
		BufferedWriter oOSW = new BufferedWriter( oOSWInner, 2000 );

		oOSW.write( xmlDeclaration );
		writeServiceHeader( oOSW );

		writeMessageHeader( oOSW );
		writeMessageContents( oOSW );
		writeMessageFooter( oOSW );

		writeServiceFooter( oOSW );
		oOSW.flush();
	}

}
