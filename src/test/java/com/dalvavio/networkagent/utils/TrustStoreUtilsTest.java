package com.dalvavio.networkagent.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class TrustStoreUtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private boolean store(String file) throws Exception {
    try (FileInputStream in = new FileInputStream(file)) {
      assertTrue(Utils.InputStreamToFile(context, in, TrustStoreUtils.CA_FILENAME));
    }
    return TrustStoreUtils.storeCertificateIntoTrustStore(context, TrustStoreUtils.KEYSTORE_FILE,
        TrustStoreUtils.KEYSTORE_PASS, TrustStoreUtils.CA_FILENAME);
  }

  @Test
  public void localTrustStoreIsCreatedFromTheBundledOneAndTakesTheCA() throws Exception {
    assertFalse(TrustStoreUtils.localTrustStoreExists(context));
    assertFalse(store("stubs/certs/ca.der"));

    assertTrue(TrustStoreUtils.createLocalTrustStore(context));
    assertTrue(TrustStoreUtils.localTrustStoreExists(context));
    assertFalse(TrustStoreUtils.localTrustStoreHasCA(context));

    assertFalse(store("pom.xml"));
    assertFalse(TrustStoreUtils.localTrustStoreHasCA(context));
    assertTrue(store("stubs/certs/ca.der"));
    assertTrue(TrustStoreUtils.localTrustStoreHasCA(context));
  }
}
