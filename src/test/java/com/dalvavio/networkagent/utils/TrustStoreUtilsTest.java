/*
 * Follows the local trust store through its life. At first there is none, so importing the CA
 * fails. A store created from the bundled one lacks the site's CA. A non-certificate file is
 * refused, and the CA from stubs/certs is then stored and found.
 */
package com.dalvavio.networkagent.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvavio.networkagent.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustStoreUtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void localTrustStoreIsCreatedFromTheBundledOneAndTakesTheCA() throws Exception {
    assertFalse(TrustStoreUtils.localTrustStoreExists(context));
    // The copy succeeds, but storing fails because no local store exists yet.
    assertFalse(StandIn.importCA(context, "stubs/certs/ca.der"));

    assertTrue(TrustStoreUtils.createLocalTrustStore(context));
    assertTrue(TrustStoreUtils.localTrustStoreExists(context));
    assertFalse(TrustStoreUtils.localTrustStoreHasCA(context));

    assertFalse(StandIn.importCA(context, "pom.xml"));
    assertFalse(TrustStoreUtils.localTrustStoreHasCA(context));
    assertTrue(StandIn.importCA(context, "stubs/certs/ca.der"));
    assertTrue(TrustStoreUtils.localTrustStoreHasCA(context));
  }
}
