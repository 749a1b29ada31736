/*
 * Checks that a saved password is stored under "password" in a form other than its plain text and
 * that loadPassword returns it. loadPassword must give null when nothing is stored or the stored
 * value does not decrypt.
 */
package com.dalvavio.networkagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void savedPasswordIsStoredEncryptedAndLoadsBack() {
    Utils.savePassword(context, "pässwort");
    // Only compares against the plain text, so any stored form passes as long as it differs and
    // loads back.
    assertNotEquals("pässwort", PreferenceManager.getDefaultSharedPreferences(context).getString("password", ""));
    assertEquals("pässwort", Utils.loadPassword(context));
  }

  @Test
  public void loadPasswordGivesNullForWhatDoesNotDecrypt() {
    assertNull(Utils.loadPassword(context));
    // One value lacks the '&' separator; the other has it, but its parts give no password.
    for (String stored : new String[] {"no separator", "AAAAAAAAAAAAAAAAAAAAAA==&AAAAAAAAAAAAAAAAAAAAAA=="}) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", stored).commit();
      assertNull(Utils.loadPassword(context));
    }
  }
}
