/*
 * Declares what a detail-data handler offers: setting and reading named properties, attachments,
 * opening and closing detail data of a type, listing types and their property names, reset, and
 * validation against a ClientTPOS3Message with an error text.
 */
package com.calrazo.client;

interface DetailDataHandler
{
    boolean setProperty( String _strName, String _strValue );
    int getAttachmentCount();
    String getAttachment( int _iNo );

    void startDetailData( String _strDetailType ) throws IllegalArgumentException;
    void endDetailData() throws IllegalArgumentException;

    String[] getDetailDataTypes();
    String[] getDetailTypeProperties( String _strDetailType ) throws IllegalArgumentException;
    
    void reset();
    boolean validateDetailData( ClientTPOS3Message _oMessage );
    String getValidationError();
    String getProperty( String _strName );
}
