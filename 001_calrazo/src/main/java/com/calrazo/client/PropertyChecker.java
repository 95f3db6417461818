/*
 * Caps the length of a property value before it is sent on, by matching the property name against
 * a fixed, case-sensitive list of names that each carry a maximum length. ValidateProperty is the
 * only entry point: it tests the names one after another, and the first match passes the value to
 * truncate with that name's limit, while any other name returns the value untouched. The class
 * holds no state, so calls can come in any order. A null name throws NullPointerException at the
 * first test, and a null value throws only when its name is in the list.
 */
package com.calrazo.client;

/**
 * PropertyChecker limits the length of data coming into TPOS by truncating known properties.
 */

public class PropertyChecker {

    /**
     * Returns the value cut to its first _ilength characters; for TPAmount with limit 11,
     * "123456789012" becomes "12345678901", while "1234" comes back as is.
     */
    private static String truncate(String _strPropertyName, String _strPropertyValue, int _ilength)
            throws IllegalArgumentException {
        // The strict greater-than leaves a value of exactly the limit unchanged, and it also keeps
        // substring's end index inside the string, so the cut itself does not throw for the
        // positive limits passed here.
        if (_strPropertyValue.length() > _ilength)
            _strPropertyValue = _strPropertyValue.substring(0, _ilength);

        return _strPropertyValue;
    }

    /**
     * Checks the supplied Property Name and Value. The returned value will be whatever was
     * supplied, truncated to the maximum length for known properties.
     * <p>
     *
     * @param _strPropertyName Name of the Property
     * @param _strPropertyValue Value of the Property
     * 
     * @return <code>_strPropertyValue</code>, possibly truncated
     */

    public static String ValidateProperty(String _strPropertyName, String _strPropertyValue) throws IllegalArgumentException {

        // Names are compared with equals, so "tpamount" or a name with extra spaces matches
        // nothing and falls through to the unchanged default.
        if (_strPropertyName.equals("TPAddressVerify"))
            return truncate(_strPropertyName, _strPropertyValue, 50);
        if (_strPropertyName.equals("TPAmount"))
            return truncate(_strPropertyName, _strPropertyValue, 11);
        if (_strPropertyName.equals("TPAuthenticationMethod"))
            return truncate(_strPropertyName, _strPropertyValue, 2);
        if (_strPropertyName.equals("TPAuthorIdentifyResponse"))
            return truncate(_strPropertyName, _strPropertyValue, 6);
        if (_strPropertyName.equals("TPBatchNumber"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPCardHolderCode"))
            return truncate(_strPropertyName, _strPropertyValue, 1);
        if (_strPropertyName.equals("TPCashBackAmount"))
            return truncate(_strPropertyName, _strPropertyValue, 12);
        if (_strPropertyName.equals("TPCashBackCurrency"))
            return truncate(_strPropertyName, _strPropertyValue, 3);
        if (_strPropertyName.equals("TPCurrency"))
            return truncate(_strPropertyName, _strPropertyValue, 3);
        if (_strPropertyName.equals("TPCustRef"))
            return truncate(_strPropertyName, _strPropertyValue, 25);
        if (_strPropertyName.equals("TPCVC2"))
            return truncate(_strPropertyName, _strPropertyValue, 3);
        if (_strPropertyName.equals("TPDate"))
            return truncate(_strPropertyName, _strPropertyValue, 8);
        // TPExpire may come as mm/yy, which TPOS3Client turns into yymm after this check.
        if (_strPropertyName.equals("TPExpire"))
            return truncate(_strPropertyName, _strPropertyValue, 5);
        // TP037 does not appear among the property names in TPOS3Defs, so this limit applies only
        // when a caller passes that exact string as the name.
        if (_strPropertyName.equals("TP037"))
            return truncate(_strPropertyName, _strPropertyValue, 50);
        if (_strPropertyName.equals("TPIssueNumber"))
            return truncate(_strPropertyName, _strPropertyValue, 2);
        if (_strPropertyName.equals("TPLocationID"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPMerchantID"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPMerchRef"))
            return truncate(_strPropertyName, _strPropertyValue, 25);
        if (_strPropertyName.equals("TPPan"))
            return truncate(_strPropertyName, _strPropertyValue, 22);
        if (_strPropertyName.equals("TPPassword"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPPin"))
            return truncate(_strPropertyName, _strPropertyValue, 16);
        if (_strPropertyName.equals("TPPOSID"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPRecurringPayment"))
            return truncate(_strPropertyName, _strPropertyValue, 1);
        if (_strPropertyName.equals("TPTillRef"))
            return truncate(_strPropertyName, _strPropertyValue, 25);
        // The three track limits differ: 76 for track 1, 37 for track 2 and 104 for track 3, so a
        // 40-character TPTrack2 value keeps only its first 37 characters.
        if (_strPropertyName.equals("TPTrack1"))
            return truncate(_strPropertyName, _strPropertyValue, 76);
        if (_strPropertyName.equals("TPTrack2"))
            return truncate(_strPropertyName, _strPropertyValue, 37);
        if (_strPropertyName.equals("TPTrack3"))
            return truncate(_strPropertyName, _strPropertyValue, 104);
        if (_strPropertyName.equals("TPTime"))
            return truncate(_strPropertyName, _strPropertyValue, 6);
        if (_strPropertyName.equals("TPTransactionNumber"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPTransactionType"))
            return truncate(_strPropertyName, _strPropertyValue, 2);
        if (_strPropertyName.equals("TPUCAF"))
            return truncate(_strPropertyName, _strPropertyValue, 32);
        if (_strPropertyName.equals("TPUserId"))
            return truncate(_strPropertyName, _strPropertyValue, 10);
        if (_strPropertyName.equals("TPValidFrom"))
            return truncate(_strPropertyName, _strPropertyValue, 4);
        if (_strPropertyName.equals("TPVoidedAuthorisationIDResponse"))
            return truncate(_strPropertyName, _strPropertyValue, 6);
        if (_strPropertyName.equals("TPVoidedTransactionNumber"))
            return truncate(_strPropertyName, _strPropertyValue, 10);

        // Names outside the list, including mapped ones such as TPAuthorAmount or TPErrorText,
        // come back unchanged at any length, and a null value for such a name is returned as null.
        return _strPropertyValue; // return by default...
    }

}
