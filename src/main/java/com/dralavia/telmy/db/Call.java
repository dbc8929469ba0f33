/*
 * Represents one call-log entry: a called number, its date and an id, with the number resolved to
 * a Contact through the shared Contacts cache. Dates are shown relative to now, and elapsed spans
 * between two timestamps are formatted as clock time.
 */
package com.dralavia.telmy.db;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class Call {

    private Date dateCalled;

    protected Contact contact;

    private int id;

    /**
     * Contacts normalises the number and returns a cached Contact if one exists; the date stays
     * null until setDateCalled, so getDateString fails before that.
     */
    public Call( String contactNumber ) {
        contact = Contacts.getContact( contactNumber );
    }

    public Contact getContact() { return contact;}

    public void setId( int id ) {
        this.id = id;
    }

    public int getId() { return id; }

    public Date getDateCalled() {
        return dateCalled;
    }

    public void setDateCalled( Date dateCalled ) {
        this.dateCalled = dateCalled;
    }

    /**
     * Changes the given Date in place and returns that same object, so callers holding it see the
     * shift; days = -1 moves it back one day.
     */
    public Date addDays( Date date, int days )
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        date.setTime( cal.getTime().getTime() );
        return date;
    }

    public String getDateString() {
        Date currentDate = new Date();
        // With minute resolution, a call made seconds ago is reported in minutes, not seconds.
        String ret = (String) DateUtils.getRelativeTimeSpanString( getDateCalled().getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE );
        return ret;
    }

    /**
     * Only a later first timestamp is formatted: 125000 ms apart gives 125 seconds, shown as
     * minutes and seconds; equal or reversed values yield "error".
     */
    protected String getDifference( long millis1, long millis2 ) {
        if ( millis1 > millis2 ) {
            return DateUtils.formatElapsedTime( ( millis1 - millis2 ) / 1000 );
        }

        return "error";
    }

}
