package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CACertPanel extends MessagePanel
{
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JButton jButton1 = new JButton();
    JPanel jPanel3 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();

    public CACertPanel()
    {
	try
	{
	    jbInit();
	}
	catch(Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    void jbInit() throws Exception
    {
	this.setLayout(borderLayout1);
	jButton1.setText("Send");
	jButton1.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		sendRequest();
	    }
	});
	jPanel3.setLayout(borderLayout2);
	this.add(jPanel2, BorderLayout.EAST);
	jPanel2.add(jButton1, null);
	this.add(jPanel3, BorderLayout.WEST);
    }
    
    public void init(Properties _oProps, String _strPrefix)
    {
	super.init(_oProps, _strPrefix);
    }

    public void savePanelData()
    {
	super.savePanelData();
    }
    
    public void loadPanelData()
    {
	super.loadPanelData();
    }

    public void sendRequest()
    {
	setClientProperties(false);
	sendClientRequest(MsgSendDialog.MSG_CAREQ);

	try
	{
	    //Display the CA certificate details and ask for confirmation
	    String strTotalResponse = m_oClient.getProperty("TPTotalResponseCode");
	    if (strTotalResponse.equalsIgnoreCase("0"))
	    {
		String strCAName = m_oClient.getProperty("TPCAName");
		String strCAFinger = m_oClient.getProperty("TPCAFingerprint");
		String strInfo = "CA Certificate info:\n" + strCAName + "\n\nFingerprint:\n" + strCAFinger + "\nIs this the correct CA Certificate ?";
		int iResp = JOptionPane.showConfirmDialog(this, strInfo, "Confirm CA Certificate", JOptionPane.YES_NO_OPTION);
		if (iResp == JOptionPane.YES_OPTION)
		{
		    m_oClient.confirmCACertificate();
		}
	    }
	}
	catch (Exception ex)
	{
	    String strError = "Error sending CA Certificate.\n" + TestPOSFrame.getStackTrace(ex);
	    m_oEditorPane.setText(strError);
	    return;
	}
	
	m_oEditorPane.setText(getMessageAsHTML());
    }
    
}
