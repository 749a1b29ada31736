/*
 * Runs the client side of a login session over TLSClient as an Android service, and turns server
 * messages into CLIENT_STATUS reports. These go to a bound activity or, when none is bound, to
 * system notifications. Callbacks from TLSClient for connect, failure, disconnect and read are
 * posted to mHandler, so status changes, message handling and ping checks run one after another on
 * the handler's thread and share fields such as mServiceClientStatus, mStatusReports and
 * lastPingTimestamp. After a connection opens, the client sends its client message and then the
 * credentials; an accept from the server starts a ping watchdog and sets the stored reconnect
 * flag. That flag, together with the auto login and saved-password settings, decides whether a
 * system restart of the service or a newly connected WiFi network reconnects automatically.
 */
package com.dalvavio.networkagent.network;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dalvavio.networkagent.R;
import com.dalvavio.networkagent.activity.LoginActivity;
import com.dalvavio.networkagent.network.Protocol.AA_COMM_MESS;
import com.dalvavio.networkagent.network.Protocol.CLIENT_STATUS;
import com.dalvavio.networkagent.utils.Utils;

public class CommService extends Service implements TLSClientEvents {

    /**
     * Channel for both the foreground notification and the status notifications; on Android 8 and
     * later onCreate creates it before either can be posted.
     */
    private static final String CHANNEL_ID = "CAA_CHANNEL_ID";
    private static final String LOG_TAG = CommService.class.getName();
    public static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds (120 seconds) without a ping after which checkLastPing drops the connection and
     * opens it again.
     */
    private static final int PING_TIMEOUT = 120000;
    /**
     * Id of the ongoing foreground notification; it differs from NOTIFICATION_ID, so a status
     * notification never replaces it.
     */
    public static int FOREGROUND_SERVICE = 22;
    /**
     * Delay in milliseconds between a WiFi network reporting connected and the reconnect attempt.
     */
    private static final int WAIT_AFTER_WIFI = 4000;

    private static final String LOG_TAG_BR = WifiBroadcastReceiver.class.getName();


    /**
     * Time of the last ping or accept in SystemClock.uptimeMillis, the same clock
     * Handler.postAtTime uses, so watchdog times can be scheduled from it directly.
     */
    private long lastPingTimestamp;
    private TLSClient mClient = null;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Created while the service is constructed, so every runnable posted here runs on that
     * thread's looper in the order it was posted.
     */
    private Handler mHandler = new Handler();
    /**
     * Token attached to each scheduled checkLastPing run, so an accept can cancel pending checks
     * with removeCallbacksAndMessages without dropping other posted work.
     */
    private Object mPingToken = new Object();
    private String mPassword;
    private String mUsername;

    private final IBinder mBinder = new LocalBinder();
    private ClientStatusChangeEvent mActivityCallback = null;
    /**
     * Last reported status and message; setActivityCallback replays them to each new callback.
     */
    private CLIENT_STATUS mServiceClientStatus = CLIENT_STATUS.STATUS_OK;
    /**
     * Stays true until the first successful connection, so a WiFi change cannot start a connection
     * before the service has connected once.
     */
    private boolean firstRun = true;
    private String mDisconnectMessage = "";
    /**
     * Counts the status reports, so that onDisconnect can tell whether a message read before the
     * connection ended has reported a status since, such as the server's reason for ending it.
     */
    private volatile int mStatusReports = 0;
    /**
     * Kept so onDestroy can unregister it; it stays null when no callback was registered.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;

    public class LocalBinder extends Binder {
        public CommService getService() {
            // Return this instance of LocalService so clients can call public methods
            return CommService.this;
        }
    }

    /**
     * Sets up the notification channel, the client that reports back through this service, the
     * WiFi state receiver and, on API levels above 21, a network callback that binds the process
     * to WiFi with internet; onDestroy releases the receiver and the callback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        mClient = new TLSClient(this, this);
        mBroadcastReceiver = new WifiBroadcastReceiver();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Bind the process to a WiFi network with internet access whenever one is available
            alwaysPreferNetworksWith(new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET},
                    new int[]{NetworkCapabilities.TRANSPORT_WIFI});
        }

        // Only WiFi network state changes are delivered to the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /* create notification channel unavailable before Android 8 */
    private void createNotificationChannel() {
        // we only create a notification channel if the SDK_INT of the device the user has is >= 8 (Oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_name);
            String channelDescription = getString(R.string.notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH; //set importance as high for sound and vibration

            // create channel
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription(channelDescription);

            // create a channel in notification manager for this service
            // another call to create new channel will be ignore here, a good thing
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Closes an open connection and unregisters what onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }

        unregisterReceiver(mBroadcastReceiver);
        if (mNetworkCallback != null) {
            ((ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(mNetworkCallback);
        }
    }

    /**
     * An explicit start only keeps the service alive. A restart after the process was killed
     * reconnects only with a saved password, auto login on and the reconnect flag set by an
     * earlier accept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Service gets restarted (with a null Intent) by the system if it gets killed
        if (intent == null) {
            if (Utils.getSavePassword(this) && (Utils.getAutoLogin(this)) && Utils.serviceShouldReconnect(this)) {
                connect(Utils.loadUsername(this), Utils.loadPassword(this));
            }
        }
        // START_STICKY asks the system to restart the service, with a null Intent, after it is
        // killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Clearing the callback sends later relevant statuses to notifications instead. Returning true
     * asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mActivityCallback = null;
        return true;
    }

    /**
     * Passing null detaches the activity. A non-null callback gets the stored status at once, so a
     * freshly bound activity shows, for example, BAD_CREDENTIALS with the server's message even if
     * it arrived while unbound.
     */
    public void setActivityCallback(ClientStatusChangeEvent callback) {
        mActivityCallback = callback;

        // Report the current status immediately to the new callback
        if (mActivityCallback != null) {
            mActivityCallback.reportClientStatus(mServiceClientStatus, mDisconnectMessage);
        }
    }

    /**
     * Shows the foreground notification when a connection opens; it always carries the CONNECT_OK
     * text. With notifications disabled in the settings, the service stays in the background.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void moveToForeground() {
        // Don't set Service to foreground if notifications are turned off
        if (!Utils.getEnableNotification(this)) {
            return;
        }

        // Set Service to foreground
        Intent notificationIntent = new Intent(this, LoginActivity.class);
        // Tapping the notification opens LoginActivity in a new task and clears any activities
        // already in that task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setTicker(getString(R.string.app_name));
        builder.setContentText(Protocol.getClientStatusString(this, CLIENT_STATUS.CONNECT_OK));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(getResources().getColor(R.color.notification_color));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        startForeground(FOREGROUND_SERVICE, notification);
    }

    /**
     * Leaves foreground state and removes its notification; it is also reached when
     * moveToForeground returned early.
     */
    private void moveToBackground() {
        stopForeground(true);
    }

    /***********************
     * Communication helpers
     ***********************/

   public void connect(String username, String password) {
        // The credentials are read later by onConnect and by an AUTH_REQUIRED request, so they are
        // stored before the client starts connecting.
        mUsername = username;
        mPassword = password;

        mClient.connect(false);
    }

    /**
     * STATUS_OK is reported before the connection closes, so the activity and the stored status
     * show the idle state without waiting for onDisconnect's posted report.
     */
    public void disconnect() {
        reportClientStatus(CLIENT_STATUS.STATUS_OK, "");
        mClient.disconnect();
    }

    /**
     * Each call raises mStatusReports, which onDisconnect compares against. With an activity
     * bound, every status goes to it. Without one, only statuses declared from CONNECT_REJECT
     * through SURFING_TIME_EXPIRED, inclusive, become a notification, so this test depends on the
     * declaration order of Protocol.CLIENT_STATUS.
     */
    private void reportClientStatus(CLIENT_STATUS status, @NonNull String message) {
        mStatusReports++;
        mServiceClientStatus = status;
        mDisconnectMessage = message;

        // Report the client Status change to the activity
        if (mActivityCallback != null) {
            mActivityCallback.reportClientStatus(mServiceClientStatus, mDisconnectMessage);
        } else if (
                mServiceClientStatus.ordinal() >= CLIENT_STATUS.CONNECT_REJECT.ordinal()
                        && mServiceClientStatus.ordinal() <= CLIENT_STATUS.SURFING_TIME_EXPIRED.ordinal()
                ) {
            // Only write a notification if the information is relevant and the activity is not alive
            String txt = Protocol.getClientStatusString(this, mServiceClientStatus);
            // A server message, when present, is appended after the status text, separated by a
            // colon.
            if (mDisconnectMessage.length() > 0) {
                txt += ": " + mDisconnectMessage;
            }

            Intent notificationIntent = new Intent(this, LoginActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(txt)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(txt))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The fixed id means each new status notification replaces the previous one.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /************************
     * TLS Client Interface *
     ************************/

    @Override
    public void onConnect() {
        // Clearing firstRun lets the WiFi receiver reconnect from now on. The posted runnable
        // writes the client message with priority and then the credentials; if the credentials
        // cannot be built, it reports CREDENTIALS_FAIL and sends nothing.
        moveToForeground();
        mClient.startRead();
        firstRun = false;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendNetworkCommand(AA_COMM_MESS.AA_MESS_CLIENT);

                byte[] data = Protocol.getCommandAuthenticate(mUsername, mPassword);
                if (data != null) {
                    mClient.write(data, false);
                } else {
                    // Username, password or token are missing
                    reportClientStatus(CLIENT_STATUS.CREDENTIALS_FAIL, "");
                }
            }
        });
    }

    /**
     * Posted so the failure status is set on the handler thread like every other report.
     */
    @Override
    public void onFailedToConnect(final CLIENT_STATUS clientStatus) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reportClientStatus(clientStatus, "");
            }
        });
    }

    @Override
    public void onDisconnect() {
        // Counted first, so that a status that a message read before the end reports, such as a
        // denied login, comes after it and stays shown. The foreground notification is removed at
        // once; the status change is posted like the other client events.
        final int statusReports = mStatusReports;
        moveToBackground();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example: the snapshot is 5; if a DENY read earlier is handled first, it raises
                // the count to 6, so this STATUS_OK is skipped and BAD_CREDENTIALS stays shown.
                // With no report in between, the count is still 5 and the status goes back to
                // STATUS_OK.
                if (mStatusReports == statusReports) {
                    reportClientStatus(CLIENT_STATUS.STATUS_OK, "");
                }
            }
        });
    }

    /**
     * Clears the stored reconnect flag, so neither a service restart nor a WiFi change reconnects
     * until a later accept sets it again.
     */
    @Override
    public void onClientDisconnect() {
        moveToBackground();

        Utils.signalServiceForReconnect(this, false);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The byte array is handled later on the handler thread, in arrival order with the other
     * posted events.
     */
    @Override
    public void onRead(final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                networkRead(data);
            }
        });
    }

    /***********************
     * Network Stuff
     ***********************/

    private void networkRead(byte[] data) {

        // Data that does not deserialize to a TLV is dropped without any status change.
        TLV tlv = TLV.deserialize(data);
        if (tlv != null) {
            AA_COMM_MESS type = tlv.getType();
            String value = tlv.getValue();
            respondToNetworkCommand(type, value);
        }
    }

    /**
     * Each case where the server ends the session reports its status before asking the client to
     * disconnect. REJECT only reports and keeps the connection, unlisted types are ignored, and
     * only ACCEPT and PING touch the ping watchdog.
     */
    private void respondToNetworkCommand(AA_COMM_MESS commMess, String message) {
        switch (commMess) {
            case AA_MESS_PING:
                // A ping only moves the timestamp; the check already scheduled reads it and pushes
                // its next run further out.
                lastPingTimestamp = SystemClock.uptimeMillis();

                sendNetworkCommand(AA_COMM_MESS.AA_MESS_PONG);
                break;
            case AA_MESS_ACCEPT:
                reportClientStatus(CLIENT_STATUS.CONNECT_OK, message);
                lastPingTimestamp = SystemClock.uptimeMillis();
                // set ping timeout to currentTime + 120 seconds
                mHandler.removeCallbacksAndMessages(mPingToken);
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        checkLastPing();
                    }
                }, mPingToken, lastPingTimestamp + PING_TIMEOUT);

                sendNetworkCommand(AA_COMM_MESS.AA_MESS_IP);
                // remember that the service should reconnect automatically
                Utils.signalServiceForReconnect(this, true);

                break;
            case AA_MESS_AUTH_REQUIRED:
                // Sends the stored credentials again when the server asks for them.
                sendNetworkCommand(AA_COMM_MESS.AA_MESS_AUTHENTICATE);
                break;
            case AA_MESS_DENY:
                reportClientStatus(CLIENT_STATUS.BAD_CREDENTIALS, message);
                mClient.disconnect();
                break;
            case AA_MESS_REJECT:
                // Inform the activity without disconnecting explicitly
                reportClientStatus(CLIENT_STATUS.CONNECT_REJECT, message);
                break;
            case AA_MESS_DISCONNECT_SURFING_QUOTA:
                reportClientStatus(CLIENT_STATUS.SURFING_QUOTA, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_NETWORK_TRAFFIC:
                reportClientStatus(CLIENT_STATUS.NETWORK_TRAFFIC, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_LOGIN_NOT_ALLOWED:
                reportClientStatus(CLIENT_STATUS.LOGIN_NOT_ALLOWED, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_SESSION_TIMEOUT:
                reportClientStatus(CLIENT_STATUS.SESSION_TIMEOUT, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_ADMIN:
                reportClientStatus(CLIENT_STATUS.ADMIN_DISCONNECT, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_ADMIN_DEACTIVATE:
                reportClientStatus(CLIENT_STATUS.ADMIN_DEACTIVATE, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_DEVICE_NOT_ALLOWED:
                reportClientStatus(CLIENT_STATUS.DEVICE_NOT_ALLOWED, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_SURFING_TIME_EXHAUSTED:
                reportClientStatus(CLIENT_STATUS.SURFING_TIME_EXHAUSTED, message);
                mClient.disconnect();
                break;
            case AA_MESS_DISCONNECT_SURFING_TIME_EXPIRED:
                reportClientStatus(CLIENT_STATUS.SURFING_TIME_EXPIRED, message);
                mClient.disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the payload for a client-to-server message and writes it; only the client message is
     * written with priority. Server-to-client types produce no data, so nothing is written for
     * them.
     */
    private void sendNetworkCommand(@NonNull AA_COMM_MESS commMess) {
        byte[] data = null;
        boolean priority = false;

        switch (commMess) {
            case AA_MESS_PONG:
                data = Protocol.getCommandPong();
                break;
            case AA_MESS_IP:
                data = Protocol.getCommandIp();
                break;
            case AA_MESS_CLIENT:
                data = Protocol.getCommandClient();
                priority = true;
                break;
            case AA_MESS_AUTHENTICATE:
                data = Protocol.getCommandAuthenticate(mUsername, mPassword);
                // When the credentials cannot be built, nothing is written and the failure is
                // reported instead.
                if (data == null) {
                    // Username, password or token are missing
                    reportClientStatus(CLIENT_STATUS.CREDENTIALS_FAIL, "");
                }
                break;
            // Commands that should not get send from client to server
            case AA_MESS_PING: /* Fall-through */
            case AA_MESS_ACCEPT: /* Fall-through */
            case AA_MESS_REJECT: /* Fall-through */
            case AA_MESS_AUTH_REQUIRED: /* Fall-through */
            case AA_MESS_DISCONNECT_SURFING_QUOTA: /* Fall-through */
            case AA_MESS_DISCONNECT_NETWORK_TRAFFIC: /* Fall-through */
            case AA_MESS_DISCONNECT_LOGIN_NOT_ALLOWED: /* Fall-through */
            case AA_MESS_DISCONNECT_SESSION_TIMEOUT: /* Fall-through */
            case AA_MESS_DISCONNECT_ADMIN: /* Fall-through */
            case AA_MESS_DISCONNECT_ADMIN_DEACTIVATE: /* Fall-through */
            case AA_MESS_DISCONNECT_DEVICE_NOT_ALLOWED: /* Fall-through */
            case AA_MESS_DISCONNECT_SURFING_TIME_EXHAUSTED: /* Fall-through */
            case AA_MESS_DISCONNECT_SURFING_TIME_EXPIRED: /* Fall-through */
            case AA_MESS_DENY: /* Fall-through */
            default:
                // do nothing
                break;
        }

        if (data != null) {
            mClient.write(data, priority);
        }
    }

    /**
     * A disconnected client ends the watchdog chain, and only a new accept starts it again.
     * Otherwise, a gap longer than PING_TIMEOUT reconnects with status CONNECT_TRY, and a shorter
     * gap reschedules the check for the moment the timeout would run out.
     */
    private void checkLastPing() {
        long currentTimestamp = SystemClock.uptimeMillis();
        long elapsedSinceLastPing = currentTimestamp - lastPingTimestamp;

        if (!mClient.isConnected()) {
            return;
        }
        // reconnect if no ping arrived within the timeout, otherwise check again when the timeout would expire
        if (elapsedSinceLastPing > PING_TIMEOUT) {
            mClient.disconnect();
            reportClientStatus(CLIENT_STATUS.CONNECT_TRY, "");
            mClient.connect(false);
        } else {
            // Example: last ping at 50000 and a check at 130000 give an elapsed time of 80000, so
            // the next check is at 130000 + 120000 - 80000 = 170000, exactly 120 seconds after
            // that ping.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    checkLastPing();
                }
            }, mPingToken, currentTimestamp + PING_TIMEOUT - elapsedSinceLastPing);
        }
    }

    /**************************
     * Broadcast Receiver
     **************************/

    class WifiBroadcastReceiver extends BroadcastReceiver {

        /**
         * Reacts only to a WiFi network reaching CONNECTED. After the three settings and state
         * checks, a client that is not connected is asked to connect WAIT_AFTER_WIFI milliseconds
         * later; whether it is connected is checked now, not when the delayed run starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                    // don't connect on wifi connect before the first connection of this service
                    if (firstRun) {
                        return;
                    }

                    // don't connect if auto login is turned off
                    if (!Utils.getAutoLogin(getBaseContext())) {
                        return;
                    }

                    // don't continue if service shouldn't auto-reconnect
                    if (!Utils.serviceShouldReconnect(getBaseContext())) {
                        return;
                    }

                    if (mClient != null) {
                        if (!mClient.isConnected()) {
                            //wait a moment because it might take a moment until the WiFi connection is stable
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mClient.connect(true);
                                }
                            }, WAIT_AFTER_WIFI);
                        }
                    }
                }
            }
        }

    }

    /**
     * Registers a callback for networks that have every given capability and transport, and binds
     * the whole process to each such network as it becomes available, so new sockets use it even
     * when another network is the system default.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void alwaysPreferNetworksWith(@NonNull int[] capabilities, @NonNull int[] transports) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        for (int capability : capabilities)
            builder.addCapability(capability);
        for (int transport : transports)
            builder.addTransportType(transport);

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext()
                        .getSystemService(CONNECTIVITY_SERVICE);
        // Without a manager nothing is registered and mNetworkCallback stays null, so onDestroy
        // skips unregistering.
        if (connectivityManager == null)
            return;

        connectivityManager.registerNetworkCallback(
                builder.build(),
                mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        try {
                            // Before API 23 only the static setProcessDefaultNetwork exists. An
                            // IllegalStateException from either call is swallowed, so the callback
                            // never throws.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            else
                                connectivityManager.bindProcessToNetwork(network);
                        } catch (IllegalStateException e) {
                            // ignored
                        }
                    }
                });
    }
}
