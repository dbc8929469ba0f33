package com.dralavia.telmy.db;

/**
 * A favourite number, resolved to its contact like {@link Call}.
 */
public class Favorite {

    protected Contact contact;

    private int id;

    private int position;

    public Favorite( String contactNumber ) {
        contact = Contacts.getContact( contactNumber );
    }

    public Contact getContact() { return contact; }

    public void setId( int id ) {
        this.id = id;
    }

    public void setPosition( int position ) {
        this.position = position;
    }
}
