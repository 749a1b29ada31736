/*
 * Drives the login screen. onStart starts and binds CommService. When the binding arrives, the
 * activity registers itself as the service's status callback and checks the local trust store.
 * From then on, every status the service reports lands in the status text and image through
 * reportClientStatus. The click handlers each take the clicked View. onLogin refuses empty fields,
 * an unbound service or a missing CA before it saves the credentials and calls connect. onImportCA
 * opens the document picker, and onActivityResult copies the chosen file and stores it into the
 * trust store, reporting which step failed. mService is usable only between the connection and
 * onStop.
 */
package com.dalvavio.networkagent.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavio.networkagent.R;
import com.dalvavio.networkagent.network.ClientStatusChangeEvent;
import com.dalvavio.networkagent.network.CommService;
import com.dalvavio.networkagent.network.Protocol;
import com.dalvavio.networkagent.network.Protocol.CLIENT_STATUS;
import com.dalvavio.networkagent.utils.TrustStoreUtils;
import com.dalvavio.networkagent.utils.Utils;

import java.io.InputStream;

/**
 * The login screen: shows the service's status, imports the site's CA and logs in and out through
 * CommService.
 */
public class LoginActivity extends Activity implements ClientStatusChangeEvent {

    /**
     * Request code that onActivityResult matches to recognise the CA picker's result; any other
     * result is ignored.
     */
    private static final int REQUEST_CA_FILE = 1;

    private ImageView mStatusImage;
    private TextView mStatusText;
    private EditText mUsername;
    private EditText mPassword;
    /**
     * Set only by onServiceConnected and cleared again on disconnect or onStop; onLogin and
     * onLogout do nothing while it is null.
     */
    private CommService mService = null;
    /**
     * Result of bindService; onStop unbinds only when it is true, because unbinding a connection
     * that never bound makes Android throw IllegalArgumentException.
     */
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's local binder, so the service object itself is reached
            // directly in this process.
            mService = ((CommService.LocalBinder) binder).getService();
            // From here on the service reports its statuses to this activity's reportClientStatus.
            mService.setActivityCallback(LoginActivity.this);
            // The trust store is checked only once bound, so a missing CA is shown right after the
            // screen comes up; on success nothing is shown here and the status stays whatever the
            // service reported.
            checkTrustStore();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service is lost unexpectedly, not on unbindService,
            // which is why onStop clears mService itself.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mStatusImage = findViewById(R.id.status_image);
        mStatusText = findViewById(R.id.status_text);
        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);

        // The username is always restored, the password only when the save-password setting is on.
        mUsername.setText(Utils.loadUsername(this));
        if (Utils.getSavePassword(this)) {
            mPassword.setText(Utils.loadPassword(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so that the service and its session outlive this screen
        Intent intent = new Intent(this, CommService.class);
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. A false result means onServiceConnected
        // will never run, so the error is shown at once; the unbindable-service test expects
        // exactly this.
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
        if (!mBound) {
            reportClientStatus(CLIENT_STATUS.SERVICE_ERROR, "");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
            // Cleared here too, since a normal unbind does not call onServiceDisconnected.
            mService = null;
        }
    }

    @Override
    public void reportClientStatus(CLIENT_STATUS status, String message) {
        // Protocol turns the status into text and an image; a non-empty message is appended after
        // a colon, e.g. CONNECT_OK with "welcome alice" shows "Connected: welcome alice" in the
        // tests.
        String text = Protocol.getClientStatusString(this, status);
        if (message != null && message.length() > 0) {
            text += ": " + message;
        }
        mStatusText.setText(text);
        mStatusImage.setImageDrawable(Protocol.getClientStatusImage(this, status));
    }

    /**
     * Creates the local trust store from the bundled one when there is none yet.
     * @return true when it holds the site's CA, else false with CA_ERROR or NO_CA shown
     */
    private boolean checkTrustStore() {
        // createLocalTrustStore runs only when no local store exists yet, because of the
        // short-circuit; if that creation fails, the check stops with CA_ERROR.
        if (!TrustStoreUtils.localTrustStoreExists(this) && !TrustStoreUtils.createLocalTrustStore(this)) {
            reportClientStatus(CLIENT_STATUS.CA_ERROR, "");
            return false;
        }
        if (!TrustStoreUtils.localTrustStoreHasCA(this)) {
            reportClientStatus(CLIENT_STATUS.NO_CA, "");
            return false;
        }
        return true;
    }

    public void onLogin(View view) {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        // Checked before the service and the trust store, so empty fields give CREDENTIALS_FAIL
        // even when no CA has been imported.
        if (username.isEmpty() || password.isEmpty()) {
            reportClientStatus(CLIENT_STATUS.CREDENTIALS_FAIL, "");
            return;
        }
        // Without a bound service it returns silently; a failed trust store check has already
        // shown its own status.
        if (mService == null || !checkTrustStore()) {
            return;
        }

        // Credentials are saved only after every check passes, so a refused attempt leaves the
        // stored username as it was.
        Utils.saveUsername(this, username);
        if (Utils.getSavePassword(this)) {
            Utils.savePassword(this, password);
        }
        // CONNECT_TRY is shown before connect is called; later statuses arrive through
        // reportClientStatus.
        reportClientStatus(CLIENT_STATUS.CONNECT_TRY, "");
        mService.connect(username, password);
    }

    public void onLogout(View view) {
        if (mService != null) {
            mService.disconnect();
        }
    }

    public void onImportCA(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream; any
        // type is allowed, so the contents are judged only when they are stored into the trust
        // store.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CA_FILE);
    }

    public void onSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips other requests, a cancelled picker and a result without an Intent.
        if (requestCode != REQUEST_CA_FILE || resultCode != RESULT_OK || data == null) {
            return;
        }

        boolean copied;
        // The chosen document is copied to the file named by CA_FILENAME. Any exception, e.g. from
        // a path that cannot be opened, counts as a failed copy.
        try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
            copied = Utils.InputStreamToFile(this, stream, TrustStoreUtils.CA_FILENAME);
        } catch (Exception e) {
            copied = false;
        }

        // A failed copy shows CA_ERROR, and a file the trust store refuses (pom.xml in the tests)
        // shows CA_INVALID. A stored CA shows STATUS_OK.
        if (!copied) {
            reportClientStatus(CLIENT_STATUS.CA_ERROR, "");
        } else if (!TrustStoreUtils.storeCertificateIntoTrustStore(this, TrustStoreUtils.KEYSTORE_FILE,
                TrustStoreUtils.KEYSTORE_PASS, TrustStoreUtils.CA_FILENAME)) {
            reportClientStatus(CLIENT_STATUS.CA_INVALID, "");
        } else {
            reportClientStatus(CLIENT_STATUS.STATUS_OK, "");
        }
    }
}
