package com.calrazo.posi;

import com.calrazo.client.TPOS3Client;

import java.util.Properties;

import javax.swing.JEditorPane;

/**
 * One panel of the list in TestPOSFrame, read from the keys Panel<n>.Name and Panel<n>.Class.
 */
class PanelEntry
{
	private String m_strName;
	private String m_strClass;
	private String m_strPrefix;
	MessagePanel m_oPanel;


	//////////////////////////////////////////////////////////////////
	// read entry n from the properties, null when there is none
	//////////////////////////////////////////////////////////////////
	static PanelEntry readPanelEntry(Properties _oProps, int _iNum)
	{
		String strPrefix = "Panel" + _iNum + ".";
		String strClass = _oProps.getProperty(strPrefix + "Class");
		if(strClass == null)
		{
			return null;
		}

		PanelEntry oEntry = new PanelEntry();
		oEntry.m_strPrefix = strPrefix;
		oEntry.m_strClass = strClass;
		oEntry.m_strName = _oProps.getProperty(strPrefix + "Name", strClass);
		return oEntry;
	}


	//////////////////////////////////////////////////////////////////
	// create the panel from its class name and initialize it
	//////////////////////////////////////////////////////////////////
	void init(TPOS3Client _oClient, Properties _oProps, JEditorPane _oEditorPane)
		throws Exception
	{
		m_oPanel = (MessagePanel)Class.forName(m_strClass).getDeclaredConstructor().newInstance();
		m_oPanel.setClient(_oClient);
		m_oPanel.setEditorPane(_oEditorPane);
		m_oPanel.init(_oProps, m_strPrefix);
	}


	public String toString()
	{
		return m_strName;
	}
}
