package com.calrazo.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This is the default Log target. It means the TPOS3 Request messages are
 * logged to a logfile.
 */

public class ClientLogTarget
extends LogTarget
{
  private PrintStream
    printStream;
  /**
   * SimpleDateFormat keeps mutable state; log is synchronized, so only one call uses it at a time.
   */
  private DateFormat
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
  TPOS3Listener
    m_oListener = null;

  private String fileName;
  private long maxSizeKb;
    

  /**
   * @param _oListener - null if not used
   */

  protected void setTPOS3Listener(final TPOS3Listener _oListener)
  {
    m_oListener = _oListener;
  }

  protected String getDateTime()
  {
    return dateFormat.format(new Date());
  }


  /**
   * expected keywords: FileName
   */

  public void init(final Properties _oProperties, final String _strPrefix)
  throws IllegalArgumentException
  {
    super.init(_oProperties, _strPrefix);	

	try {
		// The maximum size is read in KB from the unprefixed key TPOS3LogfileMaxSize. A missing or
		// non-numeric value gives 500.
		maxSizeKb= Long.valueOf(_oProperties.getProperty("TPOS3LogfileMaxSize")).longValue();
		
	}
	catch (Exception e){
		maxSizeKb=500;
	}
	
	if(maxSizeKb==0){
		maxSizeKb=500;
	}


    fileName = _oProperties.getProperty(_strPrefix + "FileName");
    if (fileName == null)
      throw new IllegalArgumentException("Log FileName must be specified");

    openLogFile();
  }

  private void openLogFile()
    throws IllegalArgumentException
  {
    FileOutputStream
      oFOS = null;

    try
    {
      // The file is opened in append mode with autoflush, so each line reaches the file when it is
      // printed.
      oFOS = new FileOutputStream(fileName, true);
    }
    catch (FileNotFoundException e)
    {
      throw new IllegalArgumentException("Can not open file '" + fileName + "'");
    }
    printStream = new PrintStream(oFOS, true);
  }

  /**
   * Log a message to the printStream.
   */

  public synchronized void log(final String _strMsg, final Object _oSource)
  {
    String strSource;
    if (_oSource == null)
      strSource = "";
    else
    {
      strSource = _oSource.getClass().getName();
      int
        iPosOfDot = strSource.lastIndexOf('.');

      if (iPosOfDot != -1)
        strSource = strSource.substring(iPosOfDot+1);
    }

    String strToLog = getDateTime() +
        " {" + Thread.currentThread().getName() + "} [" +
        strSource + "] " + _strMsg;

    printStream.println(strToLog);

    // After a write error the file is reopened once and the line is retried.
    if (printStream.checkError())
    {
      printStream.close();
      openLogFile();
      printStream.println(strToLog);
    }
    if (m_oListener != null)
      m_oListener.logLine(strToLog);
	
	// move the log file to .old once it exceeds the maximum size
	 strToLog = null;
	File oF = new File(fileName);
	// Size is checked after every line, so 500 KB means rotation past 512000 bytes. Only one
	// ".old" file is kept, and any earlier one is deleted.
	if (oF.length()>(maxSizeKb*1024)){
		File oFOld = new File(fileName+".old");
	  	try {
		    printStream.flush();
			printStream.close();
			oFOld.delete();

			if (!oF.renameTo(oFOld))
				strToLog = "Could not rename log file "+fileName;
		}
		catch (SecurityException sec){
	  		strToLog = "Could not rename or delete log file. Security Exception"+sec.getMessage();
		}	
		catch (Exception e){
			strToLog = "Could not rename or delete log file."+e.getMessage();						
		}

		try {
			printStream = new PrintStream(new FileOutputStream(fileName,true), true);
		}
		catch(FileNotFoundException fnfe)
		{
			// we are unable to open a new file, skip the logging
		}
		
    	// A rotation failure is reported as the first line of the reopened file.
    	if (strToLog != null){
			printStream.println(strToLog);
                	if (m_oListener != null)
                  		m_oListener.logLine(strToLog);
		}
	}
  }
}
