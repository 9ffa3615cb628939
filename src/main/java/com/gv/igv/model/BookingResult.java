package com.gv.igv.model;

/**
 * The bookings the page sends to be saved, as {"bookings":[...]}.
 */
public class BookingResult {
    private Booking[] bookings;

    public Booking[] getBookings() {
        return bookings;
    }
}
