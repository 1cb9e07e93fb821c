/*
 * Models one contact as a record whose exposed fields (names, email, digits-only phone, version
 * and a random "cont-" id) are the ones Gson writes, with two equality checks: one compares the id
 * and one ignores it. The nested AylaContactChoices collects every email and phone for a person,
 * either from a contacts-provider Data cursor or from a Bundle made by its own createArgs. When a
 * list holds exactly one entry, that entry is chosen on its own. requiresDisambiguation then tells
 * the caller whether the user must still pick, and getContact builds a new AylaContact from the
 * chosen values.
 */
package com.mitenia.nexturn.server;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.mitenia.nexturn.analytics.Analytics;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Random;

public class AylaContact {

	private static final String LOG_TAG = AylaContact.class.getSimpleName();

	// unique prefix for this datum type
    public static final String AYLA_CONTACT_DATUM_PREFIX = "cont-";
    /**
     * Name of the notification datum, built on the shared prefix so it reads "cont-notif".
     */
    public static final String AYLA_CONTACT_DATUM_NOTIFICATION = AYLA_CONTACT_DATUM_PREFIX + "notif";
    /**
     * Count of random characters after the prefix, so every generated id is 5 + 8 = 13 characters
     * long.
     */
    public static final int AYLA_CONTACT_ID_LEN = 8;

    /**
     * One generator shared by every id this class makes.
     */
    private static final Random rand = new Random();

    @Expose private String first_name;
    @Expose private String last_name;
    @Expose private String mail;
    @Expose private String phone;
    /**
     * Has no accessor in this class but takes part in both equality checks and in hashCode.
     */
    @Expose private String ver;
    @Expose private String id;

    /**
     * Appends 8 characters, each drawn from the 62-character set, to "cont-", for example
     * "cont-a9Xk03Qz"; nothing here checks the result against ids already in use.
     */
    public static String uniqueContactID() {

    	char[] character_set = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789".toCharArray();

    	StringBuilder random_chars = new StringBuilder(AYLA_CONTACT_DATUM_PREFIX);
    	for (int i=0; i<AYLA_CONTACT_ID_LEN; ++i) {
    		char nextel = character_set[rand.nextInt(character_set.length)];
        	random_chars.append(nextel);
    	}
    	return random_chars.toString();
    }

	/**
	 * A null name reads back as "", so getName and toString never print "null" for names; a
	 * contact with no names gives " " from getName.
	 */
	public String getFirstName() { return first_name == null ? "" : first_name; }
	public void setFirstName(String value) { first_name = value; }
	public String getName() { return getFirstName() + " " + getLastName(); }
	public String getLastName() { return last_name == null ? "" : last_name; }
	public void setLastName(String value) { last_name = value; }
	public String getEmail() { return mail; }
	public void setEmail(String value) { mail = value; }
	public String getPhone() { return phone; }
	/**
	 * Stores only the digits, so "+1 (555) 010-2233" becomes "15550102233" and a value with no
	 * digits becomes ""; null stays null.
	 */
	public void setPhone(String number) { 
		if (number != null) {
			phone = number.replaceAll("[^0-9]+", "");
		} else {
			phone = null;
		}
	}
	public String getContactID() { return id; }

	/**
	 * Gives the contact a random id only when it has none; if an id is already set, it logs an
	 * error, keeps that id and returns false, whereas setContactID overwrites without any check.
	 */
	public boolean setUniqueID() {
		boolean created_unique_id = false;
		if (id != null) {
			Analytics.logError(LOG_TAG, "createUniqueID: We already have an ID!");
		} else {
			created_unique_id = true;
			id = uniqueContactID();
		}
		return created_unique_id;
	}

	@Override public String toString() {
		return "[" + getContactID() + "] " + getFirstName() + " " + getLastName() + " phone: " + getPhone() + " email: " + getEmail();
	}

	/**
	 * Makes the same null-safe, field-by-field comparison as equals but skips id, so two records
	 * with the same details and different ids count as equal here and unequal in equals.
	 */
	public boolean contactInfoIsEqual(AylaContact obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    // Requires the exact same runtime class, so an instance of a subclass never matches.
	    if (getClass() != obj.getClass())
	        return false;
	    AylaContact other = (AylaContact) obj;
	    if (first_name == null) {
	        if (other.first_name != null)
	            return false;
	    } else if (!first_name.equals(other.first_name))
	        return false;
	    if (last_name == null) {
	        if (other.last_name != null)
	            return false;
	    } else if (!last_name.equals(other.last_name))
	        return false;
	    if (mail == null) {
	        if (other.mail != null)
	            return false;
	    } else if (!mail.equals(other.mail))
	        return false;
	    if (phone == null) {
	        if (other.phone != null)
	            return false;
	    } else if (!phone.equals(other.phone))
	        return false;
	    if (ver == null) {
	        if (other.ver != null)
	            return false;
	    } else if (!ver.equals(other.ver))
	        return false;
	    return true;
	}

	/**
	 * Combines the same six fields that equals compares, using multiplier 31, so equal contacts
	 * hash alike; changing any field changes the hash, so a contact should not be changed while it
	 * is a key in a hash-based collection.
	 */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((first_name == null) ? 0 : first_name.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((last_name == null) ? 0 : last_name.hashCode());
		result = prime * result + ((mail == null) ? 0 : mail.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((ver == null) ? 0 : ver.hashCode());
		return result;
	}

	@Override public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    AylaContact other = (AylaContact) obj;
	    if (first_name == null) {
	        if (other.first_name != null)
	            return false;
	    } else if (!first_name.equals(other.first_name))
	        return false;
	    if (id == null) {
	        if (other.id != null)
	            return false;
	    } else if (!id.equals(other.id))
	        return false;
	    if (last_name == null) {
	        if (other.last_name != null)
	            return false;
	    } else if (!last_name.equals(other.last_name))
	        return false;
	    if (mail == null) {
	        if (other.mail != null)
	            return false;
	    } else if (!mail.equals(other.mail))
	        return false;
	    if (phone == null) {
	        if (other.phone != null)
	            return false;
	    } else if (!phone.equals(other.phone))
	        return false;
	    if (ver == null) {
	        if (other.ver != null)
	            return false;
	    } else if (!ver.equals(other.ver))
	        return false;
	    return true;
	}

	/**
	 * Replaces any existing id without the check that setUniqueID makes.
	 */
	public void setContactID(String id) {
		this.id = id;
	}

	/**
	 * Holds the candidate emails and phones for one person, plus the one of each that is chosen,
	 * while a contact is being picked or edited.
	 */
	public static class AylaContactChoices {

		/**
		 * createArgs and the Bundle constructor use the same keys, so the state survives a round
		 * trip through a Bundle.
		 */
		public static final String KEY_EMAILS = "emails";
		public static final String KEY_PHONES = "phones";
		public static final String KEY_FIRST_NAME = "first_name";
		public static final String KEY_LAST_NAME = "last_name";
		public static final String KEY_CHOSEN_EMAIL = "chosen_email";
		public static final String KEY_CHOSEN_PHONE = "chosen_phone";
		public static final String KEY_EDIT_EXISTING = "edit_existing";

		/**
		 * Null after the no-argument constructor; processContactData or the Bundle constructor
		 * must fill these lists before requiresDisambiguation is called, because it reads their
		 * sizes.
		 */
		private ArrayList<String> mEmailAddresses;
		private ArrayList<String> mPhoneNumbers;
		private String mFirstName = null;
		private String mLastName = null;
		
		private String mChosenEmail = null;
		private String mChosenPhone = null;
		
		// true if we are editing an existing contact
		private boolean mEditExisting = false;

		public AylaContactChoices() {
			
		}
		
		/**
		 * Restores the state written by createArgs; when not editing an existing contact, a single
		 * email or phone in the lists replaces the chosen value read from the Bundle, and a Bundle
		 * without the list keys leaves the lists null for that step.
		 */
		public AylaContactChoices(Bundle args) {
			
			mEmailAddresses = args.getStringArrayList(KEY_EMAILS);
			mPhoneNumbers = args.getStringArrayList(KEY_PHONES);
			mFirstName = args.getString(KEY_FIRST_NAME);
			mLastName = args.getString(KEY_LAST_NAME);
			mEditExisting = args.getBoolean(KEY_EDIT_EXISTING);
			mChosenEmail = args.getString(KEY_CHOSEN_EMAIL);
			mChosenPhone = args.getString(KEY_CHOSEN_PHONE);
			
			// see if we need to set an email and/or phone number
			if (mEditExisting == false) {
				checkForSingles();
			}
		}

		/**
		 * Names go in through getters that turn null into "", so a null name comes back as ""
		 * after a round trip.
		 */
		public Bundle createArgs() {
			
			Bundle args = new Bundle();
			args.putStringArrayList(KEY_EMAILS, getEmailAddresses());
			args.putStringArrayList(KEY_PHONES, getPhoneNumbers());
			args.putString(KEY_FIRST_NAME, getFirstName());
			args.putString(KEY_LAST_NAME, getLastName());
			args.putBoolean(KEY_EDIT_EXISTING, isEditExisting());
			args.putString(KEY_CHOSEN_EMAIL, getChosenEmail());
			args.putString(KEY_CHOSEN_PHONE, getChosenPhone());
			return args;
		}

		/**
		 * The new contact has no id until the caller assigns one, its phone is reduced to digits
		 * by setPhone, and an email or phone that was never chosen stays null.
		 */
		public AylaContact getContact() {

			AylaContact contact = new AylaContact();

			contact.setFirstName(mFirstName);
			contact.setLastName(mLastName);
			contact.setEmail(mChosenEmail);
			contact.setPhone(mChosenPhone);
			return contact;
		}


		public boolean isEditExisting() {
			return mEditExisting;
		}

		public void setEditExisting(boolean e) {
			mEditExisting = e;
		}

		public ArrayList<String> getPhoneNumbers() { return mPhoneNumbers; }
		public ArrayList<String> getEmailAddresses() { return mEmailAddresses; }
		public String getFirstName() { return mFirstName == null ? "" : mFirstName; }
		public void setFirstName(String name) { mFirstName = name; }
		public String getLastName() { return mLastName == null ? "" : mLastName; }
		public void setLastName(String name) { mLastName = name; }
		
		public String getChosenEmail() { return mChosenEmail; }
		public void setChosenEmail(String email) { mChosenEmail = email; }
		public String getChosenPhone() { return mChosenPhone; }
		public void setChosenPhone(String phone) { mChosenPhone = phone; }
		
		/**
		 * True when either list has more than one entry; for example, two emails and one phone
		 * gives true, and one of each gives false.
		 */
		public boolean requiresDisambiguation() {
			return (mEmailAddresses.size() > 1 || mPhoneNumbers.size() > 1);
		}
		
		/**
		 * Reads every row of the cursor and sorts it by MIME type into names, emails or phones,
		 * replacing both lists on each call. Because the cursor is closed here, the caller must
		 * not use it afterwards. The return value tells whether the user still has to pick.
		 */
		public boolean processContactData(Cursor c) {

			mPhoneNumbers = new ArrayList<String>();
			mEmailAddresses = new ArrayList<String>();

			while (c.moveToNext()) {

				String mimetype;
				// The MIME column index is looked up again for every row, so a cursor without that
				// column logs one error for each row.
				int mimetype_pos = c.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE);
				if (mimetype_pos != -1) {

					mimetype = c.getString(mimetype_pos);

					if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

						int given_name_col = c.getColumnIndex(StructuredName.GIVEN_NAME);
						int family_name_col = c.getColumnIndex(StructuredName.FAMILY_NAME);

						if (given_name_col != -1) {
							String given = c.getString(given_name_col);
							if (given != null) {
								// A later name row overwrites an earlier one, but a null value is
								// skipped, so an earlier non-null name is kept.
								mFirstName = given;
							}
						}
						if (family_name_col != -1) {
							String family = c.getString(family_name_col);
							if (family != null) {
								mLastName = family;
							}
						}
					}
					else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

						int data_col = c.getColumnIndex(Email.DATA);
						if (data_col != -1) {
							String email = c.getString(data_col);
							// Each value is added as read, so duplicates and null entries end up
							// in the list.
							mEmailAddresses.add(email);
						}
					}
					else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

						int data_col = c.getColumnIndex(Phone.DATA);
						if (data_col != -1) {
							String phone = c.getString(data_col);
							mPhoneNumbers.add(phone);
						}
					} else {
						Analytics.logWarning(LOG_TAG, "Unknown MIME type in contact: " + mimetype);
					}
				} else {
					Analytics.logError(LOG_TAG, "MIME type not found in query results!");
				}
			}
			c.close();

			// Fills in the chosen email or phone where only one candidate was found, before the
			// caller decides whether to ask the user.
			checkForSingles();
			
			// A missing name is only logged; processing goes on and getContact will read it as "".
			if (mFirstName == null || mLastName == null) {
				Analytics.logError(LOG_TAG, "AylaContactChoices: First / last name missing!!! [" + mFirstName + "] [" + mLastName + "]");
			}

			return requiresDisambiguation();
		}

		/**
		 * Only a list of exactly one entry sets a choice; an empty list or a list of several
		 * leaves the current choice as it is.
		 */
		private void checkForSingles() {
			
			// set email and/or phone if there is only one
			if (mEmailAddresses.size() == 1) {
				mChosenEmail = mEmailAddresses.get(0);
			}
			if (mPhoneNumbers.size() == 1) {
				mChosenPhone = mPhoneNumbers.get(0);
			}
		}

	}

}
