/*
 * Stand-in for the site's network access control server, which can't be had here. It speaks the
 * TLV protocol of the app over TLSv1.2 on 127.0.0.1, with the key store that stubs/make-certs.sh
 * makes, checks the logins given on its command line, pings a logged-in client and sends each line
 * typed on its standard input as one message to the last client that logged in.
 *
 * java -cp target/classes:target/test-classes nacserver.AccessControlServer [--port 9922]
 *     [--ping SECONDS] user:password ...
 */
package nacserver;

import com.dalvavio.networkagent.network.Protocol.AA_COMM_MESS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccessControlServer {
  private static final char[] STORE_PASS = "changeit".toCharArray();
  private static final Map<String, String> users = new HashMap<>();
  private static long pingMillis = 30000;
  /** The last client that logged in: lines typed on standard input go to it. */
  private static volatile OutputStream client;

  public static void main(String[] args) throws Exception {
    int port = 9922;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--ping")) {
        pingMillis = (long) (Double.parseDouble(args[++i]) * 1000);
      } else {
        String[] login = args[i].split(":", 2);
        users.put(login[0], login[1]);
      }
    }

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/certs/server.p12")) {
      keyStore.load(in, STORE_PASS);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, STORE_PASS);
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(keyManagers.getKeyManagers(), null, null);
    ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50,
        InetAddress.getByName("127.0.0.1"));
    System.out.println("listening on 127.0.0.1:" + port);

    Thread console = new Thread(AccessControlServer::readConsole);
    console.setDaemon(true);
    console.start();
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  /** One line, e.g. "DISCONNECT_ADMIN closed by the admin": a message name and an optional text. */
  private static void readConsole() {
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line; (line = console.readLine()) != null; ) {
        String[] words = line.trim().split(" ", 2);
        if (words[0].isEmpty()) {
          continue;
        }
        String name = words[0].startsWith("AA_MESS_") ? words[0] : "AA_MESS_" + words[0];
        try {
          if (client == null) {
            System.out.println("no client logged in");
          } else {
            send(client, AA_COMM_MESS.valueOf(name), words.length > 1 ? words[1] : "");
            System.out.println("sent " + name);
          }
        } catch (IllegalArgumentException e) {
          System.out.println("unknown message " + words[0]);
        }
      }
    } catch (IOException e) {
      System.out.println("send failed: " + e);
    }
  }

  private static void serve(Socket socket) {
    String username = null;
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      int type;
      while ((type = in.read()) != -1) {
        // the client ends each of its writes with a line separator
        if (type == '\n') {
          continue;
        }
        byte[] value = new byte[in.readUnsignedShort()];
        in.readFully(value);
        AA_COMM_MESS message = AA_COMM_MESS.values()[type];
        String text = new String(value, 0, Math.max(value.length - 1, 0), StandardCharsets.UTF_8);
        if (message != AA_COMM_MESS.AA_MESS_PASSWORD) {
          System.out.println("received " + message + " " + text);
        }

        if (message == AA_COMM_MESS.AA_MESS_USERNAME) {
          username = text;
        } else if (message == AA_COMM_MESS.AA_MESS_PASSWORD && text.equals(users.get(username))) {
          send(out, AA_COMM_MESS.AA_MESS_ACCEPT, "welcome " + username);
          if (client != out) {
            client = out;
            new Thread(() -> ping(s, out)).start();
          }
        } else if (message == AA_COMM_MESS.AA_MESS_PASSWORD) {
          send(out, AA_COMM_MESS.AA_MESS_DENY, "wrong username or password");
          break;
        }
      }
    } catch (IOException e) {
      System.out.println("connection error: " + e);
    }
    System.out.println("client closed " + username);
  }

  private static void ping(Socket socket, OutputStream out) {
    try {
      while (!socket.isClosed()) {
        Thread.sleep(pingMillis);
        send(out, AA_COMM_MESS.AA_MESS_PING, "");
      }
    } catch (IOException | InterruptedException e) {
      // the client is gone
    }
  }

  /** Type, two length bytes, the UTF-8 text and a 0. */
  private static void send(OutputStream out, AA_COMM_MESS message, String text) throws IOException {
    byte[] value = text.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(message.ordinal());
    data.write((value.length + 1) >> 8);
    data.write(value.length + 1);
    data.write(value);
    data.write(0);
    synchronized (out) {
      out.write(data.toByteArray());
      out.flush();
    }
  }
}
