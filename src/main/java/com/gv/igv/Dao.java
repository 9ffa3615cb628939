/*
 * Keeps a local SQLite copy of booking history and app settings so they can be returned as JSON.
 * Writes replace whole tables: addBookings and addIgvSettings each delete every row and insert the
 * given data inside one transaction, so a thrown exception leaves the previous contents. Reads map
 * columns by position into model objects, which getAllBookingsJson and getIgvSettingsJson then
 * serialize with Gson. The add and get methods close the database when done, so each call reopens
 * it through the helper.
 */
package com.gv.igv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gv.igv.model.Booking;
import com.gv.igv.model.IgvSettings;

import java.util.ArrayList;
import java.util.List;

public class Dao extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "iGVBookingDB";
    private static final String TABLE_BOOKINGS = "BOOKINGHISTORY";
    private static final String TABLE_SETTINGS = "TB_SETTINGS";

    /**
     * Raising this number makes onUpgrade run on existing installs, which erases both tables.
     */
    private static final int DATABASE_VERSION = 4;


    public Dao(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping before CREATE IF NOT EXISTS means onCreate, whether run for a new file or from
        // onUpgrade, always ends with empty tables.
        String dropSql = "DROP TABLE IF EXISTS " + TABLE_BOOKINGS;
        db.execSQL(dropSql);

        // The columns have no declared type, so SQLite keeps each value as it was inserted. This
        // column order is the contract for getAllBookings, which reads by index from 0 (bookingId)
        // to 46 (hashKey); a new column has to be appended here and read at index 47.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKINGS + " (bookingId, maskedCard, confirmationId, seats, cinemaName, filmCd, filmTitle," +
                " showDate, showTime, banner, imgLink, qrCodeImage, hallNumber, displayName, locationName, details, transType," +
                " transDateDisplay, transDate, orderSubTotal, orderSvc, orderGst, totalAmount, bookingDetails, userName," +
                " email, totalSeats, rating, consumerAdvise, infoMessage, bookingFee, comboQuantity, comboAmount, paymentType," +
                " ccAuth, issuingBank, locationCd, comboPaymentType, comboProductDesc, flmImageLink, transDateObj," +
                " statusMessage, displayQty, ticketPrice, bookingDate, isFutureShowTime, hashKey" + ")";
        db.execSQL(sql);

        String dropSettingsSql = "DROP TABLE IF EXISTS " + TABLE_SETTINGS;
        db.execSQL(dropSettingsSql);

        // The same positional contract holds here: getIgvSettings reads these four columns as
        // indexes 0 to 3.
        String sql1 = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " (push_notifications, location, touch_id, last_igv_page)";
        db.execSQL(sql1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored bookings and settings instead of migrating them,
        // and the tables come back empty.
        String dropSql = "DROP TABLE IF EXISTS " + TABLE_BOOKINGS;
        db.execSQL(dropSql);

        String dropSettingsSql = "DROP TABLE IF EXISTS " + TABLE_SETTINGS;
        db.execSQL(dropSettingsSql);

        this.onCreate(db);
    }

    /**
     * Replaces the whole booking table with the given array; synchronized stops two replacements
     * on this helper from interleaving their delete and insert steps.
     */
    public synchronized void addBookings(Booking[] bookings) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {

            //delete existing records
            String dropSql = "DELETE FROM " + TABLE_BOOKINGS;
            // The delete runs inside the transaction, so if anything later throws, the rollback
            // restores the old rows. For example, a null array throws at the loop, the exception
            // is logged, setTransactionSuccessful is skipped, and the previous bookings survive.
            db.execSQL(dropSql);

            for (Booking obj : bookings) {

                // put values to database
                ContentValues content = new ContentValues();
                // Most null strings are stored as "", but maskedCard through hallNumber are put as
                // given, so those columns can read back as null.
                content.put("bookingId", obj.getBookingId() == null ? "" : obj.getBookingId());
                content.put("maskedCard", obj.getMaskedCard());
                content.put("confirmationId", obj.getConfirmationId());
                content.put("seats", obj.getSeats());
                content.put("cinemaName", obj.getCinemaName());
                content.put("filmCd", obj.getFilmCd());
                content.put("filmTitle", obj.getFilmTitle());
                content.put("showDate", obj.getShowDate());
                content.put("showTime", obj.getShowTime());
                content.put("banner", obj.getBanner());
                content.put("imgLink", obj.getImgLink());
                content.put("qrCodeImage", obj.getQrCodeImage());
                content.put("hallNumber", obj.getHallNumber());
                content.put("displayName", obj.getDisplayName() == null ? "" : obj.getDisplayName());
                content.put("locationName", obj.getLocationName() == null ? "" : obj.getLocationName());
                content.put("details", obj.getDetails() == null ? "" : obj.getDetails());
                content.put("transType", obj.getTransType() == null ? "" : obj.getTransType());
                content.put("transDateDisplay", obj.getTransDateDisplay() == null ? "" : obj.getTransDateDisplay());
                content.put("transDate", obj.getTransDate() == null ? "" : obj.getTransDate());
                content.put("orderSubTotal", obj.getOrderSubTotal() == null ? "" : obj.getOrderSubTotal());
                content.put("orderSvc", obj.getOrderSvc() == null ? "" : obj.getOrderSvc());
                content.put("orderGst", obj.getOrderGst() == null ? "" : obj.getOrderGst());
                content.put("totalAmount", obj.getTotalAmount() == null ? "" : obj.getTotalAmount());
                content.put("userName", obj.getUserName() == null ? "" : obj.getUserName());
                content.put("email", obj.getEmail() == null ? "" : obj.getEmail());
                content.put("totalSeats", obj.getTotalSeats() == null ? "" : obj.getTotalSeats());
                content.put("rating", obj.getRating() == null ? "" : obj.getRating());
                content.put("consumerAdvise", obj.getConsumerAdvise() == null ? "" : obj.getConsumerAdvise());
                content.put("infoMessage", obj.getInfoMessage() == null ? "" : obj.getInfoMessage());
                content.put("bookingFee", obj.getBookingFee() == null ? "" : obj.getBookingFee());
                content.put("comboQuantity", obj.getComboQuantity() == null ? "" : obj.getComboQuantity());
                content.put("comboAmount", obj.getComboAmount() == null ? "" : obj.getComboAmount());
                content.put("paymentType", obj.getPaymentType() == null ? "" : obj.getPaymentType());
                content.put("ccAuth", obj.getCcAuth() == null ? "" : obj.getCcAuth());
                content.put("issuingBank", obj.getIssuingBank() == null ? "" : obj.getIssuingBank());
                content.put("locationCd", obj.getLocationCd() == null ? "" : obj.getLocationCd());
                content.put("comboPaymentType", obj.getComboPaymentType() == null ? "" : obj.getComboPaymentType());
                content.put("comboProductDesc", obj.getComboProductDesc() == null ? "" : obj.getComboProductDesc());
                content.put("flmImageLink", obj.getFlmImageLink() == null ? "" : obj.getFlmImageLink());
                content.put("transDateObj", obj.getTransDateObj() == null ? "" : obj.getTransDateObj());
                content.put("statusMessage", obj.getStatusMessage() == null ? "" : obj.getStatusMessage());
                content.put("displayQty", obj.getDisplayQty() == null ? "" : obj.getDisplayQty());
                content.put("ticketPrice", obj.getTicketPrice() == null ? "" : obj.getTicketPrice());
                content.put("bookingDate", obj.getBookingDate() == null ? "" : obj.getBookingDate());
                content.put("isFutureShowTime", obj.getIsFutureShowTime() == null ? "" : obj.getIsFutureShowTime());
                content.put("hashKey", obj.getHashKey() == null ? "" : obj.getHashKey());

                // Nested booking details are stored as a JSON string, and serializeNulls makes
                // every member appear as a key even when its value is null.
                Gson bookingGson = new GsonBuilder().serializeNulls().create();
                System.out.println(bookingGson.toJson(obj.getBookingDetails()));
                content.put("bookingDetails", obj.getBookingDetails() == null ? "" : bookingGson.toJson(obj.getBookingDetails()));

                // insert signals failure by returning -1 rather than throwing, so such a failure
                // does not roll back the batch; the other rows still commit.
                db.insert(TABLE_BOOKINGS, null, content);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            MainActivity.LogError(e);

        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and closing
            // afterwards means the next call reopens the database.
            db.endTransaction();
            // End the transaction.
            db.close();
            // Close database

        }
    }

    /**
     * Stores a single settings record: after success the table holds just this row, which
     * getIgvSettings reads back.
     */
    public synchronized void addIgvSettings(IgvSettings obj) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {

            //delete existing records
            String dropSql = "DELETE FROM " + TABLE_SETTINGS;
            // If obj is null, the first getter below throws, the transaction rolls back and the
            // prior settings row stays in place.
            db.execSQL(dropSql);

            // put values to database
            ContentValues content = new ContentValues();
            content.put("push_notifications", obj.getPush_notifications());
            content.put("location", obj.getLocation());
            content.put("touch_id", obj.getTouch_id());
            content.put("last_igv_page", obj.getLast_igv_page());

            db.insert(TABLE_SETTINGS, null, content);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            MainActivity.LogError(e);

        } finally {
            db.endTransaction();
            // End the transaction.
            db.close();
            // Close database

        }
    }

    /**
     * Checks for a row matching all five of bookingId, confirmationId, filmCd, showDate and
     * showTime. The caller supplies db and keeps ownership of it, so it is not closed here.
     */
    public boolean isRecordExists(SQLiteDatabase db, Booking obj) {
        try {
            Cursor cursor = db.query(TABLE_BOOKINGS, new String[]{"bookingId"},
                    "bookingId=? and confirmationId=? and filmCd=? and showDate=? and showTime=?",
                    new String[]{obj.getBookingId(), obj.getConfirmationId(), obj.getFilmCd(), obj.getShowDate(), obj.getShowTime()}, null, null, null);

            // Only zero versus non-zero matters, so several rows sharing the five values still
            // give true.
            int i = cursor.getCount();
            cursor.close();
            return i > 0;

        } catch (Exception e) {
            MainActivity.LogError(e);

        }

        return true;
    }

    /**
     * Plain Gson omits null fields, unlike the serializeNulls builder used for bookingDetails, so
     * a null column is absent from this JSON rather than written as null; an empty table gives
     * "[]".
     */
    public String getAllBookingsJson() {
        Booking[] bookings = this.getAllBookings();

        Gson gson = new Gson();
        String json = gson.toJson(bookings);
        System.out.println(bookings.length + " bookings");

        return json;
    }

    public Booking[] getAllBookings() {
        SQLiteDatabase db = this.getReadableDatabase();

        List<Booking> b = new ArrayList<Booking>();

        try {

            String selectQuery = "SELECT  * FROM " + TABLE_BOOKINGS;

            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false on an empty table, so the list stays empty and an empty array
            // is returned; if reading throws, the rows already added are still returned.
            if (cursor.moveToFirst()) {
                do {
                    Booking bp = new Booking();
                    bp.setBookingId(cursor.getString(0));
                    bp.setMaskedCard(cursor.getString(1));
                    bp.setConfirmationId(cursor.getString(2));
                    bp.setSeats(cursor.getString(3));
                    bp.setCinemaName(cursor.getString(4));
                    bp.setFilmCd(cursor.getString(5));
                    bp.setFilmTitle(cursor.getString(6));
                    bp.setShowDate(cursor.getString(7));
                    bp.setShowTime(cursor.getString(8));
                    bp.setBanner(cursor.getString(9));
                    bp.setImgLink(cursor.getString(10));
                    bp.setQrCodeImage(cursor.getString(11));
                    bp.setHallNumber(cursor.getString(12));
                    bp.setDisplayName(cursor.getString(13));
                    bp.setLocationName(cursor.getString(14));
                    bp.setDetails(cursor.getString(15));
                    bp.setTransType(cursor.getString(16));
                    bp.setTransDateDisplay(cursor.getString(17));
                    bp.setTransDate(cursor.getString(18));
                    bp.setOrderSubTotal(cursor.getString(19));
                    bp.setOrderSvc(cursor.getString(20));
                    bp.setOrderGst(cursor.getString(21));
                    bp.setTotalAmount(cursor.getString(22));
                    // bookingDetails receives the JSON text written by addBookings, not a rebuilt
                    // nested object.
                    bp.setBookingDetails(cursor.getString(23));
                    bp.setUserName(cursor.getString(24));
                    bp.setEmail(cursor.getString(25));
                    bp.setTotalSeats(cursor.getString(26));
                    bp.setRating(cursor.getString(27));
                    bp.setConsumerAdvise(cursor.getString(28));
                    bp.setInfoMessage(cursor.getString(29));
                    bp.setBookingFee(cursor.getString(30));
                    bp.setComboQuantity(cursor.getString(31));
                    bp.setComboAmount(cursor.getString(32));
                    bp.setPaymentType(cursor.getString(33));
                    bp.setCcAuth(cursor.getString(34));
                    bp.setIssuingBank(cursor.getString(35));
                    bp.setLocationCd(cursor.getString(36));
                    bp.setComboPaymentType(cursor.getString(37));
                    bp.setComboProductDesc(cursor.getString(38));
                    bp.setFlmImageLink(cursor.getString(39));
                    bp.setTransDateObj(cursor.getString(40));
                    bp.setStatusMessage(cursor.getString(41));
                    bp.setDisplayQty(cursor.getString(42));
                    bp.setTicketPrice(cursor.getString(43));
                    bp.setBookingDate(cursor.getString(44));
                    bp.setIsFutureShowTime(cursor.getString(45));
                    bp.setHashKey(cursor.getString(46));

                    b.add(bp);

                } while (cursor.moveToNext());

            }

            cursor.close();
        } catch (Exception e) {
            MainActivity.LogError(e);

        } finally {
            // Close database
            db.close();
        }

        // Passing an array sized to the list lets toArray fill it directly instead of allocating
        // another one.
        return b.toArray(new Booking[b.size()]);

    }

    /**
     * When the table has no row, the fresh IgvSettings from getIgvSettings is serialized
     * unchanged.
     */
    public String getIgvSettingsJson() {
        IgvSettings igvSettings = this.getIgvSettings();

        Gson gson = new Gson();
        String json = gson.toJson(igvSettings);
        System.out.println(json);

        return json;
    }

    public IgvSettings getIgvSettings() {
        SQLiteDatabase db = this.getReadableDatabase();

        IgvSettings obj = new IgvSettings();

        try {

            String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS;

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Each row overwrites the same object, so with several rows the last one read wins;
            // addIgvSettings keeps the table to one row, and an empty table leaves the object
            // untouched.
            if (cursor.moveToFirst()) {
                do {

                    obj.setPush_notifications(cursor.getString(0));
                    obj.setLocation(cursor.getString(1));
                    obj.setTouch_id(cursor.getString(2));
                    obj.setLast_igv_page(cursor.getString(3));

                } while (cursor.moveToNext());

            }

            cursor.close();
        } catch (Exception e) {
            MainActivity.LogError(e);

        } finally {
            // Close database
            db.close();
        }

        return obj;

    }
}
