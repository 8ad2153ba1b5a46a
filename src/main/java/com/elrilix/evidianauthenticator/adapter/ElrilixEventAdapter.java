/*
 * Adapts an array of events to rows of a list, and links two switches in each row so the first
 * controls the second. The adapter inflates each row layout and finds the row's four views in its
 * holder. It is registered as the switches' checked-change listener. Each switch must carry a
 * TagSwitch tag saying which kind of switch it is and which label and notification switch belong
 * to that row. The resources handed to the constructor supply the label colours.
 */
package com.elrilix.evidianauthenticator.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.ui.TypefacedTextView;

public class ElrilixEventAdapter extends RecyclerView.Adapter<ElrilixEventAdapter.MyViewHolder> implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Switch kinds stored in TagSwitch.type and read back in onCheckedChanged.
     */
    private static final int CHECK = 1;
    private static final int NOTIF = 2;
    Context context;
    Resources res;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    Event[] items;


    /**
     * Tag attached to a switch so one shared listener can reach that switch's row views without
     * looking them up again.
     */
    private static class TagSwitch {
        public int type = CHECK;
        public int position = -1;
        public SwitchCompat notification_switch = null;
        public TypefacedTextView notification = null;

        public TagSwitch(int position, int type, TypefacedTextView notification, SwitchCompat notification_switch) {
            this.position = position;
            this.type = type;
            this.notification = notification;
            this.notification_switch = notification_switch;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Any switch reaching this listener must have a TagSwitch as its tag, or the casts below
        // throw ClassCastException.
        if (compoundButton instanceof SwitchCompat) {
            int position = ((TagSwitch) compoundButton.getTag()).position;
            int type = ((TagSwitch) compoundButton.getTag()).type;
            TypefacedTextView notification = ((TagSwitch) compoundButton.getTag()).notification;
            SwitchCompat notification_switch = ((TagSwitch) compoundButton.getTag()).notification_switch;
            switch (type) {
                case CHECK: {
                    Log.d("ELRILIX", "onClick SwitchCompat position=" + position);
                    Log.d("ELRILIX", "onClick SwitchCompat checked=" + isChecked);
                    // Turning the category switch off greys the label and forces the notification
                    // switch off and disabled. Turning it on restores black and checks and enables
                    // that switch again.
                    if (!isChecked) {
                        notification.setTextColor(res.getColor(R.color.grey500));
                        notification_switch.setChecked(false);
                        notification_switch.setEnabled(false);

                    } else {
                        notification.setTextColor(res.getColor(R.color.black));
                        notification_switch.setChecked(true);
                        notification_switch.setEnabled(true);
                    }
                    break;
                }
                case NOTIF: {
                    Log.d("ELRILIX", "onClick SwitchCompat position=" + position);
                    Log.d("ELRILIX", "onClick SwitchCompat checkednotificationitems=" + isChecked);
                    // The notification switch only recolours its label and leaves the other switch
                    // untouched.
                    if (!isChecked) {
                        notification.setTextColor(res.getColor(R.color.grey500));

                    } else {
                        notification.setTextColor(res.getColor(R.color.black));

                    }
                    break;
                }
                // A tag type other than CHECK or NOTIF is ignored.
                default:
                    break;
            }


        }
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Holds the row's views, looked up once by id so binding does not search the layout again; an
     * id missing from the layout leaves that field null.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TypefacedTextView category_text = null;
        public SwitchCompat category_switch = null;
        public SwitchCompat category_notification_switch = null;
        public TypefacedTextView category_notification = null;

        public MyViewHolder(View view) {
            super(view);
            category_text = (TypefacedTextView) view.findViewById(R.id.category_text);
            category_switch = (SwitchCompat) view.findViewById(R.id.category_switch);
            category_notification_switch = (SwitchCompat) view.findViewById(R.id.category_notification_switch);
            category_notification = (TypefacedTextView) view.findViewById(R.id.category_notification);
        }
    }


    /**
     * A null array is accepted, and the log then reports zero items.
     */
    public ElrilixEventAdapter(Context context, Event[] items, Resources res) {
        this.context = context;
        this.res = res;
        this.items = items;
        Log.d("ELRILIX", "ElrilixEventAdapter init number=" + (this.items == null ? 0 : this.items.length));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself, while the
        // parent still supplies the layout parameters.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_event_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.length;
    }


    @Override
    public void onClick(View v) {
    }


}
