/*
 * Tests CommService alone, without the screen. setUp prepares the app for the local server, starts
 * the service and registers a callback that records each status as "NAME message", so tests can
 * wait for exact entries with awaitStatus. Most tests start the server process, drive it by typing
 * lines on its console, and check the recorded statuses together with the server's output lines,
 * counted with count. The server's message texts reappear in the statuses, e.g. ACCEPT "welcome
 * alice" becomes "CONNECT_OK welcome alice".
 */
package com.dalvavio.networkagent.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvavio.networkagent.StandIn;
import com.dalvavio.networkagent.utils.TrustStoreUtils;
import com.dalvavio.networkagent.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The callback appends while await reads, so a copy-on-write list is used.
   */
  private final List<String> statuses = new CopyOnWriteArrayList<>();
  private ServiceController<CommService> controller;
  private CommService service;
  private StandIn standIn;

  @Before
  public void setUp() throws Exception {
    StandIn.setUpApp(context);
    // startCommand(0, 1) delivers a start request with flags 0 and start id 1, as startService
    // would.
    controller = Robolectric.buildService(CommService.class).create().startCommand(0, 1);
    // The tests talk to the service directly through its local binder.
    service = ((CommService.LocalBinder) controller.get().onBind(new Intent())).getService();
    service.setActivityCallback((status, message) -> statuses.add(status + " " + message));
  }

  @After
  public void tearDown() throws Exception {
    if (standIn != null) {
      standIn.stop();
    }
    // destroy runs onDestroy, so no service outlives its test.
    controller.destroy();
  }

  private void awaitStatus(String status) {
    StandIn.await(() -> statuses.contains(status));
  }

  private void logIn() throws Exception {
    service.connect("alice", "secret");
    // A login counts as done only once ACCEPT's text has arrived as CONNECT_OK.
    awaitStatus("CONNECT_OK welcome alice");
  }

  private long count(String start) {
    // Counts every server output line with the prefix so far, for events that repeat within one
    // test.
    return standIn.output.stream().filter(line -> line.startsWith(start)).count();
  }

  @Test
  public void logsIn() throws Exception {
    standIn = new StandIn();
    logIn();
    // After logging in, the client sends its IP and the client message with value "5"; the server
    // prints every message except the password.
    standIn.awaitOutput("received AA_MESS_IP");
    assertTrue(standIn.output.contains("received AA_MESS_CLIENT 5"));
    // A connected session runs the service in the foreground and marks it to reconnect.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertTrue(Utils.serviceShouldReconnect(context));
  }

  @Test
  public void wrongPasswordIsDenied() throws Exception {
    standIn = new StandIn();
    service.connect("alice", "wrong");
    awaitStatus("BAD_CREDENTIALS wrong username or password");
    // The server breaks off the session after DENY and logs its end.
    standIn.awaitOutput("client closed alice");
    // A denied login must not be retried automatically.
    assertFalse(Utils.serviceShouldReconnect(context));
    // the stand-in closes the connection after DENY: the reason stays the last status
    StandIn.await(() -> shadowOf(service).isForegroundStopped());
    // Runs the work the service posted after the close, so the last status is read only after all
    // of it has arrived.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("BAD_CREDENTIALS wrong username or password", statuses.get(statuses.size() - 1));
  }

  @Test
  public void noticesTheServerClosingTheConnection() throws Exception {
    standIn = new StandIn();
    logIn();
    // Stopping the server process closes the connection from the server side.
    standIn.stop();
    // The lost connection brings the service back to STATUS_OK with an empty message.
    awaitStatus("STATUS_OK ");
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void answersPingsAndReconnectsAfterPingTimeout() throws Exception {
    standIn = new StandIn();
    logIn();
    // The typed line goes out as a PING message, which the client must answer with PONG.
    standIn.send("PING");
    standIn.awaitOutput("received AA_MESS_PONG");

    // Jumps the clock 120001 ms, just past two minutes, with nothing from the server in between,
    // which the test expects to trigger the ping timeout.
    ShadowSystemClock.advanceBy(Duration.ofMillis(120001));
    awaitStatus("CONNECT_TRY ");
    // A second USERNAME line shows that a new login was sent after the timeout.
    StandIn.await(() -> count("received AA_MESS_USERNAME") == 2);
    awaitStatus("CONNECT_OK welcome alice");
  }

  @Test
  public void serverEndsSession() throws Exception {
    standIn = new StandIn();
    // Each pair is the message the server sends (it adds the AA_MESS_ prefix) and the status the
    // service must report, carrying the same text.
    String[][] reasons = {{"DISCONNECT_SURFING_QUOTA", "SURFING_QUOTA"},
        {"DISCONNECT_NETWORK_TRAFFIC", "NETWORK_TRAFFIC"}, {"DISCONNECT_LOGIN_NOT_ALLOWED", "LOGIN_NOT_ALLOWED"},
        {"DISCONNECT_SESSION_TIMEOUT", "SESSION_TIMEOUT"}, {"DISCONNECT_ADMIN", "ADMIN_DISCONNECT"},
        {"DISCONNECT_ADMIN_DEACTIVATE", "ADMIN_DEACTIVATE"}, {"DISCONNECT_DEVICE_NOT_ALLOWED", "DEVICE_NOT_ALLOWED"},
        {"DISCONNECT_SURFING_TIME_EXHAUSTED", "SURFING_TIME_EXHAUSTED"},
        {"DISCONNECT_SURFING_TIME_EXPIRED", "SURFING_TIME_EXPIRED"}, {"DENY", "BAD_CREDENTIALS"}};
    for (int i = 0; i < reasons.length; i++) {
      // Each round logs in again, because every one of these messages ends the session.
      logIn();
      // Cleared after each login, so the next round's logIn waits for a fresh CONNECT_OK instead
      // of matching this one.
      statuses.clear();
      standIn.send(reasons[i][0] + " reason " + i);
      awaitStatus(reasons[i][1] + " reason " + i);
      // Each round must end exactly one more session on the server; e.g. after round i = 2 there
      // are three "client closed" lines.
      final long closed = i + 1;
      StandIn.await(() -> count("client closed") == closed);
    }
  }

  @Test
  public void sessionMessagesThatKeepTheConnection() throws Exception {
    standIn = new StandIn();
    logIn();
    standIn.send("REJECT not now");
    // REJECT reports CONNECT_REJECT with its text but keeps the connection.
    awaitStatus("CONNECT_REJECT not now");
    standIn.send("AUTH_REQUIRED");
    // AUTH_REQUIRED makes the client send its credentials again, hence a second USERNAME line.
    StandIn.await(() -> count("received AA_MESS_USERNAME alice") == 2);

    // unbound, an error status becomes a notification
    service.onUnbind(new Intent());
    standIn.send("REJECT unbound");
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // Notification id 1 is where the service shows the status while unbound.
    StandIn.await(() -> shadowOf(notifications).getNotification(1) != null);
    assertEquals("Connection rejected: unbound",
        shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    // None of these messages closed the session.
    assertEquals(0, count("client closed"));
  }

  @Test
  public void logsOut() throws Exception {
    standIn = new StandIn();
    logIn();
    service.disconnect();
    awaitStatus("STATUS_OK ");
    standIn.awaitOutput("client closed alice");
    // Leaving the foreground and clearing the reconnect mark may come after STATUS_OK, hence the
    // combined wait.
    StandIn.await(() -> shadowOf(service).isForegroundStopped() && !Utils.serviceShouldReconnect(context));
  }

  @Test
  public void connectionFailures() throws Exception {
    // No server is running yet, so the connection fails.
    service.connect("alice", "secret");
    awaitStatus("CONNECT_FAIL ");

    standIn = new StandIn();
    // The same machine under the name "localhost" is reported as BAD_SERVER.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_address", "localhost").commit();
    service.connect("alice", "secret");
    awaitStatus("BAD_SERVER ");

    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_address", "127.0.0.1").commit();
    // A newly created store lacks the imported CA, so the server's certificate is no longer
    // trusted.
    TrustStoreUtils.createLocalTrustStore(context);
    service.connect("alice", "secret");
    awaitStatus("TRUST_FAILED ");

    ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
    // With all networks removed, the service reports NOT_WIFI.
    connectivity.clearAllNetworks();
    service.connect("alice", "secret");
    awaitStatus("NOT_WIFI ");

    // With no active network at all, it reports NO_NETWORK instead.
    connectivity.setActiveNetworkInfo(null);
    service.connect("alice", "secret");
    awaitStatus("NO_NETWORK ");
  }

  @Test
  public void reconnectsAutomatically() throws Exception {
    standIn = new StandIn();
    Utils.saveUsername(context, "alice");
    Utils.savePassword(context, "secret");
    Utils.signalServiceForReconnect(context, true);
    // A null Intent is what Android passes when it restarts a sticky service; with saved
    // credentials and the reconnect mark set, the service logs in without a connect call.
    service.onStartCommand(null, 0, 2);
    awaitStatus("CONNECT_OK welcome alice");

    // WiFi is lost: Android destroys the sockets on a lost network, and the client's read fails
    Field client = CommService.class.getDeclaredField("mClient");
    Field socket = TLSClient.class.getDeclaredField("mSocket");
    client.setAccessible(true);
    socket.setAccessible(true);
    ((Socket) socket.get(client.get(service))).close();
    awaitStatus("STATUS_OK ");
    // A broadcast that WiFi is connected again is what starts the reconnect.
    Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
            true, NetworkInfo.State.CONNECTED));
    context.sendBroadcast(wifi);
    // Advances the main looper 4 s, so work delayed up to that long after the broadcast runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
    awaitStatus("CONNECT_OK welcome alice");
  }
}
