/*
 * Shows a fixed title line and the two version strings passed to the constructor in a three-row
 * grid, with one OK button that closes the dialog. The strings are stored in fields before jbInit
 * runs, because the labels read them from there. A null version string is shown as the text "null"
 * by string concatenation.
 */
package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * About box: the version of the test POS and of the TPOS3 client.
 */
public class TestPOSFrame_AboutBox extends JDialog implements ActionListener
{
	JPanel panel1 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel label1 = new JLabel();
	JLabel label2 = new JLabel();
	JLabel label3 = new JLabel();
	JPanel panel2 = new JPanel();
	JButton button1 = new JButton();
	String m_strPOSVersion;
	String m_strClientVersion;

	public TestPOSFrame_AboutBox(Frame _oParent, String _strPOSVersion, String _strClientVersion)
	{
		// JDialog(Frame) creates a modeless dialog with no title; jbInit sets the title to About.
		super(_oParent);
		m_strPOSVersion = _strPOSVersion;
		m_strClientVersion = _strClientVersion;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// pack runs outside the try, so the dialog is still sized even if building it failed part
		// way.
		pack();
	}

	private void jbInit() throws Exception
	{
		this.setTitle("About");
		setResizable(false);
		panel1.setLayout(gridLayout1);
		panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		gridLayout1.setRows(3);
		gridLayout1.setColumns(1);
		label1.setText("Test / Development POS terminal");
		label2.setText("POS version " + m_strPOSVersion);
		label3.setText("TPOS3 client version " + m_strClientVersion);
		button1.setText("OK");
		button1.addActionListener(this);
		this.getContentPane().add(panel1, BorderLayout.CENTER);
		panel1.add(label1, null);
		panel1.add(label2, null);
		panel1.add(label3, null);
		this.getContentPane().add(panel2, BorderLayout.SOUTH);
		panel2.add(button1, null);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The dialog is its own listener; only a click on button1 closes it.
		if(e.getSource() == button1)
		{
			dispose();
		}
	}
}
