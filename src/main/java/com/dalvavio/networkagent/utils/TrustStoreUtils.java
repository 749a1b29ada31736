/*
 * Keeps a BKS trust store in the app's private files directory, seeded from a copy bundled as a
 * raw resource. createLocalTrustStore loads the bundled store and writes it out as KEYSTORE_FILE.
 * Later calls reload that file to add an X.509 certificate under a fixed alias and save it back,
 * or to check whether the alias is present. Every load and save goes through loadLocalTrustStore
 * and saveLocalTrustStore, which resolve filenames against getFilesDir. Failures come back as null
 * or false rather than as exceptions.
 */
package com.dalvavio.networkagent.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvavio.networkagent.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TrustStoreUtils {
	private static final String LOG_TAG = Utils.class.getName();
	/**
	 * storeCertificateIntoTrustStore writes under this alias and localTrustStoreHasCA looks it up,
	 * so both always refer to the same entry.
	 */
	private static final String KEYSTORE_CA_ALIAS = "Dalvavio UTM CA";
	public static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD_PLACEHOLDER";
	public static final String KEYSTORE_FILE = "local_trust_store.bks";
	public static final String CA_FILENAME = "SCCA.der";

	/**
	 * A null filename loads the bundled raw resource instead of a file. Any failure, such as a
	 * missing file, a wrong password or a bad format, gives null.
	 */
	@Nullable
	public static KeyStore loadLocalTrustStore(@NonNull Context context, @Nullable String filename,
											   @NonNull String password) {
		try {
			KeyStore trustStore = KeyStore.getInstance("BKS");
			InputStream trustStoreFIS;
			if (filename != null) {
				File filesDir = context.getFilesDir();
				File file = new File(filesDir, filename);
				trustStoreFIS = new FileInputStream(file);
			} else {
				trustStoreFIS = context.getResources().openRawResource(R.raw.local_trust_store);
			}
			try {
				trustStore.load(trustStoreFIS, password.toCharArray());
			} finally {
				trustStoreFIS.close();
			}

			return trustStore;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The output stream truncates any existing file on open, so a failure inside store may leave
	 * the file empty or partly written.
	 */
	private static boolean saveLocalTrustStore(@NonNull Context context, @NonNull KeyStore trustStore,
											   @NonNull String password, @NonNull String filename) {
		try {
			FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), filename));
			try {
				trustStore.store(fos, password.toCharArray());
			} finally {
				fos.close();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This checks only that the file exists, not that it loads with KEYSTORE_PASS.
	 */
	public static boolean localTrustStoreExists(@NonNull Context context) {
		File file = new File(context.getFilesDir(), KEYSTORE_FILE);

		return file.exists();
	}

	/**
	 * This always overwrites KEYSTORE_FILE with the bundled store, so any certificate added
	 * earlier is dropped.
	 */
	public static boolean createLocalTrustStore(@NonNull Context context) {
		KeyStore trustStore = loadLocalTrustStore(context, null, KEYSTORE_PASS);
		if (trustStore == null) {
			return false;
		}

		if (!saveLocalTrustStore(context, trustStore, KEYSTORE_PASS, KEYSTORE_FILE)) {
			return false;
		}

		return true;
	}

	public static boolean localTrustStoreHasCA(@NonNull Context context) {
		try {
			KeyStore trustStore = loadLocalTrustStore(context, KEYSTORE_FILE, KEYSTORE_PASS);
			// A store that fails to load counts the same as one without the CA.
			return (trustStore != null && trustStore.getCertificate(KEYSTORE_CA_ALIAS) != null);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Both pathnames resolve against getFilesDir. An existing certificate under the alias is
	 * replaced. The method returns false if the load, the parse or the save fails.
	 */
	public static boolean storeCertificateIntoTrustStore(@NonNull Context context, @NonNull String keyStorePathname,
														 @NonNull String password, @NonNull String certificatePathname) {
		try {
			KeyStore keyStore = loadLocalTrustStore(context, keyStorePathname, password);
			if (keyStore == null) {
				return false;
			}

			CertificateFactory cf = CertificateFactory.getInstance("X509");
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(context.getFilesDir(),
					certificatePathname)));
			X509Certificate cert;
			try {
				cert = (X509Certificate) cf.generateCertificate(bis);
			} finally {
				bis.close();
			}
			keyStore.setCertificateEntry(KEYSTORE_CA_ALIAS, cert);

			return saveLocalTrustStore(context, keyStore, password, keyStorePathname);
		} catch (Exception e) {
			return false;
		}
	}
}
