/*
 * Shows the app's chat contacts from the local contact store in a searchable list and hands the
 * tapped contact back to the caller. It also builds invite flows for address-book people who are
 * not app users yet. A worker thread rebuilds the static contacts list in createContactList while
 * the cclRunning flag is set; a runnable posted to the main-thread handler clears the flag, and
 * filterContacts copies the matching entries into filteredContacts, the list behind
 * contactAdapter. Permission checks in reinit decide when continueOnCreate wires the long-click
 * menu and the search box. Separately, getPhoneContacts and getEmailContacts fill volatile invite
 * lists, which InviteContacts and InviteContacts2 turn into SMS or mail composer intents.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactPickerActivity extends AppCompatActivity
{
    /**
     * Set from the launching intent's extras on each onCreate (both default to true) and read
     * during every list build, so a newer picker instance changes how later builds filter.
     */
    static boolean allowGroups;
    static boolean allowMyself;
    /**
     * Static handle to the sync indicator of the most recently created picker; updateSyncAnimation
     * changes it and must run on the main thread.
     */
    static ImageView syncAnim;
    /**
     * Full sorted contact list. createContactList replaces it at the start of each build and fills
     * it on the building thread, so it may be read only when cclRunning is false.
     */
    static ArrayList<Contact> contacts;
    /**
     * List behind contactAdapter. filterContacts clears and refills this same object, so the
     * adapter never needs a new list reference.
     */
    static ArrayList<Contact> filteredContacts;
    static ContactAdapter contactAdapter;
    /**
     * True from onResume to onPause, set to false before an external contact editor opens, and set
     * to true again when the picker is relaunched in onActivityResult.
     */
    static boolean contactPickerIsActive;
    /**
     * Toggled from the options menu. When true, filterContacts keeps only entries whose userId is
     * exactly 32 characters long.
     */
    static boolean onlyShowAppUsers;
    /**
     * When either shared-cloud flag is true, createContactList builds from the shared cloud list
     * instead of from all stored contacts.
     */
    static boolean sharedCloudContactsOnly;
    static boolean sharedCloudContactsWithStateAcceptedOnly;
    /**
     * Static, so the last search survives recreation of the activity; continueOnCreate writes it
     * back into the search box.
     */
    static String searchText = "";
    private ListView mListView;
    private TextWatcher searchWatcher;
    /**
     * Bound to the main looper, so runnables posted here from worker threads run on the UI thread.
     */
    static Handler myHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 hides the sync indicator, 1 selects the sync_bw animation, and any other value selects
     * sync_g (see updateSyncAnimation).
     */
    public static int syncAnimMode = 0;
    /**
     * Build-in-progress flag. It is set under the class lock in tryStartContactList and cleared on
     * the main thread after the build; volatile makes the clear visible to worker threads.
     */
    static volatile boolean cclRunning = false;

    /**
     * Test-and-set under the class monitor, so two threads can't both start a build. It returns
     * false while a build runs, and only the runnable posted at the end of createContactList
     * resets the flag.
     */
    private static synchronized boolean tryStartContactList()
    {
        if (cclRunning)
        {
            return false;
        }
        cclRunning = true;
        return true;
    }

    /**
     * Rebuilds contacts on the calling thread, then posts the flag reset and the filter to the
     * main thread. A call made while another build runs returns immediately and does no rebuild of
     * its own. The argument goes unchanged to getAllContactsFromDB; continueOnCreate passes 50 and
     * all other callers pass 0.
     */
    static void createContactList(int limitContactsWithRawContactID)
    {
        // The busy flag is checked and set in one step, so only one thread at a time starts a
        // build.
        if(tryStartContactList())
        {

            // A fresh list is assigned before filling starts; filterContacts refuses to read it
            // until cclRunning drops, so a half-filled list is never shown.
            contacts = new ArrayList<>();

            List<XMPPTransfer.XMPPContact> xmppContacts = XMPPTransfer.getAllContactsFromDB(limitContactsWithRawContactID);
            // Normal mode uses every stored contact, minus group chats unless allowGroups is set,
            // and minus the user's own numbers unless allowMyself is set.
            if(sharedCloudContactsOnly == false && sharedCloudContactsWithStateAcceptedOnly == false)
            {
                for(int i = 0; i < xmppContacts.size(); ++i)
                {
                    final XMPPTransfer.XMPPContact xc = xmppContacts.get(i);
                    // Per-userid values are read by selector: booleans 10 and 19 fill blocked and
                    // isGroupChat, and counters 25 and 26 feed the ratio passed to Contact.
                    boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(xc.userid, 10);
                    boolean isGroupChat = XMPPTransfer.getBoolFromContactDBbyUserid(xc.userid, 19);
                    long contactTries = XMPPTransfer.getIntFromContactDBbyUserid(xc.userid, 25);
                    long contactSuccesses = XMPPTransfer.getIntFromContactDBbyUserid(xc.userid, 26);
                    boolean isMyself = false;
                    // An entry counts as the user's own when its registered number equals either
                    // cached own-number preference exactly; a null registered number never
                    // matches.
                    if(xc.regPhonenumber != null && (xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr")) || xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd"))))
                    {
                        isMyself = true;
                    }
                    if (isGroupChat == false || allowGroups == true)
                    {
                        if (allowMyself == true || isMyself == false)
                        {
                            // The last argument is successes divided by tries, for example 3 of 4
                            // gives 0.75. Zero tries yields 0 rather than the float NaN that 0/0
                            // would produce.
                            contacts.add(new Contact(xc.name, xc.orgPhonenumber,xc.userid, blocked, xc.email, isGroupChat, contactTries == 0 ? 0 : (float) contactSuccesses / (float) contactTries));
                        }
                    }
                }
            }
            else
            {
                //filter only shared cloud contacts
                List<XMPPTransfer.SharedCloudContact> xscc = XMPPTransfer.getSharedCloudContacts();
                // A null shared list leaves contacts empty. Shared entries whose userid has no
                // stored contact are skipped, and allowGroups and allowMyself are not applied on
                // this path.
                if (xscc != null)
                {
                    for (int i = 0; i < xscc.size(); ++i)
                    {
                        final XMPPTransfer.SharedCloudContact scc = xscc.get(i);
                        final XMPPTransfer.XMPPContact xc = XMPPTransfer.getXMPPContactFromDB(scc.userid, 1);
                        if (xc != null)
                        {
                            // With sharedCloudContactsOnly every shared entry passes; with only
                            // the other flag set, the entry's state must equal 2.
                            if(sharedCloudContactsOnly
                            || (sharedCloudContactsWithStateAcceptedOnly && scc.state == 2))
                            {
                                boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(xc.userid, 10);
                                boolean isGroupChat = XMPPTransfer.getBoolFromContactDBbyUserid(xc.userid, 19);
                                long contactTries = XMPPTransfer.getIntFromContactDBbyUserid(xc.userid, 25);
                                long contactSuccesses = XMPPTransfer.getIntFromContactDBbyUserid(xc.userid, 26);
                                Contact c = new Contact(xc.name, xc.orgPhonenumber, xc.userid, blocked, xc.email, isGroupChat, contactTries == 0 ? 0 : (float) contactSuccesses / (float) contactTries);
                                // The shared state is copied onto the entry so it travels with the
                                // contact into the list.
                                c.sharedCloudState = scc.state;
                                contacts.add(c);
                            }
                        }
                    }
                }
            }

            // The order comes from Contact's own compareTo; filterContacts keeps this order
            // because it copies entries in sequence.
            Collections.sort(contacts);

            // The flag must be cleared before filterContacts runs, otherwise the filter would
            // skip. Running both on the main thread keeps the adapter notification on the UI
            // thread.
            myHandler.post(new Runnable()
            {
                public void run()
                {
                    cclRunning = false;
                    filterContacts();
                }
            });
        }
    }

    /**
     * Safe to call from any thread. It hops to the main thread and then starts a named worker, so
     * the database reads stay off the UI thread; the indicator refresh is posted after the build.
     */
    static void updateFromExtern()
    {
        myHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        createContactList(0);
                        updateAnimOnly();
                    }
                }, "CPupFromEx").start();
            }
        });
    }

    /**
     * Only queues updateSyncAnimation on the main thread, for callers running on worker threads.
     */
    static void updateAnimOnly()
    {
        myHandler.post(new Runnable()
        {
            public void run()
            {
                updateSyncAnimation();
            }
        });
    }

    /**
     * Does nothing while a build runs; the runnable posted when the build ends repeats the call.
     * Names and e-mails match case-insensitively using Locale.US, numbers match as a
     * case-sensitive substring. For example, "ann" matches "Anna", and "+49" matches "+4917...".
     * An empty search keeps every entry that passes the app-user test. It must run on the main
     * thread because it notifies the adapter.
     */
    static void filterContacts()
    {
        if(cclRunning == false)
        {
            filteredContacts.clear();
            for (Contact c : contacts)
            {
                if ((c.userId != null && c.userId.length() == 32) || onlyShowAppUsers == false)
                {
                    if (searchText.length() == 0 || (c.displayName != null && c.displayName.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US)) || (c.phoneNumber != null && c.phoneNumber.contains(searchText)) || (c.email != null && c.email.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US)))))
                    {
                        filteredContacts.add(c);
                    }
                }
            }
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the list view up lazily on first use and binds the item-click listener only then, so
     * repeated calls never add a second listener.
     */
    protected ListView getListView()
    {
        if(mListView == null) {
            mListView = (ListView) findViewById(R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
                {
                    onListItemClick((ListView)parent, v, position, id);
                }
            });
        }
        return mListView;
    }

    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();

        return adapter;
    }

    /**
     * The extras are read before reinit because the build uses them. The adapter is created over a
     * fresh filteredContacts before any filter can run, since filterContacts clears that list and
     * notifies contactAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_picker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        syncAnim = (ImageView) findViewById(R.id.sync_anim);

        // Resets the indicator state for the new screen; the refresh after onResume's build then
        // hides the indicator unless another part of the app sets a mode.
        syncAnimMode = 0;

        Intent it = getIntent();
        allowGroups = it.getBooleanExtra("allow_groups", true);
        allowMyself = it.getBooleanExtra("allow_myself", true);
        sharedCloudContactsOnly = it.getBooleanExtra("shared_cloud", false);
        sharedCloudContactsWithStateAcceptedOnly = it.getBooleanExtra("shared_cloud_accepted", false);

        filteredContacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(this, R.layout.contact_picker, filteredContacts);
        getListView().setAdapter(contactAdapter);

        reinit();
    }


    /**
     * With the private address book the system contacts are not needed, so the screen continues at
     * once. Otherwise system contact permissions are checked first.
     */
    void reinit()
    {
        if (XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"))
        {
            continueOnCreate();
        }
        else
        {
            // On API 25 and above both read and write are requested if either is missing; on 23
            // and 24 only read; below 23 the permissions are granted at install. Request code
            // 48236 comes back to onRequestPermissionsResult, which continues whether or not the
            // user granted.
            if (Build.VERSION.SDK_INT >= 25 && (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED))
            {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 48236);
            }
            else if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 48236);
            }
            else
            {
                continueOnCreate();
            }
        }
    }

    /**
     * Builds the list synchronously on the calling thread with argument 50, installs the
     * long-click menu and rewires the search box. Because reinit can run again after the
     * address-book toggle, the old search watcher is removed before a new one is attached.
     */
    void continueOnCreate()
    {
        createContactList(50);


        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id)
            {
                // Rows without a view tag get no menu, but the long press is still consumed by the
                // final return true.
                if (v != null)
                {
                    if (v.getTag() != null) {
                        Adapter adapter = av.getAdapter();

                        final Contact contact = (Contact)adapter.getItem(position);
                        IconContextMenu iconContextMenu = new IconContextMenu(ContactPickerActivity.this);

                        // Block and unblock are offered only to app users (a 32-character userId),
                        // and only the one that fits the current flag.
                        if (contact.blocked == false && contact.userId != null && contact.userId.length() == 32)
                        {
                            iconContextMenu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2375001, false);
                        }
                        if (contact.blocked == true && contact.userId != null && contact.userId.length() == 32)
                        {
                            iconContextMenu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2375002, false);
                        }

                        // A contact missing from the store gets raw id 0. Delete, and adding to
                        // the system book, are offered only when no raw contact is linked.
                        XMPPTransfer.XMPPContact xmppContact = XMPPTransfer.getXMPPContactFromDB(contact.userId, 1);
                        final long raw_contact_id = (xmppContact != null ? xmppContact.rawContactID : 0);
                        if (raw_contact_id == 0)
                        {
                            if (contact.isGroup == false && XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook") == false)
                            {
                                iconContextMenu.addItem(R.string.addToContacts, R.drawable.contact_book_add, 2375005, false);
                            }
                            iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2375003, false);
                        }

                        // Edit is always offered; which editor opens is decided when the item is
                        // chosen.
                        iconContextMenu.addItem(R.string.editContact, R.drawable.edit, 2375004, false);



                        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                        {
                            public void onClick(int menuId)
                            {
                                // Blocking changes the in-memory entry and the value stored under
                                // selector 10, then refreshes the adapter; no full rebuild is
                                // needed because the same object is in both lists.
                                if (menuId == 2375001)
                                {
                                    contact.blocked = true;
                                    XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, contact.blocked, 10);
                                    ((ContactAdapter)getListAdapter()).notifyDataSetChanged();
                                }
                                else if (menuId == 2375002)
                                {
                                    contact.blocked = false;
                                    XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, contact.blocked, 10);

                                    ((ContactAdapter)getListAdapter()).notifyDataSetChanged();
                                }
                                else if (menuId == 2375003)
                                {
                                    // Group members are removed before the group itself. The
                                    // number also leaves the sent list, then the list is rebuilt,
                                    // here on the main thread.
                                    if (contact.isGroup)
                                    {
                                        XMPPTransfer.deleteChatGroupUsers(contact.userId);
                                    }
                                    XMPPTransfer.deleteContactFromDB(contact.userId);
                                    XMPPTransfer.RemovePhonenumberFromPhonenumbersSentList(contact.phoneNumber);
                                    createContactList(0);
                                }
                                else if (menuId == 2375004)
                                {
                                    // Linked system contacts open in the system editor, but only
                                    // while the system book is in use. The extra asks the editor
                                    // to return after saving, and result 48234 is handled in
                                    // onActivityResult.
                                    if (raw_contact_id != 0 && XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook") == false)
                                    {
                                        Uri contact_uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw_contact_id);
                                        Intent intent = new Intent(Intent.ACTION_EDIT);
                                        intent.setDataAndType(contact_uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                        {
                                            intent.putExtra("finishActivityOnSaveCompleted", true);
                                        }
                                        // Cleared before leaving the screen so other code sees the
                                        // picker as inactive while the external editor is open.
                                        contactPickerIsActive = false;
                                        startActivityForResult(intent, 48234);
                                    }
                                    else
                                    {
                                        if (contact.isGroup)
                                        {
                                            // Groups open their settings screen with request code
                                            // 2212, which onActivityResult also handles.
                                            Intent intentg = new Intent(ContactPickerActivity.this, GroupPreferencesActivity.class);
                                            intentg.putExtra("groupId", contact.userId);
                                            ContactPickerActivity.this.startActivityForResult(intentg, 2212);
                                        }
                                        else
                                        {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ContactPickerActivity.this);

                                            builder.setTitle(R.string.editContact);
                                            builder.setIcon(R.mipmap.ic_launcher);

                                            final LinearLayout ll = new LinearLayout(ContactPickerActivity.this);
                                            ll.setOrientation(LinearLayout.VERTICAL);
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            ll.setLayoutParams(lp);

                                            // The dialog prefills the current name and number so
                                            // the user edits them rather than retyping.
                                            final EditText input = new EditText(ContactPickerActivity.this);
                                            input.setText(contact.displayName);

                                            final EditText input2 = new EditText(ContactPickerActivity.this);
                                            input2.setText(contact.phoneNumber);

                                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                                            input.setHint(R.string.name);
                                            input2.setInputType(InputType.TYPE_CLASS_PHONE);
                                            input2.setHint(R.string.number);


                                            ll.setPadding(6, 6, 6, 6);

                                            ll.addView(input);
                                            ll.addView(input2);

                                            builder.setView(ll);

                                            builder.setNegativeButton(android.R.string.cancel, null);
                                            builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // The rebuilt record keeps userId, blocked and
                                                    // email. The number is stored both normalized and as
                                                    // typed.
                                                    XMPPTransfer.XMPPContact c = new XMPPTransfer.XMPPContact(XMPPTransfer.NormalizePhonenumber(input2.getText().toString()), input2.getText().toString(), contact.userId, input.getText().toString(), null, null, "", contact.blocked, "","",contact.email,false,0);

                                                    XMPPTransfer xmppTransfer = new XMPPTransfer(false);
                                                    xmppTransfer.saveUserDataInDB(c);

                                                    // Syncing with the normalized number updates this
                                                    // contact on the server side of XMPPTransfer.
                                                    XMPPTransfer.SyncContact(true, true, false, XMPPTransfer.NormalizePhonenumber(input2.getText().toString()));
                                                }
                                            });
                                            final AlertDialog alert = builder.create();
                                            input.addTextChangedListener(new TextWatcher()
                                            {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                                {
                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                                {
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s)
                                                {
                                                    // OK is enabled only while the name is non-empty and
                                                    // the number has at least 6 characters, so "12345"
                                                    // keeps it disabled. Each watcher checks the same
                                                    // rule from its own field.
                                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((s.length() > 0 && input2.getText().toString().length() >= 6));
                                                }
                                            });
                                            input2.addTextChangedListener(new TextWatcher()
                                            {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                                {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                                {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s)
                                                {
                                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((s.length() >= 6 && input.getText().toString().length() > 0));
                                                }
                                            });

                                            alert.show();

                                            App.fixDlgStyle(alert);
                                        }

                                    }
                                }
                                else if (menuId == 2375005)
                                {
                                    // Insert-or-edit lets the system app merge the prefilled
                                    // number and name into an existing contact; the result comes
                                    // back as 48235.
                                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.phoneNumber);
                                    intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.displayName);
                                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    contactPickerIsActive = false;
                                    startActivityForResult(intent, 48235);
                                }
                            }
                        });

                        // The menu dialog is titled with the contact's name, and its listener
                        // above acts on the captured contact and raw_contact_id.
                        Dialog alert = iconContextMenu.createMenu(contact.displayName, 0);
                        alert.show();



                        App.fixDlgStyle(alert);
                        return true;
                    }
                }

                return true;
            }
        });

        EditText searchInput = (EditText)findViewById(R.id.searchInput);
        if (searchWatcher != null)
        {
            searchInput.removeTextChangedListener(searchWatcher);
        }
        // The saved search is written back before the new watcher is attached, so restoring the
        // text does not trigger a filter pass.
        searchInput.setText(searchText);
        searchWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The text is read from the view and stored statically so that later builds and
                // recreated pickers filter with the same query.
                searchText = ((EditText)findViewById(R.id.searchInput)).getText().toString();

                // An exception from filterContacts is caught here, so it does not reach the
                // text-change callback.
                try
                {
                    filterContacts();
                }
                catch (Exception e)
                {

                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        searchInput.addTextChangedListener(searchWatcher);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Registers this screen as the current activity with App every time it becomes visible.
        App.setCurrentActivity(this);
    }

    /**
     * Must run on the main thread. Mode 0 clears and hides the image; other modes load sync_bw or
     * sync_g and start them, which requires the drawable to be an AnimationDrawable.
     */
    static void updateSyncAnimation()
    {
        if (syncAnimMode != 0)
        {
            syncAnim.setImageResource(syncAnimMode == 1 ? R.drawable.sync_bw : R.drawable.sync_g);
            syncAnim.setVisibility(View.VISIBLE);
            ((AnimationDrawable) syncAnim.getDrawable()).start();
        }
        else
        {
            syncAnim.setImageDrawable(null);
            syncAnim.setVisibility(View.GONE);
        }

        syncAnim.invalidate();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The rebuild starts 250 ms after resuming, on a named worker. It runs the contacts
        // observer update first, then the build, then posts the indicator refresh back to the main
        // thread.
        myHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        XMPPContactsObserver.tryUpdate();
                        createContactList(0);
                        myHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                updateSyncAnimation();
                            }
                        });
                    }
                }, "ConP50+pt");
                t.start();
            }
        }, 250);

        // Marked active at once, even though the delayed rebuild has not run yet.
        contactPickerIsActive = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        contactPickerIsActive = false;
    }

    /**
     * Ids for the two items added in code; they only need to differ from the ids in the inflated
     * menu resource.
     */
    private static final int MENU_SYNC_CONTACTS_ENTRY = 1802;
    private static final int MENU_INVITE_CONTACTS_ENTRY = 1803;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts_menu, menu);
        // c is the number of inflated items, so the two items added afterwards are addressed by
        // positions c and c+1 to set their icons.
        int c = menu.size();
        if(App.mUseDirectCommunication)
        {
            menu.add(Menu.NONE, MENU_INVITE_CONTACTS_ENTRY, Menu.NONE, getResources().getString(R.string.inviteContacts));

            menu.getItem(c).setIcon(R.drawable.invite_contacts);
            menu.add(Menu.NONE, MENU_SYNC_CONTACTS_ENTRY, 1, getResources().getString(R.string.syncContacts));
            menu.getItem(c + 1).setIcon(R.drawable.sync);
        }

        // Each menu creation reloads the invite candidate lists on an unnamed worker;
        // InviteContacts later offers SMS or Email only if these lists arrived non-empty.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                getPhoneContacts();
                getEmailContacts();
            }

        });
        t.start();


        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi1 =  menu.findItem(R.id.contacts_appUser);
        // The icon shows the current app-users filter state; invalidateOptionsMenu after a toggle
        // brings the app back here.
        mi1.setIcon(onlyShowAppUsers ? R.drawable.g2c_shapeable : R.drawable.ic_gray);

        boolean privateAddressBook = XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook");
        MenuItem mi2 =  menu.findItem(R.id.addressbook_private);
        // The title names the active address book, private or system, based on the cached
        // preference.
        mi2.setTitle(getString(R.string.addressBook) + " " + getString(privateAddressBook ? R.string.privat : R.string.system));

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Adds a contact to the private book with an in-app dialog. The typed number is normalized and
     * given the prefix taken from the user's own number, stored with no userId, then synced by
     * that full number.
     */
    void AddPrivateContact()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.addContact);
        builder.setIcon(R.mipmap.ic_launcher);

        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);

        final EditText input = new EditText(this);
        final EditText input2 = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setHint(R.string.name);
        input2.setInputType(InputType.TYPE_CLASS_PHONE);
        input2.setHint(R.string.number);


        ll.setPadding(6,6,6,6);

        ll.addView(input);
        ll.addView(input2);

        builder.setView(ll);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String phonenumber = input2.getText().toString();
                String phonenumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(XMPPPhonenumber.ReadPhonenumber());
                // For example, a local number without a country prefix gets the prefix read from
                // the user's own number before it is saved and synced.
                phonenumber = XMPPTransfer.AddPrefixToPhonenumber(XMPPTransfer.NormalizePhonenumber(phonenumber), phonenumberPrefix);

                XMPPTransfer.XMPPContact c = new XMPPTransfer.XMPPContact(phonenumber, input2.getText().toString(), null, input.getText().toString(), null, null, "", false, "","","",false,0);
                XMPPTransfer xmppTransfer = new XMPPTransfer(false);
                xmppTransfer.saveUserDataInDB(c);

                XMPPTransfer.SyncContact(true, true, false, phonenumber);
            }
        });
        final AlertDialog alert = builder.create();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((s.length() > 0 && input2.getText().toString().length() >= 6));
            }
        });
        input2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((s.length() >= 6 && input.getText().toString().length() > 0));
            }
        });

        // The positive button exists only once the dialog is shown, so disabling it must come
        // after show(); until both fields are valid the user can't save.
        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        App.fixDlgStyle(alert);
    }



    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_INVITE_CONTACTS_ENTRY:
            {
                // Starts the bulk invite flow, which picks SMS or mail recipients from the
                // preloaded lists.
                InviteContacts(ContactPickerActivity.this);
                return true;
            }
            case MENU_SYNC_CONTACTS_ENTRY:
            {
                XMPPTransfer.writeToLogFile("ContactPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
                // A full contact sync is started; the true and false flags are passed through to
                // XMPPTransfer unchanged.
                XMPPTransfer.SyncContacts(true, false);
                return true;
            }
            case android.R.id.home:
            {
                finish();

                return true;
            }
            case R.id.addressbook_private:
            {
                // Flips the address-book preference and reruns reinit, which skips the permission
                // checks when the private book is now active.
                boolean invNew = (XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook") == false);
                XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", invNew);
                reinit();
                // Switching back to the system book starts a full contact sync.
                if(invNew == false)
                {
                    XMPPTransfer.SyncContacts(true, false);
                }
                return true;
            }

            case R.id.contacts_add:
            {
                // With the private book the in-app dialog is used. With the system book the system
                // insert screen opens, and the in-app dialog is used if no app can handle the
                // insert.
                boolean use_private_addressbook = XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook");
                boolean useInApp = true;
                if(use_private_addressbook == false)
                {
                    // Without read permission the request goes out with code 48237, and
                    // onRequestPermissionsResult finishes the choice.
                    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 48237);
                        return true;
                    }else
                    {
                        useInApp = false;
                        try
                        {
                            Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactIntent, 48235);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            useInApp = true;
                        }
                    }
                }
                if(useInApp)
                {
                    AddPrivateContact();
                }
                return true;
            }

            case R.id.contacts_appUser:
            {
                // Toggles the filter, refreshes the menu icon and refilters the existing contacts
                // without a rebuild.
                onlyShowAppUsers = !onlyShowAppUsers;

                if(Build.VERSION.SDK_INT >= 11)
                {
                    invalidateOptionsMenu();
                }
                filterContacts();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Re-reads the blocked value from the store rather than trusting the list entry. App users
     * return to the caller; everyone else goes to the single-contact invite.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        final Intent intent = new Intent();
        final Contact contact = (Contact) l.getItemAtPosition(position);

        if(XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 10) == true)
        {
            Toast.makeText(this, getResources().getString(R.string.contactBlocked), Toast.LENGTH_LONG).show();
        }
        else
        {

            // Any userId of 32 or more characters counts as an app user here.
            if(contact.userId != null && contact.userId.length() >= 32)
            {
                boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 19);
                String authToken = XMPPTransfer.getStringFromContactDBbyUserid(contact.userId, 6);


                XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(contact.userId);
                // The contact is returned directly when it is a group with members, or a non-group
                // with a non-empty string stored under selector 6. Otherwise a warning dialog asks
                // first, and OK still returns the same data.
                if((isGroup == true && groupMembers.length > 0)
                || (isGroup == false && authToken != null && authToken.length() > 0))
                {
                    Bundle bundle = new Bundle();
                    // The caller receives a four-element array under "contact_data": userId,
                    // displayName, phoneNumber, email, in that order.
                    bundle.putStringArray("contact_data", new String[]{contact.userId, contact.displayName, contact.phoneNumber, contact.email});

                    intent.putExtras(bundle);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.contactUnavailable)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Bundle bundle = new Bundle();
                            bundle.putStringArray("contact_data", new String[]{contact.userId, contact.displayName, contact.phoneNumber, contact.email});

                            intent.putExtras(bundle);

                            setResult(RESULT_OK, intent);
                            finish();

                        }
                    })
                        .setNegativeButton(android.R.string.cancel, null).create();
                    alertDialog.show();
                    App.fixDlgStyle(alertDialog);
                }

            }
            else
            {
                // Contacts without an app userId can only be invited, by phone number or e-mail.
                InviteContact(this, contact.displayName, contact.phoneNumber, contact.email);
            }
        }
    }

    /**
     * After the system editor (48234), the system insert screen (48235) or group settings (2212)
     * return, the picker is refreshed only if an external system contact change is stamped no
     * earlier than the last contact-find start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if((requestCode == 48234 || requestCode == 48235 || requestCode == 2212)
        && App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart)
        {
            // The task goes to the background, and 2 ms later an intent with CLEAR_TOP and
            // SINGLE_TOP brings this same instance forward again instead of stacking a new one.
            moveTaskToBack(true);
            // bring the picker back to the front shortly after
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    Intent intent = new Intent(ContactPickerActivity.this, ContactPickerActivity.this.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    contactPickerIsActive = true;
                }
            }, 2);
        }
    }


    /**
     * An invite candidate from the phone table. It sorts by name with String.compareTo, which is
     * case-sensitive, so "Zoe" sorts before "adam".
     */
    public static class PhoneContact implements Comparable<PhoneContact>
    {
        String name;
        String phonenumber;

        public PhoneContact(String name, String phonenumber)
        {
            this.name = name;
            this.phonenumber = phonenumber;
        }

        @Override
        public int compareTo(PhoneContact contact)
        {
            return name.compareTo(contact.name);
        }
    }

    /**
     * Replaced as a whole by getPhoneContacts after each load; volatile lets the UI thread see the
     * new list without locking.
     */
    static volatile List<PhoneContact> phoneContacts;

    /**
     * An invite candidate from the e-mail table, ordered by name exactly like PhoneContact.
     */
    public static class EmailContact implements Comparable<EmailContact>
    {
        String name;
        String email;

        public EmailContact(String name, String email)
        {
            this.name = name;
            this.email = email;
        }

        @Override
        public int compareTo(EmailContact contact)
        {
            return name.compareTo(contact.name);
        }
    }
    /**
     * Replaced as a whole by getEmailContacts, under the same publish rule as phoneContacts.
     */
    static volatile List<EmailContact> emailContacts;

    enum InviteMode
    {
        SMS,
        EMAIL,
        TWITTER
    }

    /**
     * Shared between the mode dialog's item listener and its OK button; InviteContacts sets the
     * default before the dialog shows.
     */
    static InviteMode icInviteMode = InviteMode.SMS;


    /**
     * Builds the invite message for one channel: a resource text plus a link, then for mail and
     * SMS the user's number and name. SMS text is cut to fit one message.
     */
    @SuppressLint("NewApi")
    public static String GetInviteText(InviteMode inviteMode)
    {
        final String packageName = App.getContext().getPackageName();

        packageName.contains("com.misatix.android.bothermenotes");
        packageName.contains("com.misatix.android.lovenotes");
        packageName.contains("com.misatix.android.selfiecheckr");

        // The own number comes from the cached preference, then the line-1 number, then the "me"
        // profile, using the first that is non-empty.
        String phoneNumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
        if (phoneNumber.equals(""))
        {
            phoneNumber = App.XMPPGlobals.getLine1Number();
            if (phoneNumber.equals(""))
            {
                String phoneNumberFromMeProfile = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
                if (phoneNumberFromMeProfile != null && phoneNumberFromMeProfile.length() > 0)
                    phoneNumber = phoneNumberFromMeProfile;
            }
        }
        // The name falls back from the XMPP name preference to the general name preference.
        String myName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");
        if (myName.equals(""))
        {
            myName = XMPPTransfer.getSharedPreferencesString_Cached("MyName");
        }

        // Outside mail, long numbers are shortened: a 25-character number becomes its first 17
        // characters plus "...", 20 in total.
        if (inviteMode != InviteMode.EMAIL && phoneNumber.length() > 20)
        {
            phoneNumber = phoneNumber.substring(0, 17) + "...";
        }

        String text = "";

        if (inviteMode == InviteMode.EMAIL)
        {
            text = App.getContext().getResources().getString(R.string.inviteTextEmailg2c);


            text.replaceAll("\\n", "\n");
            text += "\n\n";
            text += "https://invite.example/app";
        } else if (inviteMode == InviteMode.SMS)
        {
            text = App.getContext().getResources().getString(R.string.inviteTextSMSg2c) + " ";
            text += "http://goo.gl/jWVkYL";
        } else if (inviteMode == InviteMode.TWITTER)
        {
            // The resource text is cut to 116 characters before the space and link are added.
            text = App.getContext().getResources().getString(R.string.inviteTextTwitterg2c);
            if (text.length() > 116) text = text.substring(0, 116);
            text += " ";
            text += "https://goo.gl/B8KCAa";
        }
        // Mail gets the "add me on" line with the number, and a signature line with the name, each
        // only when its parts are non-empty.
        if (inviteMode == InviteMode.EMAIL)
        {
            String s = App.getContext().getResources().getString(R.string.addMeOn);
            if (s.length() > 0 && phoneNumber.length() > 0)
            {
                text += "\n\n";
                text += s;
                text += " ";
                text += phoneNumber;
                text += ".\n";
            }
            if (myName.length() > 0)
            {
                text += "\n";
                text += myName;
                text += ".";
            }
        } else if (inviteMode == InviteMode.SMS)
        {
            // The registered-trademark sign is rewritten as "(R)" before the scan, since it is not
            // in either character set and would force the 70-character limit.
            text = text.replace("\u00AE", "(R)");

            // escaped GSM characters count twice, any non-GSM character switches to 70-char UCS-2 messages
            int liter = 0;
            // col is the message limit and liter counts escaped characters. For example, a text
            // with two bracket characters and otherwise plain letters gets a limit of 160 − 2 =
            // 158; one emoji sets the limit to 70 and liter to 0.
            int col = 160;
            String liga = "{}\\~[]|^€";
            String ga_sm = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

            // Only the base text with its link is scanned. The number and name appended below are
            // cut by the same limit without being scanned.
            for (int i = 0; i < text.length(); i++)
            {
                if (liga.indexOf(text.charAt(i)) >= 0) liter++;
                else if (ga_sm.indexOf(text.charAt(i)) >= 0) ;
                else
                {
                    col = 70;
                    liter = 0;
                    break;
                }
            }

            String s = App.getContext().getResources().getString(R.string.addMeOn);
            if (s.length() > 0 && phoneNumber.length() > 0)
            {
                text += " ";
                text += s;
                text += " ";
                text += phoneNumber;
            }
            if (myName.length() > 0)
            {
                text += " ";
                text += myName;
            }
            // The full text, appended parts included, is cut to col − liter characters, for
            // example 158 in the two-bracket case.
            if (text.length() > col - liter)
                text = text.substring(0, col - liter);
        }

        return text;
    }

    /**
     * Collects the phone numbers one messenger stored in the system contacts. Raw contacts of its
     * account type are found first, then each one's data rows of its profile MIME type; the third
     * projected column (DATA3) is normalized and added. Without read permission on API 23 and
     * above the list is empty.
     */
    @SuppressLint("NewApi")
    public static List<String> getWhatsAppNumbers() {
        List<String> whatsappNumbers = new ArrayList<>();
        if(Build.VERSION.SDK_INT < 23 || App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Cursor c = App.getContext().getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?",
                            new String[]{"com.whatsapp"},
                            null);

            if (c != null) {
                while (c.moveToNext()) {
                    // One data query runs per raw contact, so the cost grows with the number of
                    // such raw contacts.
                    String id = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));

                    Cursor data = App.getContext().getContentResolver()
                            .query(ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                                    ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                                    new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", id},
                                    null);

                    if (data != null) {
                        while (data.moveToNext()) {
                            String phonenumber = data.getString(2);
                            phonenumber = XMPPTransfer.NormalizePhonenumber(phonenumber);
                            whatsappNumbers.add(phonenumber);
                        }
                        data.close();
                    }
                }

                c.close();
            }
        }
        return whatsappNumbers;
    }

    /**
     * Opens a chooser of matching share apps, each prefilled with an invite for one person. With
     * no registered contacts yet, the bulk invite dialog opens instead.
     */
    public static void InviteContact(final Context context, final String name, final String phoneNumber, final String email)
    {
        if (XMPPTransfer.getNumberOfRegisteredContacts() == 0) {
            InviteContacts(context);
            return;
        }
        // A target is usable when its number is longer than 5 characters and starts with "0" or
        // "+", or its e-mail has at least 7 characters; otherwise a toast appears and nothing
        // opens.
        if(((phoneNumber != null && phoneNumber.length() > 5 && (phoneNumber.startsWith("0") || phoneNumber.startsWith("+"))) || (email != null && email.length() >= 7)) == false)
        {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
            return;
        }

        boolean isWhatsApp = false;
        // The messenger is offered only when its number list holds a number that PhonenumbersMatch
        // pairs with this contact's number.
        List<String> whatsappNumbers = getWhatsAppNumbers();
        for(int i = 0; i < whatsappNumbers.size(); ++i)
        {
            if(XMPPTransfer.PhonenumbersMatch(whatsappNumbers.get(i), phoneNumber))
            {
                isWhatsApp = true;
                break;
            }
        }

        String subject = App.getContext().getResources().getString(R.string.inviteSubjectg2c);

        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
        Intent lastIntent = null;
        // Every activity handling a plain-text send is checked, but only packages whose names
        // match the listed fragments can get an intent.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        for (int idx = 0; idx < resInfo.size(); idx++)
        {
            ResolveInfo ri = resInfo.get(idx);

            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email") || packageName.contains("blur.email") || packageName.contains("android.gm") || packageName.contains("twitter") || packageName.contains("tweet") || packageName.contains("facebook") || packageName.contains("mms")  || packageName.contains("messaging") || packageName.contains("sonyericsson.conversations") || packageName.contains("whatsapp"))
            {
                Intent intent = null;
                // Mail apps are used only when an e-mail is known; their text goes through
                // Html.fromHtml and the type becomes message/rfc822.
                if(email != null && email.length() > 0 && (packageName.contains("android.email") || packageName.contains("blur.email") || packageName.contains("android.gm")))
                {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

                    String content = GetInviteText(InviteMode.EMAIL);

                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    intent.setType("message/rfc822");
                }
                else if (packageName.contains("twitter") || packageName.contains("tweet"))
                {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    String content = GetInviteText(InviteMode.TWITTER);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setType("text/plain");
                }
                else if (packageName.contains("facebook"))
                {
                    // Facebook gets no prefilled text
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                }
                else if(phoneNumber != null && phoneNumber.length() > 0 && isWhatsApp == true && packageName.contains("whatsapp"))
                {
                    String content = GetInviteText(InviteMode.EMAIL);
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_PHONE_NUMBER, new String[]{phoneNumber});
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setType("text/plain");
                }
                else if(phoneNumber != null && phoneNumber.length() > 0 && (packageName.contains("mms")  || packageName.contains("messaging") || packageName.contains("sonyericsson.conversations")))
                {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

                    String text = GetInviteText(InviteMode.SMS);

                    intent.setAction(android.content.Intent.ACTION_SENDTO);
                    intent.putExtra("sms_body", text);
                    intent.setData(Uri.parse("smsto:" + phoneNumber));
                }

                if (intent != null)
                {
                    // The first intent built becomes the chooser's base and all later ones become
                    // labeled extras. For example, with a mail app and an SMS app, mail is the
                    // base and SMS is shown at the front as an extra.
                    if(lastIntent == null)
                    {
                        lastIntent = intent;
                    }
                    else
                    {
                        LabeledIntent lii = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                        targetedShareIntents.add(lii);
                    }
                }
            }
        }

        if(lastIntent != null)
        {
            Intent chooserIntent = Intent.createChooser(lastIntent, App.getContext().getResources().getString(R.string.selectInviteApp));


            // A Parcelable[] of Intent or LabeledIntent objects as set with
            // putExtra(String, Parcelable[]) of additional activities to place
            // a the front of the list of choices, when shown to the user with a
            // ACTION_CHOOSER.
            if (targetedShareIntents.size() > 0)
            {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        (LabeledIntent[]) targetedShareIntents
                                .toArray(new LabeledIntent[targetedShareIntents.size()]));
            }

            // NEW_TASK lets the chooser start from a context that is not an activity.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
        else
        {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
        }
    }



    /**
     * Opens one mail composer addressed to all recipients, joined with ";", for example "a@x;b@y".
     * An empty list yields a bare "mailto:" for the user to fill in. Nothing starts unless some
     * app resolves the intent.
     */
    public static void SendEmailInvites(List<EmailContact> emailContacts, Context context)
    {
        String subject = App.getContext().getResources().getString(R.string.inviteSubjectg2c);
        String content = GetInviteText(InviteMode.EMAIL);
        String to = "";
        for (int i = 0; i < emailContacts.size(); ++i)
        {
            if(i > 0)
            {
                to += ";";
            }
            to += emailContacts.get(i).email;
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(android.content.Intent.EXTRA_TEXT, content);
        mail.setData(Uri.parse("mailto:"+to));
        List<ResolveInfo> resolveInfos = App.getContext().getPackageManager().queryIntentActivities(mail, 0);
        if (resolveInfos.size() > 0)
        {
            try
            {
                context.startActivity(mail);
            }
            catch (ActivityNotFoundException e)
            {
                new StringBuilder().append("SendEmailInvites: ").append(e);
            }
        }
    }

    /**
     * Opens one SMS composer for all numbers with the SMS invite text, under the same resolve
     * check as SendEmailInvites.
     */
    public static void SendPhoneInvites(List<PhoneContact> phoneContacts, Context context)
    {
        String content = GetInviteText(InviteMode.SMS);
        String to = "";
        String semicolon = "; ";
        // Recipients are joined with "; " by default and with ", " on devices from one
        // manufacturer.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            semicolon = ", ";
        }

        for (int i = 0; i < phoneContacts.size(); ++i)
        {
            if(i > 0)
            {
                to += semicolon;
            }
            to += phoneContacts.get(i).phonenumber;
        }
        Intent sms = new Intent(Intent.ACTION_SENDTO);


        sms.putExtra("sms_body", content);
        sms.setData(Uri.parse("smsto:"+to));
        List<ResolveInfo> resolveInfos = App.getContext().getPackageManager().queryIntentActivities(sms, 0);
        if (resolveInfos.size() > 0)
        {
            try
            {
                context.startActivity(sms);
            }
            catch (ActivityNotFoundException e)
            {
                new StringBuilder().append("SendPhoneInvites: ").append(e);
            }
        }
    }

    /**
     * Loads mobile numbers from the system phone table that are not yet tied to an app contact, as
     * SMS invite candidates sorted by name. Without read permission an empty list is published.
     */
    @SuppressLint("NewApi")
    static void getPhoneContacts()
    {
        List<PhoneContact> newPhoneContacts = new ArrayList<>();

        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projectionFields = new String[]
                {
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.IS_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
                };

        if(Build.VERSION.SDK_INT < 23 || App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Cursor c = App.getContext().getContentResolver().query(
                    contactUri,
                    projectionFields,
                    null,
                    null,
                    ContactsContract.Data.DATA1 + " COLLATE LOCALIZED ASC");


            if (c != null)
            {
                Set<String> phonesTested = new HashSet<>();
                while (c.moveToNext())
                {
                    final String phonenumber = c.getString(0);
                    int phoneType = c.getInt(2);
                    final String displayName = c.getString(3);
                    // A number with a non-empty string stored under selector 6 is already known
                    // and is skipped.
                    String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(phonenumber, 6);
                    final String phonenumberNormalized = XMPPTransfer.NormalizePhonenumber(phonenumber);
                    if (userid == null || userid.equals(""))
                    {
                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        {

                            // A number must be non-empty, longer than 5 characters, free of "#",
                            // and start with "0" or "+". The display name must also be non-empty,
                            // which keeps compareTo from hitting a null name.
                            if (phonenumber != null && phonenumber.equals("") == false && phonenumber.contains("#") == false && phonenumber.length() > 5 && (phonenumber.startsWith("0") || phonenumber.startsWith("+")))
                            {
                                if (displayName != null && displayName.equals("") == false)
                                {
                                    // Rows whose numbers normalize to the same string keep only
                                    // the first, in the cursor's number order.
                                    if (phonesTested.contains(phonenumberNormalized) == false)
                                    {
                                        final PhoneContact pc = new PhoneContact(displayName, phonenumber);

                                        newPhoneContacts.add(pc);

                                        phonesTested.add(phonenumberNormalized);
                                    }
                                }
                            }

                        }
                    }
                }

                c.close();
            }
        }

        // The list is sorted and then published in one assignment, so readers see either the old
        // list or the complete new one.
        Collections.sort(newPhoneContacts);
        phoneContacts = newPhoneContacts;
    }


    /**
     * Loads e-mail invite candidates: each distinct address whose raw contact has a name and whose
     * first phone number is not tied to an app contact. The list is sorted by name and published
     * in one assignment.
     */
    @SuppressLint("NewApi")
    static void getEmailContacts()
    {
        List<EmailContact> newEmailContacts = new ArrayList<>();

        Uri contactUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projectionFields = new String[]
                {
                        ContactsContract.CommonDataKinds.Email.DATA1,
                        ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID
                };


        if(Build.VERSION.SDK_INT < 23 || App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Cursor c = App.getContext().getContentResolver().query(
                    contactUri,
                    projectionFields,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Email.DATA1 + " COLLATE LOCALIZED ASC");

            if (c != null)
            {
                Set<String> emailsTested = new HashSet<>();
                while (c.moveToNext())
                {
                    final String email = c.getString(0);
                    // Duplicates are dropped by exact string, so addresses that differ only in
                    // letter case are both kept.
                    if (emailsTested.contains(email) == false)
                    {
                        emailsTested.add(email);

                        int rawContactID = c.getInt(2);

                        String phonenumber = null;

                        // Only the first phone row of the raw contact is used; raw id 0 skips the
                        // lookup and leaves the number null.
                        if(rawContactID != 0)
                        {
                            Cursor cp = App.getContext().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[]
                                            {
                                                    ContactsContract.Data.DATA1,
                                            },
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
                                    new String[]
                                            { String.valueOf(rawContactID)},
                                    null
                            );
                            if (cp != null)
                            {
                                if(cp.moveToNext())
                                {
                                    phonenumber = cp.getString(0);
                                }
                                cp.close();
                            }
                        }

                        String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(phonenumber, 6);
                        if (userid == null || userid.equals(""))
                        {
                            String displayName = "";
                            // The display name is looked up by raw contact id. With raw id 0 it
                            // stays empty, so that address is never added.
                            if (rawContactID != 0)
                            {
                                Cursor cp = App.getContext().getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        new String[]
                                                {
                                                        ContactsContract.Data.DISPLAY_NAME,
                                                },
                                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
                                        new String[]
                                                {String.valueOf(rawContactID)},
                                        null
                                );
                                if (cp != null)
                                {
                                    if (cp.moveToNext())
                                    {
                                        displayName = cp.getString(0);
                                    }
                                    cp.close();
                                }
                            }


                            if(email != null && email.equals("") == false && displayName.equals("") == false)
                            {
                                EmailContact ec = new EmailContact(displayName, email);

                                newEmailContacts.add(ec);
                            }
                        }
                    }
                }

                c.close();
            }
        }
        Collections.sort(newEmailContacts);
        emailContacts = newEmailContacts;
    }

    /**
     * Asks whether to invite by SMS or by e-mail, offering only channels that have an app and
     * candidates. It returns false without a dialog when neither qualifies, otherwise true.
     */
    public static boolean InviteContacts(final Context context)
    {
        final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);

        alert2.setTitle(R.string.inviteSMSorEmailorTwitter);

        final ArrayList<String> allNames = new ArrayList<>();

        // The dummy recipient only probes whether any app handles SMS sending; nothing is sent.
        Intent sms = new Intent(Intent.ACTION_SENDTO);

        sms.putExtra("sms_body", "test");
        sms.setData(Uri.parse("smsto: 1234567890"));

        List<ResolveInfo> resolveInfos = App.getContext().getPackageManager().queryIntentActivities(sms, 0);
        if (resolveInfos.size() > 0)
        {
            // SMS is offered only if the background load has produced at least one phone
            // candidate; before that load finishes the option is missing.
            if(phoneContacts != null && phoneContacts.size() > 0)
            {
                allNames.add("SMS");
            }
        }

        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "test");
        email.putExtra(android.content.Intent.EXTRA_TEXT, "test");
        email.setData(Uri.parse("mailto: test@test.com"));


        resolveInfos = App.getContext().getPackageManager().queryIntentActivities(email, 0);
        if (resolveInfos.size() > 0)
        {
            if (emailContacts != null && emailContacts.size() > 0)
            {
                allNames.add("Email");
            }
        }

        if(allNames.size() == 0)
        {
            return false;
        }

        // The first offered option is preselected in the dialog, so the mode is set to match it
        // before any click.
        String whichDefault = allNames.get(0);
        if(whichDefault.equals("SMS"))
        {
            icInviteMode = InviteMode.SMS;
        }
        else if(whichDefault.equals("Email"))
        {
            icInviteMode = InviteMode.EMAIL;
        }

        alert2.setSingleChoiceItems(allNames.toArray(new String[allNames.size()]), 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String whichClick = allNames.get(which);
                if (whichClick.equals("SMS"))
                {
                    icInviteMode = InviteMode.SMS;
                } else if (whichClick.equals("Email"))
                {
                    icInviteMode = InviteMode.EMAIL;
                }
            }
        });
        alert2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ContactPickerActivity.InviteContacts2(context, icInviteMode);
            }
        });
        alert2.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // A failure while showing or styling the dialog is swallowed, and the method still returns
        // true.
        try
        {
            AlertDialog dlg = alert2.show();

            App.fixDlgStyle(dlg);
        }
        catch (Exception e){}

        return true;
    }

    /**
     * Shows a multi-choice list of candidates for the chosen channel, with a toggle-all row first,
     * and sends to the checked ones. With no candidates a composer opens with no recipients.
     */
    public static void InviteContacts2(final Context context, final InviteMode inviteMode)
    {
        if(inviteMode == InviteMode.SMS && phoneContacts.size() == 0)
        {
            SendPhoneInvites(new ArrayList<PhoneContact>(), context);
            return;
        }
        else if(inviteMode == InviteMode.EMAIL && emailContacts.size() == 0)
        {
            SendEmailInvites(new ArrayList<EmailContact>(), context);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.inviteContacts);

        // Holds boxed Integer positions into allNames; position 0 is the toggle-all row and is
        // never stored.
        final ArrayList seletedItems = new ArrayList();
        final ArrayList<String> allNames = new ArrayList<>();

        allNames.add(App.getContext().getResources().getString(R.string.checkUncheckAll));

        if(inviteMode == InviteMode.SMS)
        {
            for (int i = 0; i < phoneContacts.size(); ++i)
            {
                allNames.add(phoneContacts.get(i).name + " (" + phoneContacts.get(i).phonenumber + ")");
            }
        }
        else if(inviteMode == InviteMode.EMAIL)
        {
            for (int i = 0; i < emailContacts.size(); ++i)
            {
                allNames.add(emailContacts.get(i).name + " <" + emailContacts.get(i).email + ">");
            }
        }


        builder.setMultiChoiceItems(allNames.toArray(new String[allNames.size()]), null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        ListView lv = ((AlertDialog)dialog).getListView();


                        if (isChecked == true)
                        {
                            // Checking the toggle-all row checks and records every candidate
                            // position, from 1 to the end.
                            if(which == 0)
                            {
                                seletedItems.clear();
                                for(int i = 1; i < allNames.size(); ++i)
                                {
                                    lv.setItemChecked(i, true);
                                    seletedItems.add(i);
                                }
                            }
                            else
                            {
                                seletedItems.add(which);

                                // When every candidate is checked, the toggle-all row is checked
                                // too. For example, three candidates make four rows, and the third
                                // selection gives 3 + 1 == 4.
                                if(seletedItems.size() + 1 == lv.getCount()) //check select all?
                                {
                                    lv.setItemChecked(0, true);
                                }
                            }
                        }
                        else if (isChecked == false)
                        {
                            if (which == 0)
                            {
                                seletedItems.clear();
                                for (int i = 1; i < allNames.size(); ++i)
                                {
                                    lv.setItemChecked(i, false);
                                }
                            }
                            else
                            {
                                if (seletedItems.contains(which))
                                {
                                    // The cast to Integer makes this remove by value rather than
                                    // by list index.
                                    seletedItems.remove((Integer) which);

                                    lv.setItemChecked(0, false); //check select all off
                                }
                            }

                        }
                    }
                });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
                List<EmailContact> emailContacts = new ArrayList<EmailContact>();
                for(int i = 0; i < seletedItems.size(); ++i)
                {
                    // Each stored position is mapped back to a contact by rebuilding its label; if
                    // two contacts share a label, the first in the list is used.
                    String wantedContactNames = allNames.get((Integer) seletedItems.get(i));

                    if(inviteMode == InviteMode.SMS)
                    {
                        for (int s = 0; s < ContactPickerActivity.phoneContacts.size(); ++s)
                        {
                            PhoneContact pc = ContactPickerActivity.phoneContacts.get(s);
                            if (wantedContactNames.equals(pc.name + " (" + pc.phonenumber + ")"))
                            {
                                phoneContacts.add(pc);
                                break;
                            }
                        }
                    }
                    else if (inviteMode == InviteMode.EMAIL)
                    {
                        for (int s = 0; s < ContactPickerActivity.emailContacts.size(); ++s)
                        {
                            EmailContact ec = ContactPickerActivity.emailContacts.get(s);
                            if (wantedContactNames.equals(ec.name + " <" + ec.email + ">"))
                            {
                                emailContacts.add(ec);
                                break;
                            }
                        }
                    }
                }

                if(phoneContacts.size() > 0)
                {
                    SendPhoneInvites(phoneContacts, context);
                }
                if (emailContacts.size() > 0)
                {
                    SendEmailInvites(emailContacts, context);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        App.fixDlgStyle(alertDialog);

        // Everything is preselected only for up to 19 candidates (20 rows with toggle-all). This
        // runs after show() so the list view exists.
        ListView lv = alertDialog.getListView();
        if (allNames.size() <= 20)
        {
            lv.setItemChecked(0, true);
            for (int i = 1; i < allNames.size(); ++i)
            {
                seletedItems.add(i);
                lv.setItemChecked(i, true);
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 48236:
            {
                // Continues the screen whether or not the user granted; the build then shows
                // whatever the store holds.
                continueOnCreate();
                break;
            }
            case 48237:
            {
                // Opens the system insert screen on grant, and falls back to the in-app dialog on
                // denial, on cancellation or when no activity handles the insert.
                boolean useInApp = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    useInApp = true;
                }
                else
                {
                    useInApp = false;
                    try
                    {
                        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactIntent, 48235);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        useInApp = true;
                    }
                }
                if(useInApp)
                {
                    AddPrivateContact();
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
