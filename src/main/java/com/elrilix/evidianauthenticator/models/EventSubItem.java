/*
 * Shows one stored event as a row in a sectioned, filterable, swipeable list. The constructor
 * picks the row title from the Event. createViewHolder inflates the row layout, and
 * ChildViewHolder looks up each of its views once. bindViewHolder then hides every type icon and
 * both detail panels, and hands off to displayEventAuth or displayEventNotif according to
 * event.type; each detail row appears only when its value is non-empty. Because holders are
 * recycled across items, each bind sets the visibility of every view it uses. Clicks on the holder
 * either open the notification's action URL, which is kept in the open icon's tag, or go to the
 * adapter's item-click listener and selection highlighting.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFilterable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;
import com.elrilix.evidianauthenticator.flexibleadapter.items.ISectionable;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * The item carries its Event and its section header. As ISectionable it can be grouped under an
 * IHeader, and as IFilterable it takes part in text filtering.
 */
public class EventSubItem extends AbstractModelItem<EventSubItem.ChildViewHolder>
        implements ISectionable<EventSubItem.ChildViewHolder, IHeader>, IFilterable {

    private static final long serialVersionUID = 2519281529221244210L;

    /**
     * Set through setHeader. While it is null, bindViewHolder skips the subtitle update.
     */
    IHeader header;

    /**
     * Source of every bound value. Only the two-argument constructor sets it, and bindViewHolder
     * and both display methods read it without a null check.
     */
    Event event;

    /**
     * Leaves event null. bindViewHolder dereferences event, so an item built this way must not be
     * bound.
     */
    public EventSubItem(String id) {
        super(id);
    }

    /**
     * Marks the item swipeable and takes the title from accountName, falling back to displaylogin
     * when accountName is empty. For example, accountName "" and displaylogin "user1" give the
     * title "user1". accountName must be non-null, because equals is called on it.
     */
    public EventSubItem(String id,Event e) {
        super(id);
        event=e;
        setSwipeable(true);
        if (!e.accountName.equals(""))
            setTitle(e.accountName);
        else
            setTitle(e.displaylogin);

    }

    @Override
    public IHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(IHeader header) {
        this.header = header;
    }

    @Override
    public EventSubItem.ChildViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater
            inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself. parent is passed
        // only so the layout root's parameters are resolved against it.
        return new EventSubItem.ChildViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, EventSubItem.ChildViewHolder holder, int position, List
            payloads) {
        // While the adapter has search text, matches in the title are highlighted in the light
        // accent colour; otherwise the title is set as plain text.
        if (adapter.hasSearchText()) {
            Utils.highlightText(holder.itemView.getContext(), holder.mTitle, getTitle(),
                    adapter.getSearchText(), R.color.colorAccent_light);
        } else {
            holder.mTitle.setText(getTitle());
        }
        // The subtitle is rebuilt from the header's toString on each bind. It is stored on the
        // item and not written to any view in this method.
        if (this.getHeader() != null) {
            this.setSubtitle("Header " + this.getHeader().toString());
        }

        // The date shows eventDateFormatted unless datecreateFormatted is non-null and non-empty,
        // in which case it overwrites it. When both are set, the create date is the one displayed.
        holder.event_date.setText(event.eventDateFormatted);
        if (event.datecreateFormatted != null && !event.datecreateFormatted.equals("")) {
            holder.event_date.setText(event.datecreateFormatted);
        }
        // An isnew value of 0 shows the read marker; any other value shows the new marker.
        if (event.isnew == 0) {
            holder.event_new.setVisibility(View.GONE);
            holder.event_read.setVisibility(View.VISIBLE);
        } else {
            holder.event_new.setVisibility(View.VISIBLE);
            holder.event_read.setVisibility(View.GONE);
        }


        // Holders are recycled, so every type and alert icon is hidden first, and the display
        // methods turn on only those that match this event. Without this reset, icons from a
        // previously bound event would stay visible on the reused row.
        holder.image_event_type_push.setVisibility(View.GONE);
        holder.image_event_type_push_ok.setVisibility(View.GONE);
        holder.image_event_type_push_failed.setVisibility(View.GONE);
        holder.image_event_type_qrauth.setVisibility(View.GONE);
        holder.image_event_type_auth_push_keyusage.setVisibility(View.GONE);

        holder.image_event_type_auth.setVisibility(View.GONE);

        holder.image_event_type_notif.setVisibility(View.GONE);
        holder.image_event_type_notif_announce.setVisibility(View.GONE);
        holder.image_event_type_notif_assign.setVisibility(View.GONE);
        holder.image_event_type_notif_info.setVisibility(View.GONE);

        holder.image_event_type_alert1.setVisibility(View.GONE);
        holder.image_event_type_alert2.setVisibility(View.GONE);
        holder.image_event_type_alert3.setVisibility(View.GONE);
        holder.image_event_type_warning.setVisibility(View.GONE);

        // The first item in its section gets no separator; every other item shows one.
        if (isfirstinsection)
            holder.item_separator.setVisibility(View.GONE);
        else
            holder.item_separator.setVisibility(View.VISIBLE);


        // Both detail panels are hidden here and exactly one is shown again below. TYPE_AUTH
        // selects the auth panel; every other type value selects the notification panel.
        holder.event_auth_layout.setVisibility(View.GONE);
        holder.event_notif_layout.setVisibility(View.GONE);

        if (event.type==Event.TYPE_AUTH)
        {
            //auth event
            displayEventAuth(holder);
            holder.event_auth_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            //notif event
            displayEventNotif(holder);
            holder.event_notif_layout.setVisibility(View.VISIBLE);
        }




    }

    /**
     * Fills the notification panel. notiftype picks one icon and label, levelalert picks one alert
     * icon, and then each optional detail row is shown only when its value is non-null and
     * non-empty.
     */
    private void displayEventNotif(ChildViewHolder holder) {

        // There is no default branch: an unmatched notiftype shows no type icon and does not touch
        // event_type.
        switch (event.notiftype)
        {
            case Event.NOTIF_IAM_ANNOUNCE:
                holder.image_event_type_notif_announce.setVisibility(View.VISIBLE);
                // Labels are resolved through the activity's resources, so
                // AuthenticatorActivity.getInstance() has to return a live instance whenever a row
                // binds.
                holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_notif_type_iam_announce));

                break;
            case Event.NOTIF_IAM_ASSIGN:
                holder.image_event_type_notif_assign.setVisibility(View.VISIBLE);
                holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_notif_type_iam_assign));

                break;
            case Event.NOTIF_IAM_INFO:
                holder.image_event_type_notif_info.setVisibility(View.VISIBLE);
                holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_notif_type_iam_info));

                break;
            case Event.NOTIF_IAM_NOTIF:
                holder.image_event_type_notif.setVisibility(View.VISIBLE);
                holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_notif_type_iam_notif));

                break;
        }

        // levelalert is cast to int so it can drive the switch. Values outside the four constants
        // show no alert icon. ALERT_WARNING reuses the same warning icon that the auth panel shows
        // for failures.
        switch ((int)event.levelalert)
        {
            case Event.ALERT_LVL1:
                holder.image_event_type_alert1.setVisibility(View.VISIBLE);

                break;
            case Event.ALERT_LVL2:
                holder.image_event_type_alert2.setVisibility(View.VISIBLE);

                break;
            case Event.ALERT_LVL3:
                holder.image_event_type_alert3.setVisibility(View.VISIBLE);

                break;
            case Event.ALERT_WARNING:
                holder.image_event_type_warning.setVisibility(View.VISIBLE);

                break;
        }

        // Each optional row follows the same rule: a null or empty value hides its container;
        // otherwise the text is set and the container is shown.
        if (event.serverName==null || event.serverName.equals(""))
            holder.view_notif_event_server.setVisibility(View.GONE);
        else {

            holder.event_notif_server.setText(event.serverName);
            holder.view_notif_event_server.setVisibility(View.VISIBLE);
        }

        if (event.serviceName==null || event.serviceName.equals(""))
            holder.view_notif_event_service.setVisibility(View.GONE);
        else {

            holder.event_notif_service.setText(event.serviceName);
            holder.view_notif_event_service.setVisibility(View.VISIBLE);
        }

        if (event.displaylogin==null || event.displaylogin.equals(""))
            holder.view_notif_event_displaylogin.setVisibility(View.GONE);
        else
        {
            holder.event_notif_event_displaylogin.setText(event.displaylogin);
            holder.view_notif_event_displaylogin.setVisibility(View.VISIBLE);
        }

        if (event.ip==null || event.ip.equals(""))
            holder.view_notif_event_ip.setVisibility(View.GONE);
        else
        {
            holder.event_notif_event_ip.setText(event.ip);
            holder.view_notif_event_ip.setVisibility(View.VISIBLE);
        }

        if (event.geoip==null || event.geoip.equals(""))
            holder.view_notif_event_geoip.setVisibility(View.GONE);
        else
        {
            holder.event_notif_event_geoip.setText(event.geoip);
            holder.view_notif_event_geoip.setVisibility(View.VISIBLE);
        }

        if (event.useragent==null || event.useragent.equals(""))
            holder.view_notif_event_useragent.setVisibility(View.GONE);
        else
        {
            holder.event_notif_event_useragent.setText(event.useragent);
            holder.view_notif_event_useragent.setVisibility(View.VISIBLE);
        }


        if (event.msginfo==null || event.msginfo.equals(""))
            holder.view_notif_event_msg.setVisibility(View.GONE);
        else
        {
            holder.event_msg_notif.setText(event.msginfo);
            holder.view_notif_event_msg.setVisibility(View.VISIBLE);
        }

        // Unlike the rows above, imgurl and actionurl are compared without a null check, so both
        // must be non-null for notification events.
        if (!event.imgurl.equals(""))
        {
            holder.event_notif_event_imageserver.setVisibility(View.VISIBLE);

            // Glide is given the application context, so the load is not tied to an activity's
            // lifecycle. It runs at low priority, caches the decoded result on disk, and shows the
            // green authenticator icon if loading fails.
            Glide
                .with(AuthenticatorActivity.getInstance().getApplicationContext())
                .load(event.imgurl)
                .priority(Priority.LOW)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .error(R.mipmap.authenticator_green)
                .into(holder.event_notif_event_imageserver);

        }
        else
            holder.event_notif_event_imageserver.setVisibility(View.GONE);

        // The URL is both displayed and stored as the open icon's tag; ChildViewHolder.onClick
        // reads that tag to launch the view intent. When actionurl is empty the tag is left as it
        // was, but the whole URL row is hidden.
        if (!event.actionurl.equals(""))
        {
            holder.view_notif_url.setVisibility(View.VISIBLE);
            holder.event_notif_url.setText(event.actionurl);
            holder.open_notif_url.setTag(event.actionurl);

        }
        else
            holder.view_notif_url.setVisibility(View.GONE);



    }

    /**
     * Fills the auth panel. authtype picks the label and icon, issuccess decides between success
     * and failed icons for the push types, and then the optional rows, message, image and status
     * follow.
     */
    private void displayEventAuth(ChildViewHolder holder) {
        // authtype is cast to int for the switch. Unmatched values fall to default, which uses the
        // enrolment label with the generic auth icon.
        switch ((int)event.authtype)
        {
        case Event.AUTHQRENTRYSCAN:
            holder.image_event_type_qrauth.setVisibility(View.VISIBLE);
            holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_auth));
            break;
        // Enrolment and push authentication split on issuccess. For example, AUTHQRENTRYPUSH with
        // issuccess false shows the failed push icon, and the status block below then adds the
        // failed text and the warning icon.
        case Event.ENROLQRENTRYSCANPUSH:
            holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_enrol));
            if (event.issuccess)
                holder.image_event_type_push.setVisibility(View.VISIBLE);
            else
                holder.image_event_type_push_failed.setVisibility(View.VISIBLE);
            break;
        case Event.AUTHQRENTRYPUSH:
            holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_push_auth));
            if (event.issuccess)
                holder.image_event_type_push_ok.setVisibility(View.VISIBLE);
            else
                holder.image_event_type_push_failed.setVisibility(View.VISIBLE);
            break;
        // Account deletion shows both the auth icon and the warning icon, whatever the value of
        // issuccess.
        case Event.AUTHDELETEQRENTRY:
            holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_delete_account));
            holder.image_event_type_auth.setVisibility(View.VISIBLE);
            holder.image_event_type_warning.setVisibility(View.VISIBLE);
            break;
            case Event.AUTHKEYUSAGEPUSH:
                holder.image_event_type_auth_push_keyusage.setVisibility(View.VISIBLE);
                holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_auth_key_usage));
                break;
        default:
            holder.event_type.setText(AuthenticatorActivity.getInstance().getResources().getString(R.string.event_enrol));
            holder.image_event_type_auth.setVisibility(View.VISIBLE);
        }

        // These checks call equals directly on the field. serverName, serviceName, displaylogin,
        // ip, geoip, useragent, msg, comment and imgurl must therefore be non-null for auth
        // events.
        if (event.serverName.equals(""))
            holder.view_auth_event_server.setVisibility(View.GONE);
        else {
            holder.view_auth_event_server.setVisibility(View.VISIBLE);
            holder.event_auth_server.setText(event.serverName);
        }
        if (event.serviceName.equals(""))
            holder.view_auth_event_service.setVisibility(View.GONE);
        else {
            holder.view_auth_event_service.setVisibility(View.VISIBLE);
            holder.event_auth_service.setText(event.serviceName);
        }

        if (event.displaylogin.equals(""))
            holder.view_pushauth_event_displaylogin.setVisibility(View.GONE);
        else
        {
            holder.view_pushauth_event_displaylogin.setVisibility(View.VISIBLE);
            holder.event_pushauth_event_displaylogin.setText(event.displaylogin);
        }

        if (event.ip.equals(""))
            holder.view_pushauth_event_ip.setVisibility(View.GONE);
        else
        {
            holder.view_pushauth_event_ip.setVisibility(View.VISIBLE);
            holder.event_pushauth_event_ip.setText(event.ip);
        }

        if (event.geoip.equals(""))
            holder.view_pushauth_event_geoip.setVisibility(View.GONE);
        else
        {
            holder.view_pushauth_event_geoip.setVisibility(View.VISIBLE);
            holder.event_pushauth_event_geoip.setText(event.geoip);
        }

        if (event.useragent.equals(""))
            holder.view_pushauth_event_useragent.setVisibility(View.GONE);
        else
        {
            holder.view_pushauth_event_useragent.setVisibility(View.VISIBLE);
            holder.event_pushauth_event_useragent.setText(event.useragent);
        }

        // msg takes precedence, and comment is used only for failed events. For example, with msg
        // empty and comment "timeout", issuccess false shows "timeout", while issuccess true hides
        // the row.
        if (!event.msg.equals(""))
        {
            holder.view_auth_event_msg.setVisibility(View.VISIBLE);
            holder.event_msg_auth.setText(event.msg);
        }
        else
        if (!event.comment.equals("") && !event.issuccess) {
            holder.view_auth_event_msg.setVisibility(View.VISIBLE);
            holder.event_msg_auth.setText(event.comment);
        }
        else
            holder.view_auth_event_msg.setVisibility(View.GONE);

        if (!event.imgurl.equals(""))
        {

            // Same Glide setup as the notification panel, but with the plain authenticator icon as
            // the error image. The view is made visible right after the load is queued.
            Glide
                .with(AuthenticatorActivity.getInstance().getApplicationContext())
                .load(event.imgurl)
                .priority(Priority.LOW)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .error(R.mipmap.authenticator)
                .into(holder.event_pushauth_event_imageserver);
            holder.event_pushauth_event_imageserver.setVisibility(View.VISIBLE);
        }
        else
            holder.event_pushauth_event_imageserver.setVisibility(View.GONE);

        // Exactly one of the two status texts is visible. A failure also turns on the warning
        // icon, in addition to whatever the type switch chose.
        if (event.issuccess)
        {
            holder.event_msg_auth_status_failed.setVisibility(View.GONE);
            holder.event_msg_auth_status_success.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.event_msg_auth_status_failed.setVisibility(View.VISIBLE);
            holder.event_msg_auth_status_success.setVisibility(View.GONE);
            holder.image_event_type_warning.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Matches when the lowercased, trimmed title contains constraint. A null title never matches.
     * constraint is used as given, so callers need to pass it in lowercase to match mixed-case
     * titles. For example, title " Mail " with constraint "ma" matches.
     */
    @Override
    public boolean filter(String constraint) {
        return getTitle() != null && getTitle().toLowerCase().trim().contains(constraint);
    }

    @Override
    public String toString() {
        // Wraps the superclass text so list dumps can tell sub-items apart.
        return "SubItem[" + super.toString() + "]";
    }

    @Override
    public int getLayoutRes() {
        // Used both by createViewHolder for inflation and as the item's view type.
        return R.layout.recycler_event_child_item;
    }

    /**
     * Looks up every view of the row layout once, in its constructor. bindViewHolder then only
     * sets text and visibility on these references.
     */
    static final class ChildViewHolder extends FlexibleViewHolder {

        /**
         * Row header: the title, the event type label and the date.
         */
        public TextView mTitle;
        public TextView event_type;
        public TextView event_date;

        /**
         * Auth panel. Each view_* container wraps the matching text view and is hidden or shown as
         * a whole.
         */
        public LinearLayout event_auth_layout = null;
        public LinearLayout view_auth_event_server = null;
        public TextView event_auth_server = null;
        public LinearLayout view_auth_event_service = null;
        public TextView event_auth_service = null;
        public LinearLayout view_pushauth_event_displaylogin = null;
        public TextView event_pushauth_event_displaylogin = null;
        public LinearLayout view_pushauth_event_ip = null;
        public TextView event_pushauth_event_ip = null;
        public LinearLayout view_pushauth_event_geoip = null;
        public TextView event_pushauth_event_geoip = null;
        public LinearLayout view_pushauth_event_useragent = null;
        public TextView event_pushauth_event_useragent = null;
        public LinearLayout view_auth_event_msg = null;
        public TextView event_msg_auth = null;
        public LinearLayout view_auth_event_status = null;
        public TextView event_msg_auth_status_success = null;
        public TextView event_msg_auth_status_failed = null;
        public ImageView event_pushauth_event_imageserver = null;

        /**
         * Notification panel, with the same container and text pairing as the auth panel.
         */
        public LinearLayout event_notif_layout = null;
        public LinearLayout view_notif_event_server = null;
        public TextView event_notif_server = null;
        public LinearLayout view_notif_event_service = null;
        public TextView event_notif_service = null;
        public LinearLayout view_notif_event_displaylogin = null;
        public TextView event_notif_event_displaylogin = null;
        public LinearLayout view_notif_event_ip = null;
        public TextView event_notif_event_ip = null;
        public LinearLayout view_notif_event_geoip = null;
        public TextView event_notif_event_geoip = null;
        public LinearLayout view_notif_event_useragent = null;
        public TextView event_notif_event_useragent = null;
        public LinearLayout view_notif_event_usepin = null;
        public TextView event_notif_usepin = null;
        public LinearLayout view_notif_event_msg = null;
        public TextView event_msg_notif = null;

        public ImageView event_notif_event_imageserver = null;

        /**
         * URL row. open_notif_url holds the action URL in its tag and is given this holder as its
         * click listener in the constructor.
         */
        public LinearLayout view_notif_url = null;
        public TextView event_notif_url = null;
        public ImageView open_notif_url = null;


        /**
         * Exactly one of these two markers is visible, chosen from event.isnew.
         */
        public ImageView event_new;
        public ImageView event_read;

        /**
         * Layers returned by the getFrontView, getRearLeftView and getRearRightView overrides.
         */
        public View frontView;
        public View rearLeftView;
        public View rearRightView;

        public View item_separator;

        /**
         * Type and alert icons. All of them are hidden at the start of each bind, and the display
         * methods show the matching ones.
         */
        public ImageView image_event_type_qrauth;
        public ImageView image_event_type_auth;
        public ImageView image_event_type_push;
        public ImageView image_event_type_push_ok;
        public ImageView image_event_type_push_failed;
        public ImageView image_event_type_auth_push_keyusage;

        public ImageView image_event_type_notif_announce;
        public ImageView image_event_type_notif_assign;
        public ImageView image_event_type_notif_info;
        public ImageView image_event_type_notif;
        public ImageView image_event_type_alert1;
        public ImageView image_event_type_alert2;
        public ImageView image_event_type_alert3;
        public ImageView image_event_type_warning;


        /**
         * The casts assume the layout declares each id with the matching widget type; a mismatch
         * throws ClassCastException here. open_notif_url must exist, because a listener is set on
         * it.
         */
        public ChildViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mTitle = (TextView) view.findViewById(R.id.title);
            event_type = (TextView) view.findViewById(R.id.event_type);
            event_date = (TextView) view.findViewById(R.id.event_date);
            event_new = (ImageView) view.findViewById(R.id.event_new);
            event_read = (ImageView) view.findViewById(R.id.event_read);
            frontView = (View) view.findViewById(R.id.front_view);
            rearLeftView = (View) view.findViewById(R.id.rear_left_view);
            rearRightView = (View) view.findViewById(R.id.rear_right_view);

            item_separator = (View) view.findViewById(R.id.item_separator);

            image_event_type_qrauth = (ImageView) view.findViewById(R.id.image_event_type_qrauth);
            image_event_type_auth = (ImageView) view.findViewById(R.id.image_event_type_auth);
            image_event_type_push = (ImageView) view.findViewById(R.id.image_event_type_push);
            image_event_type_push_ok = (ImageView) view.findViewById(R.id.image_event_type_push_ok);
            image_event_type_push_failed = (ImageView) view.findViewById(R.id.image_event_type_push_failed);
            image_event_type_auth_push_keyusage= (ImageView) view.findViewById(R.id.image_event_type_auth_push_keyusage);


            image_event_type_notif_announce = (ImageView) view.findViewById(R.id.image_event_type_notif_announce);
            image_event_type_notif_assign = (ImageView) view.findViewById(R.id.image_event_type_notif_assign);
            image_event_type_notif_info = (ImageView) view.findViewById(R.id.image_event_type_notif_info);
            image_event_type_notif = (ImageView) view.findViewById(R.id.image_event_type_notif);
            image_event_type_alert1 = (ImageView) view.findViewById(R.id.image_event_type_alert1);
            image_event_type_alert2 = (ImageView) view.findViewById(R.id.image_event_type_alert2);
            image_event_type_alert3 = (ImageView) view.findViewById(R.id.image_event_type_alert3);
            image_event_type_warning = (ImageView) view.findViewById(R.id.image_event_type_warning);



            event_auth_layout = (LinearLayout) view.findViewById(R.id.event_auth_layout);
            view_auth_event_server = (LinearLayout) view.findViewById(R.id.view_auth_event_server);
            event_auth_server = (TextView) view.findViewById(R.id.event_auth_server);
            view_auth_event_service = (LinearLayout) view.findViewById(R.id.view_auth_event_service);
            event_auth_service = (TextView) view.findViewById(R.id.event_auth_service);
            view_pushauth_event_displaylogin= (LinearLayout) view.findViewById(R.id.view_pushauth_event_displaylogin);
            event_pushauth_event_displaylogin = (TextView) view.findViewById(R.id.event_pushauth_event_displaylogin);
            view_pushauth_event_ip = (LinearLayout) view.findViewById(R.id.view_pushauth_event_ip);
            event_pushauth_event_ip = (TextView) view.findViewById(R.id.event_pushauth_event_ip);
            view_pushauth_event_geoip = (LinearLayout) view.findViewById(R.id.view_pushauth_event_geoip);
            event_pushauth_event_geoip = (TextView) view.findViewById(R.id.event_pushauth_event_geoip);
            view_pushauth_event_useragent = (LinearLayout) view.findViewById(R.id.view_pushauth_event_useragent);
            event_pushauth_event_useragent = (TextView) view.findViewById(R.id.event_pushauth_event_useragent);
            view_auth_event_msg = (LinearLayout) view.findViewById(R.id.view_auth_event_msg);
            event_msg_auth = (TextView) view.findViewById(R.id.event_msg_auth);
            view_auth_event_status= (LinearLayout) view.findViewById(R.id.view_auth_event_status);
            event_msg_auth_status_success = (TextView) view.findViewById(R.id.event_msg_auth_status_success);
            event_msg_auth_status_failed = (TextView) view.findViewById(R.id.event_msg_auth_status_failed);

            event_pushauth_event_imageserver = (ImageView) view.findViewById(R.id.event_pushauth_event_imageserver);

            event_notif_layout = (LinearLayout) view.findViewById(R.id.event_notif_layout);
            view_notif_event_server = (LinearLayout) view.findViewById(R.id.view_notif_event_server);
            event_notif_server = (TextView) view.findViewById(R.id.event_notif_server);
            view_notif_event_service = (LinearLayout) view.findViewById(R.id.view_notif_event_service);
            event_notif_service = (TextView) view.findViewById(R.id.event_notif_service);
            view_notif_event_displaylogin= (LinearLayout) view.findViewById(R.id.view_notif_event_displaylogin);
            event_notif_event_displaylogin = (TextView) view.findViewById(R.id.event_notif_event_displaylogin);
            view_notif_event_ip = (LinearLayout) view.findViewById(R.id.view_notif_event_ip);
            event_notif_event_ip = (TextView) view.findViewById(R.id.event_notif_event_ip);
            view_notif_event_geoip = (LinearLayout) view.findViewById(R.id.view_notif_event_geoip);
            event_notif_event_geoip = (TextView) view.findViewById(R.id.event_notif_event_geoip);
            view_notif_event_useragent = (LinearLayout) view.findViewById(R.id.view_notif_event_useragent);
            event_notif_event_useragent = (TextView) view.findViewById(R.id.event_notif_event_useragent);
            view_notif_event_usepin= (LinearLayout) view.findViewById(R.id.view_notif_event_usepin);
            event_notif_usepin = (TextView) view.findViewById(R.id.event_notif_usepin);
            view_notif_event_msg = (LinearLayout) view.findViewById(R.id.view_notif_event_msg);
            event_msg_notif = (TextView) view.findViewById(R.id.event_msg_notif);


            event_notif_event_imageserver = (ImageView) view.findViewById(R.id.event_notif_event_imageserver);

            view_notif_url = (LinearLayout) view.findViewById(R.id.view_notif_url);
            event_notif_url = (TextView) view.findViewById(R.id.event_notif_url);
            open_notif_url = (ImageView) view.findViewById(R.id.open_notif_url);
            // Sends this icon's clicks to onClick below, which opens the URL held in its tag.
            open_notif_url.setOnClickListener(this);

        }

        @Override
        public float getActivationElevation() {
            // Elevation used while the row is activated: 4dp, converted with the row's own
            // context.
            return Utils.dpToPx(itemView.getContext(), 4f);
        }

        @Override
        public void onClick(View view) {
            // The tag check comes first. A tagged ImageView is the open-URL icon: it starts
            // ACTION_VIEW on its URL and returns before any selection handling or super.onClick.
            Log.d("ELRILIX","onClick SubItem");

            // The "open URL" icon carries the action URL as its tag
            if (view instanceof ImageView && view.getTag()!=null)
            {
                // The tag is cast to String, which matches what displayEventNotif stores.
                String url=(String)view.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Started from the activity instance rather than the view's context. If no app can
                // handle the URI, startActivity throws ActivityNotFoundException.
                AuthenticatorActivity.getInstance().startActivity(intent);
                return;
            }


            // A disabled position ends the click here, skipping both the listener and
            // super.onClick.
            int position = getFlexibleAdapterPosition();

            if (!mAdapter.isEnabled(position)) return;


            //Notify the listener
            if (mAdapter.mItemClickListener != null && mActionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                if (FlexibleAdapter.DEBUG)
                    Log.v("ELRILIX","onClick in SubItem on position " + position + " mode=" + mAdapter.getMode());

                // The listener runs only while no drag or swipe is in progress. When it returns
                // true, activation is toggled only if it disagrees with the adapter's selection.
                // For example, a row that is activated but not selected is deactivated, and one
                // that is selected but not activated is activated.
                if (mAdapter.mItemClickListener.onItemClick(position)) {
                    if (!mAdapter.isSelected(position) && itemView.isActivated()
                            || mAdapter.isSelected(position) && !itemView.isActivated()) {
                        //onClick has been consumed and selection status has changed
                        //(Selection is managed on FlexibleAdapter, highlight item that user has
                        // touched)
                        toggleActivation();
                    }
                }
            }
            // The base holder's click handling runs on every path that passed the enabled check,
            // including after the listener has run.
            super.onClick(view);
        }

        @Override
        public View getFrontView() {
            // Each of these three getters returns the view looked up in the constructor. A getter
            // returns null if the layout lacks that id.
            return frontView;
        }

        @Override
        public View getRearLeftView() {
            return rearLeftView;
        }

        @Override
        public View getRearRightView() {
            return rearRightView;
        }


    }


}
