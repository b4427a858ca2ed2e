/*
 * Searches the phone's contacts, SMS and media-store files by querying their content providers and
 * turning each matching row into a bean. Every query runs in try-with-resources and catches the
 * exception, logging it and returning what was gathered so far, so a denied permission or absent
 * provider gives a short or empty list instead of an exception. Contact names are matched after
 * removeAccents, and message results are completed by setSender, which looks up the sender's
 * contact and photo through getContactIconById.
 */
package com.telmera.generalsearch.search;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.bean.ContactBean;
import com.telmera.generalsearch.search.bean.FileBean;
import com.telmera.generalsearch.search.bean.MessageBean;
import com.telmera.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import io.branch.search.WordMatcher;

/**
 * The general search's queries of the phone's contacts, messages and files, through their
 * content providers.
 */
public class GlobalSearchUtils {
    private static final String TAG = "GlobalSearchUtils";
    static final Uri SMS_URI = Uri.parse("content://sms");
    /**
     * Caps file results at 40; unlike the other searches, callers cannot choose this limit.
     */
    private static final int FILE_LIMIT = 40;
    /**
     * Column order matters: the searches read index 0 as the contact id, 1 as the name and 2 as
     * the number.
     */
    private static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /** The contacts called most often, one entry per contact, most called first. */
    public static ArrayList<ContactBean> searchFrequentContacts(Context context, int limit) {
        ArrayList<ContactBean> contacts = new ArrayList<>();
        // The phone table has one row per number, so a contact with two numbers comes twice; the
        // seen set keeps only its first, most-called row.
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED + " > 0", null,
                ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED + " DESC")) {
            Set<Integer> seen = new HashSet<>();
            // Stops once limit contacts are collected; skipped duplicates do not count, and a
            // limit of 0 or less returns an empty list.
            while (c != null && c.moveToNext() && contacts.size() < limit) {
                if (seen.add(c.getInt(0))) contacts.add(new ContactBean(context, c, 256));
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Frequent contacts unavailable", e);
        }
        return contacts;
    }

    /**
     * The contacts with a name word starting with the key, or whose number holds the key's
     * digits; one entry per contact, in the comparator's order, at most limit.
     */
    public static ArrayList<ContactBean> searchContactsWithKey(Context context, String key, WordMatcher matcher,
                                                               Comparator<ContactBean> comparator, int limit) {
        ArrayList<ContactBean> contacts = new ArrayList<>();
        // key must not be null; the name side of the match uses the trimmed, accent-free key.
        String plainKey = removeAccents(context, key.trim());
        String digits = key.replaceAll("[^0-9]", "");
        // Digit search needs a key made only of digits plus spaces, +, parentheses or dashes: "+1
        // (555) 12-34" gives digits 15551234, as long as the key with those removed, so it is a
        // number search, while "bob 5" (1 digit against 4 characters) is not.
        boolean numberSearch = !digits.isEmpty() && digits.length() == key.replaceAll("[\\s+()-]", "").length();
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            Set<Integer> seen = new HashSet<>();
            while (c != null && c.moveToNext()) {
                String name = c.getString(1);
                String number = c.getString(2);
                // Both name and key go through removeAccents, so a plain spelling can match an
                // accented one wherever the accent table lists the letter.
                boolean nameMatch = name != null && matcher.matches(removeAccents(context, name), plainKey);
                boolean numberMatch = numberSearch && number != null
                        && number.replaceAll("[^0-9]", "").contains(digits);
                // The id is recorded only for a matching row, because && stops before seen.add
                // otherwise, so a later matching row of the same contact is still kept.
                if ((nameMatch || numberMatch) && seen.add(c.getInt(0))) {
                    contacts.add(new ContactBean(context, c, 4));
                }
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Contacts unavailable", e);
        }
        // Sorting happens after the whole contact table has been scanned, so limit cuts the sorted
        // list rather than stopping the query early.
        Collections.sort(contacts, comparator);
        return contacts.size() > limit ? new ArrayList<>(contacts.subList(0, limit)) : contacts;
    }

    /** The messages whose text holds the key, newest first, with the sender's contact when known. */
    public static ArrayList<MessageBean> searchSmsWithKey(Context context, String key, int limit) {
        ArrayList<MessageBean> messages = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(SMS_URI,
                new String[]{"_id", "address", "body", "date", "thread_id", "person"},
                "body LIKE ?", new String[]{"%" + key + "%"}, "date DESC")) {
            while (c != null && c.moveToNext() && messages.size() < limit) {
                MessageBean message = new MessageBean(c);
                setSender(context, message);
                messages.add(message);
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Messages unavailable", e);
        }
        return messages;
    }

    private static void setSender(Context context, MessageBean message) {
        // The raw address is the fallback name, kept when the lookup fails or finds no contact.
        message.setDispalyName(message.getAddress());
        if (!TextUtils.isEmpty(message.getAddress())) {
            // Uri.encode keeps characters such as + or spaces in the address from breaking the
            // lookup path.
            Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(message.getAddress()));
            try (Cursor c = context.getContentResolver().query(lookup, new String[]{
                    ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    message.setContactId(c.getLong(0));
                    message.setDispalyName(c.getString(1));
                }
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "No contact for " + message.getAddress());
            }
        }
        message.setSmsIcon(getContactIconById(context, (int) message.getContactId(), false));
    }

    /** The files whose name holds the key, most recently changed first; never null. */
    public static ArrayList<FileBean> searchFilesWithKey(Context context, String key) {
        ArrayList<FileBean> files = new ArrayList<>();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        try (Cursor c = context.getContentResolver().query(filesUri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"%" + key + "%"},
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext() && files.size() < FILE_LIMIT) {
                files.add(new FileBean(c.getString(1), ContentUris.withAppendedId(filesUri, c.getLong(0)), c.getString(2)));
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Files unavailable", e);
        }
        return files;
    }

    /** The contact's photo, or the default contact picture when it has none. */
    public static Drawable getContactIconById(Context context, int contactId, boolean highRes) {
        // Ids of 0 or less skip the provider and go straight to the default picture.
        if (contactId > 0) {
            ContentResolver resolver = context.getContentResolver();
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // The stream is closed by try-with-resources; any exception while opening, decoding or
            // closing falls through to the default picture.
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, highRes)) {
                if (in != null) return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                LogUtil.w(TAG, "No photo for contact " + contactId);
            }
        }
        return context.getDrawable(R.drawable.ic_contact_default);
    }

    /**
     * The text with each accented letter replaced by its plain letter, as listed in
     * lib_wizard's R.array.accents ("e" followed by "èéêë...").
     */
    public static String removeAccents(Context context, String text) {
        if (text == null) return null;
        // The table is read from resources on every call, and searchContactsWithKey calls this
        // once per contact row.
        String[] accents = context.getResources().getStringArray(com.telmera.lib_wizard.R.array.accents);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            for (String row : accents) {
                // Searching from index 1 skips each row's first letter, the replacement, e.g. in a
                // row "eèé" the letter é at index 2 becomes e while e itself is left alone.
                if (row.indexOf(ch, 1) > 0) {
                    ch = row.charAt(0);
                    break;
                }
                // An upper-case letter not found directly is looked up in lower case and the
                // replacement upper-cased, e.g. É becomes E; the first row that matches wins.
                if (Character.isUpperCase(ch) && row.indexOf(Character.toLowerCase(ch), 1) > 0) {
                    ch = Character.toUpperCase(row.charAt(0));
                    break;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }
}
