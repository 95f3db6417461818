package com.calrazo.client;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class StreamLogTarget extends LogTarget {
    private PrintStream printStream = null;

    private Calendar calendar = Calendar.getInstance();
    /**
     * Milliseconds follow a colon, not a dot. The formatter is shared by every call on this
     * target.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    public void log(String _strMsg, Object _oSource) {
        // Until setStream is called with a stream, messages are dropped without error.
        if (printStream == null) {
            return;
        }

        String strSource = null;

        if (_oSource == null) {
            strSource = "";
        } else {
            strSource = _oSource.getClass().getName();

            // Strips the package, so com.calrazo.client.Foo logs as Foo. A nested class keeps its
            // Outer$Inner form, and a class with no package is kept whole.
            int iPosOfDot = strSource.lastIndexOf('.');

            if (iPosOfDot != -1) {
                strSource = strSource.substring(iPosOfDot + 1);
            }
        }

        printStream.println(getDateTime() + " {" + Thread.currentThread().getName() + "} [" + strSource + "] " + _strMsg);
    }

    public void setStream(PrintStream _oPS) {
        printStream = _oPS;
    }

    protected String getDateTime() {
        return (dateFormat.format(new Date()));
    }
} // End of Class
