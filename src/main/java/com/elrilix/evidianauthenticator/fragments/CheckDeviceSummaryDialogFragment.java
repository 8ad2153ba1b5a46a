/*
 * Shows a dialog that reports eight device security checks. newInstance flattens a
 * DeviceSecuritySummary, the texts, an icon and two action codes into the arguments Bundle.
 * onCreateDialog reads them back and, for each check, shows either an ok icon or an error icon
 * with its message. Pressing OK or Cancel sends the matching action code to the Handler held in a
 * field, while onResume makes the back key send the actionok field's value instead. When the ok
 * action is 19 or 14, the message text travels with the event as Message.obj.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;

/**
 * Dialog showing the summary of the device security checks, each check
 * displayed as ok or as an error with its message
 */
public class CheckDeviceSummaryDialogFragment extends DialogFragment {
    public static final String TAG = CheckDeviceSummaryDialogFragment.class.getSimpleName();

    public final static String ARG_ICON = "icon";
    public final static String ARG_TITLE = "title";
    public final static String ARG_MESSAGE = "message";
    public final static String ARG_MESSAGE_ERROR = "message_error";
    /**
     * Each of these boolean keys holds the check's ok flag: true means the check passed. Each flag
     * is paired with the _ERR_MSG key that holds its error text.
     */
    public final static String ARG_DEVICEID_OK = "deviceid";
    public final static String ARG_DEVICEID_ERR_MSG = "deviceid_msg";
    public final static String ARG_DEVICEKEY_OK = "devicekey";
    public final static String ARG_DEVICEKEY_ERR_MSG = "devicekey_msg";
    public final static String ARG_DEVICESECURE_OK = "devicesecure";
    public final static String ARG_DEVICESECURE_ERR_MSG = "devicesecure_msg";
    public final static String ARG_DEVICESECURITY_OK = "devicesecurity";
    public final static String ARG_DEVICESECURITY_ERR_MSG = "devicesecurity_msg";
    public final static String ARG_APPSECURITY_OK = "appsecurity";
    public final static String ARG_APPSECURITY_ERR_MSG = "appsecurity_msg";
    public final static String ARG_SERVICECERT_OK = "servicecert";
    public final static String ARG_SERVICECERT_ERR_MSG = "servicecert_msg";
    public final static String ARG_SERVERCNX_OK = "servercnx";
    public final static String ARG_SERVERCNX_ERR_MSG = "servercnx_msg";
    public final static String ARG_SERVERCERT_OK = "servercert";
    public final static String ARG_SERVERCERT_ERR_MSG = "servercert_msg";

    /**
     * These integer codes are sent to the handler as Message.what. If the cancel code is absent, 0
     * or negative, no Cancel button is added.
     */
    public final static String ARG_ACTIONOK = "actionok";
    public final static String ARG_ACTIONCANCEL = "actioncancel";

    /**
     * Handler to send back events
     */
    private Handler handler = null;

    /**
     * Action sent when the dialog is closed with the back key
     */
    private int actionok = 21;

    /**
     * Creates the dialog
     *
     * @param handler : the handler where all the events of the dialog will be sent back
     *                (valid actions are cancel or ok)
     * @param icon    : the icon
     * @param title   : the title
     * @param message : the message
     * @return : the dialog.
     */
    public static CheckDeviceSummaryDialogFragment newInstance(Handler handler,
                                                               int icon,
                                                               String title,
                                                               String message,
                                                               String message_error,
                                                               DeviceSecuritySummary deviceSecuritySummary,
                                                               int actioncancel,
                                                               int actionok

    ) {
        // Delegates to the full overload with no target fragment.
        return newInstance(handler, icon, title, message, message_error, deviceSecuritySummary,
                (Fragment) null, actioncancel, actionok);
    }


    /**
     * The handler lives only in this field and not in the arguments Bundle. An instance rebuilt
     * from its arguments therefore has a null handler until this is called, and in that case its
     * buttons only log.
     */
    public CheckDeviceSummaryDialogFragment setHandler(Handler handler) {
        this.handler = handler;
        // Return itself to allow chaining
        return this;
    }

    /**
     * Creates the dialog
     *
     * @param handler              : the handler where all the events of the dialog will be sent back
     *                             (valid actions are cancel or ok)
     * @param icon                 : the icon
     * @param title                : the title
     * @param message              : the message
     * @param deviceSecuritySummary the summary of the device security
     * @param targetFragment       : the current parent fragment
     * @return : the dialog.
     */
    public static CheckDeviceSummaryDialogFragment newInstance(Handler handler,
                                                               int icon,
                                                               String title,
                                                               String message,
                                                               String message_error,
                                                               DeviceSecuritySummary deviceSecuritySummary,
                                                               Fragment targetFragment,
                                                               int actioncancel,
                                                               int actionok) {

        // deviceSecuritySummary must not be null, because its fields are read directly below.
        CheckDeviceSummaryDialogFragment frag = new CheckDeviceSummaryDialogFragment();
        // Set straight on the instance; the handler is not part of the arguments that the dialog
        // reads back.
        frag.handler = handler;
        // Supply input arguments
        Bundle args = new Bundle();
        // Icon of the dialog
        args.putInt(ARG_ICON, icon);
        //Title of the dialog
        args.putString(ARG_TITLE, title);
        // Message itself
        args.putString(ARG_MESSAGE, message);
        //General or global message error
        args.putString(ARG_MESSAGE_ERROR, message_error);

        // Details
        args.putBoolean(ARG_DEVICEID_OK, deviceSecuritySummary.security_deviceid_ok);
        // For each check, the ok flag and its error text are written under the paired keys that
        // onCreateDialog reads back one by one.
        args.putString(ARG_DEVICEID_ERR_MSG, deviceSecuritySummary.security_deviceid_err_msg);
        args.putBoolean(ARG_DEVICEKEY_OK, deviceSecuritySummary.security_devicekey_ok);
        args.putString(ARG_DEVICEKEY_ERR_MSG, deviceSecuritySummary.security_devicekey_err_msg);
        args.putBoolean(ARG_DEVICESECURE_OK, deviceSecuritySummary.security_devicescure_ok);
        args.putString(ARG_DEVICESECURE_ERR_MSG, deviceSecuritySummary.security_devicesecure_err_msg);
        args.putBoolean(ARG_DEVICESECURITY_OK, deviceSecuritySummary.security_devicesecurity_ok);
        args.putString(ARG_DEVICESECURITY_ERR_MSG, deviceSecuritySummary.security_devicesecurity_err_msg);
        args.putBoolean(ARG_APPSECURITY_OK, deviceSecuritySummary.security_appsecurity_ok);
        args.putString(ARG_APPSECURITY_ERR_MSG, deviceSecuritySummary.security_appsecurity_err_msg);
        args.putBoolean(ARG_SERVICECERT_OK, deviceSecuritySummary.security_servicecert_ok);
        args.putString(ARG_SERVICECERT_ERR_MSG, deviceSecuritySummary.security_servicecert_err_msg);
        args.putBoolean(ARG_SERVERCNX_OK, deviceSecuritySummary.security_servercnx_ok);
        args.putString(ARG_SERVERCNX_ERR_MSG, deviceSecuritySummary.security_servercnx_err_msg);
        args.putBoolean(ARG_SERVERCERT_OK, deviceSecuritySummary.security_servercert_ok);
        args.putString(ARG_SERVERCERT_ERR_MSG, deviceSecuritySummary.security_servercert_err_msg);

        // Desired action to be executed in case of cancel
        args.putInt(ARG_ACTIONCANCEL, actioncancel);
        // Desired action to be executed in case of ok
        args.putInt(ARG_ACTIONOK, actionok);
        // Argument are passed
        frag.setArguments(args);
        // When a target is given, it is stored with request code 0.
        if (targetFragment != null)
            frag.setTargetFragment(targetFragment, 0);
        return frag;
    }

    /**
     * Builds the dialog from the arguments in three steps: hide every check view, reveal what each
     * flag selects, then wire the buttons to the handler. The Bundle is read as it was filled in
     * newInstance.
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {


        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View dlgLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_check_device, null);
        final TextView messageTextView = (TextView) dlgLayout.findViewById(R.id.message);

        final TextView messageErrorTextView = (TextView) dlgLayout.findViewById(R.id.message_error);

        final ImageView checkDeviceIdErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_deviceid_err);
        final ImageView checkDeviceIdOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_deviceid_ok);
        final TextView checkDeviceIdErrMsg = (TextView) dlgLayout.findViewById(R.id.security_deviceid_err_msg);
        // Each check has an error icon, an ok icon and an error text. All three start GONE, so
        // that after its flag is read exactly one state shows: the ok icon alone, or the error
        // icon together with the text.
        checkDeviceIdErrImageView.setVisibility(View.GONE);
        checkDeviceIdOkImageView.setVisibility(View.GONE);
        checkDeviceIdErrMsg.setVisibility(View.GONE);

        final ImageView checkDeviceKeyErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicekey_err);
        final ImageView checkDeviceKeyOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicekey_ok);
        final TextView checkDeviceKeyErrMsg = (TextView) dlgLayout.findViewById(R.id.security_devicekey_err_msg);
        checkDeviceKeyErrImageView.setVisibility(View.GONE);
        checkDeviceKeyOkImageView.setVisibility(View.GONE);
        checkDeviceKeyErrMsg.setVisibility(View.GONE);

        final ImageView checkDeviceSecureErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicesecure_err);
        final ImageView checkDeviceSecureOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicescure_ok);
        final TextView checkDeviceSecureErrMsg = (TextView) dlgLayout.findViewById(R.id.security_devicesecure_err_msg);
        checkDeviceSecureErrImageView.setVisibility(View.GONE);
        checkDeviceSecureOkImageView.setVisibility(View.GONE);
        checkDeviceSecureErrMsg.setVisibility(View.GONE);

        final ImageView checkDeviceSecurityErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicesecurity_err);
        final ImageView checkDeviceSecurityOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_devicesecurity_ok);
        final TextView checkDeviceSecurityErrMsg = (TextView) dlgLayout.findViewById(R.id.security_devicesecurity_err_msg);
        checkDeviceSecurityErrImageView.setVisibility(View.GONE);
        checkDeviceSecurityOkImageView.setVisibility(View.GONE);
        checkDeviceSecurityErrMsg.setVisibility(View.GONE);

        final ImageView checkAppSecurityErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_appsecurity_err);
        final ImageView checkAppSecurityOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_appsecurity_ok);
        final TextView checkAppSecurityErrMsg = (TextView) dlgLayout.findViewById(R.id.security_appsecurity_err_msg);
        checkAppSecurityErrImageView.setVisibility(View.GONE);
        checkAppSecurityOkImageView.setVisibility(View.GONE);
        checkAppSecurityErrMsg.setVisibility(View.GONE);

        final ImageView checkServiceCertificateErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_servicecert_err);
        final ImageView checkServiceCertificateOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_servicecert_ok);
        final TextView checkServiceCertificateErrMsg = (TextView) dlgLayout.findViewById(R.id.security_servicecert_err_msg);
        checkServiceCertificateErrImageView.setVisibility(View.GONE);
        checkServiceCertificateOkImageView.setVisibility(View.GONE);
        checkServiceCertificateErrMsg.setVisibility(View.GONE);

        final ImageView checkServerCnxErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_servercnx_err);
        final ImageView checkServerCnxOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_servercnx_ok);
        final TextView checkServerCnxErrMsg = (TextView) dlgLayout.findViewById(R.id.security_servercnx_err_msg);
        checkServerCnxErrImageView.setVisibility(View.GONE);
        checkServerCnxOkImageView.setVisibility(View.GONE);
        checkServerCnxErrMsg.setVisibility(View.GONE);

        final ImageView checkServerCertificateErrImageView = (ImageView) dlgLayout.findViewById(R.id.security_servercet_err);
        final ImageView checkServerCertificateOkImageView = (ImageView) dlgLayout.findViewById(R.id.security_servercert_ok);
        final TextView checkServerCertificateErrMsg = (TextView) dlgLayout.findViewById(R.id.security_servercert_err_msg);
        checkServerCertificateErrImageView.setVisibility(View.GONE);
        checkServerCertificateOkImageView.setVisibility(View.GONE);
        checkServerCertificateErrMsg.setVisibility(View.GONE);


        // Make the links of the message clickable
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The message is rendered as HTML, so its links can be followed through the movement
        // method set above. A null or empty message hides the view, so it takes no room in the
        // dialog.
        String msg = getArguments().getString(ARG_MESSAGE);
        if ((msg != null) && (!msg.equals(""))) {
            messageTextView.setText((Html.fromHtml(getArguments().getString(ARG_MESSAGE))));
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            // If no message we do not take room in the dialog for empty TextView
            messageTextView.setVisibility(View.GONE);
            messageTextView.setText("");
        }

        // Unlike the main message, the error text is shown as plain text and is not parsed as
        // HTML.
        String msgerr = getArguments().getString(ARG_MESSAGE_ERROR);
        if (msgerr != null && !msgerr.equals("")) {
            messageErrorTextView.setVisibility(View.VISIBLE);
            messageErrorTextView.setText(msgerr);
        } else {
            messageErrorTextView.setVisibility(View.GONE);
            messageErrorTextView.setText("");
        }

        // These locals hide the actionok field. The buttons use these argument values, whereas the
        // back key in onResume uses the field. A missing key reads as 0.
        final int actionok = getArguments().getInt(ARG_ACTIONOK);
        final int actioncancel = getArguments().getInt(ARG_ACTIONCANCEL);

        Log.d("ELRILIX", "actionok=" + actionok);
        Log.d("ELRILIX", "actioncancel=" + actioncancel);

        //Device id
        boolean checkDeviceIdOk = getArguments().getBoolean(ARG_DEVICEID_OK);
        String checkDeviceIdErrText = getArguments().getString(ARG_DEVICEID_ERR_MSG);
        // A missing flag reads as false, so the check is shown as failed. For example, a false
        // deviceid flag with the text "E" shows the error icon with "E" beside it, and the ok icon
        // stays GONE.
        if (checkDeviceIdOk) {
            checkDeviceIdOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkDeviceIdErrImageView.setVisibility(View.VISIBLE);
            checkDeviceIdErrMsg.setVisibility(View.VISIBLE);
            checkDeviceIdErrMsg.setText(checkDeviceIdErrText);
        }

        // The same pattern repeats for the device key, device secure, device security, app
        // security, service certificate, server connection and server certificate checks.
        boolean checkDeviceKeyOk = getArguments().getBoolean(ARG_DEVICEKEY_OK);
        String checkDeviceKeyErrText = getArguments().getString(ARG_DEVICEKEY_ERR_MSG);
        if (checkDeviceKeyOk) {
            checkDeviceKeyOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkDeviceKeyErrImageView.setVisibility(View.VISIBLE);
            checkDeviceKeyErrMsg.setVisibility(View.VISIBLE);
            checkDeviceKeyErrMsg.setText(checkDeviceKeyErrText);
        }

        boolean checkDeviceSecureOK = getArguments().getBoolean(ARG_DEVICESECURE_OK);
        String checkDeviceSecureErrText = getArguments().getString(ARG_DEVICESECURE_ERR_MSG);
        if (checkDeviceSecureOK) {
            checkDeviceSecureOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkDeviceSecureErrImageView.setVisibility(View.VISIBLE);
            checkDeviceSecureErrMsg.setVisibility(View.VISIBLE);
            checkDeviceSecureErrMsg.setText(checkDeviceSecureErrText);
        }

        boolean checkDeviceSecurityOk = getArguments().getBoolean(ARG_DEVICESECURITY_OK);
        String checkDeviceSecurityErrText = getArguments().getString(ARG_DEVICESECURITY_ERR_MSG);
        if (checkDeviceSecurityOk) {
            checkDeviceSecurityOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkDeviceSecurityErrImageView.setVisibility(View.VISIBLE);
            checkDeviceSecurityErrMsg.setVisibility(View.VISIBLE);
            checkDeviceSecurityErrMsg.setText(checkDeviceSecurityErrText);
        }

        boolean checkAppSecurityOk = getArguments().getBoolean(ARG_APPSECURITY_OK);
        String checkAppSecurityErrText = getArguments().getString(ARG_APPSECURITY_ERR_MSG);
        if (checkAppSecurityOk) {
            checkAppSecurityOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkAppSecurityErrImageView.setVisibility(View.VISIBLE);
            checkAppSecurityErrMsg.setVisibility(View.VISIBLE);
            checkAppSecurityErrMsg.setText(checkAppSecurityErrText);
        }

        boolean checkServiceCertificateOk = getArguments().getBoolean(ARG_SERVICECERT_OK);
        String checkServiceCertificateErrText = getArguments().getString(ARG_SERVICECERT_ERR_MSG);
        if (checkServiceCertificateOk) {
            checkServiceCertificateOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkServiceCertificateErrImageView.setVisibility(View.VISIBLE);
            checkServiceCertificateErrMsg.setVisibility(View.VISIBLE);
            checkServiceCertificateErrMsg.setText(checkServiceCertificateErrText);
        }

        boolean checkServerCnxOk = getArguments().getBoolean(ARG_SERVERCNX_OK);
        String checkServerCnxErrText = getArguments().getString(ARG_SERVERCNX_ERR_MSG);
        if (checkServerCnxOk) {
            checkServerCnxOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkServerCnxErrImageView.setVisibility(View.VISIBLE);
            checkServerCnxErrMsg.setVisibility(View.VISIBLE);
            checkServerCnxErrMsg.setText(checkServerCnxErrText);
        }

        // A failed check makes its error text view visible even when the stored text is null or
        // empty.
        boolean checkServerCertificateOk = getArguments().getBoolean(ARG_SERVERCERT_OK);
        String checkServerCertificateErrText = getArguments().getString(ARG_SERVERCERT_ERR_MSG);
        if (checkServerCertificateOk) {
            checkServerCertificateOkImageView.setVisibility(View.VISIBLE);
        } else {
            checkServerCertificateErrImageView.setVisibility(View.VISIBLE);
            checkServerCertificateErrMsg.setVisibility(View.VISIBLE);
            checkServerCertificateErrMsg.setText(checkServerCertificateErrText);
        }

        // For these actions the message is sent back with the event
        String user = "";
        boolean sendEmptyMsg = true;
        // For ok action 19 or 14, the raw message string becomes the payload for both buttons;
        // this is the string before HTML rendering, and may be null. For any other code, both
        // buttons send an empty message that carries only the code.
        if ((actionok == 19)
                || (actionok == 14)) {
            user = msg;
            sendEmptyMsg = false;
            Log.d(TAG, "MessageDialogFragment user=" + user);
        }
        final boolean finalSendEmptyMsg = sendEmptyMsg;
        final String userId = user; //variable to be used inside inner class must be final
        // The title, icon and custom layout all come from the arguments. The OK button is always
        // present; the Cancel button is added further down, and only when the cancel code is
        // positive.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(getArguments().getString(ARG_TITLE))
                .setIcon(getArguments().getInt(ARG_ICON))
                .setView(dlgLayout)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When there is no handler, the click is only logged, but the dialog is
                        // still dismissed below.
                        if (handler != null) {

                            if (finalSendEmptyMsg) {
                                handler.sendEmptyMessage(actionok);
                            } else {
                                // obtainMessage takes a Message bound to this handler from the
                                // shared pool. Its what field carries the ok action and obj
                                // carries the user string; for example, action 19 with message "x"
                                // arrives as what=19, obj="x".
                                Message msg = handler.obtainMessage();
                                msg.what = actionok;
                                msg.obj = userId;
                                handler.sendMessage(msg);
                            }
                        } else
                            Log.d("ELRILIX", "Handler is null , it is bad : no one to get the message");
                        dialog.dismiss();
                    }
                });
        // A cancel code of 0 or less leaves the dialog with only the OK button.
        if (actioncancel > 0)
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (handler != null) {
                        if (finalSendEmptyMsg) {
                            // Cancel sends the same kind of message as OK, with the cancel code in
                            // what.
                            handler.sendEmptyMessage(actioncancel);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = actioncancel;
                            msg.obj = userId;
                            handler.sendMessage(msg);
                        }
                    } else
                        Log.d("ELRILIX", "Handler is null , it is bad : no one to get the message");
                    dialog.dismiss();
                }
            });
        // create() only builds the AlertDialog; the DialogFragment is what shows it.
        return builder.create();
    }

    /**
     * The key listener is set here because the dialog already exists by now, as onCreateDialog
     * runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Replaces the dialog's default back handling. BACK always sends the actionok field, which
        // is 21, and never the ok or cancel code from the arguments. It is sent as an empty
        // message, without the user payload.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // Handle the BACK key
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Acting only on ACTION_DOWN keeps the matching ACTION_UP from sending a
                    // second message.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (handler != null) {
                            handler.sendEmptyMessage(actionok);
                        } else
                            Log.d("ELRILIX", "Handler is null , it is bad : no one to get the message");
                        dismiss();
                    }
                    // Consuming both the down and up events of BACK keeps the dialog's own cancel
                    // handling from also running.
                    return true;
                }
                // Every other key keeps its default handling.
                return false;
            }
        });
    }

}
