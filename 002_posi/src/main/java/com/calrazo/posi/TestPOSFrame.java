/*
 * Runs a Swing test terminal window. It loads its settings from a properties file, builds a client
 * from the client file named there, and shows a list of message panels that are also described in
 * those properties. When the properties flag a first run, it rewrites the paths in both its own
 * settings file and the client file so they point under the directory of the settings file.
 * Choosing a list entry swaps that panel into the right side of the upper split pane, saving the
 * old panel's data and loading the new one's. All menu items and toolbar buttons go through one
 * listener that dispatches on the action command string. Settings are written back and the process
 * exits when the window closes or Exit is chosen, with a separate exit code for each startup or
 * save failure.
 */
package com.calrazo.posi;

import com.calrazo.client.TPOS3Client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Its state is shared across the methods: init must fill properties and tposClient before
 * initComponents runs, because the info text and the panel setup both read them.
 */
public class TestPOSFrame extends JFrame
{
	/**
	 * Passed to the About box together with the client's own version string.
	 */
	public static final String VERSION = "0.905a 02.03.01";


	/**
	 * Loaded by loadProperties and handed to every panel and settings dialog, which read and
	 * change it; saveProperties writes whatever they left in it.
	 */
	private Properties properties;

	/**
	 * Where saveProperties writes; it is set only by loadProperties, so saving before a load has
	 * no target.
	 */
	private String propertiesPath;
	/**
	 * Created once in init and shared with every panel; the About handler also asks it for its
	 * version.
	 */
	private TPOS3Client tposClient;
	/**
	 * PanelEntry objects in the order they were read from the properties; the list shows this same
	 * Vector, so a list index is also an index here.
	 */
	private Vector panelEntries = new Vector();
	JPanel contentPane;
	JMenuBar jMenuBar = new JMenuBar();
	JMenu jMenuOps = new JMenu();
	JMenuItem jMenuOpsExit = new JMenuItem();
	JMenu jMenuHelp = new JMenu();
	JMenuItem jMenuHelpAbout = new JMenuItem();
	JToolBar jToolBar = new JToolBar();
	JButton jBtnCA = new JButton();
	JButton jBtnKey = new JButton();
	JButton jBtnTrace = new JButton();
	ImageIcon image1;
	ImageIcon image2;
	ImageIcon image3;
	ImageIcon image4;
	JLabel statusBar = new JLabel();
	BorderLayout borderLayout1 = new BorderLayout();
	Component component1;
	JButton jBtnAbout = new JButton();
	JMenu jMenuOpsSSL = new JMenu();
	JMenuItem jMenuOpsSSLCA = new JMenuItem();
	JMenuItem jMenuOpsSSLKey = new JMenuItem();
	JMenuItem jMenuOpsTrace = new JMenuItem();
	/**
	 * The single listener attached to every menu item and button; it forwards to jMainActionLoop,
	 * which picks the action by command string.
	 */
	ActionListener m_oMainActList;
	JSplitPane jSplitPane1 = new JSplitPane();
	/**
	 * Its right side holds the MessagePanel now on screen; several handlers test that component to
	 * find the current panel.
	 */
	JSplitPane jSplitPane2 = new JSplitPane();
	JScrollPane jScrollPane1 = new JScrollPane();
	JEditorPane jEditorPane1 = new JEditorPane();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	/**
	 * Selecting an entry fires onListSelectionChange, which swaps the matching panel into
	 * jSplitPane2.
	 */
	JList jLstOps = new JList();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	/**
	 * Read-only text showing getPOSInfoString, refreshed after the terminal settings dialog
	 * closes.
	 */
	JTextArea jtPOSInfo = new JTextArea();
	JPanel jPanel4 = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	JButton btnSetPOSInfo = new JButton();
	JMenu jMenSettings = new JMenu();
	JMenuItem jMenTermSettings = new JMenuItem();
	JMenuItem jMenSysSettings = new JMenuItem();


	//////////////////////////////////////////////////////////////////
	// Construct the frame
	//////////////////////////////////////////////////////////////////
	public TestPOSFrame(String _strFileName)
	{
		// Runs first because initComponents and the panel setup below read the properties and the
		// client it creates; on failure it exits the process.
		init(_strFileName);

		// Needed so processWindowEvent receives the closing event that triggers saveAndExit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			initComponents();

			// add all the panels
			int iIndex = 1;
			PanelEntry oPanelEntry = null;
			// Panels are numbered from 1 with no gaps: reading stops at the first index for which
			// readPanelEntry returns null, so entries 1, 2 and 4 load only the first two.
			while(true)
			{
				try
				{
					oPanelEntry = PanelEntry.readPanelEntry(properties, iIndex);
					if(oPanelEntry == null)
					{
						break;
					}
					oPanelEntry.init(tposClient, properties, jEditorPane1);
					panelEntries.add(oPanelEntry);
				}
				catch(Exception e)
				{
					String strMessage = "Error reading panel " + iIndex + ".\n\n" + getStackTrace(e);
					JOptionPane.showMessageDialog(this, strMessage, "Error reading panels", JOptionPane.ERROR_MESSAGE);
					// Any failure on a single panel ends the program with code 3, so no half-built
					// panel list is ever shown.
					System.exit(3);
				}
				iIndex ++;
			}

			// show the list of panels and their names and the first (default) panel
			if(panelEntries.size() == 0)
			{
				JOptionPane.showMessageDialog(this, "No panels to display", "Error reading panels", JOptionPane.ERROR_MESSAGE);
				// Exit code 4 means the properties describe no panels at all.
				System.exit(4);
			}
			else
			{
				jLstOps.setListData(panelEntries);
				// When this selection fires the listener, the right side does not yet hold a
				// MessagePanel, so the listener does nothing; the first panel is therefore loaded
				// and placed by hand on the next lines.
				jLstOps.setSelectedIndex(0);
				((PanelEntry)panelEntries.get(0)).m_oPanel.loadPanelData();

				jSplitPane2.add(((PanelEntry)panelEntries.get(0)).m_oPanel, "right");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	//////////////////////////////////////////////////////////////////
	// initialize the POS and all components
	//////////////////////////////////////////////////////////////////
	protected void init(String _strFileName)
	{
		// Tells the error handler which step failed: reading the settings file or building the
		// client.
		boolean bPropertiesLoaded = false;

		// load the properties of the POS system
		try
		{
			// On a flagged first run, this may also rewrite the client file before the client
			// below reads it.
			loadProperties(_strFileName);
			bPropertiesLoaded = true;

			// create the client
			// Connection details
			String strClientFile = properties.getProperty("ClientProperties", "*UNSPECIFIED*");

			// create the client from its property file
			tposClient = new TPOS3Client(strClientFile);
		}
		catch(Exception e)
		{
			String strText;
			if(bPropertiesLoaded)
			{
				strText = "Could not initialize TPOS3 client.";
			}
			else
			{
				strText = "Could not read property file \"" + _strFileName + "\".";
			}
			strText += "\n\n" + getStackTrace(e);
			JOptionPane.showMessageDialog(null,
						strText,
						"Error starting POS",
						JOptionPane.ERROR_MESSAGE);
			// Exit code 2 covers both an unreadable settings file and a client that could not be
			// built.
			System.exit(2);
		}
	}


	//////////////////////////////////////////////////////////////////////////
	// load the properties from a property file
	//////////////////////////////////////////////////////////////////////////
	public void loadProperties(String _strFileName)
		throws IOException
	{
		// Stored before loading so that saveProperties, which may run during the first-run rewrite
		// below, has its target.
		propertiesPath = _strFileName;

		// load the properties
		properties = new Properties();
		FileInputStream oFIS = new FileInputStream(_strFileName);
		properties.load(oFIS);
		oFIS.close();

		// create the default properties if needed
		String strInitialRun = properties.getProperty("InitialRun", "False");
		// Any case of "true" counts; a missing key falls back to "False", so the rewrite is
		// skipped.
		boolean bInitialRun = strInitialRun.equalsIgnoreCase("True");
		if(bInitialRun)
		{
			// Resets the flag before saving so that the path rewrite below happens only once.
			File oFile = new File(_strFileName);

			// remember that the intial run was done.. :)
			properties.setProperty("InitialRun", "False");

			// basis name is the directory
			String strPath = "";
			// A bare file name has no parent, so the working directory is used; for example,
			// "conf/pos.properties" resolves to the absolute path of "conf".
			if(oFile.getParentFile() == null)
			{
				strPath = System.getProperty("user.dir", File.separator);
			}
			else
			{
				strPath = oFile.getParentFile().getAbsolutePath();
			}

			// make sure the path of the property file is finished with a file seprator
			if(! (strPath.endsWith(File.separator) || strPath.endsWith("\\") ) )
			{
				// The check for a literal backslash also accepts Windows-style paths when the
				// separator differs, so no second separator is added.
				strPath = strPath + File.separator;
			}

			// modify the client properties to contain the correct path
			setClientBasePath(strPath);
			properties.setProperty("ClientProperties", strPath + "client.properties");

			// load the correct xsl properties
			String strXSLPath = strPath + "xsl" + File.separator;
			properties.setProperty("XSLFile", strXSLPath + "TPOS3.xsl");

			properties.setProperty("SerPayment.ContractFile", strXSLPath + "Contract.html");
			properties.setProperty("SerPayment.ScheduleFile", strXSLPath + "Schedule.html");
			properties.setProperty("SerPayment.ScheduleXSLFile", strXSLPath + "Payments.xsl");
			properties.setProperty("SerPayment.ContractXSLPath", strXSLPath);
			properties.setProperty("SerPayment.BrowserStart", "rundll32 url.dll,FileProtocolHandler");

			properties.setProperty("SlipXSLFilename", strXSLPath + "Slip.xsl");


			// save the updated properties
			saveProperties();
		}
	}


	//////////////////////////////////////////////////////////////////////////
	// Create a new client.properties file with a valid base path.
	//////////////////////////////////////////////////////////////////////////
	public void setClientBasePath(String _strPath)
		throws IOException
	{
		// The whole new content is gathered in memory first, because the output stream opened
		// later on the same file truncates it.
		ByteArrayOutputStream oBOS = new ByteArrayOutputStream();

		// source
		FileReader oFR = new FileReader(_strPath + "client.properties");
		BufferedReader oBR = new BufferedReader(oFR);

		// read the entire obsolete file
		while(true)
		{
			String strLine = oBR.readLine();
			if(strLine == null)
			{
				break;
			}

			// check if the variable must be changed
			int iPosOfMacro = strLine.lastIndexOf("***KEYPATH***");
			if(iPosOfMacro != -1)
			{
				// Everything from the macro's last occurrence to the end of the line is replaced,
				// so "KeyPath=***KEYPATH***" with base "C:\pos\" becomes "KeyPath=C:\pos\Keys\".
				strLine = strLine.substring(0,iPosOfMacro) + _strPath + "Keys" + File.separator;
			}
			iPosOfMacro = strLine.lastIndexOf("***LOGFILE***");
			if(iPosOfMacro != -1)
			{
				strLine = strLine.substring(0,iPosOfMacro) + _strPath + "log.txt";
			}
			iPosOfMacro = strLine.lastIndexOf("***QPATH***");
			if(iPosOfMacro != -1)
			{
				strLine = strLine.substring(0,iPosOfMacro) + _strPath + "Q" + File.separator;
			}

			// change the \ into \\ (implementation of property escape rules)
			strLine = escapeBackslashes(strLine);

			// write the output including line delimiter
			strLine += "\n";
			// Lines are written with the platform default charset and always end in "\n", whatever
			// line ending the file had before.
			oBOS.write(strLine.getBytes());
		}

		// close the resources
		oBR.close();

		// write the new file
		FileOutputStream oFOS = new FileOutputStream(_strPath + "client.properties");
		oBOS.writeTo(oFOS);
		oFOS.flush();
		oFOS.close();
	}


	//////////////////////////////////////////////////////////////////////////
	// replace all occurences of "\" to "\\"
	//////////////////////////////////////////////////////////////////////////
	private String escapeBackslashes(String _strIn)
	{
		// Null passes through unchanged; an empty string returns an empty string.
		if(_strIn == null)
		{
			return null;
		}

		String strRetVal = "";
		// Copies the text before each backslash, appends two backslashes, then keeps scanning
		// after it; for example, "a\b\c" becomes "a\\b\\c".
		int iPosOfBackSlash = _strIn.indexOf("\\");
		while(iPosOfBackSlash != -1)
		{
			// get the first part before the backslash
			if(iPosOfBackSlash > 0)
			{
				strRetVal += _strIn.substring(0, iPosOfBackSlash);
			}

			// append a double backslash
			strRetVal += "\\\\";

			// scan in _strIn
			_strIn = _strIn.substring(iPosOfBackSlash + 1);

			// for the while loop
			iPosOfBackSlash = _strIn.indexOf("\\");
		}

		// append the whole _strIn
		strRetVal += _strIn;

		// return the result
		return strRetVal;
	}


	//////////////////////////////////////////////////////////////////////////
	// save the properties to the file
	//////////////////////////////////////////////////////////////////////////
	public void saveProperties()
		throws IOException
	{
		FileOutputStream oFOS = new FileOutputStream(propertiesPath);
		// A null comment leaves out the user comment line; store still writes every current key,
		// including values the dialogs and panels changed.
		properties.store(oFOS, null);
		oFOS.close();
	}


	//////////////////////////////////////////////////////////////////////////
	/**
	 * Get the stack trace of an exception
	 *
	 * @param  _e  the execption
	 * @return     the formatted string
	 */
	 //////////////////////////////////////////////////////////////////////////
	public static String getStackTrace(Exception _e)
	{
		// The header comes first, then the exception message, then the trace; a null message
		// prints as "null".
		String strStackTrace = "Technical details (stack trace):\n";
		try
		{
			ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
			PrintStream oPS = new PrintStream(oBOS);
			oPS.println(_e.getMessage());
			_e.printStackTrace(oPS);
			oBOS.flush();
			strStackTrace += oBOS.toString();
		}
		catch(Exception ee)
		{
			// If building the text fails, the header and any partial trace are replaced by this
			// message.
			strStackTrace = "Error acquiring stack trace :\n" + ee.getMessage();
		}

		return strStackTrace;
	}


	//////////////////////////////////////////////////////////////////////////
	// terminal info text, shown in the info area and refreshed after "Terminal settings"
	//////////////////////////////////////////////////////////////////////////
	public String getPOSInfoString()
	{
		// Five lines, one field each; missing IDs show as empty and a missing IPSet shows as "1".
		return ("Mer.: " + properties.getProperty("Terminal.MerchantID", "") + "\n"
			+ "Loc.: " + properties.getProperty("Terminal.LocationID", "") + "\n"
			+ "POS : " + properties.getProperty("Terminal.POSID", "") + "\n"
			+ "Usr.: " + properties.getProperty("Terminal.UserID", "") + "\n"
			+ "IP  : " + properties.getProperty("Terminal.IPSet", "1"));
	}


	//////////////////////////////////////////////////////////////////
	// Component initialization
	//////////////////////////////////////////////////////////////////
	private void initComponents() throws Exception
	{
		// initialize the menu and the toolbar actionlisteners
		m_oMainActList =
			new ActionListener()
			{
				public void actionPerformed(ActionEvent _oEvent)
				{
					// All commands, from the menu or the toolbar, meet in one method so that both
					// routes behave the same way.
					jMainActionLoop(_oEvent);
				}
			};

		//set the images
		image1 = new ImageIcon(TestPOSFrame.class.getResource("CA.gif"));
		image2 = new ImageIcon(TestPOSFrame.class.getResource("Key.gif"));
		image3 = new ImageIcon(TestPOSFrame.class.getResource("Trace.gif"));
		image4 = new ImageIcon(TestPOSFrame.class.getResource("Help.gif"));

		contentPane = (JPanel) this.getContentPane();
		component1 = Box.createHorizontalStrut(8);
		contentPane.setLayout(borderLayout1);
		// Initial size only; the split dividers below are placed in pixels relative to it.
		this.setSize(new Dimension(621, 602));
		this.setTitle("Test / Development POS terminal");
		statusBar.setText(" ");
		jMenuOps.setActionCommand("Operations");
		jMenuOps.setText("Operations");
		jMenuOpsExit.setText("Exit");
		jMenuHelp.setText("Help");
		jMenuHelpAbout.setText("About");
		jBtnCA.setToolTipText("Get CA Certificate");
		jBtnCA.setActionCommand("CA Request");
		jBtnCA.setIcon(image1);
		jBtnKey.setIcon(image2);
		jBtnKey.setToolTipText("Close File");
		jBtnKey.setActionCommand("Key Request");
		jBtnTrace.setIcon(image3);
		jBtnTrace.setToolTipText("Help");
		jBtnTrace.setActionCommand("Trace");
		jToolBar.setToolTipText("");
		image1.setDescription("vfs://host:0/file:///H%|/TPOS3JC/classes/tpos3jc/test/CA.gif");
		image2.setDescription("vfs://host:0/file:///H%|/TPOS3JC/classes/tpos3jc/test/Key.gif");
		jBtnAbout.setActionCommand("About");
		jBtnAbout.setIcon(image4);
		jMenuOpsSSL.setText("SSL Operations");
		jMenuOpsSSLCA.setText("CA Request");
		jMenuOpsSSLKey.setText("Key Request");
		jMenuOpsTrace.setText("Trace");
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jEditorPane1.setContentType("text/html");
		jEditorPane1.setText("");
		jEditorPane1.setAutoscrolls(false);
		jEditorPane1.setEditable(false);
		jPanel1.setLayout(borderLayout2);
		jPanel3.setLayout(borderLayout3);
		jPanel2.setLayout(borderLayout4);
		// Gives the read-only text area the panel colour so it reads as a label rather than an
		// input field.
		jtPOSInfo.setBackground(UIManager.getColor("Panel.background"));
		jtPOSInfo.setEditable(false);
		jPanel4.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		btnSetPOSInfo.setName("");
		btnSetPOSInfo.setMaximumSize(new Dimension(21, 19));
		btnSetPOSInfo.setMinimumSize(new Dimension(21, 19));
		btnSetPOSInfo.setPreferredSize(new Dimension(21, 19));
		// Same command as the Terminal settings menu item, so both reach the POSInfo branch.
		btnSetPOSInfo.setActionCommand("POSInfo");
		btnSetPOSInfo.setText("...");
		btnSetPOSInfo.addActionListener(m_oMainActList);
		jMenSettings.setText("Settings");
		jMenTermSettings.setActionCommand("POSInfo");
		jMenTermSettings.setText("Terminal settings");
		jMenTermSettings.addActionListener(m_oMainActList);
		jMenSysSettings.setText("System settings");
		// With no action command set, Swing uses the item's text, "System settings", which is
		// exactly what the handler compares against; renaming the item would break that match. The
		// same holds for Exit, About, CA Request, Key Request and Trace.
		jMenSysSettings.addActionListener(m_oMainActList);
		jToolBar.add(jBtnCA);
		jToolBar.add(jBtnKey);
		jToolBar.add(jBtnTrace);
		jToolBar.add(component1, null);
		jToolBar.add(jBtnAbout, null);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar.add(jMenuOps);
		jMenuBar.add(jMenSettings);
		jMenuBar.add(jMenuHelp);
		this.setJMenuBar(jMenuBar);
		contentPane.add(jToolBar, BorderLayout.NORTH);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		contentPane.add(jSplitPane1, BorderLayout.CENTER);
		// jSplitPane1 has the list area plus the current panel on top and the HTML output pane
		// below; jSplitPane2 splits that top part into the list on the left and the panel on the
		// right.
		jSplitPane1.add(jSplitPane2, "top");
		jSplitPane2.add(jPanel1, "top");
		jPanel1.add(jPanel2, BorderLayout.CENTER);
		jPanel2.add(jLstOps, BorderLayout.CENTER);
		jPanel1.add(jPanel3, BorderLayout.SOUTH);
		jPanel3.add(jtPOSInfo, BorderLayout.CENTER);
		jPanel3.add(jPanel4, BorderLayout.SOUTH);
		jPanel4.add(btnSetPOSInfo, null);
		jSplitPane1.add(jScrollPane1, "bottom");
		jScrollPane1.getViewport().add(jEditorPane1, null);
		jLstOps.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					onListSelectionChange(e);
				}
			});
		jMenuOps.add(jMenuOpsSSL);
		jMenuOps.add(jMenuOpsTrace);
		jMenuOpsSSL.add(jMenuOpsSSLCA);
		jMenuOpsSSL.add(jMenuOpsSSLKey);
		jMenuOps.addSeparator();
		jMenuOps.add(jMenuOpsExit);
		jMenSettings.add(jMenTermSettings);
		jMenSettings.add(jMenSysSettings);
		jMenuHelpAbout.addActionListener(m_oMainActList);
		jBtnAbout.addActionListener(m_oMainActList);
		jMenuOpsExit.addActionListener(m_oMainActList);
		jBtnCA.addActionListener(m_oMainActList);
		jBtnKey.addActionListener(m_oMainActList);
		jBtnTrace.addActionListener(m_oMainActList);
		jMenuOpsSSLCA.addActionListener(m_oMainActList);
		jMenuOpsSSLKey.addActionListener(m_oMainActList);
		jMenuOpsTrace.addActionListener(m_oMainActList);
		// 200 pixels for the upper split and 120 for the list column.
		jSplitPane1.setDividerLocation(200);
		jSplitPane2.setDividerLocation(120);
		// Needs properties to be loaded already; this is why init runs before initComponents.
		jtPOSInfo.setText(getPOSInfoString());
		jPanel1.doLayout();
	}


	//////////////////////////////////////////////////////////////////
	// overriden standard window events
	//////////////////////////////////////////////////////////////////
	protected void processWindowEvent(WindowEvent _oEvent)
	{
		// The superclass runs first; the closing event then always leads to saveAndExit, which
		// ends the process.
		super.processWindowEvent(_oEvent);
		if (_oEvent.getID() == WindowEvent.WINDOW_CLOSING)
		{
			saveAndExit();
		}
	}


	//////////////////////////////////////////////////////////////////
	// save the settings in a panel and exit system
	//////////////////////////////////////////////////////////////////
	protected void saveAndExit()
	{
		// check if someone changed some settings
		int iCurrSel = jLstOps.getSelectedIndex();
		// The current panel's input is saved into properties only while a valid list entry is
		// selected and a MessagePanel is on screen.
		if(iCurrSel >= 0 && iCurrSel < panelEntries.size())
		{
			Object oObject = jSplitPane2.getRightComponent();
			if(oObject instanceof MessagePanel)
			{
				MessagePanel oPanelToRemove = (MessagePanel)oObject;
				oPanelToRemove.savePanelData();
			}
		}

		// save the properties :)
		try{saveProperties();}
		catch(Exception _e)
		{
			// The settings are lost: say so, and exit with an error code
			JOptionPane.showMessageDialog(this, "Could not save the settings.\n\n" + getStackTrace(_e), "Error saving settings", JOptionPane.ERROR_MESSAGE);
			// Exit code 5 follows a failed save, after the error dialog is closed; only a
			// successful save reaches exit code 0.
			System.exit(5);
		}
		System.exit(0);
	}

	//////////////////////////////////////////////////////////////////
	// menu and toolbar action handler
	//////////////////////////////////////////////////////////////////
	public void jMainActionLoop(ActionEvent _oEvent)
	{
		String strCommand = _oEvent.getActionCommand();


		// Help | About
		if(strCommand.equalsIgnoreCase("About"))
		{
			// Centres the dialog over the frame; for example, a 621-pixel-wide frame at x 100 with
			// a 300-pixel dialog gives (621 - 300) / 2 + 100 = 260, using integer division.
			String strClientVersion = tposClient.getVersion();
			TestPOSFrame_AboutBox dlg = new TestPOSFrame_AboutBox(this, VERSION, strClientVersion);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = getSize();
			Point loc = this.getLocation();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setModal(true);
			// Being modal, this blocks until the About box is closed.
			dlg.show();
		}


		// Operations | Exit
		else if(strCommand.equalsIgnoreCase("Exit"))
		{
			// Same path as closing the window, so the panel data and settings are saved either
			// way.
			saveAndExit();
		}


		// Settings | Terminal settings
		else if(strCommand.equalsIgnoreCase("POSInfo"))
		{
			// the current panel saves what was typed, as its data is loaded again below
			if(jSplitPane2.getRightComponent() instanceof MessagePanel)
			{
				((MessagePanel)jSplitPane2.getRightComponent()).savePanelData();
			}
			POSInfoDialog oDlg =
				new POSInfoDialog(this, "POS Information", true, properties);
			// Modal, so the info text and panel reload below see the dialog's changes to
			// properties.
			oDlg.show();
			jtPOSInfo.setText(getPOSInfoString());

			// if there's a current message panel, load its data since it could have changed
			Object oObject = jSplitPane2.getRightComponent();
			if(oObject instanceof MessagePanel)
			{
				MessagePanel oPanelToSet = (MessagePanel)oObject;
				// Reload after the save above, so typed input survives and values the dialog
				// changed are shown.
				oPanelToSet.loadPanelData();
			}
		}

		// Settings | System settings
		else if(strCommand.equalsIgnoreCase("System settings"))
		{
			// the current panel saves what was typed, as its data is loaded again below
			if(jSplitPane2.getRightComponent() instanceof MessagePanel)
			{
				((MessagePanel)jSplitPane2.getRightComponent()).savePanelData();
			}
			PosOptionsDialog oDlg =
				new PosOptionsDialog(this, "System settings", true, properties);
			// Modal; it edits the shared properties in place before the reload below.
			oDlg.show();

			// if there's a current message panel, load its data since it could have changed
			Object oObject = jSplitPane2.getRightComponent();
			if(oObject instanceof MessagePanel)
			{
				MessagePanel oPanelToSet = (MessagePanel)oObject;
				oPanelToSet.loadPanelData();
			}
		}

		// Operations | SSL Operations | CA Request and Key Request: switch to that panel and send
		else if(strCommand.equalsIgnoreCase("CA Request") || strCommand.equalsIgnoreCase("Key Request"))
		{
			// Takes the first panel of the requested type in list order; if there is none, the
			// command does nothing.
			for(int iIndex = 0; iIndex < panelEntries.size(); iIndex ++)
			{
				MessagePanel oPanel = ((PanelEntry)panelEntries.get(iIndex)).m_oPanel;
				if(strCommand.equalsIgnoreCase("CA Request") ? oPanel instanceof CACertPanel : oPanel instanceof KeyReqPanel)
				{
					// Changing the selection runs onListSelectionChange, which saves the old panel
					// and swaps in this one before its request is sent.
					jLstOps.setSelectedIndex(iIndex);
					oPanel.sendRequest();
					break;
				}
			}
		}

		// Operations | Trace: sent through the panel on screen
		else if(strCommand.equalsIgnoreCase("Trace"))
		{
			Object oObject = jSplitPane2.getRightComponent();
			if(oObject instanceof MessagePanel)
			{
				MessagePanel oPanel = (MessagePanel)oObject;
				// Sent through whichever panel is on screen, and the resulting message is shown as
				// HTML in the lower pane; with no MessagePanel on screen nothing is sent.
				oPanel.sendClientRequest(MsgSendDialog.MSG_TRACE);
				jEditorPane1.setText(oPanel.getMessageAsHTML());
			}
		}

	}

	///////////////////////////////////////////////////////////
	// List selection change
	//////////////////////////////////////////////////////////
	public void onListSelectionChange(ListSelectionEvent _oEvent)
	{
		int iCurrSel = jLstOps.getSelectedIndex();
		// Guards against -1, which the list returns when nothing is selected.
		if(iCurrSel >= 0 && iCurrSel < panelEntries.size())
		{
			try
			{
				Object oObject = jSplitPane2.getRightComponent();
				// Swapping happens only once a MessagePanel already sits on the right, so the
				// selection made while the constructor runs is skipped.
				if(oObject instanceof MessagePanel)
				{
					MessagePanel oPanelToRemove = (MessagePanel)jSplitPane2.getRightComponent();
					MessagePanel oPanelToAdd = ((PanelEntry)panelEntries.get(iCurrSel)).m_oPanel;

					// save data on last panel and load new data
					oPanelToRemove.savePanelData();
					// Saving before loading lets a panel that reads values another panel wrote see
					// them at once.
					oPanelToAdd.loadPanelData();

					jSplitPane2.remove(oPanelToRemove);
					// Removing the old panel first frees the right slot for the new one; if the
					// same entry is chosen again, the panel is simply saved, reloaded and put
					// back.
					jSplitPane2.add(oPanelToAdd, "right");
				}
			}
			catch(Exception e)
			{
				// Errors here are reported but do not end the program; the old panel may stay on
				// screen.
				JOptionPane.showMessageDialog
					(this,
					"Error switching panels.\n\n" + getStackTrace(e),
					"Internal error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void initCreatePropFiles(File file)
	{
	}


}
