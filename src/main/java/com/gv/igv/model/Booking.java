/*
 * Holds one booking's details as plain strings, with a getter and setter per field and a string
 * constant spelled like each field's name. Money, counts, dates and flags such as isFutureShowTime
 * are all kept as text, with no parsing or checks, so callers must convert them. bookingDetails is
 * the one exception: its setter takes JSON text and stores the Gson-parsed Object array, so
 * reading it back gives parsed elements rather than the text that was set.
 */
package com.gv.igv.model;

import com.google.gson.Gson;

public class Booking {
    /**
     * Each constant's value is exactly the name of the field it is prefixed for, so renaming a
     * field without its constant leaves the two out of step.
     */
    public static final String c_bookingId = "bookingId";
    public static final String c_hashKey = "hashKey";
    public static final String c_confirmationId = "confirmationId";
    public static final String c_seats = "seats";
    public static final String c_cinemaName = "cinemaName";
    public static final String c_filmCd = "filmCd";
    public static final String c_filmTitle = "filmTitle";
    public static final String c_showDate = "showDate";
    public static final String c_showTime = "showTime";
    public static final String c_banner = "banner";
    public static final String c_qrCodeImage = "qrCodeImage";
    public static final String c_imgLink = "imgLink";
    public static final String c_hallNumber = "hallNumber";
    public static final String c_displayName = "displayName";
    public static final String c_locationCd = "locationCd";
    public static final String c_locationName = "locationName";
    public static final String c_details = "details";
    public static final String c_transType = "transType";
    public static final String c_transDateDisplay = "transDateDisplay";
    public static final String c_transDate = "transDate";
    public static final String c_orderSubTotal = "orderSubTotal";
    public static final String c_orderSvc = "orderSvc";
    public static final String c_orderGst = "orderGst";
    public static final String c_totalAmount = "totalAmount";
    public static final String c_userName = "userName";
    public static final String c_email = "email";
    public static final String c_totalSeats = "totalSeats";
    public static final String c_rating = "rating";
    public static final String c_consumerAdvise = "consumerAdvise";
    public static final String c_infoMessage = "infoMessage";
    public static final String c_bookingFee = "bookingFee";
    public static final String c_comboAmount = "comboAmount";
    public static final String c_comboPaymentType = "comboPaymentType";
    public static final String c_comboQuantity = "comboQuantity";
    public static final String c_comboProductDesc = "comboProductDesc";
    public static final String c_paymentType = "paymentType";
    public static final String c_ccAuth = "ccAuth";
    public static final String c_issuingBank = "issuingBank";
    public static final String c_flmImageLink = "flmImageLink";
    public static final String c_transDateObj = "transDateObj";
    public static final String c_statusMessage = "statusMessage";
    public static final String c_displayQty = "displayQty";
    public static final String c_bookingDate = "bookingDate";
    public static final String c_isFutureShowTime = "isFutureShowTime";
    public static final String c_maskedCard = "maskedCard";
    public static final String c_ticketPrice = "ticketPrice";
    public static final String c_bookingDetails = "bookingDetails";

    /**
     * Identifier values are opaque strings; nothing in this class compares, trims or formats them.
     */
    private String bookingId;

    private String hashKey;

    private String confirmationId;

    /**
     * A seat list kept as one string, independent of totalSeats; setting one never updates the
     * other.
     */
    private String seats;

    private String cinemaName;

    private String filmCd;

    private String filmTitle;

    /**
     * Show date and show time are separate strings; nothing here combines or parses them.
     */
    private String showDate;

    private String showTime;

    private String banner;

    /**
     * Stored exactly as given; this class does not decode or validate the image text.
     */
    private String qrCodeImage;

    private String imgLink;

    private String hallNumber;

    private String displayName;

    private String locationCd;

    private String locationName;

    private String details;

    private String transType;

    /**
     * transDateDisplay, transDate and transDateObj are three unrelated strings despite the names;
     * setting one leaves the others unchanged.
     */
    private String transDateDisplay;

    private String transDate;

    /**
     * orderSubTotal, orderSvc, orderGst and totalAmount are strings, and nothing here sums the
     * parts or checks that they match the total.
     */
    private String orderSubTotal;

    private String orderSvc;

    private String orderGst;

    private String totalAmount;

    private String userName;

    private String email;

    private String totalSeats;

    private String rating;

    private String consumerAdvise;

    private String infoMessage;

    private String bookingFee;

    /**
     * Combo amount, payment type, quantity and description are independent strings with no link to
     * the ticket totals.
     */
    private String comboAmount;

    private String comboPaymentType;

    private String comboQuantity;

    private String comboProductDesc;

    private String paymentType;

    /**
     * Payment values are stored as supplied, with no masking or formatting done in this class.
     */
    private String ccAuth;

    private String issuingBank;

    private String flmImageLink;

    private String transDateObj;

    private String statusMessage;

    private String displayQty;

    private String bookingDate;

    /**
     * A string rather than a boolean, so any text is accepted and callers decide what counts as
     * true.
     */
    private String isFutureShowTime;

    private String maskedCard;

    private String ticketPrice;

    /**
     * Stays null until setBookingDetails is called, and is null again if that setter is given null
     * or empty text.
     */
    private Object[] bookingDetails;

    /**
     * Plain accessors: each getter returns the stored reference and each setter overwrites it
     * without checks, so null is accepted and returned as is.
     */
    public String getMaskedCard() {
        return maskedCard;
    }

    public void setMaskedCard(String maskedCard) {
        this.maskedCard = maskedCard;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getConfirmationId() {
        return confirmationId;
    }

    public void setConfirmationId(String confirmationId) {
        this.confirmationId = confirmationId;
    }

    public String getSeats() {
        return seats;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public void setCinemaName(String cinemaName) {
        this.cinemaName = cinemaName;
    }

    public String getFilmCd() {
        return filmCd;
    }

    public void setFilmCd(String filmCd) {
        this.filmCd = filmCd;
    }

    public String getFilmTitle() {
        return filmTitle;
    }

    public void setFilmTitle(String filmTitle) {
        this.filmTitle = filmTitle;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getShowTime() {
        return showTime;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getQrCodeImage() {
        return qrCodeImage;
    }

    public void setQrCodeImage(String qrCodeImage) {
        this.qrCodeImage = qrCodeImage;
    }

    public String getImgLink() {
        return imgLink;
    }

    public void setImgLink(String imgLink) {
        this.imgLink = imgLink;
    }

    public String getHallNumber() {
        return hallNumber;
    }

    public void setHallNumber(String hallNumber) {
        this.hallNumber = hallNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransDateDisplay() {
        return transDateDisplay;
    }

    public void setTransDateDisplay(String transDateDisplay) {
        this.transDateDisplay = transDateDisplay;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getOrderSubTotal() {
        return orderSubTotal;
    }

    public void setOrderSubTotal(String orderSubTotal) {
        this.orderSubTotal = orderSubTotal;
    }

    public String getOrderSvc() {
        return orderSvc;
    }

    public void setOrderSvc(String orderSvc) {
        this.orderSvc = orderSvc;
    }

    public String getOrderGst() {
        return orderGst;
    }

    public void setOrderGst(String orderGst) {
        this.orderGst = orderGst;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTotalSeats() {
        return totalSeats;
    }

    public void setTotalSeats(String totalSeats) {
        this.totalSeats = totalSeats;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getConsumerAdvise() {
        return consumerAdvise;
    }

    public void setConsumerAdvise(String consumerAdvise) {
        this.consumerAdvise = consumerAdvise;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }

    public String getBookingFee() {
        return bookingFee;
    }

    public void setBookingFee(String bookingFee) {
        this.bookingFee = bookingFee;
    }

    public String getComboQuantity() {
        return comboQuantity;
    }

    public void setComboQuantity(String comboQuantity) {
        this.comboQuantity = comboQuantity;
    }

    public String getComboAmount() {
        return comboAmount;
    }

    public void setComboAmount(String comboAmount) {
        this.comboAmount = comboAmount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCcAuth() {
        return ccAuth;
    }

    public void setCcAuth(String ccAuth) {
        this.ccAuth = ccAuth;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public void setIssuingBank(String issuingBank) {
        this.issuingBank = issuingBank;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }

    public String getComboPaymentType() {
        return comboPaymentType;
    }

    public void setComboPaymentType(String comboPaymentType) {
        this.comboPaymentType = comboPaymentType;
    }

    public String getComboProductDesc() {
        return comboProductDesc;
    }

    public void setComboProductDesc(String comboProductDesc) {
        this.comboProductDesc = comboProductDesc;
    }

    public String getFlmImageLink() {
        return flmImageLink;
    }

    public void setFlmImageLink(String flmImageLink) {
        this.flmImageLink = flmImageLink;
    }

    public String getTransDateObj() {
        return transDateObj;
    }

    public void setTransDateObj(String transDateObj) {
        this.transDateObj = transDateObj;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getDisplayQty() {
        return displayQty;
    }

    public void setDisplayQty(String displayQty) {
        this.displayQty = displayQty;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(String ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(String bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getIsFutureShowTime() {
        return isFutureShowTime;
    }

    public void setIsFutureShowTime(String isFutureShowTime) {
        this.isFutureShowTime = isFutureShowTime;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    /**
     * Returns the internal array itself, not a copy, so changes to its elements are seen by this
     * booking.
     */
    public Object[] getBookingDetails() {
        return bookingDetails;
    }

    /**
     * Takes JSON text rather than an array, so the getter and setter types differ. Gson turns JSON
     * objects into maps, arrays into lists and numbers into doubles; for example, [{"qty":2}]
     * gives one element, a map whose qty value is 2.0. Null or empty text yields null, and
     * malformed text throws JsonSyntaxException.
     */
    public void setBookingDetails(String bookingDetails) {
        // Writes the raw input to standard output before parsing, so it is logged even when
        // parsing fails.
        System.out.println(bookingDetails);
        Gson gson = new Gson();
        Object[] obj = gson.fromJson(bookingDetails, Object[].class);
        // Printing an array uses Object.toString, so this shows the array's type and hash code,
        // not its elements.
        System.out.println(obj);
        // Assigned only after a successful parse, so a parse exception leaves the earlier value in
        // place.
        this.bookingDetails = obj;
    }

}
