/*
 * Runs one TCPconn on its own thread per test, starts checks of host and port strings, and polls
 * getStatus until it leaves 4 or 5. Status 0 means connected, 1 a failed connection, 2 a bad port
 * and 3 a bad host, while stopChecking or a bad input returns it to 4.
 */
package ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPconnTest {

  private TCPconn tc;
  private Thread th;

  @Before
  public void startThread() {
    tc = new TCPconn();
    tc.setInterval(50);
    th = new Thread(tc);
    th.start();
  }

  @After
  public void endThread() throws Exception {
    tc.doExit();
    th.join(2000);
    assertFalse("doExit() ends the thread", th.isAlive());
  }

  /**
   * Starting from 4 makes the loop poll at least once; it gives up after about 2 seconds and
   * returns whatever status it last read.
   */
  private char statusAfterCheck(String host, String port) throws Exception {
    tc.startCheckingHostPort(host, port);
    char st = 4;
    for (int n = 0; n < 100 && (st == 4 || st == 5); n++) {     // unchecked, or still to check
      Thread.sleep(20);
      st = tc.getStatus();
    }
    return st;
  }

  @Test
  public void listeningPortConnectsClosedPortFailsAndStopUnchecks() throws Exception {
    try (ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      assertEquals(0, statusAfterCheck("127.0.0.1", "" + listening.getLocalPort()));
      tc.stopChecking();
      assertEquals(4, tc.getStatus());
    }
    ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    closed.close();
    assertEquals(1, statusAfterCheck("localhost", "" + closed.getLocalPort()));
  }

  @Test
  public void badPortAndBadHostnameAreReadOnceThenUnchecked() throws Exception {
    assertEquals(2, statusAfterCheck("127.0.0.1", "abc"));
    assertEquals(4, tc.getStatus());
    // 65536 is one past the largest TCP port, so it counts as a bad port just like abc.
    assertEquals(2, statusAfterCheck("127.0.0.1", "65536"));
    assertEquals(4, tc.getStatus());
    assertEquals(3, statusAfterCheck("hostname or ip", "80"));
    assertEquals(4, tc.getStatus());
  }
}
