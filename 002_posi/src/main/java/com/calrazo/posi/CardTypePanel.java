package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CardTypePanel extends MessagePanel
{
    private String strPan;
    private String strTrack2;

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JButton jButton1 = new JButton();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel jLabel1 = new JLabel();
    JTextField tfPAN = new JTextField();
    JLabel jLabel2 = new JLabel();
    JTextField tfTrack2 = new JTextField();

    public CardTypePanel()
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
	jPanel2.setLayout(borderLayout2);
	jPanel1.setLayout(gridBagLayout1);
	jLabel1.setText("Card number");
	tfPAN.setColumns(14);
	jLabel2.setText("Track 2");
	tfTrack2.setColumns(22);
	this.add(jPanel2, BorderLayout.EAST);
	jPanel2.add(jButton1, BorderLayout.NORTH);
	this.add(jPanel1, BorderLayout.WEST);
	jPanel1.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.9, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
	jPanel1.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.05, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	jPanel1.add(tfPAN, new GridBagConstraints(1, 1, 1, 2, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(-2, 0, 0, 0), 0, 0));
	jPanel1.add(tfTrack2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    public void sendRequest()
    {
	setClientProperties(true);
	m_oClient.setProperty("TPPan", tfPAN.getText());
	m_oClient.setProperty("TPTrack2", tfTrack2.getText());
	sendClientRequest(MsgSendDialog.MSG_CARDTYPE);
	m_oEditorPane.setText(getMessageAsHTML());
    }
    
    public void init(Properties _oProps, String _strPrefix)
    {
	super.init(_oProps, _strPrefix);
	m_oProps = _oProps;
	strPan = m_oProps.getProperty("CardType.PAN", "");
	strTrack2 = m_oProps.getProperty("CardType.Track2", "");
    }

    public void savePanelData()
    {
	strPan = tfPAN.getText();
	strTrack2 = tfTrack2.getText();
	m_oProps.setProperty("CardType.PAN", strPan);
	m_oProps.setProperty("CardType.Track2", strTrack2);
	super.savePanelData();
    }
    
    public void loadPanelData()
    {
	super.loadPanelData();
	strPan = m_oProps.getProperty("CardType.PAN", "");
	strTrack2 = m_oProps.getProperty("CardType.Track2", "");
	tfPAN.setText(strPan);
	tfTrack2.setText(strTrack2);
    }
}
