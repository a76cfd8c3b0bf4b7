/*
 * Drives the real EllaZo window end to end. It writes a fifteen-row config plus a timeout and an
 * interval, starts the FX toolkit, and waits for status colours and checkbox states in the grid,
 * where the config rows start at grid row 3. It then checks that SAVE rewrites the file as
 * expected and that EXIT ends every non-daemon thread the window started.
 */
package ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.Test;

/** Runs under a display (xvfb-run): the real window, loaded from an EllaZo.cfg in the working directory. */
public class EllaZoTest {

  /**
   * Returns the first child whose column and row constraints match; a missing cell fails the test
   * with AssertionError instead of returning null.
   */
  private static Node cell(GridPane pane, int col, int row) {
    for (Node n : pane.getChildren()) {
      if (GridPane.getColumnIndex(n) == col && GridPane.getRowIndex(n) == row) {
        return n;
      }
    }
    throw new AssertionError("no control at column " + col + ", row " + row);
  }

  /**
   * Polls every 50 ms for up to 200 rounds, about 10 seconds, then asserts once more so the
   * failure message names the condition that never came true.
   */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
      Thread.sleep(50);
    }
    assertTrue(what, done.getAsBoolean());
  }

  /**
   * Runs r on the FX application thread and blocks until it finishes; if r throws, the future
   * never completes and get fails with a timeout after 10 seconds.
   */
  private static void onFxThread(Runnable r) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> { r.run(); done.complete(null); });
    done.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void loadsChecksSavesAndExits() throws Exception {
    File cfg = new File("EllaZo.cfg");
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the OS pick a free port; the second socket is closed at once so that nothing
    // listens on its port.
    try (ServerSocket listening = new ServerSocket(0, 50, loopback)) {
      ServerSocket closed = new ServerSocket(0, 50, loopback);
      closed.close();
      List<String> lines = new ArrayList<>(List.of("127.0.0.1", "" + listening.getLocalPort(), "1",
                                                   "localhost", "" + closed.getLocalPort(), "1",
                                                   "127.0.0.1", "abc", "1"));
      // Rows 3 to 14 fill the remaining twelve of fifteen rows, giving 45 lines before the timeout
      // and interval at indexes 45 and 46.
      for (int i = 3; i < 15; i++) {
        lines.addAll(List.of("hostname or ip", "80", "0"));
      }
      lines.addAll(List.of("-1", "100"));
      Files.write(cfg.toPath(), lines);

      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      CompletableFuture<GridPane> shown = new CompletableFuture<>();
      AtomicBoolean offFxThread = new AtomicBoolean();
      // Platform.startup may run only once per JVM, so this test starts the toolkit itself; the
      // style listeners flag any style change made off the FX application thread.
      Platform.startup(() -> {
        Stage stage = new Stage();
        new EllaZo().start(stage);
        GridPane root = (GridPane) stage.getScene().getRoot();
        for (Node n : root.getChildren()) {
          n.styleProperty().addListener((p, was, now) -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
        }
        shown.complete(root);
      });
      GridPane pane = shown.get(10, TimeUnit.SECONDS);

      Node up = cell(pane, 0, 3), down = cell(pane, 0, 4);
      waitFor("listening port green", () -> up.getStyle().contains("#09ff09"));
      waitFor("closed port red", () -> down.getStyle().contains("#ff0909"));
      CheckBox badPort = (CheckBox) cell(pane, 3, 5), applyTimeout = (CheckBox) cell(pane, 3, 19);
      waitFor("bad port unticked", () -> !badPort.isSelected());
      // A timeout of -1 must leave its checkbox unticked and its field still enabled.
      waitFor("invalid timeout not applied", () -> !applyTimeout.isSelected() && !cell(pane, 2, 19).isDisabled());
      onFxThread(() -> ((TextField) cell(pane, 2, 20)).setText("-100"));
      waitFor("invalid interval not applied", () -> !((CheckBox) cell(pane, 3, 20)).isSelected());
      // The saved interval is expected to be the text typed above, not the original 100.
      lines.set(46, "-100");
      onFxThread(() -> badPort.setSelected(true));                      // the user ticks the bad port row again
      waitFor("bad port unticked again", () -> !badPort.isSelected());
      assertFalse("controls changed off the FX application thread", offFxThread.get());
      lines.set(8, "0");                                                // bad port row no longer checked

      // Deleting the file first ensures that the lines read back were written by SAVE.
      assertTrue(cfg.delete());
      onFxThread(((Button) cell(pane, 2, 21))::fire);                   // SAVE
      assertEquals(lines, Files.readAllLines(cfg.toPath()));

      List<Thread> started = new ArrayList<>();
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (!before.contains(t) && !t.isDaemon()) {
          started.add(t);
        }
      }
      // Fifteen rows plus a timer give at least 16 new non-daemon threads.
      assertTrue("row threads and timer running", started.size() > 15);
      onFxThread(((Button) cell(pane, 3, 21))::fire);                   // EXIT
      for (Thread t : started) {
        t.join(10000);
        assertFalse(t.getName() + " still running after EXIT", t.isAlive());
      }
    }
    finally {
      cfg.delete();
    }
  }
}
