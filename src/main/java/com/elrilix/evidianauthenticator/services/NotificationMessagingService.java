package com.elrilix.evidianauthenticator.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.SplashActivity;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.PushMsg;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

public class NotificationMessagingService extends FirebaseMessagingService {
    private LocalBroadcastManager broadcaster;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private boolean notificationsound = true;
    private boolean notificationviber = true;
    private boolean notificationall = true;
    /**
     * Kept across messages for the life of this service instance.
     */
    private String first_token_in_list = null; // first token received in case of click on the notif message

    static {
        // The permissive policy applies to the thread that runs this static initializer.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Keys missing from the data payload give null. They are replaced with defaults below.
        String msg = remoteMessage.getData().get("msg");
        String imgurl = remoteMessage.getData().get("imgurl");
        String title = remoteMessage.getData().get("title");
        String token = remoteMessage.getData().get("token");
        String type = remoteMessage.getData().get("type");
        String authid = remoteMessage.getData().get("authid");

        createNotificationChannel();

        Log.d("ELRILIX", "NotificationMessagingService: message received :"+remoteMessage.getData().toString());
        /*
        To avoid problemes of string null
         */
        imgurl =  imgurl == null ? "" : imgurl;
        title =  title == null ? "" : title;
        msg =  msg == null ? "" : msg;
        token =  token == null ? "" : token;
        // A missing type is treated as 1, a notification message.
        type =  type == null ? "1" : type; //default value: iam message
        authid =  authid == null ? "" : authid;

        /*
        Prepare object PushMsg
         */
        PushMsg pushmsg = new PushMsg();
        pushmsg.msg = msg;
        pushmsg.imgurl = imgurl;
        pushmsg.title = title;
        pushmsg.token = token;
        // A "type" value that is not an integer throws NumberFormatException here, before anything
        // is saved or shown.
        pushmsg.type = Integer.parseInt(type);
        pushmsg.authid = authid;

        /*
        save the message & inc number message
         */
        currentNumMsg++;
        // this token will be used if the user click on the notification
        if((first_token_in_list == null) && (!token.equals(""))){
            // Only the first non-empty token is kept. It stays until the UI sends arg1 3000,
            // whatever messages arrive in between.
            first_token_in_list = token;
        }
        /*
        if use is launching  an action and exists now, double notification can occure.
        To avoid this, we check if the token is present in the db, if so , the event is already handled in UI
        */
        if(modelManager == null){
            modelManager = new ModelManager(this);
        }

        //Delete duplicate messages with the same token in the db table
        modelManager.deletePushMsgByToken(token);

        // The row with this token was deleted just above, so an event already in authevent leaves
        // nothing stored, shown or broadcast.
        if(modelManager.getAuthEventByToken(getResources(),token) != null){ //The event is already inserted in authevent with the same token
            Log.w("ELRILIX", "Elrilix Push Notification message received a token already handled="+token);
            return;
        }
        /*
        Insert the new push message in db table
         */
        pushmsg = modelManager.insertPushMsg(pushmsg, getResources());
        /*
        get total number of notification events in the database
         */
        switch(pushmsg.type) {
            // Only the list for the received type is reloaded; the other lists keep what they
            // held. Any type outside 0 to 2 reloads none and then gets no notification.
            case 0://auth
                listPushMsgAuth = modelManager.getAllPushMsgByType(0,null);
                break;
            case 1://notification
                listPushMsgNotif = modelManager.getAllPushMsgByType(1,null);
                break;
            case 2://account deleted from server
                listPushMsgDelete = modelManager.getAllPushMsgByType(2,null);
                break;
        }
        /*
        If an account has been deleted on the server, we delete it on the device
         */
        if(pushmsg.type == PushMsg.MSGDELETE){
            // The type 2 row is inserted before the account is deleted, so it stays in the push
            // message table.
            deleteReceivedAccount(pushmsg, getResources());
        }

        // This first broadcast carries an empty token and type -1. sendBroadcast returns true only
        // if some receiver matched, so its result tells whether the UI is registered.
        Intent intentpush = new Intent("PUSHMSG");


        intentpush.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN","");
        intentpush.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE",-1);

        // whether a receiver (the UI) is currently registered for the broadcast
        boolean isClientHere = broadcaster.sendBroadcast(intentpush);
        Log.d("ELRILIX","Broadcast isclienthere="+isClientHere);

        // With an empty msg only the UI broadcast is sent and no notification is posted.
        if(!msg.equals("")){ //Notification message is used
            issueNotification(pushmsg, isClientHere); //isClientHere prevents the activity from being opened automatically
        }

        Intent intent = new Intent("PUSHMSG");

        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_MESSAGE",msg);
        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_IMGURL",imgurl);
        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TITLE",title);
        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN",token);
        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE",pushmsg.type);
        intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_AUTHID", authid);

        // If the UI is still alive, broadcast the message to update it
        boolean res = broadcaster.sendBroadcast(intent);
        Log.d("ELRILIX","Broadcast sent="+res);

    }

    /*
    Delete the account matching the authid received in a push from the server
     */
    private void deleteReceivedAccount(PushMsg pushMsg, Resources res){
        if(modelManager == null)
            modelManager = new ModelManager(this);

        // An empty or null authid deletes nothing.
        if((pushMsg.authid == null) || (pushMsg.authid.equals("")))
            return;
        Account account = modelManager.getAccountByAuthid(pushMsg.authid, res);

        if(null != account) {
            /*
            Delete the account
            */
            modelManager.deleteAccount(account);
        }
    }


    private void issueNotification(PushMsg  pushMsg, boolean isClientHere) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        ArrayList<PushMsg> listPushMsg = new ArrayList<>();
        // An empty title falls back to the message text.
        String title = (!pushMsg.title.equals(""))? pushMsg.title:pushMsg.msg;
        String subtitle = "";

        /*
        Set the list of notifications
         */
        switch(pushMsg.type) {
            case 0://auth
                listPushMsg = listPushMsgAuth;
                subtitle = getString(R.string.notif_auth_click);
                break;
            case 1://notification
                listPushMsg = listPushMsgNotif;
                subtitle=getString(R.string.notif_iammsg_click);
                break;
            case 2://account deleted from server
                listPushMsg = listPushMsgDelete;
                subtitle=getString(R.string.notif_deleted_account);
                break;
        }

        RemoteViews smallView = new RemoteViews(this.getPackageName(), R.layout.custom_notification_more_than2);
        smallView.setTextViewText(R.id.notification_message_title,title);

        Log.d("ELRILIX", "FCM Service Notification size =" +listPushMsg.size());

        // An empty list posts no notification at all. The list includes the message just inserted.
        if(listPushMsg.size() != 0) {
            smallView.setTextViewText(R.id.notification_message_subtitle,subtitle);
            if(listPushMsg.size() > 2){
                // Counts the other pending messages, e.g. a list of 3 shows 2 more.
                int numNotifsInSystem = listPushMsg.size()-1;
                smallView.setTextViewText(R.id.notification_message_more,getResources().getString(R.string.notification_else_notifs, numNotifsInSystem));
            }else if (listPushMsg.size() == 2) {
                // Exactly one other message is pending.
                smallView.setTextViewText(R.id.notification_message_more, getString(R.string.notification_else_notif_one));
            } else
                smallView.setTextViewText(R.id.notification_message_more,"");


            int authIconId = R.mipmap.authenticator;
            int iconType = 1;
            if((pushMsg.type == PushMsg.MSGNOTIF) || (pushMsg.type == PushMsg.MSGDELETE)){
                authIconId = R.mipmap.authenticator_green;
                iconType = 2;
            }

            smallView.setImageViewResource(R.id.contact_notification_image, authIconId);

            // The channel id must match the one registered in createNotificationChannel, which
            // runs at the start of onMessageReceived. On API 26 and later a notification on an
            // unregistered channel is not shown.
            builder = new NotificationCompat.Builder(this, "ELRILIX")
                    .setSmallIcon(R.mipmap.notification_message_small)
                    .setTicker(title);

            if (notificationviber) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            Uri soundUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            /*
            test if preferences to disable sound and vibeate have been set
            */
            String notification_sound_uri = "";


            SharedPreferences prefs = this.getSharedPreferences(
                    AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
            /*
            Get custom play sound or default sound
             */
            if(pushMsg.type == PushMsg.MSGAUTH) {
                notificationsound = !prefs.getBoolean("prefSilentAuth", false);
                notificationviber = prefs.getBoolean("prefAuthVibrate", true);
                notification_sound_uri = prefs.getString("prefAuthRingtone", "");
                // Alarm values 1 to 3 replace any ringtone read from prefAuthRingtone; any other
                // value keeps that ringtone. A missing preference gives alarm 1.
                authenticatoralarm = prefs.getInt("prefAuthenicatorAlarm", 1);
                switch(authenticatoralarm){
                    case 1:
                        notification_sound_uri = "android.resource://"+"com.elrilix.evidianauthenticator"+"/raw/authenticatoralarm1";
                        break;
                    case 2:
                        notification_sound_uri = "android.resource://"+"com.elrilix.evidianauthenticator"+"/raw/authenticatoralarm2";
                        break;
                    case 3:
                        notification_sound_uri = "android.resource://"+"com.elrilix.evidianauthenticator"+"/raw/authenticatoralarm3";
                        break;
                }
            }
            else {
                notificationsound = !prefs.getBoolean("prefSilentIAM", false);
                notificationviber = prefs.getBoolean("prefIAMVibrate", true);
                notification_sound_uri = prefs.getString("prefIAMRingtone", "");
            }

            // currentNumMsg is raised for each received message and set back to 0 only by the UI's
            // 3000 message.
            if (currentNumMsg >= 1) {
                Log.d("ELRILIX", "FCM Service issueNotification sound uri=" + notification_sound_uri);
                // An empty URI uses the system default sound through the defaults flags, which are
                // ORed together, e.g. sound and vibrate gives DEFAULT_SOUND | DEFAULT_VIBRATE.
                if ((notification_sound_uri == null) || (notification_sound_uri.equals(""))) {
                    Log.d("ELRILIX", "FCM Service Sound default &vibrate");
                    int defaults = 0;
                    if (notificationsound) {
                        builder.setSound(soundUri);
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (notificationviber)
                        defaults |= Notification.DEFAULT_VIBRATE;
                    builder.setDefaults(defaults);
                } else {
                    // A custom URI goes with defaults that never include DEFAULT_SOUND, since that
                    // flag would make the default sound play instead of the sound set here.
                    Uri uri = Uri.parse(notification_sound_uri);
                    Log.d("ELRILIX", "FCM Service Sound uri=" + uri);
                    if (notificationsound)
                        builder.setSound(uri);
                    if (notificationviber)
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    else
                        builder.setDefaults(0);
                }
            } else
                builder.setDefaults(0);

            /*
            Custom layout of the notification
             */
            builder.setContent(smallView);
            Intent intent = new Intent(this, SplashActivity.class);

            intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_MESSAGE",pushMsg.msg);
            intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_IMGURL",pushMsg.imgurl);
            intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TITLE",pushMsg.title);
            intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN",pushMsg.token);
            intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE",pushMsg.type);
            // The AUTHID extra carries the first token received since the last reset, not this
            // message's authid, so a click opens the oldest pending event.
            if(first_token_in_list != null)
                intent.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_AUTHID",first_token_in_list);


            // CLEAR_TOP with SINGLE_TOP reuses a running SplashActivity on top of the stack
            // instead of creating a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, so each new message replaces the extras that any earlier notification
            // opens with.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            /*
            In case of a quick action 'auto open' sign dialog,
            while screen is on, keyguard is on too, no matter the state of the hardware button (back, home),
            the notification should not be displayed as heads up notification
             */

            boolean autoopen = prefs.getBoolean("prefAuthAutoOpen", false);
            boolean autoopeniam = prefs.getBoolean("prefIAMAutoOpen", false);

            KeyguardManager myKM = (KeyguardManager) getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean phoneLocked = myKM.inKeyguardRestrictedInputMode();

            boolean ecranAllumee = false;
            PowerManager powerManager = (PowerManager)
                    this.getSystemService(Context.POWER_SERVICE);

            /*
            Set the notification priority
             */
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // Maximum priority applies only to auth messages without auto-open. With auto-open
                // the activity itself is brought up.
                if((iconType == 1) && (!autoopen)){ //auth
                    builder.setPriority(Notification.PRIORITY_MAX);
                }
                else { //other types
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }
            }

            // iconType doubles as the notification id: 1 for auth, 2 for the other types, so each
            // new message replaces the shown notification of its category.
            popupNotification(builder, iconType);

            // isInteractive exists from API 20; older releases only have isScreenOn.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                ecranAllumee = powerManager.isInteractive();
            } else {
                ecranAllumee = powerManager.isScreenOn();
            }

            switch(iconType){
                case 1: //auth
                    // Auto-open only when no UI receiver answered the broadcast, the keyguard is
                    // off and the screen is on. NEW_TASK is needed to start an activity from a
                    // service context.
                    if(autoopen && !isClientHere && !phoneLocked && ecranAllumee) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case 2://Iam unavailable
                    if (autoopeniam  && !isClientHere && !phoneLocked && ecranAllumee) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    private void popupNotification(NotificationCompat.Builder builder, int code){

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(code, builder.build());

        SharedPreferences prefs = this.getSharedPreferences(
                AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ELRILIX", "FCM Service Stopped.");
    }

    /*
        ************************************************************************************************
                INTER PROCESS COMMUNICATION

        ************************************************************************************************
         */

    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients = new ArrayList<>();

    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Handler of incoming messages from clients, namely the launcher Activity
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("ELRILIX", "FCM Service received message from client activity msg.what=" + msg.what + " arg1 msg=" + msg.arg1 + " from=" + msg.replyTo);
            switch (msg.what) {
                case 1: //register client
                    if(null != msg.replyTo) {
                        Log.d("ELRILIX", "FCM REGISTER CLIENT");
                        // The same Messenger can be added more than once; there is no duplicate
                        // check.
                        mClients.add(msg.replyTo);
                    }
                    break;

                case 2: //unregister client
                    Log.d("ELRILIX", "FCM UNREGISTER CLIENT and CLEAR all clients");
                    // Unregister empties the whole list, not just the sender's entry.
                    mClients.clear();
                    Log.d("ELRILIX", "FCM Service UNREGISTER CLIENT num=" + mClients.size());
                    break;

                case 3: //message from UI to clear the unread messages
                    Log.d("ELRILIX", "FCM Service receive SERVICE_SET_INT_VALUE msg=" + msg.arg1);
                    // Only arg1 3000 resets the unread state; any other value is only logged.
                    // cancel(1) removes only the notification posted with id 1, the auth one.
                    if (msg.arg1 == 3000) {
                        currentNumMsg = 0;
                        first_token_in_list = null;
                        listPushMsgNotif.clear();
                        listPushMsgAuth.clear();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

     /*
    list of unread msg push msg
     */
    private int currentNumMsg = 0;
    /**
     * Each list holds all rows of its type as last read from the database and is replaced whole
     * when a message of that type arrives.
     */
    private ArrayList<PushMsg> listPushMsgAuth = new ArrayList<>();
    private ArrayList<PushMsg> listPushMsgNotif = new ArrayList<>();
    private ArrayList<PushMsg> listPushMsgDelete = new ArrayList<>();
    ModelManager modelManager = null;

    int authenticatoralarm = 0;



    /*
    Send an INT to a client Activity
     */
    private void sendMessageToUIContactEvent(int code, String pseudo) {
        Log.d("ELRILIX", "FCM Service sendMessageToUIEvent");
        if(mClients.size() == 0)
            Log.d("ELRILIX", "FCM Service: no UI connected");
        else
            Log.d("ELRILIX", "FCM Service: UI connected="+mClients.size());

        for (int i= mClients.size()-1; i>=0;i--) {
            try {
                Log.d("ELRILIX", "FCM Service sendMessageToUIEvent  sent to UI number=" + i + " code="+code+" pseudo="+pseudo);
                Bundle b = new Bundle();
                // The code becomes msg.what, and the pseudo is sent under the key "contactid".
                Message msg = Message.obtain(null, code);
                b.putString("contactid", pseudo);
                msg.setData(b);
                mClients.get(i).send(msg);

            } catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                Log.d("ELRILIX", "FCM Service sendMessageToUI removed UI=" + i);
                mClients.remove(i);
            }
        }
    }

    /*
    mandatory from Android 8.0 (API level 26)
     */
    private void createNotificationChannel() {
        // Calling this for every message is harmless: registering an existing channel id again
        // does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("ELRILIX", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
