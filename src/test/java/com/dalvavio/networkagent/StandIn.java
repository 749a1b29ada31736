/*
 * Starts the AccessControlServer class from the build output as a separate JVM with the login
 * alice:secret. A reader thread collects the server's merged stdout and stderr lines in output, so
 * tests can wait for lines with awaitOutput and type commands with send. await polls a condition
 * while draining Robolectric's main looper, which lets the app's posted work run between checks.
 * setUpApp and importCA prepare the app side: the server address and a local trust store holding
 * the CA from stubs/certs.
 */
package com.dalvavio.networkagent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvavio.networkagent.utils.TrustStoreUtils;
import com.dalvavio.networkagent.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the access control server's stand-in of stubs/ as its users do, in a process of its own. */
public class StandIn {
  /**
   * Filled by the reader thread and read by test threads; the copy-on-write list can be iterated
   * while lines are still being added.
   */
  public final List<String> output = new CopyOnWriteArrayList<>();
  private final Process process;
  private final PrintWriter console;

  public StandIn() throws Exception {
    // Uses the running JVM's own java binary and relative paths, so tests must run from the
    // directory that holds target/ and stubs/.
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        "target/classes" + File.pathSeparator + "target/test-classes", "nacserver.AccessControlServer",
        "alice:secret").redirectErrorStream(true).start();
    // Autoflush, so each line given to send reaches the server's standard input at once.
    console = new PrintWriter(process.getOutputStream(), true);
    new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = lines.readLine()) != null; ) {
          output.add(line);
        }
      } catch (Exception e) {
        // the stand-in is gone
      }
    }).start();
    // The constructor returns only after a line starting with "listening" arrives, i.e. once the
    // server socket is open; otherwise await fails after ten seconds.
    awaitOutput("listening");
  }

  public void send(String line) {
    console.println(line);
  }

  public void awaitOutput(String start) {
    // Searches every line collected so far, so a line seen earlier also satisfies a later wait
    // with the same prefix.
    await(() -> output.stream().anyMatch(line -> line.startsWith(start)));
  }

  public void stop() throws Exception {
    process.destroy();
    process.waitFor();
  }

  /** Runs the main looper's posted work until the condition holds, ten seconds at the most. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // The deadline is checked only while the condition is false, so a condition that already
      // holds never times out.
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Runs the tasks posted to the main looper, so whatever the app hands to the main thread
      // becomes visible to the condition.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Points the app at this machine and imports the stand-in's CA into the local trust store. */
  public static void setUpApp(Context context) throws Exception {
    // commit writes synchronously, so the address is stored before the app reads it.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_address", "127.0.0.1").commit();
    assertTrue(TrustStoreUtils.createLocalTrustStore(context));
    assertTrue(importCA(context, "stubs/certs/ca.der"));
  }

  /** Copies the file in as the login screen does, and stores it into the local trust store. */
  public static boolean importCA(Context context, String file) throws Exception {
    try (FileInputStream in = new FileInputStream(file)) {
      assertTrue(Utils.InputStreamToFile(context, in, TrustStoreUtils.CA_FILENAME));
    }
    return TrustStoreUtils.storeCertificateIntoTrustStore(context, TrustStoreUtils.KEYSTORE_FILE,
        TrustStoreUtils.KEYSTORE_PASS, TrustStoreUtils.CA_FILENAME);
  }
}
