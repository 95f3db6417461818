/*
 * Sends log lines to System.out, setting that stream only after the inherited init has run.
 */
package com.calrazo.client;

import java.util.Properties;

class SystemOutLogTarget extends StreamLogTarget {
    public void init(Properties _oProperties, String _strPrefix) throws IllegalArgumentException {
        super.init(_oProperties, _strPrefix);
        this.setStream(System.out);
    }
}
