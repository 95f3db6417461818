/*
 * Edits six terminal settings held in the Properties object the caller passes in. The constructor
 * fills the fields from the Terminal.* keys, using empty text and IP set 1 when a key is absent,
 * and the OK handler writes every field back under the same keys before closing. The password is
 * shown decrypted through ClientUtils and stored encrypted again. Cancel only disposes, so the
 * properties stay exactly as they were. No value is returned: the caller sees the result by
 * reading the same Properties object after the dialog closes.
 */
package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Terminal settings: merchant, location, POS and user ids, the password and the IP set. OK
 * stores them in the properties (the password encrypted); Cancel changes nothing.
 */
public class POSInfoDialog extends JDialog
{
	/**
	 * This is the caller's own Properties object, not a copy, so OK changes it directly.
	 */
	private Properties m_oProps;

	JPanel jPanel1 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel jLabel1 = new JLabel();
	JTextField tfMerchantID = new JTextField();
	JLabel jLabel2 = new JLabel();
	JTextField tfLocationID = new JTextField();
	JLabel jLabel3 = new JLabel();
	JTextField tfPOSID = new JTextField();
	JLabel jLabel4 = new JLabel();
	JTextField tfUserID = new JTextField();
	JLabel jLabel5 = new JLabel();
	JPasswordField pfPassword = new JPasswordField();
	JLabel jLabel6 = new JLabel();
	/**
	 * The items are strings, so a stored IPSet only matches one when it is exactly "1", "2" or
	 * "3".
	 */
	JComboBox cmbIPSet = new JComboBox(new String[] {"1", "2", "3"});
	JPanel jPanel2 = new JPanel();
	JButton btnOK = new JButton();
	JButton btnCancel = new JButton();

	/**
	 * If jbInit throws, the error is only printed; the dialog is then left partly built and
	 * unsized.
	 */
	public POSInfoDialog(Frame _oFrame, String _strTitle, boolean _bModal, Properties _oProps)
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
		// Six rows of label and field. The add calls below fill the grid row by row, so a new
		// setting needs one more row and its two add calls at the right place.
		gridLayout1.setRows(6);
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(10);
		jLabel1.setText("Merchant ID");
		jLabel2.setText("Location ID");
		jLabel3.setText("POS ID");
		jLabel4.setText("User ID");
		jLabel5.setText("Password");
		jLabel6.setText("IP set");
		tfMerchantID.setColumns(12);
		tfMerchantID.setText(m_oProps.getProperty("Terminal.MerchantID", ""));
		tfLocationID.setText(m_oProps.getProperty("Terminal.LocationID", ""));
		tfPOSID.setText(m_oProps.getProperty("Terminal.POSID", ""));
		tfUserID.setText(m_oProps.getProperty("Terminal.UserID", ""));
		pfPassword.setText(ClientUtils.decryptPassword(m_oProps.getProperty("Terminal.Password", "")));
		// A stored value that is not among the items leaves the first item, "1", selected, because
		// an uneditable JComboBox ignores a selection that is not in its list.
		cmbIPSet.setSelectedItem(m_oProps.getProperty("Terminal.IPSet", "1"));
		btnOK.setText("OK");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				btnOK_actionPerformed(e);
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
		jPanel1.add(tfMerchantID, null);
		jPanel1.add(jLabel2, null);
		jPanel1.add(tfLocationID, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(tfPOSID, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(tfUserID, null);
		jPanel1.add(jLabel5, null);
		jPanel1.add(pfPassword, null);
		jPanel1.add(jLabel6, null);
		jPanel1.add(cmbIPSet, null);
		getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(btnOK, null);
		jPanel2.add(btnCancel, null);
	}

	void btnOK_actionPerformed(ActionEvent _oEvent)
	{
		// Every key is written, unchanged ones too, so an empty field stores an empty string
		// rather than removing the key.
		m_oProps.setProperty("Terminal.MerchantID", tfMerchantID.getText());
		m_oProps.setProperty("Terminal.LocationID", tfLocationID.getText());
		m_oProps.setProperty("Terminal.POSID", tfPOSID.getText());
		m_oProps.setProperty("Terminal.UserID", tfUserID.getText());
		// getPassword returns a char array; the clear text exists as a String only for the call to
		// encryptPassword.
		m_oProps.setProperty("Terminal.Password", ClientUtils.encryptPassword(new String(pfPassword.getPassword())));
		m_oProps.setProperty("Terminal.IPSet", (String)cmbIPSet.getSelectedItem());
		dispose();
	}
}
