/*
 * Row item for one stored account in a sectioned RecyclerView list: it keeps the Account and its
 * section header, and its view holder shows the type icon, server, comment, dates and, for HOTP
 * and TOTP accounts, the current one-time code. Because holders are recycled between rows, binding
 * first resets the type icons, the code panel and the button tags, then turns on only what this
 * account type needs. The holder's buttons find their account through those tags: copy puts the
 * shown code on the clipboard, and reload steps the HOTP counter, stores the new code and disables
 * itself for ten seconds. A row click opens the detail view for its position.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFilterable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;
import com.elrilix.evidianauthenticator.flexibleadapter.items.ISectionable;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.oath.CountdownIndicator;
import com.elrilix.evidianauthenticator.oath.OathIssuerIcons;
import com.elrilix.evidianauthenticator.oath.OathUtil;
import com.elrilix.evidianauthenticator.oath.OtpSourceException;
import com.elrilix.evidianauthenticator.viewholders.FlexibleViewHolder;

import java.util.List;

public class AccountSubItem extends AbstractModelItem<AccountSubItem.ChildViewHolder>
        implements ISectionable<AccountSubItem.ChildViewHolder, IHeader>, IFilterable {

    /**
     * The account whose fields bindViewHolder shows; only the two-argument constructor sets it.
     */
    Account account;
    /**
     * Section header this row sits under, kept through setHeader and read back when binding.
     */
    IHeader header;
    /**
     * Shared icon lookup that maps an account's issuer id to a drawable resource, answering -1
     * when it has none.
     */
    private OathIssuerIcons oathIssuerIcons;

    public AccountSubItem(String id) {
        super(id);
        oathIssuerIcons = OathIssuerIcons.getInstance();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Constructor used for account rows; unlike the one-argument form it also marks the item
     * swipeable.
     */
    public AccountSubItem(String id, Account inputaccount) {
        super(id);
        oathIssuerIcons = OathIssuerIcons.getInstance();
        this.account = inputaccount;
        setSwipeable(true);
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
    public int getLayoutRes() {
        return R.layout.recycler_account_child_item;
    }

    @Override
    public ChildViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated without attaching it to the parent, and the adapter is passed on so
        // the holder's click handling can query it.
        return new ChildViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ChildViewHolder holder, int position, List payloads) {

        // The first row of a section hides its separator; every other row shows it.
        if (isfirstinsection ) {
            holder.item_separator.setVisibility(View.GONE);
        }else{
            holder.item_separator.setVisibility(View.VISIBLE);
        }

        holder.account_creation_date.setText(account.creationDateFormatted);
        holder.account_lastusage.setText(account.lastUsageDateFormatted);
        holder.view_account_lastusage.setVisibility(View.VISIBLE);
        holder.image_account_type_qrentry.setVisibility(View.GONE);
        holder.image_account_type_push.setVisibility(View.GONE);
        holder.image_account_type_oath.setVisibility(View.GONE);
        // Tag -1 marks the code view as belonging to no OATH account; the OATH branch below
        // replaces it with the account id.
        holder.account_oath_code.setTag(-1l);
        // A null tag makes the reload listener return at once, so a recycled holder for a non-OATH
        // row cannot refresh a stale account.
        holder.account_oath_code_reload.setTag(null);
        holder.view_oath.setVisibility(View.GONE);
        // Example: a TOTP account shows the code panel with the countdown, a HOTP account shows
        // the reload button instead, and both hide the last-usage line.
        switch ((int) account.type) {
            case Account.AUTHTYPE_QRENTRY:

                holder.image_account_type_qrentry.setVisibility(View.VISIBLE);
                break;
            case Account.AUTHTYPE_HOTP:
            case Account.AUTHTYPE_TOTP:
                holder.view_oath.setVisibility(View.VISIBLE);
                holder.image_account_type_oath.setVisibility(View.VISIBLE);
                holder.view_account_lastusage.setVisibility(View.GONE);
                holder.account_oath_code.setTag(account.id);
                // The reload listener is set once per holder and cannot see the item, so its tag
                // carries both the account id and the code view it must refresh.
                holder.account_oath_code_reload.setTag(new TagCodeRefreshInfo(account.id, holder.account_oath_code));
                int oathicondraw = oathIssuerIcons.getDrawableId(account.issuerid);
                // -1 means no issuer-specific icon is known, so the generic OATH icon is used.
                if (oathicondraw != -1) {
                    holder.image_account_type_oath.setImageResource(oathicondraw);
                } else {
                    holder.image_account_type_oath.setImageResource(R.mipmap.oath);
                }

                // The copy listener reads this tag back as a long account id.
                holder.account_oath_code_copy.setTag(account.id);

                if (account.type == Account.AUTHTYPE_HOTP) {
                    holder.account_oath_code_reload.setVisibility(View.VISIBLE);
                    holder.account_oath_code_countdown.setVisibility(View.GONE);
                    // The reload button is enabled and tinted only while the account allows a new
                    // HOTP code; otherwise it is disabled and grey.
                    holder.account_oath_code_reload.setEnabled(account.hotpCodeGenerationAllowed);
                    if (account.hotpCodeGenerationAllowed) {
                        holder.account_oath_code_reload.setColorFilter(Color.argb(255, 49, 27, 146));
                    } else {
                        holder.account_oath_code_reload.setColorFilter(Color.argb(255, 128, 128, 128));
                    }
                } else {
                    holder.account_oath_code_reload.setVisibility(View.GONE);
                    holder.account_oath_code_countdown.setVisibility(View.VISIBLE);
                }

                // If the code cannot be computed, the exception is logged and the row shows the
                // empty code instead of one left from an earlier bind.
                try {
                    Context context = AuthenticatorActivity.getInstance().getBaseContext();
                    String otppin = OathUtil.computeAndStoreAccountOTPPin(context, account, account.type == Account.AUTHTYPE_HOTP);

                    holder.account_oath_code.setText(otppin);

                } catch (OtpSourceException e) {
                    e.printStackTrace();
                    holder.account_oath_code.setText(R.string.empty_otppin);
                }

                break;
            case Account.AUTH_AUTHENTICATOR:
                holder.image_account_type_push.setVisibility(View.VISIBLE);
                holder.mTitle.setText(account.accountName);
                break;
            default:
                break;
        }


        // A null or empty server name hides the whole server block instead of showing a blank
        // line; the comment block below follows the same rule.
        if (account.serverName != null && !account.serverName.equals("")) {
            holder.view_account_server.setVisibility(View.VISIBLE);
            holder.account_server.setText(account.serverName);
        } else {
            holder.view_account_server.setVisibility(View.GONE);
        }

        if (account.comment != null && !account.comment.equals("")) {
            holder.view_account_comment.setVisibility(View.VISIBLE);
            holder.account_comment.setText(account.comment);
        } else {
            holder.view_account_comment.setVisibility(View.GONE);
        }

        // While a search is active the matching part of the title is highlighted in the accent
        // color; otherwise the plain title is set.
        if (adapter.hasSearchText()) {
            Utils.highlightText(holder.itemView.getContext(), holder.mTitle, getTitle(),
                    adapter.getSearchText(), R.color.colorAccent_light);
        } else {
            holder.mTitle.setText(getTitle());
        }

        if (getHeader() != null) {
            // The subtitle is rebuilt from the header's text on every bind.
            setSubtitle("Header " + getHeader().toString());
        }
    }

    @Override
    public boolean filter(String constraint) {
        // A null title never matches; otherwise the title is lowercased and trimmed, and the
        // constraint is compared as given.
        return getTitle() != null && getTitle().toLowerCase().trim()
                .contains(constraint);
    }

    @Override
    public String toString() {
        return "SubItem[" + super.toString() + "]";
    }

    /**
     * Holds the row's views and wires the copy and reload buttons once per holder; per-row data
     * reaches those listeners only through the tags set in bindViewHolder.
     */
    static final class ChildViewHolder extends FlexibleViewHolder {
        public TextView mTitle;
        public TextView account_server;
        public TextView account_comment;
        public LinearLayout view_account_server;
        public LinearLayout view_account_comment;
        public ImageView image_account_type_qrentry;
        public ImageView image_account_type_push;
        public ImageView image_account_type_oath;
        public LinearLayout view_oath;
        public TextView account_oath_code;
        public CountdownIndicator account_oath_code_countdown;
        public ImageView account_oath_code_copy;
        public ImageView account_oath_code_reload;
        public LinearLayout view_account_creation_date;
        public TextView account_creation_date;
        public LinearLayout view_account_lastusage;
        public TextView account_lastusage;
        public View frontView;
        public View rearLeftView;
        public View rearRightView;
        public View item_separator;

        public ChildViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            mTitle = view.findViewById(R.id.title);
            account_server = view.findViewById(R.id.account_server);
            account_comment = view.findViewById(R.id.account_comment);
            view_account_server = view.findViewById(R.id.view_account_server);
            view_account_comment = view.findViewById(R.id.view_account_comment);

            image_account_type_qrentry = view.findViewById(R.id.image_account_type_qrentry);
            image_account_type_push = view.findViewById(R.id.image_account_type_push);
            image_account_type_oath = view.findViewById(R.id.image_account_type_oath);

            view_oath = view.findViewById(R.id.view_oath);

            account_oath_code = view.findViewById(R.id.account_oath_code);
            account_oath_code_countdown = view.findViewById(R.id.account_oath_code_countdown);

            account_oath_code_copy = view.findViewById(R.id.account_oath_code_copy);
            account_oath_code_reload = view.findViewById(R.id.account_oath_code_reload);

            view_account_creation_date = view.findViewById(R.id.view_account_creation_date);
            account_creation_date = view.findViewById(R.id.account_creation_date);

            view_account_lastusage = view.findViewById(R.id.view_account_lastusage);
            account_lastusage = view.findViewById(R.id.account_lastusage);

            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
            item_separator = view.findViewById(R.id.item_separator);

            account_oath_code_copy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View mybtn) {

                    // A missing tag means the row was never bound as an OATH row, so there is
                    // nothing to copy.
                    if (mybtn.getTag() == null) {
                        return;
                    }

                    long accountid = (long) mybtn.getTag();

                    // -1 is the reset value from bindViewHolder for rows that show no code.
                    if (accountid == -1) {
                        return;
                    }

                    // Spaces are stripped so the clipboard gets the code without the spacing used
                    // on screen.
                    String otpcode = account_oath_code.getText().toString().replace(" ", "");


                    ClipboardManager clipboard = (ClipboardManager) AuthenticatorActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(AuthenticatorActivity.getInstance().getBaseContext().getResources().getString(R.string.otp_code), otpcode);
                    // The toast is shown before the clip is set; if showing it throws, the error
                    // is only logged and the copy still happens.
                    try {
                        Toast.makeText(AuthenticatorActivity.getInstance(), AuthenticatorActivity.getInstance().getString(R.string.otp_code_copied), Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clipboard.setPrimaryClip(clip);

                }
            });

            account_oath_code_reload.setOnClickListener(new View.OnClickListener() {
                // One handler per holder; it is created on the thread that builds the holder and
                // runs the delayed re-enable there.
                private final Handler mHandler = new Handler();

                @Override
                public void onClick(View mybtn) {

                    if (mybtn.getTag() == null) {
                        return;
                    }

                    // The tag is the TagCodeRefreshInfo from bindViewHolder; -1 means the row has
                    // no account.
                    long accountid = ((TagCodeRefreshInfo) mybtn.getTag()).accountid;

                    if (accountid == -1) {
                        return;
                    }


                    DatabaseService tempdatabase = DatabaseService.getInstance();


                    // The account is reloaded from the database because the listener knows only
                    // the tagged id; an unknown id ends the click with no change.
                    final Account tempaccount = tempdatabase.getAccountById(accountid);


                    if (tempaccount == null) {
                        return;
                    }

                    // Starts as the empty-code text, so a failed computation shows that text
                    // rather than an old code.
                    String otppin = AuthenticatorActivity.getInstance().getString(R.string.empty_otppin);

                    try {
                        // The counter is raised before computing, so each press gives the next
                        // HOTP value: a counter of 5 becomes 6, and the account passed to the
                        // computation carries 6.
                        tempaccount.counter = tempaccount.counter + 1;
                        Context context = AuthenticatorActivity.getInstance().getBaseContext();
                        otppin = OathUtil.computeAndStoreAccountOTPPin(context, tempaccount, true);

                        tempaccount.currentotppin = otppin;
                        // The new counter and code are written back and the manager is closed at
                        // once; if the computation throws, nothing is written.
                        ModelManager manager = new ModelManager(AuthenticatorActivity.getInstance().getBaseContext());
                        manager.updateAccount(tempaccount);
                        manager.close();

                    } catch (OtpSourceException e) {
                        e.printStackTrace();
                    }

                    ((TagCodeRefreshInfo) mybtn.getTag()).account_oath_code.setText(otppin);

                    ((TagCodeRefreshInfo) mybtn.getTag()).account_oath_code.invalidate();
                    // The button is disabled and greyed straight away so repeated presses cannot
                    // step the counter further during the wait.
                    tempaccount.hotpCodeGenerationAllowed = false;
                    mybtn.setEnabled(tempaccount.hotpCodeGenerationAllowed);
                    ((ImageView) mybtn).setColorFilter(Color.argb(255, 128, 128, 128));

                    // Kept so the delayed task can tell whether the holder has since been rebound
                    // to another account.
                    final long currentid = tempaccount.id;

                    // Re-enable HOTP code generation after a delay if the row still shows the same account
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is read again when the task runs because the holder may have
                            // been recycled during the ten-second delay.
                            if (mybtn.getTag() == null) {
                                return;
                            }

                            long accountid = ((TagCodeRefreshInfo) mybtn.getTag()).accountid;

                            if (accountid == -1) {
                                return;
                            }


                            DatabaseService tempdatabase = DatabaseService.getInstance();

                            Account tempaccount = tempdatabase.getAccountById(accountid);


                            if (tempaccount == null) {
                                return;
                            }
                            // The button is re-enabled only if the holder still shows the same
                            // HOTP account; otherwise the later bind has already set its state.
                            if (tempaccount.id == currentid && tempaccount.type == Account.AUTHTYPE_HOTP) {
                                tempaccount.hotpCodeGenerationAllowed = true;

                                ((ImageView) mybtn).setColorFilter(Color.argb(255, 49, 27, 146));
                                mybtn.setEnabled(true);
                            }
                        }
                    }, 10000);

                }
            });
        }

        @Override
        public float getActivationElevation() {
            return Utils.dpToPx(itemView.getContext(), 4f);
        }

        /**
         * Ignores clicks on disabled positions and while a swipe or drag is in progress; otherwise
         * it passes the click to the listener, keeps the activated look in step with the selection
         * and opens the detail view.
         */
        @Override
        public void onClick(View view) {
            Log.d("OTPAPP", "onClick SubItem");
            int position = getFlexibleAdapterPosition();
            if (!mAdapter.isEnabled(position)) return;//Skip disabled items
            if (mAdapter.mItemClickListener != null && mActionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                Log.d("OTPAPP", "onClick in SubItem on position " + position + " mode=" + mAdapter.getMode());
                if (mAdapter.mItemClickListener.onItemClick(position)) {
                    Log.d("OTPAPP", "onClick in SubItem  onItemClick on position " + position + " mode=" + mAdapter.getMode());
                    // Toggles only when selection and activated look disagree, so a row that
                    // already matches is left alone.
                    if (mAdapter.isSelected(position) && !itemView.isActivated() ||
                            !mAdapter.isSelected(position) && itemView.isActivated())
                        toggleActivation();
                }
                // The detail view opens whenever a click listener is set, whatever onItemClick
                // returned.
                AuthenticatorActivity.getInstance().startDetailViewOnAccount(position, null);
            }
            super.onClick(view);
        }

        @Override
        public View getFrontView() {

            return this.frontView;
        }

        @Override
        public View getRearLeftView() {
            return this.rearLeftView;
        }

        @Override
        public View getRearRightView() {
            return this.rearRightView;
        }
    }

    /**
     * Tag for the reload button that pairs the account id with the code view to update; an id of
     * -1 means no account.
     */
    private class TagCodeRefreshInfo {
        TextView account_oath_code = null;
        long accountid = -1l;

        public TagCodeRefreshInfo(long accountid, TextView account_oath_code) {
            this.accountid = accountid;
            this.account_oath_code = account_oath_code;
        }
    }
}
