/*
 * Drives LoginActivity through its buttons and reads the status text back. The real CommService is
 * bound through Robolectric, and logins go to the server process from StandIn. setUp builds the
 * service and registers its binder, so the screen's bindService connects to that very instance.
 * Tests that log in call StandIn.setUpApp before launching; the others launch without the CA to
 * reach the refusal paths. The expected strings are the texts the screen shows for each status.
 */
package com.dalvavio.networkagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavio.networkagent.R;
import com.dalvavio.networkagent.StandIn;
import com.dalvavio.networkagent.network.CommService;
import com.dalvavio.networkagent.utils.TrustStoreUtils;
import com.dalvavio.networkagent.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  private final Application application = RuntimeEnvironment.getApplication();
  /**
   * The component the screen's Intent resolves to; both the registered binder and the unbindable
   * declaration are keyed on it.
   */
  private final ComponentName serviceName = new ComponentName(application, CommService.class);
  private CommService service;
  private StandIn standIn;

  @Before
  public void setUp() {
    // The system creates the service that the screen starts and binds
    service = Robolectric.buildService(CommService.class).create().get();
    // onBind is called once here, so every bind from the screen gets this binder and thus this
    // service, which tests can then inspect for foreground notifications.
    shadowOf(application).setComponentNameAndServiceForBindService(serviceName, service.onBind(new Intent()));
  }

  @After
  public void tearDown() throws Exception {
    // Only tests that started a server have one to stop.
    if (standIn != null) {
      standIn.stop();
    }
  }

  /** Launches the manifest's launcher activity as the launcher does. */
  public static LoginActivity launch(Application application) throws Exception {
    // Resolves the launcher activity from the manifest instead of naming LoginActivity; if the
    // manifest launches another screen, the cast below fails.
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
        .asSubclass(Activity.class);
    // setup() runs create, start and resume; idling the looper then lets posted work such as the
    // service connection run before the status is read.
    LoginActivity activity = (LoginActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String status(LoginActivity activity) {
    return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
  }

  private static void logIn(LoginActivity activity, String username, String password) {
    ((EditText) activity.findViewById(R.id.username)).setText(username);
    ((EditText) activity.findViewById(R.id.password)).setText(password);
    // onLogin reads the fields at click time, so it sees exactly these two values.
    activity.findViewById(R.id.login).performClick();
  }

  private static void importCA(LoginActivity activity, String file) {
    activity.findViewById(R.id.import_ca).performClick();
    // The picker is never run: the Intent it was started with is taken back and answered with a
    // file Uri, which onActivityResult opens through the content resolver.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
  }

  @Test
  public void logsInThroughTheScreen() throws Exception {
    StandIn.setUpApp(application);
    standIn = new StandIn();
    LoginActivity activity = launch(application);
    // With the CA imported and the service bound, the screen shows the idle status.
    assertEquals("Not connected", status(activity));

    logIn(activity, "alice", "secret");
    // onLogin shows this synchronously, before the service answers.
    assertEquals("Connecting…", status(activity));
    // The text after the colon is the server's ACCEPT message.
    StandIn.await(() -> status(activity).equals("Connected: welcome alice"));
    ImageView image = activity.findViewById(R.id.status_image);
    // The shadow records which drawable resource the image was made from; connected shows green.
    assertEquals(R.drawable.ico_status_green, shadowOf(image.getDrawable()).getCreatedFromResId());
    assertEquals("alice", Utils.loadUsername(application));
    // onLogin saves the password only when getSavePassword is true, so this also proves that
    // setting is on here.
    assertEquals("secret", Utils.loadPassword(application));

    activity.findViewById(R.id.logout).performClick();
    assertEquals("Not connected", status(activity));
  }

  @Test
  public void importsTheCAThroughTheButton() throws Exception {
    LoginActivity activity = launch(application);
    // Without setUpApp the trust store lacks the site's CA, so the check after binding shows
    // NO_CA's text.
    assertEquals("No CA certificate imported", status(activity));

    importCA(activity, "stubs/certs/ca.der");
    assertEquals("Not connected", status(activity));
    // The success path of onActivityResult: STATUS_OK reads "Not connected", and the CA is now
    // stored.
    assertTrue(TrustStoreUtils.localTrustStoreHasCA(application));
  }

  @Test
  public void screenRefusesWhatItCannotUse() throws Exception {
    LoginActivity activity = launch(application);
    // An empty password is refused before the trust store is checked.
    logIn(activity, "alice", "");
    assertEquals("Username or password missing", status(activity));
    logIn(activity, "alice", "secret");
    // Filled fields pass the first check, and the missing CA then stops the login before anything
    // is saved.
    assertEquals("No CA certificate imported", status(activity));
    importCA(activity, "pom.xml");
    // A readable file that is no certificate is copied but refused by the trust store, giving
    // CA_INVALID.
    assertEquals("The file is no valid CA certificate", status(activity));
    importCA(activity, "no/such/file");
    // A path that cannot be opened throws inside onActivityResult and is reported as CA_ERROR.
    assertEquals("The trust store could not be written", status(activity));
    // None of the refused attempts saved the username.
    assertEquals("", Utils.loadUsername(application));

    shadowOf(application).declareComponentUnbindable(serviceName);
    // A fresh screen whose bind fails shows SERVICE_ERROR straight from onStart.
    assertEquals("The connection service could not be started", status(launch(application)));
  }

  @Test
  public void settingsOpenFromTheScreenAndTakeEffect() throws Exception {
    StandIn.setUpApp(application);
    standIn = new StandIn();
    LoginActivity activity = launch(application);
    activity.findViewById(R.id.settings).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Built from the Intent the settings button started, as the app would open it.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    ((CheckBoxPreference) settings.findPreference("notification_checkbox")).setChecked(false);

    logIn(activity, "alice", "secret");
    StandIn.await(() -> status(activity).equals("Connected: welcome alice"));
    // With notifications off, the connected session runs without a foreground notification.
    assertNull(shadowOf(service).getLastForegroundNotification());
  }
}
