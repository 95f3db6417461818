/*
 * Shows two check boxes read from MessageDialog.ShowLog and MessageDialog.ShowButton through
 * MessagePanel.readBooleanProp, with true passed as the default for each. On OK both are written
 * back as "1" or "0" into the Properties object the caller passed in and still holds. Nothing is
 * written before OK, so Cancel or closing the window leaves both keys as they were, absent ones
 * included.
 */
package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * System settings: whether the send dialog shows its log and waits for OK. Stored as "1" or "0"
 * on OK; Cancel changes nothing.
 */
public class PosOptionsDialog extends JDialog
{
	private Properties m_oProps;

	JPanel jPanel1 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JCheckBox cbShowLog = new JCheckBox();
	JCheckBox cbShowButton = new JCheckBox();
	JPanel jPanel2 = new JPanel();
	JButton btnOK = new JButton();
	JButton btnCancel = new JButton();

	public PosOptionsDialog(Frame _oFrame, String _strTitle, boolean _bModal, Properties _oProps)
	{
		super(_oFrame, _strTitle, _bModal);
		m_oProps = _oProps;
		try
		{
			jbInit();
			pack();
			setLocationRelativeTo(_oFrame);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception
	{
		jPanel1.setLayout(gridLayout1);
		// Two rows in one column: one check box per row, in the order they are added below.
		gridLayout1.setRows(2);
		gridLayout1.setColumns(1);
		cbShowLog.setText("Show log in the send dialog");
		cbShowLog.setSelected(MessagePanel.readBooleanProp(m_oProps, "MessageDialog.ShowLog", true));
		cbShowButton.setText("Show OK button in the send dialog");
		cbShowButton.setSelected(MessagePanel.readBooleanProp(m_oProps, "MessageDialog.ShowButton", true));
		btnOK.setText("OK");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Both keys are written even when a box was not changed, so after OK both keys are
				// always present.
				m_oProps.setProperty("MessageDialog.ShowLog", cbShowLog.isSelected() ? "1" : "0");
				m_oProps.setProperty("MessageDialog.ShowButton", cbShowButton.isSelected() ? "1" : "0");
				dispose();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(cbShowLog, null);
		jPanel1.add(cbShowButton, null);
		getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(btnOK, null);
		jPanel2.add(btnCancel, null);
	}
}
