/*
 * Stand-in for org.apache.xalan.xslt.XSLTInputSource of the old Xalan 1 API, which no package
 * registry serves (Xalan 2 dropped it). As in Xalan 1, an org.xml.sax.InputSource; only the
 * InputStream constructor.
 */
package org.apache.xalan.xslt;

import java.io.InputStream;

import org.xml.sax.InputSource;

public class XSLTInputSource extends InputSource
{
	public XSLTInputSource(InputStream _oStream)
	{
		super(_oStream);
	}
}
