/*
 * Runs as a JUnit test only so that Robolectric supplies the Android environment. It starts the
 * server process, which the StandIn constructor waits on until it listens. It then prepares the
 * CommService binding through LoginActivityTest.setUp and launches the screen.
 */
package com.dalvavio.networkagent;

import android.app.Application;
import android.widget.TextView;

import com.dalvavio.networkagent.activity.LoginActivity;
import com.dalvavio.networkagent.activity.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: runs the stand-in with the user alice:secret and opens
 * the launcher activity in Robolectric, and prints the status that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    StandIn standIn = new StandIn();
    Application application = RuntimeEnvironment.getApplication();
    // setUp is called by hand because JUnit runs it only for LoginActivityTest's own tests.
    new LoginActivityTest().setUp();
    LoginActivity activity = LoginActivityTest.launch(application);
    System.out.println("The screen shows: " + ((TextView) activity.findViewById(R.id.status_text)).getText());
    standIn.stop();
  }
}
