/*
 * Defines the wire codes and client statuses of the access-control protocol and turns them into
 * bytes and UI resources. The AA_COMM_MESS ordinals are the type bytes of TLV records, and the
 * getCommand methods build and serialize TLV records for the client type, login, IP address and
 * pong replies. CLIENT_STATUS values are mapped to localized strings and to a gray, red, yellow or
 * green status icon.
 */
package com.dalvavio.networkagent.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvavio.networkagent.R;
import com.dalvavio.networkagent.utils.Utils;

/**
 * Application specific protocol data and functions
 */
public class Protocol {

  /**
   * Possible operating systems for the client
   */
  public enum AA_CLIENT {
    /**
     * Position is the client code: getCommandClient sends the ordinal as decimal text, so
     * AA_CLIENT_ANDROID goes out as "5" and reordering these constants changes what is sent.
     */
    AA_CLIENT_UNKNOWN,
    AA_CLIENT_WINDOWS,
    AA_CLIENT_OS_X,
    AA_CLIENT_LINUX,
    AA_CLIENT_IOS,
    AA_CLIENT_ANDROID,
    AA_CLIENT_MAX
  }

  /**
   * Communication protocol between the Android device and the network access control
   */
  public enum AA_COMM_MESS {
    /**
     * Each ordinal is the type byte of a TLV record, so inserting or reordering constants shifts
     * every later code; the 28 constants use codes 0 to 27, and TLV.deserialize rejects anything
     * higher.
     */
    AA_MESS_BAD,
    AA_MESS_NO_RESPONSE,
    AA_MESS_AUTHENTICATE,
    AA_MESS_OK,
    AA_MESS_REJECT,
    AA_MESS_SERVER_ERROR,
    AA_MESS_CLIENT_ERROR,
    AA_MESS_PING,
    AA_MESS_PONG,
    AA_MESS_AUTH_REQUIRED,

    AA_MESS_ACCEPT,
    AA_MESS_DENY,

    /**
     * Record types used by the getCommand methods below: USERNAME is 12, PASSWORD 13, IP 14 and
     * CLIENT 17.
     */
    AA_MESS_USERNAME,
    AA_MESS_PASSWORD,
    AA_MESS_IP,
    AA_MESS_IPv6,
    AA_MESS_MAC,
    AA_MESS_CLIENT,
    AA_MESS_DEVICE_ID,

    /////////////////////////
    // disconnect reasons //
    ///////////////////////
    AA_MESS_DISCONNECT_SURFING_QUOTA, //!< disconnect. surfing quota reached
    AA_MESS_DISCONNECT_NETWORK_TRAFFIC, //!< disconnect. network traffic
    AA_MESS_DISCONNECT_LOGIN_NOT_ALLOWED, //!< disconnect. login not allowed at this time
    AA_MESS_DISCONNECT_SESSION_TIMEOUT, //!< disconnect. user session timeout
    AA_MESS_DISCONNECT_ADMIN, //!< disconnect. by administrator
    AA_MESS_DISCONNECT_ADMIN_DEACTIVATE, //!< disconnect. the administrator has deactivated this access
    AA_MESS_DISCONNECT_DEVICE_NOT_ALLOWED,  //!< disconnect. user not allowed to use this device
    AA_MESS_DISCONNECT_SURFING_TIME_EXHAUSTED, //!< disconnect. surfing time exhausted
    AA_MESS_DISCONNECT_SURFING_TIME_EXPIRED //!< disconnect. surfing time expired
  }

  /**
   * Every constant has a case in both getClientStatusString and getClientStatusImage, so a new
   * status needs a case in each.
   */
  public enum CLIENT_STATUS {
    STATUS_OK,
    NO_NETWORK,
    NOT_WIFI,
    SERVICE_ERROR,
    NO_CA,
    CA_ERROR,
    CA_INVALID,
    CONNECT_FAIL,
    CREDENTIALS_FAIL,
    BAD_SERVER,
    TRUST_FAILED,
    BAD_CREDENTIALS,
    CONNECT_REJECT,
    SURFING_QUOTA,
    NETWORK_TRAFFIC,
    LOGIN_NOT_ALLOWED,
    SESSION_TIMEOUT,
    ADMIN_DISCONNECT,
    ADMIN_DEACTIVATE,
    DEVICE_NOT_ALLOWED,
    SURFING_TIME_EXHAUSTED,
    SURFING_TIME_EXPIRED,
    CONNECT_TRY,
    CONNECT_OK
  }


  /**
   * AA_CLIENT_ANDROID is 5 and AA_MESS_CLIENT is 17, so the bytes are 17, 0, 2, '5', 0.
   */
  static byte[] getCommandClient() {
    return new TLV(AA_COMM_MESS.AA_MESS_CLIENT, String.valueOf(AA_CLIENT.AA_CLIENT_ANDROID.ordinal())).serialize();
  }//getCommandClient

  /**
   * Concatenates a username record and a password record, username first, and returns null if
   * either value could not be encoded as UTF-8. For user "ab" and password "c" the result is 12,
   * 0, 3, 'a', 'b', 0 followed by 13, 0, 2, 'c', 0, eleven bytes in all.
   */
  static byte[] getCommandAuthenticate(@NonNull String user, @NonNull String password) {
    TLV userTLV = new TLV(AA_COMM_MESS.AA_MESS_USERNAME, user);
    TLV passTLV = new TLV(AA_COMM_MESS.AA_MESS_PASSWORD, password);

    if (userTLV.isValidTLV() && passTLV.isValidTLV()) {
      byte[] userData = userTLV.serialize();
      byte[] passData = passTLV.serialize();
      byte[] complete = new byte[userData.length + passData.length];
      System.arraycopy(userData, 0, complete, 0, userData.length);
      System.arraycopy(passData, 0, complete, userData.length, passData.length);
      return complete;
    }//if

    return null;
  }//getCommandAuthenticate


  /**
   * Returns the TLV protocol command to send the client IP address.
   * If no IP address can be determined, returns null
   */
  @Nullable
  static byte[] getCommandIp() {
    String address = Utils.getIPAddress();
    if (address == null) {
      return null;
    }

    // The address is sent as the text returned by Utils.getIPAddress under type 14.
    return new TLV(AA_COMM_MESS.AA_MESS_IP, address).serialize();
  }//getCommandIp

  static byte[] getCommandPong() {
    // A pong carries no value, only type 8, length 1 and the lone terminator: 8, 0, 1, 0.
    return new TLV(AA_COMM_MESS.AA_MESS_PONG).serialize();
  }//getCommandPong

  /**
   * Looks up the string resource for the status. A null clientStatus makes the switch throw
   * NullPointerException, and a constant without a case returns null.
   */
  public static String getClientStatusString(@NonNull  Context context, CLIENT_STATUS clientStatus) {
    String status = null;
    Resources resources = context.getResources();

    switch (clientStatus) {
      case STATUS_OK:
        status = resources.getString(R.string.status_ok);
        break;

      case SERVICE_ERROR:
        status = resources.getString(R.string.service_error);
        break;

      case NO_NETWORK:
        status = resources.getString(R.string.no_network);
        break;

      case NOT_WIFI:
        status = resources.getString(R.string.not_wifi);
        break;

      case NO_CA:
        status = resources.getString(R.string.no_ca);
        break;

      case CA_ERROR:
        status = resources.getString(R.string.ca_error);
        break;

      case CA_INVALID:
        status = resources.getString(R.string.ca_invalid);
        break;

      case CONNECT_FAIL:
        status = resources.getString(R.string.connect_fail);
        break;

      case CREDENTIALS_FAIL:
        status = resources.getString(R.string.credentials_fail);
        break;

      case BAD_SERVER:
        status = resources.getString(R.string.bad_server);
        break;

      case TRUST_FAILED:
        status = resources.getString(R.string.trust_failed);
        break;

      case BAD_CREDENTIALS:
        status = resources.getString(R.string.bad_credentials);
        break;

      case CONNECT_REJECT:
        status = resources.getString(R.string.connect_reject);
        break;

      case SURFING_QUOTA:
        status = resources.getString(R.string.surfing_quota);
        break;

      case NETWORK_TRAFFIC:
        status = resources.getString(R.string.network_traffic);
        break;

      case LOGIN_NOT_ALLOWED:
        status = resources.getString(R.string.login_not_allowed);
        break;

      case SESSION_TIMEOUT:
        status = resources.getString(R.string.session_timeout);
        break;

      case ADMIN_DISCONNECT:
        status = resources.getString(R.string.admin_disconnect);
        break;

      case ADMIN_DEACTIVATE:
        status = resources.getString(R.string.admin_deactivate);
        break;

      case DEVICE_NOT_ALLOWED:
        status = resources.getString(R.string.device_not_allowed);
        break;

      case SURFING_TIME_EXHAUSTED:
        status = resources.getString(R.string.surfing_time_exhausted);
        break;

      case SURFING_TIME_EXPIRED:
        status = resources.getString(R.string.surfing_time_expired);
        break;

      case CONNECT_TRY:
        status = resources.getString(R.string.connect_try);
        break;

      case CONNECT_OK:
        status = resources.getString(R.string.connect_ok);
        break;
    }//switch

    return status;
  }//getClientStatusString


  /**
   * Picks the icon by group: gray for STATUS_OK, yellow for CONNECT_TRY, green for CONNECT_OK and
   * red for every error or disconnect status. As with the string lookup, a constant without a case
   * returns null.
   */
  @Nullable
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static Drawable getClientStatusImage(@NonNull Context context, CLIENT_STATUS clientStatus) {
    Drawable drawable = null;
    Resources resources = context.getResources();
    // The overload of getDrawable that takes a theme exists only from Lollipop on, so older
    // systems use the one-argument form; the newer path passes null, meaning no theme.
    boolean oldResources = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    switch (clientStatus) {
      case STATUS_OK:
        drawable = (oldResources)
                   ? resources.getDrawable(R.drawable.ico_status_gray)
                   : resources.getDrawable(R.drawable.ico_status_gray, null) ;
        break;

      // These cases fall through to share the red icon, so a new error status only needs adding to
      // this list.
      case SERVICE_ERROR:
      case NO_NETWORK:
      case NOT_WIFI:
      case NO_CA:
      case CA_ERROR:
      case CA_INVALID:
      case CONNECT_FAIL:
      case CREDENTIALS_FAIL:
      case BAD_SERVER:
      case TRUST_FAILED:
      case BAD_CREDENTIALS:
      case CONNECT_REJECT:
      case SURFING_QUOTA:
      case NETWORK_TRAFFIC:
      case LOGIN_NOT_ALLOWED:
      case SESSION_TIMEOUT:
      case ADMIN_DISCONNECT:
      case ADMIN_DEACTIVATE:
      case DEVICE_NOT_ALLOWED:
      case SURFING_TIME_EXHAUSTED:
      case SURFING_TIME_EXPIRED:
        drawable = (oldResources)
                   ? resources.getDrawable(R.drawable.ico_status_red)
                   : resources.getDrawable(R.drawable.ico_status_red, null) ;
        break;

      case CONNECT_TRY:
        drawable = (oldResources)
                   ? resources.getDrawable(R.drawable.ico_status_yellow)
                   : resources.getDrawable(R.drawable.ico_status_yellow, null) ;
        break;

      case CONNECT_OK:
        drawable = (oldResources)
                   ? resources.getDrawable(R.drawable.ico_status_green)
                   : resources.getDrawable(R.drawable.ico_status_green, null) ;
        break;
    }//switch

    return drawable;
  }//getClientStatusImage

}//Protocol
