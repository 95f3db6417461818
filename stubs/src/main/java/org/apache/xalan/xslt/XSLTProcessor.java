/*
 * Stand-in for org.apache.xalan.xslt.XSLTProcessor of the old Xalan 1 API, which no package
 * registry serves (Xalan 2 dropped it). Only process(xml, xsl, result), handed on to the JDK's
 * javax.xml.transform; a failure comes back as org.xml.sax.SAXException, as in Xalan 1.
 */
package org.apache.xalan.xslt;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class XSLTProcessor
{
	public void process(XSLTInputSource _oXML, XSLTInputSource _oXSL, XSLTResultTarget _oResult)
		throws SAXException
	{
		try
		{
			Transformer oTransformer = TransformerFactory.newInstance().newTransformer(
				new StreamSource(_oXSL.getByteStream()));
			oTransformer.transform(new StreamSource(_oXML.getByteStream()),
				new StreamResult(_oResult.getByteStream()));
		}
		catch(TransformerException e)
		{
			throw new SAXException(e);
		}
	}
}
