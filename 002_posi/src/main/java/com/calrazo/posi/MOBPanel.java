package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MOBPanel extends MessagePanel
{
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JButton jButton1 = new JButton();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel1 = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel jLabel4 = new JLabel();
    JTextField tfMOBCode = new JTextField();

    public MOBPanel()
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
	jPanel1.setLayout(gridLayout1);
	gridLayout1.setColumns(2);
	gridLayout1.setHgap(10);
	jPanel3.setLayout(borderLayout2);
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
	jLabel4.setText("MOB code");
	tfMOBCode.setColumns(10);
	tfMOBCode.setHorizontalAlignment(SwingConstants.LEFT);
	this.add(jPanel2, BorderLayout.EAST);
	jPanel2.add(jButton1, null);
	this.add(jPanel3, BorderLayout.WEST);
	jPanel3.add(jPanel1, BorderLayout.NORTH);
	jPanel1.add(jLabel4, null);
	jPanel1.add(tfMOBCode, null);
    }
    
    /**
    * Initialize the panel.
    */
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
    
    /**
    * Sends the request.
    */
    public void sendRequest()
    {
	setClientProperties(true);
	String strMOBCode = tfMOBCode.getText();
	m_oClient.setProperty("TPMOB", strMOBCode);
	sendClientRequest(MsgSendDialog.MSG_MOB);
	m_oEditorPane.setText(getMessageAsHTML());
    }
}
