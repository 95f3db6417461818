package com.calrazo.client;

/**
 * Handler class for the detail data types of this airline handler.
 */
class ICELANDAIR_DD_Handler extends BaseDetailDataHandler {
    
    /**
     * Each type name is registered in setHandlerData together with the field array below.
     */
    private static final String CAR_RENTAL_TYPE = "CarRental";

    private static final String AIR_SEGMENT_TYPE = "AirSegmentData";

    private static final String AIR_TICKET_TYPE = "AirTicketData";

    private static final String HOTEL_TYPE = "HotelData";

    private static final String PACKAGE_TYPE = "PackageData";

    private static final String PURCHASE_TYPE = "PurchaseData";

    private static final String PURCHASE_CARD_LINE_TYPE = "PurchaseCardLine";

    /**
     * Fields at the registry's header
     * Order is:
     * 1.- Order Date
     * 2.- Rental Name
     * 3.- Traveler Name
     * 4.- Number of days
     * 5.- Amount
     * 6.- Comment
     */
    private static final String[] CAR_RENTAL_FIELDS = { "OrderDate",
            "RentalName", "TravellerName", "NoOfDays", "TotTotAmount",
            "Comment" };

    /**
     * Fields at the registry's header
     * Order is: 
     * 1.- Ticket number
     * 2.- Airline
     * 3.- Leg
     * 4.- Departure date
     * 5.- Booking class
     * 6.- Status
     * 7.- Amount
     */
    private static final String[] AIR_SEGMENT_FIELDS = { "TicketNr", "Airline",
            "Leg", "DepartureDate", "BookingClass", "TicketStatus",
            "TotTotAmount", };

    /**
     * Fields at the registry's header
     * Order is:
     * 1.- Traveler Name
     * 2.- Ticket number
     * 3.- Amount
     * 4.- Comment
     */
    private static final String[] AIR_TICKET_FIELDS = { "TravellerName",
            "TicketNr", "TotTotAmount", "Comment" };

    /** 
     * Fields at the registry's header
     * Order:
     * 1.- Reservation date
     * 2.- Hotel Name
     * 3.- Traveler Name
     * 4.- Number of Nights
     * 5.- Amount for the reservation
     * 6.- Comment
     */
    private static final String[] HOTEL_FIELDS = { "ReservDate", "HotelName",
            "TravellerName", "NoOfNights", "TotTotAmount", "Comment" };

    /**
     * Fields at the registry's header
     * Order:
     * 1.- Reservation date
     * 2.- Destination
     * 3.- Package name
     * 4.- Traveler name
     * 5.- Amount for the package
     * 6.- Comments
     */
    private static final String[] PACKAGE_FIELDS = { "ReservDate",
            "Destination", "PackageName", "TravellerName", "TotTotAmount",
            "Comment" };

    /**
     * Fields at the registry's header
     * 1.- Purchase date
     * 2.- Service
     * 3.- Buyer's name
     * 4.- Amount
     * 5.- Comment
     */
    private static final String[] PURCHASE_FIELDS = { "PurchaseDate",
            "Service", "BuyerName", "TotTotAmount", "Comment" };

    /**
     * Registers each detail data type with its field names, in the array's order. Reordering an
     * array changes the field order.
     */
    protected void setHandlerData() {
        addDetailDataType(CAR_RENTAL_TYPE, CAR_RENTAL_FIELDS);
        addDetailDataType(AIR_SEGMENT_TYPE, AIR_SEGMENT_FIELDS);
        addDetailDataType(AIR_TICKET_TYPE, AIR_TICKET_FIELDS);
        addDetailDataType(HOTEL_TYPE, HOTEL_FIELDS);
        addDetailDataType(PACKAGE_TYPE, PACKAGE_FIELDS);
        addDetailDataType(PURCHASE_TYPE, PURCHASE_FIELDS);
    }
}
