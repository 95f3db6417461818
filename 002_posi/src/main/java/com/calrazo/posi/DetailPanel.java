package com.calrazo.posi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

public class DetailPanel extends MessagePanel
{
  BorderLayout borderLayout1 = new BorderLayout();
  JButton jButton1 = new JButton();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel jLabel1 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JComboBox cmbDetailType = new JComboBox();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTable tblProperties = new JTable();
    JButton btnAdd = new JButton();
    JTextField tfDetailHandler = new JTextField();

  public DetailPanel()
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
      jPanel1.setLayout(gridBagLayout1);
      jLabel1.setText("Detail handler");
      jLabel2.setToolTipText("");
      jLabel2.setText("Detail type");
      jScrollPane1.setPreferredSize(new Dimension(100, 404));
      btnAdd.setText("Add");
      btnAdd.addActionListener(new ActionListener()
      {
          public void actionPerformed(ActionEvent e)
          {
              btnAdd_actionPerformed(e);
          }
      });
      tfDetailHandler.addFocusListener(new FocusAdapter()
      {
          public void focusLost(FocusEvent e)
          {
              tfDetailHandler_focusLost(e);
          }
      });
      cmbDetailType.addItemListener(new ItemListener()
      {
          public void itemStateChanged(ItemEvent e)
          {
              cmbDetailType_itemStateChanged(e);
          }
      });
      this.add(jPanel1, BorderLayout.CENTER);
      jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
      jPanel1.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanel1.add(cmbDetailType, new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      jPanel1.add(jScrollPane1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 0), 0, 0));
      jPanel1.add(btnAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanel1.add(jButton1, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanel1.add(tfDetailHandler, new GridBagConstraints(1, 0, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      jScrollPane1.getViewport().add(tblProperties, null);
      tblProperties.setModel(new PropertyTableModel(null));
  }

  public void sendRequest()
  {
      //Prompt for the batch and transaction number
      TransDocDialog oDlg = new TransDocDialog(null, "Transaction document", true);
      oDlg.show();
      if (oDlg.getOK())
      {
            setClientProperties(true);
            m_oClient.setProperty("TPBatchNumber", oDlg.getBatchNum());
            m_oClient.setProperty("TPTransactionNumber", oDlg.getTransNum());
            sendClientRequest(MsgSendDialog.MSG_TRANSDOC);
            m_oEditorPane.setText(getMessageAsHTML());
      }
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

    private String strLastHandler = "";
    void tfDetailHandler_focusLost(FocusEvent e)
    {
	//If the contents of the detail handler text box have changed then
	//update the detail type combo
	if (strLastHandler.compareTo(tfDetailHandler.getText()) == 0)
	{
	    return;
	}
	strLastHandler = tfDetailHandler.getText();
	String[] astrTypes = m_oClient.getDetailDataTypes(tfDetailHandler.getText());
	if (astrTypes == null)
	{
	    cmbDetailType.removeAllItems();
	    tblProperties.setModel(new PropertyTableModel(null));
	}
	else
	{
	    cmbDetailType.removeAllItems();
	    cmbDetailType.addItem("*** Select type ***");
	    for (int n=0; n<astrTypes.length; n++)
	    {
		cmbDetailType.addItem(astrTypes[n]);
	    }
	}
    }

    void cmbDetailType_itemStateChanged(ItemEvent e)
    {
	tblProperties.setModel(new PropertyTableModel(m_oClient.getDetailDataTypeProperties(tfDetailHandler.getText(), (String)cmbDetailType.getSelectedItem())));
    }

    void btnAdd_actionPerformed(ActionEvent e)
    {
        String strHandler = tfDetailHandler.getText();
        String strType = (String)cmbDetailType.getSelectedItem();
        TableModel oModel = tblProperties.getModel();
	m_oClient.startDetailData(strHandler, strType);
        for (int n=0; n<oModel.getRowCount(); n++)
        {
            String strName = (String)oModel.getValueAt(n, 0);
            String strValue = (String)oModel.getValueAt(n, 1);
            m_oClient.setProperty(strName, strValue);
        }
        m_oClient.applyDetailDataType();
    }
}
