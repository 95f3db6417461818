/*
 * Shows a modal progress dialog that sends one TPOS3Client request, chosen by a type constant, on
 * a background thread while a second thread moves a progress bar. The constructor builds the UI
 * and starts both threads at once, so the request may already be running before show is called.
 * The client reports back through the TPOS3Listener callbacks: statusChange sets the status text,
 * switches the animation and resets the time window behind the bar, and logLine appends to the
 * log. When the request ends, the dialog either shows an OK button or disposes itself. startTime
 * and endTime are shared between the client's callback thread and the progress thread and are read
 * and written only in synchronized methods.
 */
package com.calrazo.posi;

import com.calrazo.client.TPOS3Client;
import com.calrazo.client.TPOS3Listener;
import com.calrazo.posi.animate.AnimatePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MsgSendDialog extends JDialog implements TPOS3Listener
{
	/**
	 * Time window in milliseconds that the bar maps onto 0..100; it starts as now to now+15000 and
	 * is replaced by each statusChange.
	 */
	private volatile long startTime;
	private volatile long endTime;

    ImageIcon image1;
    JPanel panel1 = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JButton jBtnCancel = new JButton();
    JScrollPane jSPLog = new JScrollPane();
    JTextArea jTALog = new JTextArea();
    /**
     * Runs runRequest; progressThread stops once this thread is no longer alive, and the Cancel
     * action interrupts it.
     */
    private Thread requestThread;
    private Thread progressThread;
    JPanel jPanel3 = new JPanel();
    GridLayout gridLayout2 = new GridLayout();
    AnimatePanel oAnimatePanel = new AnimatePanel();
    JPanel jPanel4 = new JPanel();
    JProgressBar jProgressBar = new JProgressBar();
    GridLayout gridLayout3 = new GridLayout();
    JPanel jPanel5 = new JPanel();
    JLabel jLabStatus = new JLabel();
	/**
	 * When true, the log text area becomes a second grid row; when false, every log text is
	 * dropped.
	 */
	boolean m_bShowLog = false;
	/**
	 * Chooses between waiting for the user to press OK and closing automatically after a normal
	 * finish.
	 */
	boolean m_bShowOK = true;

    int m_iMsgType;
    
    /**
     * The type picks both the title and the client method; any other value gives an empty title,
     * and sendRequest then throws IllegalArgumentException.
     */
    public static final int MSG_CAREQ = 1;
    public static final int MSG_KEYREQ = 2;
    public static final int MSG_TRACE = 3;
    public static final int MSG_AUTH = 4;
    public static final int MSG_NEWBATCH = 5;
	public static final int MSG_CARDTYPE = 6;
	public static final int MSG_TRANSLIST = 7;
	public static final int MSG_VOID = 8;
	public static final int MSG_MOB = 9;
	public static final int MSG_TRANSDOC = 10;
	public static final int MSG_CALC = 11;
    
	private static final String CA_REQUEST_TITLE = "CA request";
	private static final String KEY_PAIR_REQUEST_TITLE = "Key pair request";
	private static final String TRACE_MESSAGE_TITLE = "Trace message";
	private static final String AUTHORISATION_REQUEST_TITLE = "Authorisation request";
	private static final String NEW_BATCH_REQUEST_TITLE = "New batch request";
	private static final String GET_CARD_TYPE_TITLE = "Get card type";
	private static final String TRANSACTION_LIST_TITLE = "Transaction list";
	private static final String VOID_AUTHORISATION_REQUEST_TITLE = "Void authorisation request";
	private static final String MOB_SET_REQUEST_TITLE = "MOB set request";

	private static final String TRANSACTION_DOCUMENT_TITLE = "Transaction document";
	private static final String SERIAL_PAYMENT_CALCULATION_TITLE = "Serial payment calculation";


    private TPOS3Client client;

  public MsgSendDialog(Frame frame, int _iMsgType, TPOS3Client _oClient, boolean modal, boolean _bShowLog, boolean _bShowOK)
  {
    super(frame, "", modal);
 	startTime = System.currentTimeMillis();

  	// Default 15-second window; for example, 6000 ms after construction the bar shows
  	// 6000*100/15000 = 40.
  	endTime = startTime + 15000;
  	client = _oClient;
    m_iMsgType = _iMsgType;
	setTitle( getMessageTitle( _iMsgType ) );
	m_bShowLog = _bShowLog;
	m_bShowOK = _bShowOK;
    try
    {
      // jbInit also starts both worker threads; if it throws, the trace is printed and a partly
      // built dialog is still returned.
      jbInit();
      pack();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  String getMessageTitle()
  {
  	return getMessageTitle( m_iMsgType );
  	}

  /**
   * An unknown type falls through the switch and yields "".
   */
  String getMessageTitle( int _iMsgType )
  {
  	String strMsgTitle = "";
  	switch( _iMsgType )
  	{
  		case MSG_CAREQ:
  			strMsgTitle = CA_REQUEST_TITLE;
  			break;
  		case MSG_KEYREQ:
  			strMsgTitle = KEY_PAIR_REQUEST_TITLE;
  			break;
  		case MSG_TRACE:
  			strMsgTitle = TRACE_MESSAGE_TITLE;
  			break;
  		case MSG_AUTH:
  			strMsgTitle = AUTHORISATION_REQUEST_TITLE;
  			break;
  		case MSG_NEWBATCH:
  			strMsgTitle = NEW_BATCH_REQUEST_TITLE;
  			break;
  		case MSG_CARDTYPE:
  			strMsgTitle = GET_CARD_TYPE_TITLE;
  			break;
  		case MSG_TRANSLIST:
  			strMsgTitle = TRANSACTION_LIST_TITLE;
  			break;
  		case MSG_VOID:
  			strMsgTitle = VOID_AUTHORISATION_REQUEST_TITLE;
  			break;
  		case MSG_MOB:
  			strMsgTitle = MOB_SET_REQUEST_TITLE;
  			break;
  		case MSG_TRANSDOC:
  			strMsgTitle = TRANSACTION_DOCUMENT_TITLE;
  			break;
  		case MSG_CALC:
  			strMsgTitle = SERIAL_PAYMENT_CALCULATION_TITLE;
  			break;
  			
  	}
  	return strMsgTitle;
  }

  void jbInit() throws Exception
  {
    image1 = new ImageIcon(MsgSendDialog.class.getResource("Empty.gif"));
    panel1.setLayout(gridLayout1);
	// One grid row holds the progress area; a second row is added only for the log.
	if( m_bShowLog )
	    gridLayout1.setRows(2);
	else
	    gridLayout1.setRows(1);
    gridLayout1.setColumns(1);
    jPanel1.setLayout(borderLayout1);
    // Stays hidden until showOKButton relabels it "OK" and makes it visible.
    jBtnCancel.setVisible(false);
    jBtnCancel.setText("Cancel");
    jBtnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jBtnCancel_actionPerformed(e);
      }
    });
    jTALog.setText("");
    jSPLog.setName("");
    jSPLog.setMinimumSize(new Dimension(200, 100));
    jSPLog.setPreferredSize(new Dimension(400, 200));
    jPanel3.setLayout(gridLayout2);
    gridLayout2.setRows(2);
    gridLayout2.setColumns(1);
    jProgressBar.setToolTipText("");
    jProgressBar.setStringPainted(true);
    jPanel4.setLayout(gridLayout3);
    gridLayout3.setRows(2);
    gridLayout3.setColumns(1);
    jLabStatus.setHorizontalAlignment(SwingConstants.CENTER);
    jLabStatus.setHorizontalTextPosition(SwingConstants.CENTER);
    oAnimatePanel.setMinimumSize(new Dimension(200, 32));
    oAnimatePanel.setPreferredSize(new Dimension(200, 32));
    getContentPane().add(panel1);
    panel1.add(jPanel1, null);
    jPanel1.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(jBtnCancel, null);
    jPanel1.add(jPanel3, BorderLayout.CENTER);
    jPanel3.add(oAnimatePanel, null);
    jPanel3.add(jPanel4, null);
    jPanel4.add(jPanel5, null);
    jPanel5.add(jProgressBar, null);
    jPanel4.add(jLabStatus, null);
	if( m_bShowLog )
	{
	    panel1.add(jSPLog, null);
	    jSPLog.getViewport().add(jTALog, null);
	}
	// Both workers run at minimum priority; they start here, inside construction, not in show.
	requestThread = new Thread(new Runnable()
	{
        public void run()
        {
            runRequest();
        }
    });
    requestThread.setPriority(Thread.MIN_PRIORITY);
    requestThread.start();
	progressThread = new Thread(new Runnable()
	{
        public void run()
        {
        	runProgress();
        }
    });
    progressThread.setPriority(Thread.MIN_PRIORITY);
    progressThread.start();
	}
  

  public void show()
  {
    // Centres the dialog, clamping its size to the screen first so the offsets never go negative.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    if (frameSize.height > screenSize.getHeight())
        frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.getWidth())
        frameSize.width = screenSize.width;
    this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

	// Each frame list runs forward and then back through the same images, so looping it swings to
	// and fro; showAnimation(0) below and showAnimation(1) in statusChange refer to the two lists
	// by index 0 and 1.
	int iProgNo = oAnimatePanel.addProgram();
    oAnimatePanel.addImage( iProgNo, "C-SPS-1.gif" ); 
    oAnimatePanel.addImage( iProgNo, "C-SPS-3.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-5.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-7.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-9.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-11.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-13.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-15.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-17.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-19.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-21.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-23.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-25.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-27.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-25.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-23.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-21.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-19.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-17.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-15.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-13.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-11.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-9.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-7.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-5.gif" );
    oAnimatePanel.addImage( iProgNo, "C-SPS-3.gif" );

	iProgNo = oAnimatePanel.addProgram();
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-1.gif" ); 
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-3.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-5.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-7.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-9.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-11.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-13.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-15.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-17.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-19.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-21.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-23.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-25.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-27.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-29.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-31.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-33.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-35.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-37.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-39.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-37.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-35.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-33.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-31.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-29.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-27.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-25.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-23.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-21.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-19.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-17.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-15.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-13.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-11.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-9.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-7.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-5.gif" );
    oAnimatePanel.addImage( iProgNo, "SPS-CPS-3.gif" );
    
    oAnimatePanel.showAnimation( 0 );

    // For a modal dialog this call blocks until dispose is called.
    super.show();
  	}
  	
  /**
   * Polls every 500 ms. It hides the bar and ends once the request thread has ended. Any
   * exception, including a division by zero in updateProgressValue, is swallowed and polling
   * continues.
   */
  private void runProgress()
  {
  	while( true )
  	{
  		try
  		{
		  	// The sleep comes first, so the first bar update happens 500 ms after the thread
		  	// starts.
		  	Thread.sleep( 500 );
		  	updateProgressValue();
		  	// The bar is updated once more before the liveness check, so a finished request still
		  	// gets a final value before the bar is hidden.
		  	if( !requestThread.isAlive() )
			{
			    jProgressBar.setVisible(false);
				repaint();
				return;
			}
		}
		catch( Exception _oException )
		{
		}
	}
  	
  	}
  	 
  private boolean sendRequest() throws IllegalArgumentException, InterruptedException
  {
    // Perform the request...
    client.setListener( this );
    switch( m_iMsgType )
    {
    	case MSG_CAREQ:
			return client.sendCACertificateReq();
    	case MSG_KEYREQ:
			return client.sendKeyPairReq();
    	case MSG_TRACE:
			return client.sendTraceReq();
    	case MSG_AUTH:
			return client.sendAuthorisationReq();
    	case MSG_NEWBATCH:
			return client.sendNewBatchReq();
    	case MSG_CARDTYPE:
			return client.sendCardTypeReq();
    	case MSG_TRANSLIST:
			return client.sendTransactionListReq();
    	case MSG_VOID:
			return client.sendVoidAuthorisationReq();
    	case MSG_MOB:
			return client.sendMOBSetReq();
    	case MSG_TRANSDOC:
			return client.sendDetailDataListReq();
    	case MSG_CALC:
			return client.sendCalculateSerPaymReq();
    	default:
			throw new IllegalArgumentException( "Unknown message to send (" + m_iMsgType + ")" );
    }
  }
  private void runRequest()
  {
    try
    {
		// The opening line goes to both the status label and the log.
		logEvent( "Sending " + getMessageTitle() + " ..." );
		boolean bRetVal = sendRequest();
        String strTotalResponse = client.getProperty("TPTotalResponseCode");
        String strErrorNumber = client.getProperty("TPErrorNumber");
        String strErrorText = client.getProperty("TPErrorText");
        // Logs the return value, total response code, error number and error text separated by ",
        // "; a property the client lacks prints as "null".
        logLine("" + bRetVal
                + ", " + strTotalResponse
                + ", " + strErrorNumber
                + ", " + strErrorText);
		// The error text replaces the status label but is not added to the log a second time.
		logEvent( strErrorText, false );
		// Without the OK button, the dialog ends its animation and closes itself once the request
		// is done.
		if( m_bShowOK  )
			showOKButton();
		else
		{
			oAnimatePanel.endAnimation();
			dispose();
		}
    }
    catch (InterruptedException e)
    {
		// Reached when the Cancel action interrupts requestThread while the client call is
		// waiting.
		logEvent( "Cancelled by user" );
		if( m_bShowOK  )
			showOKButton();
    	}
    catch( Exception e )
    {
		String strStackTrace = null;
		try
		{
			// The stack trace is written into memory so it can be shown in the log area instead of
			// on the console.
			ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
			e.printStackTrace( new PrintStream( oBOS ) );
			oBOS.flush();
			strStackTrace = oBOS.toString();
		}
		catch( Exception ee )
		{
			strStackTrace = "Error acquiring stack trace :\n" + ee.getMessage();
		}
		strStackTrace += "\n";
		logEvent( "Error receiving response" );
		addToTextAreaLog( "Stack trace follows:\n" + strStackTrace );
		// After an error the OK button is always shown, whatever m_bShowOK says, so the user
		// closes the dialog.
		showOKButton();
    }
    
  }
    
  void jBtnCancel_actionPerformed(ActionEvent _oEvent)
  {
    // One button serves both roles; its action command defaults to its text "Cancel" until
    // showOKButton sets it to "OK".
    if( _oEvent.getActionCommand().equalsIgnoreCase( "Cancel" ) )
    {
        // Interrupt the network request...
        requestThread.interrupt();
            }
    else if( _oEvent.getActionCommand().equalsIgnoreCase( "OK" ) )
    {
    	dispose();
    }
  }
  
  
  
  void logEvent( String _strText )
  {
  	logEvent( _strText, true );
  }
  
  /**
   * The status label always shows the text; the log gets it only when _bAddToLog is true.
   */
  void logEvent( String _strText, boolean _bAddToLog )
  {
	if( _bAddToLog )
		addToTextAreaLog( _strText + "\n" );
	jLabStatus.setText( _strText );
  }
  
  /**
   * Does nothing unless the log area was built, that is when m_bShowLog is true.
   */
  void addToTextAreaLog( String _strText )
  {
	if( m_bShowLog )
		jTALog.append( _strText + "\n" );
  }
  
  void showOKButton()
  {
		jBtnCancel.setText( "OK" );
		jBtnCancel.setActionCommand( "OK" );
		jBtnCancel.setVisible( true );
		oAnimatePanel.endAnimation();
		// Resets the size to its current value and repaints so the newly visible button is drawn.
		setSize( getSize() );
		repaint();
  }
  
  /**
   * Client callback: switches to the second animation and restarts the bar with the client's own
   * start and expected end times.
   */
  public void statusChange( String _strStatusText, long _lTimeStarted, long _lTimeToBeEnded )
  {
	jLabStatus.setText( _strStatusText );
	oAnimatePanel.showAnimation( 1 );
	setTimes( _lTimeStarted, _lTimeToBeEnded );
  }
  
  public void logLine( String _strLine )
  {
	addToTextAreaLog( _strLine );
  }

    /**
     * Synchronized together with updateProgressValue, so the bar never combines a start from one
     * window with an end from another.
     */
    private synchronized void setTimes(long _lTimeStarted, long _lTimeToBeEnded)
    {
        startTime = _lTimeStarted;
        endTime=_lTimeToBeEnded;
  }

    private synchronized void updateProgressValue()
    {
        // Elapsed share of the window as a percent; for example, with start 1000, end 11000 and
        // now 6000 it gives 5000*100/10000 = 50, and values past 100 are held at the bar's maximum
        // by its default model.
        int iCurrent = (int) ((System.currentTimeMillis() - startTime)*100/(endTime - startTime));
        jProgressBar.setValue(iCurrent);
  }
  
}
