/*
 * Stand-in for org.apache.xalan.xslt.XSLTResultTarget of the old Xalan 1 API, which no package
 * registry serves (Xalan 2 dropped it). Only the OutputStream constructor and the stream that
 * XSLTProcessor writes to.
 */
package org.apache.xalan.xslt;

import java.io.OutputStream;

public class XSLTResultTarget
{
	private OutputStream m_oStream;

	public XSLTResultTarget(OutputStream _oStream)
	{
		m_oStream = _oStream;
	}

	public OutputStream getByteStream()
	{
		return m_oStream;
	}
}
