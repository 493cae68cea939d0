/*
 * Collects the phone numbers stored on the device for contacts that have a given email address, in
 * two passes over the contacts provider: the email rows give contact ids, then each id's phone
 * rows give its numbers.
 */
package no.dalletro.android.toolbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

public class RR_AccountUtil {

    /**
     * Searches through contacts on phone and returns list of all numbers stored for a given email
     * @param context the context of the caller
     * @param email
     * @return Set<String> of phone numbers
     */
    public static Set<String> getPhoneNumbersByEmail(Context context, String email) {
        // Both are sets, so a contact listing the email twice is queried once, and a number shared
        // by two contacts appears once.
        Set<String> contactIds = new HashSet<String>();
        Set<String> numbers = new HashSet<String>();

        ContentResolver contentResolver = context.getContentResolver();
        // The email goes in as a selection argument and is compared for equality with the email
        // data column.
        Cursor cursorEmail = contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                new String[]{email}, null);

        while (cursorEmail.moveToNext()) {
            String contactId = cursorEmail.getString(cursorEmail.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID));

            contactIds.add(contactId);
        }
        // The email cursor is closed before the phone queries start, so only one cursor is open at
        // a time.
        cursorEmail.close();

        // When no contact matches, the phone queries are skipped and an empty set comes back.
        if (contactIds.size() > 0) {

            for (String contactId : contactIds) {
                Cursor cursorPhone = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                while (cursorPhone.moveToNext()) {
                    String phoneNumber = cursorPhone.getString(
                            cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    numbers.add(phoneNumber);
                }
                cursorPhone.close();
            }
        }
        return numbers;
    }

}
