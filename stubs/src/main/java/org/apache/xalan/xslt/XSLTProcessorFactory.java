/*
 * Stand-in for org.apache.xalan.xslt.XSLTProcessorFactory of the old Xalan 1 API, which no
 * package registry serves (Xalan 2 dropped it). Only getProcessor, the call the test terminal
 * makes; the processor hands the work on to the JDK's javax.xml.transform.
 */
package org.apache.xalan.xslt;

import org.xml.sax.SAXException;

public class XSLTProcessorFactory
{
	public static XSLTProcessor getProcessor() throws SAXException
	{
		return new XSLTProcessor();
	}
}
