package com.calrazo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 *	Communication Utilities (standard IO stream operations)
 */
class CommUtils 
{
	/**
	 *	Read an int from an input stream of bytes,
	 */
	public static int readInt( InputStream _oIS ) throws IOException
	{
        try
        {
            byte[] abytLengthBuffer = new byte[ 4 ];
           	int iBytesRead = 0;
    		while( iBytesRead < 4 )
    		{
    		    iBytesRead = CommUtils.readMore( _oIS, abytLengthBuffer, iBytesRead );
    		}
            return CommUtils.decodeLength( abytLengthBuffer );
        }
        catch( NoMessageException x )
        {
            return -1;
        }
	}
	
	/**
	 *	decode the four byte array as one int
	 */
	public static int	decodeLength( byte[] _abytLengthBuffer )
	{
	    try
	    {
		    int tmpByte = _abytLengthBuffer[0];
		    tmpByte = tmpByte < 0 ? 256 + tmpByte : tmpByte;
		    int iRetVal = (tmpByte & 0xFF) << 24;
		    tmpByte = _abytLengthBuffer[1];
		    tmpByte = tmpByte < 0 ? 256 + tmpByte : tmpByte;
		    iRetVal |= (tmpByte & 0xFF) << 16;
		    tmpByte = _abytLengthBuffer[2];
		    tmpByte = tmpByte < 0 ? 256 + tmpByte : tmpByte;
		    iRetVal |= (tmpByte & 0xFF) << 8;
		    tmpByte = _abytLengthBuffer[3];
		    tmpByte = tmpByte < 0 ? 256 + tmpByte : tmpByte;
		    iRetVal |= tmpByte & 0xFF;
		    return iRetVal;
	    }
	    catch( Exception x )
	    {
		    return -1;
	    }
	}
	
    /**
     * Reads (possibly)more bytes from the stream. Reads at most 16KB.
     *
     * @param _oIS  The stream to read from.
     * @param _abyBuffer  Buffer to store the bytes read. Must be preallocated
     *   with size == total number of bytes that should be read (the entire message size usually).
     * @param _iAlreadyRead  Number of bytes that have been read already. These are the first
     *   bytes in the _abyBuffer.
     *
     * @return int The new total number of bytes read.
     *
     * @exception NoMessageException when there are no bytes to read from the socket.
     * @exception IOException when an IO exception occurrs.
     */
    public static int readMore( InputStream _oIS, byte[] _abyBuffer, int _iAlreadyRead )
        throws NoMessageException, IOException
    {
        int iBlockSize = 16384;
        byte[] abytReadBuffer = null;
        int iToReadNow = _abyBuffer.length - _iAlreadyRead;

        if (iToReadNow > iBlockSize)
            iToReadNow = iBlockSize;

        boolean fUseSameBuffer = false;
        if (iToReadNow == _abyBuffer.length)
        {
            fUseSameBuffer = true;
        }
        if (fUseSameBuffer)
        {
            abytReadBuffer = _abyBuffer;
        }
        else
        {
            abytReadBuffer = new byte[iToReadNow];
        }

        // make a block read

        int iReadNow = 0;
        try
        {
            iReadNow = _oIS.read(abytReadBuffer);
        }
        catch( InterruptedIOException x )
        {
            return _iAlreadyRead;
        }
        catch (Exception e)
        {
            throw new NoMessageException(e.getMessage());
        }
        if ( iReadNow < 0)
            throw new NoMessageException("Nothing more to read from socket");

        if (iReadNow == 0)
            return _iAlreadyRead;

        // copy the data to the target buffer
        if (fUseSameBuffer)
            return iReadNow;

        System.arraycopy(abytReadBuffer, 0, _abyBuffer, _iAlreadyRead, iReadNow);
        return _iAlreadyRead + iReadNow;
    }
	
	/**
	 *	Read block of length as indicated by first 4 bytes
	 */
	public static byte[] readBlockFromStream( InputStream _oIS, LogTarget _oLogTarget, long _lWhenToQuit )
	    throws NoMessageException, IOException
	{
		byte[] abytLengthBuffer = new byte[ 4 ];
		int iBytesRead = 0;
		boolean fFirst = true;
		_oLogTarget.logTrace( "Reading Length block", _oIS );
		while( iBytesRead < 4 && _lWhenToQuit > System.currentTimeMillis() )
		{
			if( !fFirst )
			    _oLogTarget.logTrace( 
			        "Reading bytes " + iBytesRead + " - 4", _oIS );
			if( _lWhenToQuit < System.currentTimeMillis() )
				throw new NoMessageException( "Time-out" );
			iBytesRead = CommUtils.readMore( _oIS, abytLengthBuffer, iBytesRead );
			_oLogTarget.logTrace( "Total read: " + iBytesRead, _oIS );
			fFirst = false;
		}
		if( _lWhenToQuit < System.currentTimeMillis() )
			throw new NoMessageException( "Time-out waiting for block length" );

		int iMsgLen = CommUtils.decodeLength( abytLengthBuffer );
		if( iMsgLen <= 0 )
			return null;

		_oLogTarget.logTrace( "Message length: " + iMsgLen, _oIS );
		byte[] abytMsgBuffer = new byte[ iMsgLen ];
		iBytesRead = 0;
		while( iBytesRead < iMsgLen && _lWhenToQuit > System.currentTimeMillis() )
		{
			if( _lWhenToQuit < System.currentTimeMillis() )
				throw new NoMessageException( "Time-out" );
			iBytesRead = CommUtils.readMore( _oIS, abytMsgBuffer, iBytesRead );
		}
		if( _lWhenToQuit < System.currentTimeMillis() )
			throw new NoMessageException( "Time-out waiting for block length" );

		return abytMsgBuffer;
	}

	/**
	 *	Read block of length as indicated by the input
	 */
	public static byte[] readBlock( InputStream _oIS, int _iLength )
	    throws NoMessageException, IOException
	{
		byte[] abytMsgBuffer = new byte[ _iLength ];
		int iBytesRead = 0;
		while( iBytesRead < _iLength )
			iBytesRead = CommUtils.readMore( _oIS, abytMsgBuffer, iBytesRead );

		return abytMsgBuffer;
	}
	
	/**
	 *	Write entire contents of the given array
	 */
	public static void writeBlock( OutputStream _oOS, byte[] _abytBuffer, int _iOffset, int _iLength )
        throws IOException
    {
	    writeBlock( _oOS, _abytBuffer, _iOffset, _iLength, 16384 );
    }

    /**
     *  Write entire contents of the given array
     */
	public static void writeBlock( OutputStream _oOS, byte[] _abytBuffer )
        throws IOException
	{
        writeBlock( _oOS, _abytBuffer, 0, _abytBuffer.length, 16384 );
	}
	
	/**
	 *	Write entire contents of the given array
	 */
	public static void writeBlock( OutputStream _oOS, byte[] _abytBuffer, int _iOffset, int _iLength, int _iBlockSize )
        throws IOException
    {
    	int iBytesWritten = 0;
    	while( iBytesWritten < _iLength )
    	{
    		int iBytesToWrite = _iLength - iBytesWritten;
            iBytesToWrite = ( iBytesToWrite > _iBlockSize ) ? _iBlockSize : iBytesToWrite;
    		byte[] abytWriteBuffer = new byte[ iBytesToWrite ];
    		System.arraycopy( _abytBuffer, _iOffset + iBytesWritten, abytWriteBuffer, 0, iBytesToWrite );
    		_oOS.write( abytWriteBuffer );
    		iBytesWritten += iBytesToWrite;
    	}
    }
	
	/**
	 *	Write the int value to the output stream
	 */
	public static void writeInt( OutputStream _oOS, int _iValue )
        throws IOException
    {
        byte[] abytBuffer = new byte[ 4 ];
		int tmpByte = _iValue >> 24;
		tmpByte = tmpByte & 0xFF;
		abytBuffer[0] = (byte)tmpByte;
		tmpByte = _iValue >> 16;
		tmpByte = tmpByte & 0xFF;
		abytBuffer[1] = (byte)tmpByte;
		tmpByte = _iValue >> 8;
		tmpByte = tmpByte & 0xFF;
		abytBuffer[2] = (byte)tmpByte;
		tmpByte = _iValue & 0xFF;
		abytBuffer[3] = (byte)tmpByte;
		_oOS.write( abytBuffer );
    }
}
