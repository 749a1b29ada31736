/*
 * Groups static helpers for finding the device's IPv4 address, copying a stream into a private
 * file, and reading and writing settings in the default SharedPreferences. The saved password goes
 * through a private encrypt/decrypt pair. Both sides derive the same AES key with PBKDF2 from the
 * fixed PAROLA and SALT, and the stored text carries a random IV in front of the ciphertext. The
 * checkbox settings are only read here. The reconnect flag is written by signalServiceForReconnect
 * and read by serviceShouldReconnect.
 */
package com.dalvavio.networkagent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	private static final String LOG_TAG = Utils.class.getName();
	private static final String KEY_RECONNECT = "tryReconnect";
	private static final String KEY_NOTIFICATION_CHECKBOX = "notification_checkbox";
	private static final String KEY_PASSWORD_CHECKBOX = "password_checkbox";
	private static final String KEY_LOGIN_CHECKBOX = "login_checkbox";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_SERVER_ADDRESS = "server_address";
	/**
	 * This is a length in bits, so PBKDF2 yields 32 bytes, which makes the key AES-256.
	 */
	private static final int KEY_LENGTH = 256;
	private static final int ITERATION_COUNT = 1000;
	private static final char[] PAROLA = "PAROLA_PLACEHOLDER".toCharArray();
	// Placeholder salt (32 bytes)
	private static final byte SALT[] = new byte[32];

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order and skips IPv6
	 * addresses. It returns null when none is found or when a SocketException occurs.
	 */
	@Nullable
	public static String getIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			     en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				     enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();
						if (inetAddress instanceof Inet4Address) {
							return ip;
						}
					}
				}
			}
		} catch (SocketException ignored) {}

		return null;
	}

	/**
	 * Copies in 2048-byte chunks until read returns -1, overwriting the named file in getFilesDir.
	 * The input stream is not closed here, so it stays the caller's to close. Any exception gives
	 * false and may leave a partial file.
	 */
	public static boolean InputStreamToFile(Context context, @NonNull InputStream stream,
											@NonNull String filename) {
		try {
			File file = new File(context.getFilesDir(), filename);

			OutputStream out = new FileOutputStream(file);
			try {
				byte buf[] = new byte[2048];
				int len;
				while ((len = stream.read(buf)) != -1)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@NonNull
	private static String base64Encode(@NonNull byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	@NonNull
	private static byte[] base64Decode(@NonNull String value) {
		return Base64.decode(value, Base64.DEFAULT);
	}

	private static String encryptString(@NonNull String value) throws GeneralSecurityException,
			UnsupportedEncodingException {
		SecureRandom random = new SecureRandom();
		KeySpec spec;
		SecretKey tmp;
		SecretKey secret;
		SecretKeyFactory factory;
		Cipher cipher;
		byte[] iv;
		byte[] ciphertext;

		// The key is derived again on every call from the same constants. That is what lets
		// decryptString rebuild an identical key, so the IV is the only part that changes from
		// call to call.
		spec = new PBEKeySpec(PAROLA, SALT, ITERATION_COUNT, KEY_LENGTH);
		factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		tmp = factory.generateSecret(spec);
		secret = new SecretKeySpec(tmp.getEncoded(), "AES");
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The AES block size is 16, so the IV is 16 bytes. With PKCS5 padding, a 5-byte UTF-8
		// password becomes a 16-byte ciphertext, and a 16-byte one becomes 32 bytes.
		iv = new byte[cipher.getBlockSize()];
		random.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
		ciphertext = cipher.doFinal(value.getBytes("UTF-8"));

		// The output is base64(iv) + "&" + base64(ciphertext). '&' is not in the Base64 alphabet,
		// so decryptString can split on it unambiguously.
		return base64Encode(iv) + "&" + base64Encode(ciphertext);
	}

	@Nullable
	private static String decryptString(@NonNull String value) throws GeneralSecurityException, IOException {
		// A value with no '&' returns null instead of throwing. Parts beyond the second are
		// ignored. A wrong key or corrupted data makes doFinal throw to the caller.
		String [] valueParts = value.split("&");
		if (valueParts.length < 2) {
			return null;
		}

		KeySpec spec;
		SecretKey tmp;
		SecretKey secret;
		SecretKeyFactory factory;
		Cipher cipher;
		byte[] iv = base64Decode(valueParts[0]);
		byte[] ciphertext = base64Decode(valueParts[1]);

		// These parameters must match encryptString exactly, or decryption fails or yields wrong
		// text.
		spec = new PBEKeySpec(PAROLA, SALT, ITERATION_COUNT, KEY_LENGTH);
		factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		tmp = factory.generateSecret(spec);
		secret = new SecretKeySpec(tmp.getEncoded(), "AES");
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));

		return new String(cipher.doFinal(ciphertext), "UTF-8");
	}

	/**
	 * Returns true until the preference is explicitly set to false.
	 */
	public static boolean getSavePassword(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getBoolean(KEY_PASSWORD_CHECKBOX, true);
	}

	public static boolean getAutoLogin(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getBoolean(KEY_LOGIN_CHECKBOX, true);
	}

	public static boolean getEnableNotification(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getBoolean(KEY_NOTIFICATION_CHECKBOX, true);
	}

	/**
	 * The caller's default is returned when no address has been saved.
	 */
	public static String getServerAddress(Context context, String defaultAddress) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getString(KEY_SERVER_ADDRESS, defaultAddress);
	}

	public static void saveUsername(Context context, String username) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_USERNAME, username);
		editor.apply();
	}

	/**
	 * If encryption throws, the previously stored password is left as it was and nothing signals
	 * the failure. apply writes asynchronously.
	 */
	public static void savePassword(Context context, String password) {
		String encryptedPassword = null;
		try {
			encryptedPassword = encryptString(password);
		} catch (Exception e) {}

		if (encryptedPassword == null) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_PASSWORD, encryptedPassword);
		editor.apply();
	}

	/**
	 * Returns the empty string when no username has been saved.
	 */
	public static String loadUsername(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getString(KEY_USERNAME, "");
	}

	/**
	 * Returns null both when nothing is stored and when decryption fails. encryptString never
	 * produces an empty string, so the empty check only matches a missing value.
	 */
	@Nullable
	public static String loadPassword(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String password = sp.getString(KEY_PASSWORD, "");

		if (password.equals("")) {
			return null;
		}

		try {
			password = decryptString(password);
		} catch (Exception e) {
			password = null;
		}

		return password;
	}

	/**
	 * Written with apply, so a read elsewhere sees the new value in memory at once, while the disk
	 * write completes later.
	 */
	public static void signalServiceForReconnect(Context context, boolean reconnect) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_RECONNECT, reconnect);
		editor.apply();
	}

	public static boolean serviceShouldReconnect(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// The flag defaults to false until signalServiceForReconnect has stored a value.
		return sp.getBoolean(KEY_RECONNECT, false);
	}
}
