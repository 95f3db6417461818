/*
 * Parses one XML message envelope with SAX. The root SERVICE element's app attribute picks an
 * application handler, and the MESSAGE element, with everything inside it, is forwarded to that
 * handler. A state value plus the element depth check the envelope, and any unexpected tag, or
 * non-whitespace text outside MESSAGE, fails the parse with a SAXException. The static helpers
 * build a Xerces reader with external entities and external DTD loading switched off, then parse
 * either a block read from a stream or a byte buffer. They return the message the application
 * handler collected, and the stream variant then reads the message's attachments from the same
 * stream.
 */
package com.calrazo.client;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class ClientServiceHandler extends DefaultHandler
{

	/* The default XML tag names for header elements */
	public static final String TAG_SERVICE = "SERVICE";
	public static final String TAG_MESSAGE = "MESSAGE";
	public static final String TAG_ATT_SERVICE_APP = "app";

	public static final String TAG_ENCRCONTKEY = "ENCRYPTEDCONTENTKEY";
	public static final String TAG_ATT_ENCRCONTKEY_ORIGINATORID = "originator_id";
	public static final String TAG_ATT_ENCRCONTKEY_CONTENTKEYID = "content_key_id";
	public static final String TAG_ATT_ENCRCONTKEY_PUBLICKEYID = "public_key_id";
	public static final String TAG_ATT_ENCRYPTED = "encrypted";


	/**
	 * The state moves from START to SERVICE on the root tag, between SERVICE and MESSAGE around
	 * the MESSAGE element, and from SERVICE to END on the root end tag. endDocument accepts only
	 * END.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_SERVICE = 1;
	private static final int STATE_UNUSED_2 = 2;
	private static final int STATE_MESSAGE = 3;
	private static final int STATE_END = 4;
	private int state;
	/**
	 * Nesting level of the element being handled: 1 for SERVICE, 2 for MESSAGE. It is raised on
	 * each start tag and lowered after each end tag.
	 */
	private int depth;

	private String applicationName;

	/** The handler for an application */
	private DefaultHandler appHandler;

	protected LogTarget m_oLogTarget;


	public ClientServiceHandler( LogTarget _oLogTarget )
	{
		m_oLogTarget = _oLogTarget;
	}

	/**
	 * Selects the application handler named by the service element's attributes.
	 */
	private void selectApplicationHandler( Attributes _oAtts )
		throws SAXException
	{
		// The app attribute is compared ignoring case, so "TPOS3" also selects ClientTPOS3Handler.
		// A missing attribute or any other name aborts the parse.
		applicationName = _oAtts.getValue(TAG_ATT_SERVICE_APP);
		if( applicationName == null )
		{
			throw new SAXException("Application not specified");
		}

		if( applicationName.equalsIgnoreCase( ClientTPOS3Handler.TAG_APP ) )
		{
			appHandler = new ClientTPOS3Handler();
			return;
		}

		throw new SAXException( "Application \""+applicationName+"\" not supported" );
	}

	public void startDocument()
		throws SAXException
	{
		state = STATE_START;
		depth = 0;
		appHandler = null;
	}

	public void startElement(String _strNameSpaceURI, String _strLocalName, String _strRawName, Attributes _oAtts )
		throws SAXException
	{
		depth++;
		switch(state) {
			case STATE_START:
				// The application handler's startDocument is issued here because the handler
				// exists only once the SERVICE attributes have been read.
				if (depth == 1 && _strRawName.equalsIgnoreCase(TAG_SERVICE) )
				{
					state = STATE_SERVICE;
					// The application name is taken from the
					// attributes of the service element:
					selectApplicationHandler( _oAtts );

					// pass on to application handler:
					appHandler.startDocument();
				}
				else
					throw new SAXException("Document with root element \""+_strRawName+"\" not supported");
				break;

			case STATE_SERVICE:
				// A child other than MESSAGE is passed over here, but its end tag then arrives in
				// the service state at depth 2, and endElement rejects it.
				if (depth == 2 && _strRawName.equalsIgnoreCase(TAG_MESSAGE))
				{
					state = STATE_MESSAGE;

					// pass on to application handler:
					appHandler.startElement( _strNameSpaceURI, _strLocalName, _strRawName, _oAtts );
				}
				break;

			case STATE_MESSAGE:

				if (appHandler == null) {
					throw new SAXException("Application handler not set (state "+state+", start tag \""+_strRawName+"\")" );
				}

				// pass on to application handler:
				appHandler.startElement( _strNameSpaceURI, _strLocalName, _strRawName, _oAtts );

				break;

			default:
				throw new SAXException("Invalid state ("+state+") start tag \""+_strRawName+"\"" );
		}
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		switch(state)
		{
			case STATE_MESSAGE:

				appHandler.characters( ch, start, length );
				break;

			default:
				String strChars = new String( ch, start, length).trim();
				if( strChars.compareTo("") != 0 )
				{
					throw new SAXException( "Unexpected characters (state "+state+"): \""+strChars+"\"" );
				}
				break;
		}
	}

	public void endElement(String _strNameSpaceURI, String _strLocalName, String _strRawName)
		throws SAXException
	{
		switch(state)
		{
			case STATE_SERVICE:
				if (depth == 1 && _strRawName.equalsIgnoreCase(TAG_SERVICE) )
				{
					state = STATE_END;
					appHandler.endDocument();
				}
				else
				{
					throw new SAXException("Unexpected end tag (state "+state+"): \""+_strRawName+"\"");
				}
				break;

			case STATE_MESSAGE:

				// The MESSAGE end tag is forwarded as well, after returning to the service state.
				// A second MESSAGE would be forwarded to ClientTPOS3Handler, which rejects it
				// because its own state has already reached its end.
				if (depth == 2 && _strRawName.equalsIgnoreCase(TAG_MESSAGE) )
				{
					state = STATE_SERVICE;
				}
				appHandler.endElement( _strNameSpaceURI, _strLocalName, _strRawName );
				break;

			default:
				throw new SAXException("Unexpected end tag '"+_strRawName+"' (state "+state+")");
		}
		depth--;
	}

	public void endDocument()
		throws SAXException
	{
		if( state != STATE_END)
		{
			throw new SAXException("Unexpected end of document (state "+state+")");
		}
		return;
	}

	public ClientTPOS3Message getTPOS3Message()
	{
		if (appHandler instanceof ClientTPOS3Handler)
			return ( (ClientTPOS3Handler)appHandler ).getMessage();
		else return null;
	}


	/**
	 * Utility routine that creates a new parser
	 */
	public static XMLReader getXMLReader()
		throws SAXException
	{
		XMLReader oXMLReader;

		// Naming the Xerces class makes createXMLReader throw a SAXException if that class cannot
		// be loaded. setFeature likewise throws for a feature the reader does not recognize.
		String strParserClass = "org.apache.xerces.parsers.SAXParser";

		oXMLReader = XMLReaderFactory.createXMLReader( strParserClass );

		// do not resolve external entities or DTDs
		oXMLReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		oXMLReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		oXMLReader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

		return( oXMLReader );
	}

	/**
	 * Parser creation failures are printed, logged against the stream and turned into an
	 * InvalidMessageException, so callers get the same exception type as for parse errors.
	 */
	public static ClientTPOS3Message getMessageFromXMLStream(
		InputStream _oIS, LogTarget _oLogTarget, int _iTimeout
	)
		throws InvalidMessageException, NoMessageException
	{

		XMLReader oXMLReader = null;

		try {
			 oXMLReader = getXMLReader();
		}
		catch(Exception e){
			e.printStackTrace();
			_oLogTarget.logBadError("Can not instanciate XML Parser",_oIS);
			_oLogTarget.logBadError(e,_oIS);
		}

		if( oXMLReader == null )
		{
			throw new InvalidMessageException( "Error instanciating XML Parser" );
		}

		return (getMessageFromXMLStream( _oIS, _oLogTarget, _iTimeout, oXMLReader ));
	}


	public static ClientTPOS3Message getMessageFromXMLStream(
		InputStream _oIS, LogTarget _oLogTarget, int _iTimeout,
		XMLReader _oXMLReader
	)
		throws InvalidMessageException, NoMessageException
	{

		long lStartTime = System.currentTimeMillis();
		// The millisecond timeout becomes an absolute deadline for the block reader; for example,
		// 5000 sets it five seconds after this call.
		long lWhenToQuit = lStartTime + _iTimeout;

		byte[] abytMsg = null;
		try {
			_oLogTarget.logTrace("Reading block...",_oIS);
			abytMsg = CommUtils.readBlockFromStream( _oIS, _oLogTarget, lWhenToQuit );
			// A null block is signalled as NoMessageException, which is not an IOException and so
			// passes the catch below. A read error, by contrast, is logged and makes this method
			// return null.
			if( abytMsg == null ) {
				throw new NoMessageException("No more messages from stream");
			}
		} catch(java.io.IOException e) {
			_oLogTarget.logBadError("Error reading message from stream",_oIS);
			_oLogTarget.logBadError(e,_oIS);
			return null;
		}
		_oLogTarget.logGeneralComInfo("Message read",_oIS);
		_oLogTarget.logGeneralComInfo("Length of read message: "+ abytMsg.length,_oIS);
		java.io.ByteArrayInputStream oBIS =
			new java.io.ByteArrayInputStream( abytMsg );


		ClientServiceHandler oServiceHandler = new ClientServiceHandler( _oLogTarget );

		try {
			_oXMLReader.setContentHandler( oServiceHandler );

			_oLogTarget.logGeneralComInfo("Starting parsing...",_oIS);
			// Only the block just read is parsed. The attachments are read afterwards from the
			// original stream, so they must follow the XML block there.
			_oXMLReader.parse( new InputSource( oBIS ) );
			_oLogTarget.logGeneralComInfo("Parsing complete",_oIS);

			ClientTPOS3Message oMessage = oServiceHandler.getTPOS3Message();
			oMessage.readAttachments( _oIS );

			_oLogTarget.logTrace(
				"XML Attachments ("+oMessage.getNumAttachments()+") read",_oIS);

			oServiceHandler = null;
			return oMessage;
		}
		catch(Exception ex)
		{
			_oLogTarget.logBadError("Error reading message from stream",oServiceHandler);
			_oLogTarget.logBadError(ex,oServiceHandler);
			oServiceHandler = null;
			throw new InvalidMessageException(ex.getMessage());
		}
	}


	public static ClientTPOS3Message getMessageFromBuffer(
		byte[] _abytBuffer, LogTarget _oLogTarget
	)
		throws Exception
	{

		XMLReader oXMLReader = null;

		try {
			 oXMLReader = getXMLReader();
		}
		catch(Exception e){
			throw new Exception("Can not instanciate XML Parser");
		}

		if( oXMLReader == null )
		{
			throw new Exception( "Error instanciating XML Parser" );
		}

		return (getMessageFromBuffer( _abytBuffer, oXMLReader, _oLogTarget ));
	}


	/**
	 * Parses the bytes without reading attachments or logging, and rethrows any failure as a plain
	 * Exception with only the original message. The content handler is set again on each call, so
	 * one reader can serve successive calls.
	 */
	public static ClientTPOS3Message getMessageFromBuffer(
		byte[] _abytBuffer, XMLReader _oXMLReader, LogTarget _oLogTarget
	)
		throws Exception
	{
		java.io.ByteArrayInputStream oBIS =
			new java.io.ByteArrayInputStream( _abytBuffer );


		ClientServiceHandler oServiceHandler = new ClientServiceHandler( _oLogTarget );

		try {
			_oXMLReader.setContentHandler( oServiceHandler );

			_oXMLReader.parse( new InputSource( oBIS ) );

			ClientTPOS3Message oMessage = oServiceHandler.getTPOS3Message();
			oServiceHandler = null;
			return oMessage;
		}
		catch(Exception ex)
		{
			oServiceHandler = null;
			throw new Exception(ex.getMessage());
		}
	}
}
