/*
 * Builds and caches the adapter item lists for the accounts and events screens. It fetches Account
 * and Event rows from the activity's model manager and wraps them as subitems under one expandable
 * header per screen. One shared instance holds both the fetched lists and the built item lists,
 * and each create method refills them only when forced or when its cached list is null or empty.
 * Events are paged: a create call loads the first page and records lastEventIndex, and
 * loadEventSectionDatabase then appends the next page to the same header, expandableEventItem.
 * Removal methods delete rows through the model manager and detach the subitems from their header.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.res.Resources;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IExpandable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFlexible;
import com.elrilix.evidianauthenticator.fragments.FragmentAccounts;
import com.elrilix.evidianauthenticator.fragments.FragmentEvents;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.utils.HeaderUtil;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseService {

    /**
     *
     * Generates the Accounts and Events List to show
     *
     */

    private static AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * Created lazily by getInstance and cleared by onDestroy.
     */
    private static DatabaseService mInstance;
    /**
     * Holds the last fetched accounts and is null until the first create call; the cache check in
     * the create methods treats null and empty alike.
     */
    private ArrayList<Account> allacounts = null;
    /**
     * Grows by one page on each loadEventSectionDatabase call.
     */
    private ArrayList<Event> allevents = null;
    /**
     * Top-level adapter items, normally just the single header; getDatabaseListAccounts and
     * getDatabaseListEvents hand out copies of these lists.
     */
    private List<AbstractFlexibleItem> mAccountItems;
    private List<AbstractFlexibleItem> mEventItems;
    /**
     * The index of the last event in allevents. It is -1 before any load, or when the last load
     * returned nothing; loadEventSectionDatabase treats -1 as a signal to restart paging at offset
     * 0.
     */
    private int lastEventIndex = -1;
    private static int INITIAL_EVENT_LOAD_SIZE = 100;     // HOW meany items to load at cold start
    private static int LOADMORE_EVENT_LOAD_SIZE = 100;    // How meany items to load on scroll down to last item
    /**
     * The one event header shared by all pages. createEventSubItem takes subitem ids and headers
     * from it, so it must be set before any event subitem is built.
     */
    EventHeaderItem expandableEventItem = null;
    /**
     * Kept so that scroll loads call getIntervalEvents with the same filter as the first page.
     */
    private int eventFilter = 0;
    private int accountFilter = 0;

    /**
     * Only allocates empty item lists; the fetched lists stay null until a create call.
     */
    DatabaseService() {
        mAccountItems = new ArrayList<>();
        mEventItems = new ArrayList<>();
    }

    /**
     * Lazily creates the instance on the first call; later calls return the same one until
     * onDestroy clears it.
     */
    public static DatabaseService getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseService();
        }
        return mInstance;
    }

    /**
     * Fetches every account without a filter and rebuilds mAccountItems as one header holding
     * them. With force false, a non-empty cached list is kept and nothing is rebuilt.
     */
    public void createAllAccountSectionsDatabase(FragmentAccounts m_fragment, Resources resources,
                                                 boolean force) {

        /**
         * Store all the Accounts into a List to show the accounts info in FlexibleAdapter
         */

        if (!force && allacounts != null && allacounts.size() != 0) return;

        // Cleared before the refetch so the list ends with exactly one header.
        mAccountItems.clear();

        // Must be set before the header is built, since newExpandableAccountSectionItem reads
        // allacounts.
        allacounts = AuthenticatorActivity.getInstance().getModelManager()
                .getAllAccounts(resources);
        // Add the first Expandable Header AccountHeaderItem
        mAccountItems.add(newExpandableAccountSectionItem(0, m_fragment));
    }

    /**
     * Same as createAllAccountSectionsDatabase, but passes accountfilter to getAllAccounts. The
     * filter is stored even when the cached list is kept, but then the items are not rebuilt with
     * it.
     */
    public void createAccountSectionsDatabase(FragmentAccounts m_fragment, Resources resources,
                                              boolean force, int accountfilter) {

        /**
         * Filter accounts based on the given param
         */

        accountFilter = accountfilter;

        if (!force && allacounts != null && allacounts.size() != 0) return;

        mAccountItems.clear();

        allacounts = AuthenticatorActivity.getInstance().getModelManager()
                .getAllAccounts(resources, accountFilter);
        // Add the first Expandable Header AccountHeaderItem
        mAccountItems.add(newExpandableAccountSectionItem(0, m_fragment));
    }

    /**
     * Loads every event at once, unlike createEventSectionsDatabase, which loads only one page.
     */
    public void createAllEventSectionsDatabase(FragmentEvents m_fragment, Resources resources, boolean force) {

        /**
         * Store all the Events into a List to show their info in FlexibleAdapter
         */

        if (!force && allevents != null && allevents.size() != 0) return;

        // The item list and paging index are reset before the fetch; the header is rebuilt because
        // force true is passed below.
        mEventItems.clear();
        lastEventIndex = -1;
        allevents = AuthenticatorActivity.getInstance().getModelManager().getAllEvents(resources);
        // Add the first Expandable Header EventHeaderItem
        mEventItems.add(newExpandableEventSectionItem(0, true, allevents, m_fragment));
        // Every event is loaded, so a scroll load asks for the ones after them.
        lastEventIndex = allevents.size() - 1;
    }

    /**
     * Loads a first page of at most INITIAL_EVENT_LOAD_SIZE events from offset 0 under the given
     * filter. It rebuilds the header from them and records lastEventIndex for paging.
     */
    public void createEventSectionsDatabase(FragmentEvents m_fragment, Resources resources, boolean force,
                                            int filter) {
        // Stored before the cache check, so even a call that keeps the cached events changes the
        // filter used by later scroll loads.
        eventFilter = filter;
        if (!force && allevents != null && allevents.size() != 0) return;

        mEventItems.clear();
        lastEventIndex = -1;


        if (allevents != null) {
            allevents.clear();
        }
        allevents = AuthenticatorActivity.getInstance().getModelManager().
                getIntervalEvents(resources, 0, INITIAL_EVENT_LOAD_SIZE, eventFilter);
        // Add the first Expandable Header EventHeaderItem
        mEventItems.add(newExpandableEventSectionItem(0, true, allevents, m_fragment));

        //On screen showing Set All Events is no more New!!
        for (int i = 0; i < allevents.size(); i++) {
            Event temp = allevents.get(i);
            // The row is saved with isnew 0, so later loads read it as seen. The flag is then set
            // back to 1 on this in-memory object, which the subitems just built still reference.
            if (temp.isnew == 1) {
                temp.isnew = 0;
                AuthenticatorActivity.getInstance().getModelManager().updateEvent(temp);
                temp.isnew = 1;
            }
        }
        // With 100 events loaded this is 99; a first load of zero events gives -1.
        lastEventIndex = allevents.size() - 1;
    }

    /**
     * Fetches the page after the loaded events, appends it to allevents and to the shared header,
     * and returns only the new subitems. It needs expandableEventItem to have been built by an
     * earlier create call.
     */
    public List<AbstractFlexibleItem> loadEventSectionDatabase(FragmentEvents m_fragment, Resources resources) {

        /**
         * Load subItems on scrolling down
         */

        List<AbstractFlexibleItem> mSubItems = new ArrayList<>();
        int page_size = LOADMORE_EVENT_LOAD_SIZE;
        // Example: after a first page of 100 events, lastEventIndex is 99 and this is 100, so the
        // request starts at offset 100 for up to 100 rows. An index of -1 restarts at 0.
        int startposition = (lastEventIndex == -1) ? 0 : allevents.size();
        ArrayList<Event> onepageEvents = AuthenticatorActivity.getInstance().getModelManager().
                getIntervalEvents(resources, startposition, page_size, eventFilter);

        allevents.addAll(onepageEvents);
        lastEventIndex = allevents.size() - 1;

        //For each allevents we create new subitem and add them to section newExpandableEventSectionItem
        //but we only show new createdSubItem on screen
        for (int i = 0; i < onepageEvents.size(); i++) {
            // Indexes continue from startposition so that ids follow on across pages, for example
            // EH0-SB100. isfirst is false for every appended subitem.
            EventSubItem sectionItem = createEventSubItem(onepageEvents.get(i), startposition + i, m_fragment, false);
            expandableEventItem.addSubItem(sectionItem);
            mSubItems.add(sectionItem);
        }

        //If it is the first time, show them
        if (startposition == 0) {
            // When paging started at 0, mEventItems is reset to hold just the shared header, which
            // now contains the new subitems.
            mEventItems.clear();
            mEventItems.add(expandableEventItem);
        }
        return mSubItems;
    }

    /**
     * Builds a header with id EH plus section and one subitem per entry of allacounts, in list
     * order; only the first subitem is flagged as first in its section. Titles come from string
     * resources chosen by account type.
     */
    public AccountHeaderItem newExpandableAccountSectionItem(int section, FragmentAccounts m_fragment) {
        /**
         * Show accounts info in expandable manner with a single header
         */

        // Create the Header item
        AccountHeaderItem sectionItem = new AccountHeaderItem("EH" + section);
        sectionItem.setCodevalue(section);
        sectionItem.setCodecolor(HeaderUtil.getHeaderColor(section));
        sectionItem.setTitle("AllAccounts");

        boolean isfirst = true;
        // Add one subItem per account
        for (int i = 0; i < allacounts.size(); i++) {
            Account acc = allacounts.get(i);
            // The id joins the header id and the list position, for example EH0-SB2 for the third
            // account of section 0.
            AccountSubItem subItem = new AccountSubItem(sectionItem.getId() + "-SB" + i, acc);
            // The type is cast to int for the switch; unlisted types reach default and use the raw
            // account name.
            switch ((int) acc.type) {
                case Account.AUTHTYPE_QRENTRY:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.account_qrentry_title, acc.accountName));
                    break;

                case Account.AUTHTYPE_QRENTRYNOTIFICATION:
                    subItem.setTitle(acc.accountName);
                    break;

                case Account.AUTHTYPE_HOTP:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.account_HOTP_title, acc.accountName));
                    break;

                case Account.AUTHTYPE_TOTP:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.account_TOTP_title, acc.accountName));
                    break;

                default:
                    subItem.setTitle(acc.accountName);
                    break;

                // The position after default does not matter, since AUTH_AUTHENTICATOR still matches
                // here. As the last label it needs no break.
                case Account.AUTH_AUTHENTICATOR:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.account_authenticator_title, MainUtil.qrAccountNametoName(acc.accountName)));

            }
            subItem.setIsfirstinsection(isfirst);

            // Each subitem keeps a link back to its header as well as being added to it.
            subItem.setHeader(sectionItem);
            sectionItem.addSubItem(subItem);
            isfirst = false;
        }
        return sectionItem;
    }

    /**
     * Reuses the existing header unless force is true or none exists, then appends one subitem per
     * event with indexes starting at 0. Both callers pass force true, so each create call rebuilds
     * the header.
     */
    private EventHeaderItem newExpandableEventSectionItem(int section, boolean force,
                                                          ArrayList<Event> onepageevents, FragmentEvents m_fragment) {
        // Create the Header item
        if (expandableEventItem == null || force) {
            expandableEventItem = new EventHeaderItem("EH" + section);
            expandableEventItem.setCodevalue(section);
            expandableEventItem.setCodecolor(HeaderUtil.getHeaderColor(section));
            expandableEventItem.setTitle(m_fragment.getString(R.string.event_recent));
        }
        Log.d("ELRILIX", "newExpandableEventSectionItem section=" + section + " size=" + onepageevents.size());
        boolean isfirst = true;
        // Add one subItem per event
        for (int i = 0; i < onepageevents.size(); i++) {
            // Only the first event of this batch gets isfirst true.
            EventSubItem subItem = createEventSubItem(onepageevents.get(i), i, m_fragment, isfirst);
            expandableEventItem.addSubItem(subItem);
            isfirst = false;
        }
        return expandableEventItem;
    }

    /**
     * Builds one event subitem, picks its title from string resources by event type, and then
     * links it to expandableEventItem, which must already be set.
     */
    private EventSubItem createEventSubItem(Event e, int index, FragmentEvents m_fragment, boolean isfirst) {

        // The id joins the header id and the event's index in the loaded list, as for accounts.
        EventSubItem subItem = new EventSubItem(expandableEventItem.getId() + "-SB" + index, e);
        // For TYPE_AUTH the title depends on authtype. An authtype not listed here leaves the title
        // unset. All other types use notiftype instead.
        if (e.type == Event.TYPE_AUTH) {
            switch ((int) e.authtype) {
                case Event.ENROLQRENTRY:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_enrol_qrentry, e.accountName));
                    break;

                case Event.AUTHQRENTRYSCAN:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_auth_qrentry, e.accountName));
                    break;

                case Event.AUTHDELETEQRENTRY:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_delete_qrentry, e.accountName));
                    break;

                case Event.AUTHKEYUSAGEPUSH:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_auth_qrentry_push_keyusage, e.accountName));
                    break;

                case Event.AUTHQRENTRYPUSH:
                    // This authtype formats its title with displaylogin rather than accountName.
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_auth_qrentry_push, e.displaylogin));
                    break;

                case Event.ENROLTOTP:
                case Event.ENROLHOTP:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.otp_key_manual_insert_comment, e.accountName));
                    break;
            }
        } else {
            String displayName;
            // An account name equal to the empty string makes the title use displaylogin instead.
            if (e.accountName.equals(""))
                displayName = e.displaylogin;
            else
                displayName = e.accountName;

            // Unlisted notification types still get a title from the generic default string.
            switch (e.notiftype) {
                case Event.NOTIF_IAM_ANNOUNCE:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_notification_IAM_announce, displayName));
                    break;

                case Event.NOTIF_IAM_ASSIGN:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_notification_IAM_assign, displayName));
                    break;

                case Event.NOTIF_IAM_INFO:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_notification_IAM_info, displayName));
                    break;

                case Event.NOTIF_IAM_NOTIF:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_notification_IAM_notif, displayName));
                    break;

                default:
                    subItem.setTitle(m_fragment.getResources().getString(R.string.event_notification_IAM, displayName));
                    break;

            }
        }
        subItem.setIsfirstinsection(isfirst);
        subItem.setHeader(expandableEventItem);
        return subItem;
    }

    /**
     * Returns the cached list itself, not a copy, so changes made through it alter the cache; it
     * is null before the first account load.
     */
    public ArrayList<Account> getAllAccounts() {
        return allacounts;
    }

    /**
     * Get account based on Id
     */

    public Account getAccountById(long id) {
        // A linear scan that returns the first account with a matching id, or null if there is
        // none; allacounts must already be loaded.
        for(int i=0; i<allacounts.size(); i++) {
            if(id == allacounts.get(i).id) {
                return allacounts.get(i);
            }
        }
        return null;
    }

    /**
     * A shallow copy: the caller can change the list without changing mAccountItems, but the items
     * themselves are shared.
     */
    public List<AbstractFlexibleItem> getDatabaseListAccounts() {
        return new ArrayList<>(mAccountItems);
    }

    public List<AbstractFlexibleItem> getDatabaseListEvents() {
        return new ArrayList<>(mEventItems);
    }

    /**
     * Removes by equality from the top-level list only; subitems inside a header are removed
     * through removeSubItem.
     */
    public void removeItemAccounts(IFlexible iFlexible) {
        mAccountItems.remove(iFlexible);
    }

    public void removeItemEvents(IFlexible iFlexible) {
        mEventItems.remove(iFlexible);
    }
    /**
     * Deletes particular accounts from account wrapper
     */
    public void removeSubItem(IExpandable parent, AccountSubItem subItem) {
        // The flag is set on the account before updateSubItem passes it to deleteAccount; after
        // that the subitem is detached from its header.
        subItem.account.isdeleted = true;
        updateSubItem(subItem);
        ((AccountHeaderItem) parent).removeSubItem(subItem);
    }

    /**
     * Deletes particular events from event wrapper
     */

    public void removeSubItem(IExpandable parent, EventSubItem subItem) {
        // As for accounts, the event carries isdeleted true when it is passed to deleteEvent.
        subItem.event.isdeleted = true;
        updateSubItem(subItem);
        ((EventHeaderItem) parent).removeSubItem(subItem);
    }

    /**
     * Deletes the event row through the model manager when the activity and its model manager
     * exist; otherwise it does nothing.
     */
    public void updateSubItem(EventSubItem item) {
        Log.d("ELRILIX", "updateSubItem form DatabaseService item=" + item.event.id + " authid=" + item.event.authid);
        if (AuthenticatorActivity.getInstance() != null && AuthenticatorActivity.getInstance().getModelManager() != null) {
            // Any exception from the delete is caught and ignored, so removeSubItem still detaches
            // the subitem from its header.
            try {
                AuthenticatorActivity.getInstance().getModelManager().deleteEvent(item.event);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the account through the model manager with no null checks or exception handling, so
     * a failure reaches removeSubItem before the subitem is detached.
     */
    public void updateSubItem(AccountSubItem item) {
        Log.d("ELRILIX", "updateSubItem form DatabaseService item=" + item.account.id + " authid=" + item.account.authid);
        AuthenticatorActivity.getInstance().getModelManager().deleteAccount(item.account);
    }

    /**
     * Drops the shared instance; the next getInstance starts with empty item lists and no cached
     * accounts or events.
     */
    public static void onDestroy() {
        mInstance = null;
    }
}
