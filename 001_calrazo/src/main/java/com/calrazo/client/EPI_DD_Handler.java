/*
 * Supplies BaseDetailDataHandler with two detail data types, a header type and a line type, each
 * with a fixed array of field names. setHandlerData hands each type name with its array to the
 * inherited addDetailDataType; everything else comes from the base class.
 */
package com.calrazo.client;

/**
 *  Handling of the DetailData objects of type EPI
 */
class EPI_DD_Handler extends BaseDetailDataHandler
{
   private static final String   s_strHeaderDataType = "PurchaseCardHeader";
   private static final String   s_strLineDataType = "PurchaseCardLine";
   /**
    * The header lists 19 names and the line array 20; several, such as GrossPrice, Discount, VAT,
    * TotalAmount and AccountNumber, occur in both.
    */
   private static final String[] s_asHeaderFields =
      { 
        "InvoiceNumber",
        "InvoiceDate", 
        "Reference",
        "VATNumber",
        "GrossPrice",
        "Discount", 
        "PriceDiscount", 
        "VGTax",
        "PriceVGTax",
        "VAT",
        "TotalAmount",
        "TotInvAmount",
        "Adjustment",
        "TOTTRKU",
        "AccountNumber",
        "OrderNumber",
        "OrderDate",
        "DeliveryDate",
        "DeliveryAddress"
      };

   private static final String[] s_asLineFields =
      {
         "PartNumber",
         "Description",
         "PartCategory",
         "CommodityCode",
         "Quantity",
         "Unit",
         "NetPartPrice",
         "GrossPrice",
         "DiscountPCT",
         "Discount",
         "PriceDiscount",
         "VGTaxPct",
         "VGTax",
         "PriceVGTax",
         "VATPct",
         "VAT",
         "TotalAmount",
         "TOTTRKUPct",
         "TOTTRKU",
         "AccountNumber"
      };

   /**
    * Registers the header type first, then the line type.
    */
   protected void setHandlerData()
   {
      addDetailDataType( s_strHeaderDataType, s_asHeaderFields );
      addDetailDataType( s_strLineDataType, s_asLineFields );
   }
}
