package com.dalvavio.networkagent.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.dalvavio.networkagent.utils.TrustStoreUtils;
import com.dalvavio.networkagent.utils.Utils;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Owns one TLS socket to the server. Connect, read, write and disconnect each run on a new thread,
 * so every TLSClientEvents callback arrives on that worker thread.
 */
public class TLSClient {

  ////////////
  // Data //
  //////////

  private static final String DEFAULT_SERVER_ADDR = "1.2.3.4";
  private static final int DEFAULT_SERVER_PORT = 9922;
  private static final String LOG_TAG = "com.dalvavio.networkagent.network.TLSClient";
  private static final int CONNECT_TIMEOUT_MS = 10000;
  private static final int READ_BUFFER_SIZE = 1024;

  
  private boolean mConnected = false;
  /**
   * These flags stop a second connect attempt or a second reader while one is already running.
   */
  private boolean mConnectRuns = false;
  private boolean mReadRuns = false;

  private Context mContext;
  private TLSClientEvents mCallbacks;

  private String mServerAddr;
  private int mServerPort;

  private SSLSocket mSocket = null;


  ////////////////
  // Interface //
  //////////////

  /**
   * Instantiates a new client side TLS connection object to communicate with the network access control server
   */
  TLSClient(Context context, TLSClientEvents callbacks) {
    mContext = context;
    mCallbacks = callbacks;
    // null: each connect reads the server address setting, DEFAULT_SERVER_ADDR unless it is set
    mServerAddr = null;
    mServerPort = DEFAULT_SERVER_PORT;
  }//TLSClient

  public TLSClient(Context context, TLSClientEvents callbacks, String serverAddr , int serverPort) {
    mContext = context;
    mCallbacks = callbacks;
    mServerAddr = serverAddr;
    mServerPort = serverPort;
  }

  boolean isConnected() {
    return mConnected;
  }//isConnected

  /**
   * Connects to the network access control server
   * @param blocking if true, the network availability check is skipped
   */
  void connect(final boolean blocking) {
    // Repeated calls are ignored while connected or while an attempt is in progress.
    if (mConnected || mConnectRuns) {
      return;
    }

    if (mContext == null) {
      return;
    }

    // we need a network connection!
    if (!blocking && !isNetworkAvailable()) {
      if (mCallbacks != null) {
        mCallbacks.onFailedToConnect(Protocol.CLIENT_STATUS.NO_NETWORK);
      }
      return;
    }

    try {
      // Closes any socket left over from an earlier attempt. On the first call mSocket is null and
      // the resulting exception is swallowed.
      mSocket.close();
    } catch (Exception e) {
    }

    mConnectRuns = true;
    new Thread(new ConnectionThread()).start();
  }//connect

  /**
   * Disconnects from the network access control server.
   */
  void disconnect() {
    // The flag is cleared at once, so that a connect() right after this one is not ignored, and
    // before the socket closes. ReadThread then sees mConnected false when its read fails, so only
    // onClientDisconnect fires, not onDisconnect.
    mConnected = false;
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (mSocket != null && mSocket.isClosed() == false) {
            mSocket.close();
          }

          if (mCallbacks != null) {
            mCallbacks.onClientDisconnect();
          }
        } catch (Exception e) {
        }
      }
    }).start();
  }//disconnect

  /**
   * Starts a asynchronous read operation on the socket
   */
  void startRead() {
    if (mConnected == false) {
      return;
    }

    // Only one reader may consume the input stream at a time.
    if (mReadRuns) {
      return;
    }

    mReadRuns = true;
    new Thread(new ReadThread()).start();
  }//startRead

  /**
   * Write data into the socket
   * @param data the data as byte[] object
   * @param blocking if true, the method waits up to one second for the write operation to finish
   */
  void write(final byte[] data, boolean blocking) {
    if (mConnected == false) {
      return;
    }

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // A new auto-flushing writer wraps the stream on every call. println appends a line
          // separator after the data.
          PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
          out.println((new String(data, "UTF-8")).toCharArray());
        } catch (Exception e) {
        }
      }
    });
    thread.start();

    if (blocking) {
      try {
        // Waits at most 1 s. If that times out, the write keeps running in the background.
        thread.join(1000);
      } catch (InterruptedException e) {
      }
    }
  }//write


  ///////////////////
  // Private part //
  /////////////////

  /**
   * Asynchronous task for client side TLS connection
   */
  private class ConnectionThread implements Runnable {
    public void run() {
      mConnected = false;
      String serverAddr = (mServerAddr != null) ? mServerAddr : Utils.getServerAddress(mContext, DEFAULT_SERVER_ADDR);

      try {
        KeyStore trustStore = TrustStoreUtils.loadLocalTrustStore(mContext, TrustStoreUtils.KEYSTORE_FILE,
            TrustStoreUtils.KEYSTORE_PASS);
        // A missing trust store ends the attempt without any callback.
        if (trustStore == null) {
          mConnectRuns = false;
          return;
        }//if

        // only connect, if WIFI is available
        if (!isWifiConnection()) {
          if (mCallbacks != null) {
            mCallbacks.onFailedToConnect(Protocol.CLIENT_STATUS.NOT_WIFI);
          }//if
          mConnectRuns = false;
          return;
        }//if

        // Create the SSL socket
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        // Trust comes only from the local store, because the trust managers are built from it
        // instead of the system defaults.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
        mSocket = (SSLSocket) sslSocketFactory.createSocket();
        mSocket.setUseClientMode(true);

        // connect to AA server
        SocketAddress address = new InetSocketAddress(serverAddr, mServerPort);
        mSocket.connect(address, CONNECT_TIMEOUT_MS);
        // The handshake must finish first, because the hostname check needs the session
        // certificate.
        mSocket.startHandshake();        

        // check AA hostname vs. certificate.common_name
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Checks the configured address against the server certificate. On failure mConnected
        // stays false, so the socket is closed below.
        if (verifier.verify(serverAddr, mSocket.getSession()) == false) {
          if (mCallbacks != null) {
            mCallbacks.onFailedToConnect(Protocol.CLIENT_STATUS.BAD_SERVER);
          }//if
          mConnectRuns = false;
          return;
        }//if

        mConnected = true;

        if (mCallbacks != null) {
          mCallbacks.onConnect();
        }//if
      } catch (Exception e) {
        Protocol.CLIENT_STATUS error = Protocol.CLIENT_STATUS.CONNECT_FAIL;
        // A handshake failure, such as a certificate the local store does not trust, maps to
        // TRUST_FAILED. Every other exception maps to CONNECT_FAIL.
        if (e instanceof SSLHandshakeException) {
          error = Protocol.CLIENT_STATUS.TRUST_FAILED;
        }//if

        if (mCallbacks != null) {
          mCallbacks.onFailedToConnect(error);
        }//if
      }

      // Every failed path, including the early returns, ends with the socket closed.
      if (mConnected == false) {
        try {
          mSocket.close();          
        } catch (Exception e) {
        }
      }//if

      mConnectRuns = false;
    }//run
  }//ConnectionThread

  /**
   * Asynchronous task for read operation on the socket
   */
  private class ReadThread implements Runnable {
    public void run() {
      byte[] tmp = new byte[READ_BUFFER_SIZE];

      byte[] result;
      int readSize;

      try {
        InputStream inputStream = mSocket.getInputStream();

        // read data
        while ((readSize = inputStream.read(tmp, 0, tmp.length - 1)) != -1) {
          result = new byte[readSize];
          System.arraycopy(tmp, 0, result, 0, readSize);

          // callback with data
          if (mCallbacks != null) {
            mCallbacks.onRead(result);
          }//if
        }//while
        // The server closed the connection, which is reported as a read failure.
        throw new EOFException();
      } catch (Exception e) {
        // Reports onDisconnect only if the connection was still considered up. After disconnect(),
        // the read failure or the server's close stays silent.
        if (mConnected && mCallbacks != null) {
          mConnected = false;
          mCallbacks.onDisconnect();
        }//if
      }

      mReadRuns = false;
    }//run
  }//ReadThread


  /**
   * Gets the state of network availability
   * @return True if a network connection is available. False otherwise
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connManager != null) {
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      // Any connected active network counts here, whatever its type.
      return networkInfo != null && networkInfo.isConnected();
    } else {
      return false;
    }
  }//isNetworkAvailable

  /**
   * Returns true, if a WIFI connection is available
   */
  private boolean isWifiConnection() {
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    }

    // Returns true as soon as any listed network is of type Wi-Fi. Its connected state is not
    // checked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Network[] networks = cm.getAllNetworks();
      for (Network network : networks) {
        NetworkInfo ni = cm.getNetworkInfo(network);
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
          return true;
        }//if
      }//for
  } else {
      NetworkInfo[] infos = cm.getAllNetworkInfo();
      for (NetworkInfo ni : infos) {
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
          return true;
        }
      }//for
    }

    return false;
  }//isWifiConnection
}//TLSClient
