/*
 * Keeps a process-wide cache of Contact objects keyed by normalised phone number. Two static lists
 * stay parallel: a number's position in idToIndex is the position of its Contact in contacts, so
 * entries are only ever appended together.
 */
package com.dralavia.telmy.db;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Contacts {

    protected static ArrayList<Contact> contacts = new ArrayList<>();

    protected static ArrayList<String> idToIndex = new ArrayList<>();

    public static Contact getContact( String contactNumber ) {

        // Normalising first lets different spellings share one entry, e.g. "+49 30-12" and
        // "03012".
        contactNumber = normalizePhoneNumer( contactNumber );

        Integer resultIndex = idToIndex.indexOf( contactNumber );

        if ( resultIndex != -1 ) {
            return contacts.get( resultIndex );
        } else {
            Contact contact = new Contact( contactNumber );
            idToIndex.add( contactNumber );
            contacts.add( contact );

            // Searching again finds the entry just appended, so a new contact is returned on its
            // first request.
            resultIndex = idToIndex.indexOf( contactNumber );
            if (resultIndex != -1) {
                return contacts.get(resultIndex);
            }
        }

        return null;
    }

    /**
     * Turns '+' into "00", keeps only digits, then maps a leading 0049: "+49 (30) 12" →
     * "0049(30)12" → "00493012" → "03012".
     */
    public static String normalizePhoneNumer( String number ) {
        String newNumber = number.replace("+", "00");

        String finalNumber = "";

        int max = newNumber.length();

        for (int i = 0; i < max; i++) {
            String tempNumber = newNumber.substring(i, i + 1);

            if (tempNumber.matches("\\d")) {
                finalNumber += tempNumber;
            }
        }

        // German country prefix becomes a national leading zero
        Pattern pattern = Pattern.compile("^0049");
        Matcher matcher = pattern.matcher(finalNumber);

        // Only the first occurrence at the start is replaced; other country prefixes stay as
        // digits.
        return matcher.replaceFirst("0");
    }

}
