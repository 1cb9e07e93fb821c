/*
 * Keeps a user's contacts as key/value datums on the server, caches them in a static list, and
 * wires each contact to a device through property triggers with email or SMS application triggers
 * under them. Each public method queues a BackgroundRunnable on the AylaClientThread, runs
 * blocking REST calls there through the Sync helpers or rs.execute(), and hands the result back on
 * the UI thread. The reply goes either to a Handler, as a Message whose what is 0 on success, or
 * to an AylaClientThreadListener callback. The cache must be loaded by fetchUserContactsSync
 * before contact matching can happen, and the add paths load it on demand when it is still null.
 */
package com.mitenia.nexturn.server;

import android.os.Handler;
import android.os.Message;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDatum;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaRestService;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class that will use AylaClient to communication with server to add contact
 */
public class AylaAPIContact {
    private static final String LOG_TAG = AylaAPIContact.class.getSimpleName();
    /**
     * Shared contact cache; null until fetchUserContactsSync gets a successful datum list, which
     * replaces the whole list. It is read and appended from queued runnables and read directly by
     * callers of getContacts and getContactByID.
     */
    private static ArrayList<AylaContact> mContacts;
    public static final int NOTIFY_EMAIL = 2;
    public static final int NOTIFY_SMS = 1;
    public static final String ALARM_SOUND_ALARM = "alarm";
    public static final String ALARM_SOUND_DEFAULT = "default";
    public static final String ALARM_SOUND_NONE = "none";



    /**
     * Queues addContactSync on the client thread and posts its Message to the handler on the UI
     * thread. The whole body sits inside the handler check, so with a null handler the queued task
     * returns without touching the server or the cache.
     */
    public static void addContact(final AylaContact contact, final Handler handler) {
        AylaClientThread clientThread = AylaClientThread.getInstance();
        BackgroundRunnable runnable = new BackgroundRunnable("addContact", contact, null) {
            @Override
            public void run() {
                if (handler != null) {
                    final Message result = addContactSync(contact);
                    // handleMessage is called directly inside runOnUiThread rather than sent
                    // through the Handler's queue, so the reply runs as soon as the UI thread
                    // picks up this Runnable.
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        };
        // put only enqueues; this method returns before any network work has started.
        clientThread.put(runnable);
    }

    /**
     * Linear search of the cache comparing contact IDs with equals; returns null when the cache
     * has not been loaded yet or no ID matches.
     */
    public static AylaContact getContactByID(String contactID) {
        if (mContacts != null) {
            for (AylaContact contact : mContacts) {
                if (contact.getContactID().equals(contactID)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * Deletes only the server datum keyed by the contact ID, and the handler is passed straight to
     * deleteDatum for the reply. The cached list keeps the contact until a later fetch replaces
     * it.
     */
    public static void removeContact(AylaContact contact, Handler handler) {
        AylaDatum datum = new AylaDatum();
        datum.key = contact.getContactID();
        AylaClientThread.getInstance().getAylaUser().deleteDatum(handler, datum);
    }

    /**
     * Returns the cached list itself, so callers see later appends made by the add paths, and get
     * null before the first successful fetch.
     */
    public static ArrayList<AylaContact> getContacts() {
        return mContacts;
    }

    /**
     * Unlike addContact, the fetch always runs, even with a null handler, because
     * fetchUserContactsSync also refreshes the cache and notifies the client thread of the address
     * book result.
     */
    public static void fetchUserContacts(final Handler handler) {
        Analytics.logVerbose(LOG_TAG, "fetchUserContacts start");
        AylaClientThread clientThread = AylaClientThread.getInstance();
        BackgroundRunnable runnable = new BackgroundRunnable("fetchUserContacts", "fetchUserContacts", null ) {
            @Override
            public void run() {
                final Message result = fetchUserContactsSync();
                if (handler != null) {
                    AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleMessage(result);
                        }
                    });
                }
            }
        };
        clientThread.put(runnable);
    }
    
    /**
     * Adds the contact to the user's list if no stored contact has the same info, then creates a
     * property trigger for it on each of the device's TRIGGER_PROPERTIES, with email and SMS
     * application triggers under each one. The outcome goes to listener.onContactAddedToDevice on
     * the UI thread.
     */
    public static void addContactToDevice(final Object tag, final AylaContact newContact, final AylaClientDevice device,
                                          final AylaClientThreadListener listener) {
        BackgroundRunnable r = new BackgroundRunnable("addNewContactToDevice", tag, listener ) {
            @Override
            public void run() {
                AylaContact workingContact = null;

                // Matching below needs the cache, so it is loaded on demand here. The extra null
                // check matters because the fetch can report success without filling the cache, as
                // on the create-settings path.
                if (mContacts == null) {
                    Message fetchResult = fetchUserContactsSync();
                    if (fetchResult.what != 0 || mContacts == null) {
                        Analytics.logError(LOG_TAG, "Failed to fetch user contacts in addContactToDevice");
                        notifyResult(null, false);
                        return;
                    }
                }

                // Check to see if this contact already exists for the user
                for(AylaContact c : AylaAPIContact.getContacts() ) {
                    // Equality is by contact info, not by ID, so re-adding the same email or phone
                    // reuses the stored contact and its ID instead of creating a second datum.
                    if (c.contactInfoIsEqual(newContact)) {
                        workingContact = c;
                        break;
                    }
                }

                // A contact that arrives with an ID keeps it, and setUniqueID is called only when
                // the ID is still null. The ID becomes the datum key and, below, each trigger's
                // propertyNickname.
                if (workingContact == null) {
                    // This is a new contact. Add it to the user's contact list.
                    if (newContact.getContactID() == null) {
                        // Generate a unique ID
                        newContact.setUniqueID();
                    }

                    // Create a datum for this contact
                    Analytics.logDebug(LOG_TAG, "Creating AylaDatum for contact " + newContact);
                    AylaDatum datum = new AylaDatum();
                    datum.key = newContact.getContactID();
                    // The whole contact is serialised to JSON with Gson as the datum value;
                    // fetchUserContactsSync parses it back the same way.
                    datum.value = AylaSystemUtils.gson.toJson(newContact);

                    AylaRestService rs = AylaClientThread.getInstance().getAylaUser().createDatum(datum);
                    Message result = rs.execute();
                    if (result.what != 0) {
                        // Failed to create it
                        Analytics.logError(LOG_TAG, "Failed to create contact datum: " + result.toString());
                        notifyResult(null, false);
                        return;
                    }
                    workingContact = newContact;
                    // Cached only after the server datum was created, so a failed create leaves
                    // the cache unchanged.
                    mContacts.add(workingContact);
                }

                // Cancellation is checked between server calls. When the runnable has stopped,
                // checkRunning has already reported failure with a null contact, so returning is
                // all that is left to do.
                if (!checkRunning()) {
                    return;
                }

                // Add a trigger for the TRIGGER_PROPERTIES
                for(String propName : AylaClientDevice.TRIGGER_PROPERTIES) {
                    Analytics.logDebug(LOG_TAG, "Creating property trigger for " + propName);

                    AylaPropertyTrigger propertyTrigger = new AylaPropertyTrigger();
                    // The trigger fires when the property value is at least 1, compared as an
                    // absolute value.
                    propertyTrigger.triggerType = "compare_absolute";
                    propertyTrigger.compareType = ">=";
                    propertyTrigger.value = "1";
                    // The contact ID is stored in propertyNickname.
                    // removeContactApplicationTrigger finds a contact's triggers by matching this
                    // field.
                    propertyTrigger.propertyNickname = workingContact.getContactID();
                    propertyTrigger.deviceNickname = device.getSummary();

                    AylaProperty prop = device.getProperty(propName);
                    // A missing property is skipped rather than failing the whole add. A device
                    // with two of three trigger properties therefore ends up with two triggers.
                    if (prop == null) {
                        // Not every sensor has every trigger property
                        Analytics.logError(LOG_TAG, "Failed to find property named " + propName);
                        continue;
                    }

                    // The server's JSON reply in result.obj is parsed into propTrigger below, so
                    // the local copy carries the fields the server filled in.
                    AylaRestService rs = prop.createTrigger(null, propertyTrigger, true);
                    Message result = rs.execute();
                    if (result.what != 0) {
                        Analytics.logError(LOG_TAG, "Failed to create the property trigger for " + propName + ": " + result.obj);
                        notifyResult(workingContact, false);
                        return;
                    }

                    // Parse the trigger JSON into a trigger object and add it to the device
                    AylaPropertyTrigger propTrigger = AylaSystemUtils.gson.fromJson((String)result.obj,
                            AylaPropertyTrigger.class);

                    // propertyTriggers is a fixed-size array, so it is copied into a list,
                    // extended and written back as a new array. A null array starts an empty list,
                    // so the first trigger yields an array of length 1.
                    ArrayList<AylaPropertyTrigger> propTriggers;
                    if (prop.propertyTriggers == null) {
                        propTriggers = new ArrayList<>();
                    } else {
                        propTriggers = new ArrayList<>(Arrays.asList(prop.propertyTriggers));
                    }
                    propTriggers.add(propTrigger);
                    // The new trigger is recorded locally on the property, with no re-fetch from
                    // the server.
                    prop.propertyTriggers = propTriggers.toArray(new AylaPropertyTrigger[propTriggers.size()]);

                    if (!checkRunning()) {
                        return;
                    }

                    // Now add App triggers to this trigger for notification method
                    // If we have an email, add it
                    ArrayList<AylaApplicationTrigger> addedTriggers = new ArrayList<>();
                    // An application trigger is made only for contact fields that are set. A
                    // contact with only an email gets one email trigger under each property
                    // trigger, and a failed create is left out of addedTriggers.
                    if (workingContact.getEmail() != null) {
                        AylaApplicationTrigger emailTrigger = new AylaApplicationTrigger();
                        emailTrigger.emailAddress = workingContact.getEmail();
                        emailTrigger.message = "testing";
                        result = propTrigger.createEmailApplicationTrigger(emailTrigger).execute();
                        if (result.what != 0) {
                            Analytics.logDebug(LOG_TAG, "Failed to create email app trigger: " + result.obj);
                            notifyResult(workingContact, false);
                        } else {
                            String json = (String)result.obj;
                            emailTrigger = AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger.class);
                            addedTriggers.add(emailTrigger);
                        }
                    }

                    // If we have a phone number, add it
                    if (newContact.getPhone() != null) {
                        // The phone string is split into number and country code by
                        // Utils.parsePhoneNumber before being sent.
                        AylaApplicationTrigger smsTrigger = new AylaApplicationTrigger();
                        Utils.PhoneNumberParts parts = Utils.parsePhoneNumber(newContact.getPhone());
                        smsTrigger.phoneNumber = parts.phoneNumber;
                        smsTrigger.countryCode = parts.countryCode;
                        smsTrigger.message = "testing";
                        result = propTrigger.createSMSApplicationTrigger(smsTrigger).execute();
                        if (result.what != 0) {
                            Analytics.logDebug(LOG_TAG, "Failed to create SMS app trigger: " + result.obj);
                            notifyResult(workingContact, false);
                        } else {
                            String json = (String)result.obj;
                            smsTrigger = AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger.class);
                            addedTriggers.add(smsTrigger);
                        }
                    }

                    // Only application triggers the server confirmed are attached. The finished
                    // trigger is then registered with the device, which
                    // getPropertyTriggersForContact and propertyTriggerForContact later read.
                    propTrigger.applicationTriggers = addedTriggers.toArray(new AylaApplicationTrigger[addedTriggers.size()]);
                    device.addNewPropertyTrigger(propTrigger);
                }

                // Reached after every trigger property has been handled, including properties that
                // were skipped because the device lacks them.
                notifyResult(workingContact, true);
            }

            // Wraps the runnable's isRunning check. On a stop it logs the description and reports
            // failure with a null contact, so a caller only needs to return when this yields
            // false.
            private boolean checkRunning() {
                boolean result = true;
                if (!isRunning()) {
                    Analytics.logVerbose(LOG_TAG, "main: " + getDescription() + " not running.");
                    notifyResult(null, false);
                    result = false;
                }
               return result;
            }
            // Posts the listener callback to the UI thread together with the device captured by
            // the enclosing method.
            private void notifyResult(final AylaContact contact, final boolean result) {
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onContactAddedToDevice(contact, device, result);
                    }
                });
            }
        };

        AylaClientThread.getInstance().put(r);
    }

    /**
     * Writes the contact back to its datum, then pushes the new email or phone into every
     * application trigger the device holds for this contact. If the datum update fails, its
     * Message goes to the handler and the triggers are left alone.
     */
    public static void updateContactInfoForDevice(final AylaContact contact, final AylaClientDevice device,
                                                  final Handler handler) {
        BackgroundRunnable r = new BackgroundRunnable("updateContactInfoForDevice", "updateContactInfoForDevice", null) {
            @Override
            public void run() {
                // First update the datum
                AylaDatum datum = new AylaDatum();
                datum.key = contact.getContactID();
                datum.value = AylaSystemUtils.gson.toJson(contact, AylaContact.class);
                // The update is sent for the current user, keyed by the contact's ID, so the ID
                // must already be set.
                AylaRestService rs = datum.update(AylaClientThread.getInstance().getAylaUser());
                Message result  = rs.execute();
                if (result.what != 0) {
                    // Failed to update the datum
                    notify(result);
                    return;
                }

                // Datum updated, now update trigger(s)
                AylaPropertyTrigger[] propertyTriggers = device.getPropertyTriggersForContact(contact);
                // Application triggers are matched by name. Those named "email" get the contact's
                // email and those named "sms" get the raw phone string. Any other name is sent
                // back to the server with its fields unchanged.
                for (AylaPropertyTrigger propTrigger : propertyTriggers) {
                    // Update each app trigger with the contact information
                    for (AylaApplicationTrigger appTrigger : propTrigger.applicationTriggers) {
                        if (appTrigger.name.equals("email")) {
                            appTrigger.emailAddress = contact.getEmail();
                        } else if (appTrigger.name.equals("sms")) {
                            appTrigger.phoneNumber = contact.getPhone();
                        }

                        rs = appTrigger.updateTrigger(propTrigger);
                        // The reply of each trigger update is not inspected, and one update
                        // failing does not stop the rest.
                        rs.execute();
                    }
                }

                // A fresh what = 0 Message is sent once the loop ends, whatever the trigger
                // updates returned.
                result = new Message();
                result.what = 0;
                notify(result);
            }

            // Runs handleMessage on the UI thread. The handler is used without a null check, so
            // this path needs a non-null handler.
            private void notify(final Message msg) {
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleMessage(msg);
                    }
                });
            }
        };

        AylaClientThread.getInstance().put(r);
    }

    /**
     * Destroys every property trigger the device holds for the contact. The contact datum and the
     * cache are left as they are.
     */
    public static void removeContactFromDevice(final Object tag, final AylaContact contact, final AylaClientDevice device,
                                               final AylaClientThreadListener listener) {
        BackgroundRunnable r = new BackgroundRunnable("removeContactFromDevice", tag, listener) {
            @Override
            public void run() {
                // Find the property triggers associated with this contact
                AylaPropertyTrigger[] propTriggers = device.getPropertyTriggersForContact(contact);
                // A null array means the device has no triggers for this contact, and the method
                // goes straight to the reply.
                if (propTriggers != null) {
                    for (AylaPropertyTrigger trigger : propTriggers) {
                        AylaRestService rs = trigger.destroyTrigger(null, trigger, true);
                        Message result = rs.execute();
                        // A trigger the server refused to destroy is logged and kept on the
                        // device. Only confirmed deletions are removed locally.
                        if (result.what != 0) {
                            // Failed to destroy the trigger!
                            Analytics.logError(LOG_TAG, "Failed to destroy trigger: " + trigger);
                        } else {
                            // The listener is told true after the loop, even when some destroys
                            // failed and only logged.
                            device.removePropertyTrigger(trigger);
                        }
                    }
                }

                // Let the caller know we're done
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onContactRemovedFromDevice(contact, device, true);
                    }
                });
            }
        };

        AylaClientThread.getInstance().put(r);
    }

    /**
     * Add an application trigger to the given device for the given contact
     * @param device Device to add an application trigger to
     * @param contact Contact to use to populate notification info
     * @param appTriggerName The application trigger to add ("email" or "sms")
     * @param handler Handler to alert when complete
     */
    public static void addContactApplicationTrigger(final AylaClientDevice device, final AylaContact contact,
                                                    final String appTriggerName, final Handler handler) {
        // The appTriggerName doubles as the runnable's tag. Names other than "email" and "sms"
        // pass through the loop without any server call.
        BackgroundRunnable r = new BackgroundRunnable("addContactApplicationTrigger", appTriggerName, null) {
            @Override
            public void run() {

                // Add an app trigger to the contact's trigger on each of the TRIGGER_PROPERTIES
                for(String propName : AylaClientDevice.TRIGGER_PROPERTIES) {
                    // Properties with no trigger for this contact are skipped, so the app trigger
                    // is only added where addContactToDevice earlier created a property trigger.
                    AylaPropertyTrigger propTrigger = device.propertyTriggerForContact(propName, contact);
                    if (propTrigger != null) {
                        AylaApplicationTrigger appTrigger = new AylaApplicationTrigger();
                        appTrigger.name = appTriggerName;
                        AylaRestService rs;
                        Message result;
                        // Both branches follow one pattern: create on the server, parse the reply
                        // JSON, then append to the array by copying it into a list and writing
                        // back a new array. A failure, including a null result, is only logged.
                        if (appTriggerName.equals("email")) {
                            // Add an email application trigger
                            appTrigger.emailAddress = contact.getEmail();
                            rs = propTrigger.createEmailApplicationTrigger(appTrigger);
                            result = rs.execute();
                            if (result != null && result.what == 0) {
                                String json = (String)result.obj;
                                appTrigger = AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger.class);
                                // Arrays.asList reads the existing array directly, so this path
                                // expects applicationTriggers to be set on any trigger it finds.
                                ArrayList<AylaApplicationTrigger> list = new ArrayList<>(Arrays.asList(propTrigger.applicationTriggers));
                                list.add(appTrigger);
                                propTrigger.applicationTriggers = list.toArray(new AylaApplicationTrigger[list.size()]);
                            } else {
                                String msg = "null";
                                if (result != null && result.obj != null) {
                                    msg = result.obj.toString();
                                }
                                Analytics.logError(LOG_TAG, "Failed to create email application trigger: " +
                                msg);
                            }
                        } else if (appTriggerName.equals("sms")) {
                            // Add an SMS application trigger
                            appTrigger.message = "testing";
                            // Splitting the phone mirrors addContactToDevice, so a number stored
                            // here has the same number and country code fields as one made there.
                            Utils.PhoneNumberParts parts = Utils.parsePhoneNumber(contact.getPhone());
                            appTrigger.phoneNumber = parts.phoneNumber;
                            appTrigger.countryCode = parts.countryCode;
                            rs = propTrigger.createSMSApplicationTrigger(appTrigger);
                            result = rs.execute();
                            if (result != null && result.what == 0) {
                                String json = (String)result.obj;
                                appTrigger = AylaSystemUtils.gson.fromJson(json, AylaApplicationTrigger.class);
                                ArrayList<AylaApplicationTrigger> list = new ArrayList<>(Arrays.asList(propTrigger.applicationTriggers));
                                list.add(appTrigger);
                                propTrigger.applicationTriggers = list.toArray(new AylaApplicationTrigger[list.size()]);
                            } else {
                                String msg = "null";
                                if (result != null && result.obj != null) {
                                    msg = result.obj.toString();
                                }
                                Analytics.logError(LOG_TAG, "Failed to create SMS application trigger: " +
                                    msg);
                            }
                        }
                    }
                }

                // Let the caller know we're done
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handler always gets what = 0 here, even if every create failed, so
                        // success means only that the pass finished.
                        Message result = new Message();
                        result.what = 0;
                        handler.handleMessage(result);
                    }
                });
            }
        };

        AylaClientThread.getInstance().put(r);
    }

    /**
     * Remove an application trigger from the given device for the given contact
     * @param device Device to remove an application trigger from
     * @param contact Contact to use to find notification info
     * @param appTriggerName The application trigger to remove ("email" or "sms")
     * @param handler Handler to alert when complete
     */
    public static void removeContactApplicationTrigger(final AylaClientDevice device, final AylaContact contact,
                                                       final String appTriggerName, final Handler handler) {
        // Walks each TRIGGER_PROPERTY the device has and, within it, each property trigger whose
        // propertyNickname equals the contact's ID. Application triggers with the given name are
        // destroyed, and the handler always receives what = 0.
        BackgroundRunnable r = new BackgroundRunnable("removeContactApplicationTrigger", appTriggerName, null) {
            @Override
            public void run() {
                // The contact ID is read once. It is the value addContactToDevice stored in
                // propertyNickname when it created the triggers.
                String contactID = contact.getContactID();

                // Check each of the TRIGGER_PROPERTIES
                for(String propName : AylaClientDevice.TRIGGER_PROPERTIES) {
                    AylaProperty prop = device.getProperty(propName);
                    if (prop == null) {
                        continue;
                    }
                    if (prop.propertyTriggers == null) {
                        continue;
                    }

                    // Is there a trigger for this contact?
                    for (AylaPropertyTrigger propTrigger : prop.propertyTriggers) {
                        // The ID is the argument of equals, so a null contact ID gives no match,
                        // while a trigger with a null nickname would throw.
                        if (propTrigger.propertyNickname.equals(contactID)) {
                            // This is the one that matters. Remove any app triggers of the specified type
                            if (propTrigger.applicationTriggers == null) {
                                continue;
                            }
                            // The for-each walks the array it started with. Replacing
                            // propTrigger.applicationTriggers inside the loop does not disturb the
                            // iteration, and each removal copies from the newest array.
                            for (AylaApplicationTrigger appTrigger : propTrigger.applicationTriggers) {
                                if (appTrigger.name.equals(appTriggerName)) {
                                    AylaRestService rs = appTrigger.destroyTrigger();
                                    Message result = rs.execute();
                                    if (result.what == 0) {
                                        // Remove the app trigger from the prop trigger
                                        ArrayList<AylaApplicationTrigger> appTriggers = new ArrayList<>(Arrays.asList(propTrigger.applicationTriggers));
                                        // List.remove drops the first element equal to appTrigger
                                        // and returns false if none matches. A trigger whose
                                        // destroy failed stays in the array.
                                        appTriggers.remove(appTrigger);
                                        propTrigger.applicationTriggers = appTriggers.toArray(new AylaApplicationTrigger[appTriggers.size()]);
                                    }
                                }
                            }
                        }
                    }
                }

                // Let the caller know we're done
                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message result = new Message();
                        result.what = 0;
                        handler.handleMessage(result);
                    }
                });
            }
        };

        AylaClientThread.getInstance().put(r);
    }

    /**
     * Blocking form of addContact, run on the client thread. It returns the server's Message, what
     * = 0 when the contact was already cached, or what = 1 when no unique ID could be set.
     */
    static Message addContactSync(AylaContact contact) {
        Message result;
        // Loads the cache first. Returning the fetch result passes the failure reason on, but the
        // fetch can report success while the cache stays null, for example after creating user
        // settings. That case returns a success Message with nothing added.
        if (mContacts == null) {
            result = fetchUserContactsSync();
            if (result.what != 0 || mContacts == null) {
                // Failed to fetch contacts. Error out.
                Analytics.logDebug(LOG_TAG, "Failed to fetch user contacts in addContactSync. Aborting...");
                return result;
            }
        }
        for (AylaContact c : mContacts) {
            if (c.contactInfoIsEqual(contact)) {
                Analytics.logDebug(LOG_TAG, "addContact: We already have this contact");
                // The caller's contact object takes the stored ID, so callers can use
                // contact.getContactID() afterwards whether or not a datum was created.
                contact.setContactID(c.getContactID());
                result = new Message();
                result.what = 0;
                return result;
            }
        }
        // setUniqueID returns a boolean here. When it is false, no datum is sent and a what = 1
        // Message is built instead.
        if (contact.setUniqueID()) {
            AylaDatum datum = new AylaDatum();
            datum.key = contact.getContactID();
            datum.value = AylaSystemUtils.gson.toJson(contact, AylaContact.class);
            result = datum.create(AylaClientThread.getInstance().getAylaUser()).execute();
            if (result.what == 0) {
                mContacts.add(contact);
            }
        } else {
            // A locally made failure has no obj or arg1, unlike failures returned from the server.
            result = new Message();
            result.what = 1;
        }
        return result;
    }


    /**
     * Blocking fetch that makes sure user settings exist, loads push notification hashes, then
     * reads the contact datums into mContacts. The Message it returns belongs to the last call it
     * made.
     */
    static Message fetchUserContactsSync() {
        Message result = AylaClientThread.getInstance().fetchUserSettingsSync();
        if (result.what != 0) {
            // Failed to fetch settings!
            Analytics.logError(LOG_TAG, "Failed to fetch user settings: Result: " + result.what + " Returned object:" + result.obj);

            // Only a failure with arg1 404 is taken as settings that do not exist and leads to
            // creating them. That path returns the create result and does not load contacts, so
            // mContacts is left as it was.
            if (result.arg1 == 404) {
                // User settings don't exist. Create them.
                Analytics.logDebug(LOG_TAG, "User settings not found. Creating...");
                // Callers must recheck mContacts after this, because a successful create reports
                // what = 0 without any contacts loaded.
                result = AylaClientThread.getInstance().createUserSettingsSync();
            }
        } else {
            // Fetch push notification hashes
            result = AylaClientThread.getInstance().fetchPushNotificationHashesSync();
            // A failed hash fetch is logged only. result is overwritten by the datum fetch below,
            // so it does not change what this method returns.
            if (result.what != 0) {
                Analytics.logError(LOG_TAG, "Failed to fetch push notification hashes: " + result.obj);
            }

            // The datum query sends one filter list, holding only the pattern "cont-%", under the
            // "filters" key.
            Map<String, ArrayList<String>> params = new HashMap<>();
            ArrayList<String> filters = new ArrayList<>();
            filters.add("cont-%");
            params.put("filters", filters);
            AylaRestService rs = AylaClientThread.getInstance().getAylaUser().getDatum(params);
            result = rs.execute();
            // A successful reply is an array of datums. Each datum's value is itself the JSON of
            // one AylaContact, so parsing is done twice: first the array, then each value.
            if (result.what == 0) {
                AylaDatum[] data = AylaSystemUtils.gson.fromJson((String) result.obj, AylaDatum[].class);
                // A new list replaces the cache, not an in-place update. Contacts added locally
                // since the last fetch survive only if the server returned them.
                mContacts = new ArrayList<>(data.length);
                for (AylaDatum datum : data) {
                    AylaContact contact = AylaSystemUtils.gson.fromJson(datum.value, AylaContact.class);
                    Analytics.logDebug(LOG_TAG, "Contact: " + contact);
                    mContacts.add(contact);
                }
                // The client thread is told of the outcome either way: the new list on success, or
                // a null list with an error text on failure.
                AylaClientThread.getInstance().notifyAddressBookFetchCompleted(mContacts, null, null);
            } else {
                Analytics.logError(LOG_TAG, "Error fetching contact list!");
                String errMsg = "Address book fetch fail";
                AylaClientThread.getInstance().notifyAddressBookFetchCompleted( null, errMsg, null);
            }
        }
        return result;
    }

}
