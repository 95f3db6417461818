package com.calrazo.client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * A log target that prints to a file.
 */
class FileLogTarget extends StreamLogTarget {
                                        
    /**
     * Loads the LogTarget - access to configurationproperties available!
     *
     * @param _oProperties the properties used for this instance.
     * @param _strPrefix the prefix of the properties for this instance.
     */
    public void init(Properties _oProperties, String _strPrefix) throws IllegalArgumentException  {
        // Runs first so the base class reads its own prefixed properties before the stream is set.
        super.init(_oProperties, _strPrefix);

        FileOutputStream oFOS = null;
        String strFileName = null;

        /* FileName ============================= */
        strFileName = _oProperties.getProperty(_strPrefix+".FileName");
        if (strFileName==null)
            throw new IllegalArgumentException("Log FileName must be specified");

        try {
            // Opened in append mode, so existing log content is kept.
            oFOS = new FileOutputStream(strFileName, true);
        } catch (FileNotFoundException oException) {
            // An empty or unwritable name ends up here as well.
            throw new IllegalArgumentException("Can not open file '"+strFileName+"'");
        }
        // Autoflush is on, so each println reaches the file at once.
        setStream(new PrintStream(oFOS, true));
    }
}
