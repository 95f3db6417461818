/*
 * Translates between library property names and TPOS3 tag names in both directions. A flat array
 * lists each property followed by its tag. A static initialiser walks it once, when the class is
 * first initialised, and fills one Hashtable keyed by tag and one keyed by property, so prop2Tag
 * and tag2Prop only read from tables that are already complete. A name or tag listed twice stops
 * the whole JVM with exit code 99 during that initialisation. Either lookup returns null for a
 * name not in the array.
 */
package com.calrazo.client;

import java.util.Hashtable;

/**
 * Definitions and Mappings from TPOS3 values to Library Properties and Vice Versa
 */
class TPOS3Defs {

    /** List of Library Property to TPOS3 Tag pairs */
    private static final String[] tagPropertyPairs = {
                "TPAddressVerify",                "TP218",
                "TPAmount",                       "TP004",
                "TPAuthenticationMethod",         "TP230",
                "TPAuthorAmount",                 "TP207",
                "TPAuthorCurrency",               "TP208",
                "TPAuthorIdentifyResponse",       "TP038",
                "TPAuthorisationCode",            "TP229",
                "TPAuthorisationPathReasonCode",  "TP291",
                "TPBatchNumber",                  "TP224",
                "TPCACertificate",                "TP900",
                "TPCAFingerprint",                "CP603",
                "TPCAName",                       "CP604",
                "TPCardBrandId",                  "TP253",
                "TPCardBrandName",                "TP223",
                "TPCardCharacter",                "TP277",
                "TPCardHolderCode",               "TP241",
                "TPCardTypeId",                   "TP254",
                "TPCardTypeName",                 "TP228",
                "TPCashBackAmount",               "TP211",
                "TPCashBackCurrency",             "TP212",
                "TPCertificate",                  "TP908",
                "TPClosedBatchNumber",            "TP298",
                "TPCountOnly",                    "TP273",
                "TPCurrency",                     "TP049",
                "TPCustRef",                      "TP215",
                "TPCVC2",                         "TP293",
                "TPDate",                         "TP221",
                "TPDateTimeFrom",                 "TP269",
                "TPDateTimeTo",                   "TP270",
                "TPDetailExpected",               "TP292",
                "TPErrorNumber",                  "TP236",
                "TPErrorText",                    "TP237",
                "TPExpire",                       "TP014",
                "TPFirstPayment",                 "TP220",
                "TPGroupByFlags",                 "TP272",
                "TPIncompleteFlag",               "TP275",
                "TPKeyReceivePassword",           "TP905",
                "TPLineCount",                    "TP274",
                "TPListData",                     "TP276",
                "TPLocationID",                   "TP204",
                "TPLocationNumber",               "TP226",
                "TPMerchantID",                   "TP203",
                "TPMerchantNumberAuthorisation",  "TP042",
                "TPMerchantNumberOfOtherServices","TP265",
                "TPMerchantNumberSubmission",     "TP243",
                "TPMerchRef",                     "TP217",
                "TPMOB",                          "TP294",
                "TPNumPayments",                  "TP219",
                "TPOpenedBatchNumber",            "TP297",
                "TPPan",                          "TP002",
                "TPPassword",                     "TP202",
                "TPPin",                          "TP052",
                "TPPOSID",                        "TP041",
                "TPPOSNumber",                    "TP227",
                "TPPOSSerial",                    "TP225",
                "TPPrivateKey",                   "TP909",
                "TPPrivateKeyPassword",           "TP910",
                "TPSeperator",                    "TP271",
                "TPSubmissionAmount",             "TP209",
                "TPSubmissionCurrency",           "TP210",
                "TPTillRef",                      "TP216",
                "TPTime",                         "TP222",
                "TPTotalResponseCode",            "TP238",
                "TPTrack1",                       "TP045",
                "TPTrack2",                       "TP035",
                "TPTrack3",                       "TP036",
                "TPTransactionNumber",            "TP233",
                "TPTransactionType",              "TP232",
                "TPTraceClient2Client",           "CP601",
                "TPTraceSPS2SPS",                 "CP602",
                "TPUserId",                       "TP201",
                "TPVoidedAuthorisationIDResponse","TP290",
                "TPVoidedTransactionNumber",      "TP234",
                "TPCardHolderSSQ",                "TP800",
                "TPCardHolderNameAndAddress",     "TP801",
                "TPCardHolderHomeTelephone",      "TP802",
                "TPCardHolderWorkTelephone",      "TP803",
                "TPCashPrice",                    "TP814",
                "TPDownPayment",                  "TP804",
                "TPLoanFee",                      "TP805",
                "TPFixedInterest",                "TP815",
                "TPInterestRate",                 "TP809",
                "TPAgreementType",                "TP810",
                "TPSalesPerson",                  "TP811",
                "TPPurchaseDescription",          "TP812",
                "TPIssueDate",                    "TP813",
                "TPUCAF",                         "TP317",
                "TPRecurringPayment",             "TP318",
                "TPIssueNumber",                  "TP319",
                "TPValidFrom",                    "TP320",
                "TPTVR",                          "TP131",
                "TPUnpredictable",                "TP132",
                "TPDiscretionary",                "TP134",
                "TPIssuerDiscretionary",          "TP135",
                "TPCryptogram",                   "TP136",
                "TPCAVVData",                     "TP140",
                "TPXID",                          "TP141",
                "TPECI",                          "TP142"
                };

    /** Mappings from TPOS3 Tag Name as a key to Library Interface Property Name as a value */

    protected static Hashtable s_oTagsToProps = new Hashtable( tagPropertyPairs.length/2 + 2 );
    /**
     * Both tables start with room for the number of pairs plus two, so 10 pairs would give an
     * initial capacity of 12; Hashtable still grows on its own once its load factor is passed.
     */
    protected static Hashtable s_oPropsToTags = new Hashtable( tagPropertyPairs.length/2 + 2 );

    static { // Static Initialisation - Pump up the Mapping Tables

        // The loop steps by two, reading the property at n and its tag at n+1; an odd-length array
        // would make the last n+1 run past the end and fail class initialisation with an
        // ExceptionInInitializerError.
        for ( int n = 0; n < tagPropertyPairs.length; n+=2 ) {
            // The duplicate check has to come before the put, because Hashtable.put would
            // otherwise replace the earlier property for this tag without any sign, leaving
            // tag2Prop and prop2Tag disagreeing for that earlier property.
            if ( s_oTagsToProps.get( tagPropertyPairs[n+1] ) != null ) {
                System.out.println( "Duplicate Tags->Property entry for Tag \"" + tagPropertyPairs[n+1] + "\"" );
                // System.exit ends the entire JVM, not just this class, and the message goes to
                // standard output rather than to any log target; no lookup can run afterwards.
                System.exit(99);
            }

            // The tag is the key here and the property the value, the reverse of the array's
            // order; tags starting with CP, such as CP601, are stored just like those starting
            // with TP.
            s_oTagsToProps.put( tagPropertyPairs[n+1], tagPropertyPairs[n] );

            // Checking the property side as well keeps the two tables exact inverses: every tag
            // maps to one property and that property maps back to the same tag.
            if ( s_oPropsToTags.get( tagPropertyPairs[n] ) != null ) {
                System.out.println( "Duplicate Tags->Property entry for Property \"" + tagPropertyPairs[n] + "\"" );
                System.exit(99);
            }

            // Pairs are stored only after both checks pass, so when there are no duplicates each
            // table ends with one entry per pair.
            s_oPropsToTags.put( tagPropertyPairs[n], tagPropertyPairs[n+1] );
        }

    }

    /**
     * Find the Name of the TPOS tag given a Property name
     * 
     * @param _strPropertyName Property to find
     * @return Name of the TPOS tag or <code>null</code>
     */
    public static String prop2Tag( String _strPropertyName ) {
        // A name not in the array, or one differing only in case, gives null, which callers have
        // to handle; a null argument makes Hashtable.get throw NullPointerException.
        return( (String)s_oPropsToTags.get( _strPropertyName ) );
    }

    /**
     * Find the Name of the Property given a TPOS tag.
     * 
     * @param _strTagName Tag from TPOS
     * @return Name of the API Property or <code>null</code>
     */
    public static String tag2Prop( String _strTagName ) {
        // Works as the inverse of prop2Tag; for example "TP236" gives "TPErrorNumber", and an
        // unlisted tag gives null.
        return( (String)s_oTagsToProps.get( _strTagName ) );
    }
} // End Of Class
