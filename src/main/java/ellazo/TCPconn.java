/*
 * Polls one host and port with TCP connect attempts and records the result as a status code. The
 * UI thread controls it through startCheckingHostPort, setInterval, setTimeout, stopChecking and
 * doExit, which only assign fields. run, on its own thread, picks these up after each sleep. Host
 * and port text are parsed on the worker thread, and parse errors become BAD_PORT or BAD_HOSTNAME
 * codes, which getStatus reports once and then clears.
 */
package ellazo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPconn implements Runnable {

  private InetAddress hostIP;
  private int hostPort;
  private int timeout;
  private int interval;

  /**
   * The worker thread writes this field, while the UI thread reads it and resets it through
   * getStatus and stopChecking.
   */
  private char hostStatus;
  private Boolean exit;
  /**
   * startCheckingHostPort stores the two strings before raising this flag; run lowers the flag
   * before parsing them.
   */
  private Boolean requestToStartChecking;
  private String hostnameStr;
  private String portStr;

  private final char STATUS_CONN_OK = 0;
  private final char STATUS_CONN_FAIL = STATUS_CONN_OK + 1;
  private final char STATUS_BAD_PORT = STATUS_CONN_FAIL + 1;
  private final char STATUS_BAD_HOSTNAME = STATUS_BAD_PORT + 1;
  private final char STATUS_UNCHECKED     = STATUS_BAD_HOSTNAME + 1;        // user didn't request
  private final char STATUS_TOCHECK = STATUS_UNCHECKED + 1;                 // UI requested checking



  /**
   * TCP connectivity maintenance thread
   */
  public TCPconn() {

    hostStatus = STATUS_UNCHECKED;
    requestToStartChecking = false;
    interval = 1000;

    timeout = 500;
    exit = false;

  }

  public void run() {
    for (;;) {
      try {
        // The interval is read again on each loop, so a new value takes effect on the next cycle;
        // exit and start requests are also only noticed after the sleep.
        Thread.sleep(interval); // polling cycle per host
      }
      catch (InterruptedException e) {
        break;
      }
      if (exit) {
        break; // bye,bye
      }
      if (requestToStartChecking) {
        //           uses new thread params
        requestToStartChecking = false;
        hostStatus = STATUS_TOCHECK;
        try {
          hostPort = Integer.parseInt(portStr);
        }
        catch(NumberFormatException e) {
          hostPort = 0;
        }
         // For example, "80" gives 80 and passes, while "abc" becomes 0 and "70000" is out of
         // range, both giving BAD_PORT. The name lookup below still runs, and an unknown host
         // overwrites BAD_PORT with BAD_HOSTNAME.
         if (hostPort < 1 || hostPort >= 65536)
           hostStatus = STATUS_BAD_PORT;
        try {
          hostIP = InetAddress.getByName(hostnameStr);
        }
        catch(UnknownHostException e) {
          hostStatus = STATUS_BAD_HOSTNAME;
        }
      }
      // This runs every cycle but returns at once unless the status is TOCHECK, CONN_OK or
      // CONN_FAIL.
      checkHost();
    }

  }

  void checkHost() {

    if (hostStatus == STATUS_UNCHECKED) {
      return;
    }
    if (hostStatus == STATUS_BAD_PORT) {
      return;
    }
    if (hostStatus == STATUS_BAD_HOSTNAME) {
      return;
    }

    Socket sock = new Socket();
    InetSocketAddress sa = new InetSocketAddress(hostIP, hostPort);

    try {
      // The connect waits at most timeout milliseconds; the UI only ever passes positive values.
      sock.connect(sa, timeout);
    }
    catch(Exception e) {
      hostStatus = STATUS_CONN_FAIL;
      return;
    }

    try {
      // No data is sent; success only means the TCP handshake completed and the socket closed
      // without error.
      sock.close();
    }
    catch(IOException e) {
      hostStatus = STATUS_CONN_FAIL;
      return;
    }

    hostStatus = STATUS_CONN_OK;

  }

  void stopChecking() {
    hostStatus = STATUS_UNCHECKED;
  }

  char getStatus() {
    char aux;

    aux = hostStatus;
    if (aux == STATUS_BAD_PORT || aux == STATUS_BAD_HOSTNAME) {
      // Clearing these codes means each error is reported to the UI once, and the row then stays
      // idle until a new start request arrives.
      hostStatus = STATUS_UNCHECKED; // once read, clear it out.
    }
    return aux;
  }

  void startCheckingHostPort(String hostname, String port) {
    hostnameStr = hostname;
    portStr = port;
    requestToStartChecking = true;
  }

  void setInterval(int interval) {
    this.interval = interval;
  }

  void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  void doExit() {
    exit = true;
  }
}
