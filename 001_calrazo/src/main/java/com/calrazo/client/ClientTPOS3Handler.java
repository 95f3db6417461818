/*
 * Builds a ClientTPOS3Message from the SAX events forwarded for a MESSAGE element. The mtid
 * attribute chooses which message is created, and the attachments attribute sets the expected
 * attachment count. Each direct child is one data element: its text is gathered across characters
 * calls and stored through setProperty when the element ends. Tags nested inside a data element,
 * text outside one, and anything after MESSAGE closes all fail the parse.
 */
package com.calrazo.client;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ClientTPOS3Handler extends DefaultHandler
{
	/** Application tag */
	public static final String TAG_APP = "tpos3";

	public static final String TAG_MESSAGE = "MESSAGE";
	public static final String TAG_MESSAGE_MTID = "mtid";
	public static final String TAG_MESSAGE_ATTCH = "attachments";


	/**
	 * The state moves from START to MESSAGE on the MESSAGE tag, between MESSAGE and DATA around
	 * each data element, and from MESSAGE to END on the closing tag. endDocument accepts only END.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_MESSAGE = 1;
	private static final int STATE_DATA = 2;
	private static final int STATE_END = 3;

	private int state;
	private int depth;
	private ClientTPOS3Message message;

	private String dataElementName;
	private String dataValue;


	public ClientTPOS3Message getMessage()
	{
		return message;
	}

	public void startDocument()
		throws SAXException
	{
		depth = 0;
		state = STATE_START;
		message = null;
		dataElementName = null;
	}


	public void startElement(
		String _strNameSpaceURI,
		String _strLocalName,
		String _strRawName,
		Attributes _oAtts )
		throws SAXException
	{
		depth++;

		switch(state)
		{
			case STATE_START:
				if( _strRawName.equalsIgnoreCase(TAG_MESSAGE))
				{
					String strMTID = _oAtts.getValue( TAG_MESSAGE_MTID );

					// Create the message object:
					try {
						message = ClientTPOS3Message.createNewMessage( strMTID );
					} catch(Exception e) {
						throw new SAXException(
							"Unknown TPOS3 message (mtid=\""+strMTID+"\", "
							+e.getMessage()+")");
					}

					// Check the attachments:
					String strAttach = _oAtts.getValue( TAG_MESSAGE_ATTCH );
					// A non-numeric count is stored as 0, while an absent attribute leaves the
					// expected count untouched; attachments="2" expects two.
					if( strAttach != null )
					{
						int iNumAttach = 0;
						try { iNumAttach = Integer.parseInt( strAttach ); } catch(Exception e) {}

						message.setExpectedNumAttachments( iNumAttach );
					}

					// message well formed so far...
					state = STATE_MESSAGE;
				}
				else
				{
					throw new SAXException("Unexpected start tag '"+_strRawName+"' (state "+state+")");
				}
				break;

			case STATE_MESSAGE:
				// a data element:
				dataElementName = _strRawName;
				dataValue = "";
				state = STATE_DATA;
				break;

			case STATE_DATA:
				// no tags allowed inside data!
				throw new SAXException("Unexpected start tag '"+_strRawName
					+ "' inside data element '" + dataElementName + "'");

			default:
				throw new SAXException("Unexpected start tag '"+_strRawName+"' (state "+state+")");
		}
	}


	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		switch(state)
		{
			case STATE_DATA:
				if( dataElementName != null )
				{
					// SAX may split one text node over several calls, so pieces are appended
					// rather than replaced.
					dataValue += new String( ch, start, length );
				}
				break;

			default:
				String strChars = new String( ch, start, length).trim();
				if( strChars.compareTo("") != 0 )
				{
					throw new SAXException( "Unexpected character data (state "+state
						+") \""+strChars+"\"" );
				}
		}
	}

	public void endElement(String _strNameSpaceURI, String _strLocalName, String _strRawName)
		throws SAXException
	{
		switch(state)
		{
			// Any end tag closes the data element, without its name being compared. The
			// parser-decoded text goes to setProperty, which escapes and trims it, so <A> 1&lt;2
			// </A> is stored as "1&lt;2".
			case STATE_DATA:
				state = STATE_MESSAGE;
				message.setProperty( dataElementName, dataValue );
				break;

			case STATE_MESSAGE:
				state = STATE_END;
				break;

			default:
				throw new SAXException("Unexpected end tag '"+_strRawName+"' (state "+state+")");
		}

		depth--;
	}

	public void endDocument()
		throws SAXException
	{
		if (state != STATE_END) {
			throw new SAXException("Unexpected end of message (state "+state+")");
		}
	}
}
