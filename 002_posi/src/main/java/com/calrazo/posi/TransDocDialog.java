/*
 * Collects a batch number and a transaction number as free text. OK sets m_bOK and closes; Cancel
 * only closes. The caller checks getOK once the dialog is gone and then reads the two getters. The
 * getters return whatever is in the fields even after Cancel, so getOK alone decides whether to
 * use them.
 */
package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the batch number and transaction number of a transaction document.
 */
public class TransDocDialog extends JDialog
{
	/**
	 * Stays false unless OK is clicked, so Cancel and closing the window both read as a cancel.
	 */
	private boolean m_bOK = false;

	JPanel jPanel1 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel jLabel1 = new JLabel();
	JTextField tfBatchNum = new JTextField();
	JLabel jLabel2 = new JLabel();
	JTextField tfTransNum = new JTextField();
	JPanel jPanel2 = new JPanel();
	JButton btnOK = new JButton();
	JButton btnCancel = new JButton();

	public TransDocDialog(Frame _oFrame, String _strTitle, boolean _bModal)
	{
		super(_oFrame, _strTitle, _bModal);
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
		// Two rows of label and field, filled row by row in the order of the add calls below.
		gridLayout1.setRows(2);
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(10);
		jLabel1.setText("Batch number");
		tfBatchNum.setColumns(10);
		jLabel2.setText("Transaction number");
		tfTransNum.setColumns(10);
		btnOK.setText("OK");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_bOK = true;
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
		jPanel1.add(jLabel1, null);
		jPanel1.add(tfBatchNum, null);
		jPanel1.add(jLabel2, null);
		jPanel1.add(tfTransNum, null);
		getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(btnOK, null);
		jPanel2.add(btnCancel, null);
	}

	public boolean getOK()
	{
		return m_bOK;
	}

	public String getBatchNum()
	{
		return tfBatchNum.getText();
	}

	public String getTransNum()
	{
		return tfTransNum.getText();
	}
}
