/*
 * Watches up to fifteen host and port pairs for TCP reachability in a JavaFX window. At start it
 * fills the rows and the timeout and interval fields from a line-based config file, or from
 * defaults if the file is missing, and starts one TCPconn worker thread per row. A java.util.Timer
 * fires every 500 ms and posts a Runnable to the FX thread. That Runnable applies timeout and
 * interval changes, starts or stops each worker to match its Check box, and colours each status
 * field from the worker's status code. SAVE writes the same line layout the loader reads.
 */
package ellazo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class EllaZo extends Application {

  /**
   * Every per-row array is sized by NL, and the config file layout depends on it: three lines per
   * row plus two trailing lines, so 15 rows give 47 lines.
   */
  private final int NL=15;
  private final String cfgFile = "EllaZo.cfg";

  private final CheckBox[] checking = new CheckBox[NL];
  private final TextField[] status = new TextField[NL];
  private final TextField[] hostIP = new TextField[NL];
  private final TextField[] hostPort = new TextField[NL];
  /**
   * Tells whether a start request has already gone to the row's worker. The timer sends
   * startCheckingHostPort only when a row goes from unchecked to checked, not on every tick. SAVE
   * also writes this flag as the row's 1/0 line.
   */
  private final boolean[] wasChecking = new boolean[NL];
  private TextField UImsg;
  private TextField timeout;
  private TextField interval;
  private CheckBox applyTimeout;
  private CheckBox applyInterval;
  /**
   * Set on the FX thread by the close and EXIT handlers and read on the timer thread, which
   * performs the actual shutdown.
   */
  private boolean appExit;
  /**
   * These codes must keep the same values as the ones in TCPconn, because getStatus returns the
   * worker's raw char and the switch below compares it against these constants.
   */
  private final char STATUS_CONN_OK = 0;
  private final char STATUS_CONN_FAIL = STATUS_CONN_OK+1;
  private final char STATUS_BAD_PORT = STATUS_CONN_FAIL+1;
  private final char STATUS_BAD_HOSTNAME = STATUS_BAD_PORT+1;
  private final char STATUS_UNCHECKED = STATUS_BAD_HOSTNAME+1;        // user didn't request
  private final char STATUS_TOCHECK = STATUS_UNCHECKED+1;             // UI requested checking

  private final TCPconn[] tc = new TCPconn[NL];
  private final Thread[] th = new Thread[NL];
  private Timer updateUI;
  /**
   * These hold the values last pushed to the workers, so a worker is only updated when the parsed
   * field differs from them.
   */
  private int currTimeout, currInterval;



  @Override public void start(final Stage primaryStage) {

    // GRID
    int i;
    GridPane pane = new GridPane();
    pane.setHgap(5);
    pane.setVgap(5);
    pane.setAlignment(Pos.CENTER);
    pane.setStyle("-fx-background-color: #d0d0f0;");
    pane.setPadding(new Insets(10, 10, 10, 10));

    // First Row Titles
    Label lStatus = new Label("Status");
    lStatus.setPrefWidth(50);
    lStatus.setAlignment(Pos.CENTER);
    pane.add(lStatus, 0, 2);

    Label lHost = new Label("DNS hostname or IP address");
    lHost.setPrefWidth(200);
    lHost.setAlignment(Pos.CENTER);
    pane.add(lHost, 1, 2);

    Label lPort = new Label("Port");
    lPort.setPrefWidth(50);
    lPort.setAlignment(Pos.CENTER);
    pane.add(lPort, 2, 2);

    // Last Row

    Label lTo = new Label("TCP timeout (milliseconds):");
    lTo.setPrefWidth(200);
    lTo.setAlignment(Pos.CENTER_RIGHT);
    pane.add(lTo, 1, 19);

    Label lInt = new Label("Check interval (milliseconds):");
    lInt.setPrefWidth(200);
    lInt.setAlignment(Pos.CENTER_RIGHT);
    pane.add(lInt, 1, 20);

    timeout = new TextField("500");
    timeout.setPrefColumnCount(5);
    pane.add(timeout, 2, 19);
    // The field stays disabled while Apply is checked; the timer enables it again when Apply is
    // cleared, so a value can only be edited while it is not applied.
    timeout.setDisable(true);           // start disabled

    applyTimeout = new CheckBox("Apply");
    pane.add(applyTimeout, 3, 19);
    applyTimeout.setSelected(true);

    interval = new TextField("1000");
    interval.setPrefColumnCount(5);
    pane.add(interval, 2, 20);
    interval.setDisable(true);            // start disabled

    applyInterval = new CheckBox("Apply");
    pane.add(applyInterval, 3, 20);
    applyInterval.setSelected(true);

    // These match the defaults set in the TCPconn constructor, so the first tick pushes nothing to
    // the workers unless the config file or the user gives different values.
    currTimeout = 500;
    currInterval = 1000;

    BufferedReader br = null;
    // If the file cannot be opened, fileOk stays false and every row, plus the timeout and
    // interval fields, keeps its default.
    boolean fileOk = true;
    try {
      br = new BufferedReader(new FileReader(cfgFile));
    }
    catch(Exception e) {
      fileOk = false;
    }

    for (i = 0; i < NL; i++) {

      // status
      status[i] = new TextField("");
      status[i].setEditable(false);
      status[i].setStyle("-fx-background-color: #c0c0ff;");
      status[i].setPrefColumnCount(4);
      status[i].setFocusTraversable(false);
      status[i].setAlignment(Pos.CENTER);
      if (fileOk) {
        try {
          // Each row reads three lines in this order: host, port, then check flag. SAVE writes
          // them in the same order.
          hostIP[i] = new TextField(br.readLine());
        }
        catch (Exception e) {
          hostIP[i] = new TextField("hostname or ip");
        }
      }
      else
      hostIP[i] = new TextField("hostname or ip");
      hostIP[i].setPrefColumnCount(15);

      if (fileOk) {
        try {
          hostPort[i] = new TextField(br.readLine());
        }
        catch (Exception e) {
          hostPort[i] = new TextField("80");
        }
      }
      else
      hostPort[i] = new TextField("80");
      hostPort[i].setPrefColumnCount(5);

      checking[i] = new CheckBox("Check");

      if (fileOk) {
        try {
          // At end of file readLine returns null, so startsWith throws and the catch leaves the
          // row unchecked. Any line not starting with "0", such as "1", selects checking.
          String aux = br.readLine();
          if (aux.startsWith("0")) {
            checking[i].setSelected(false);
          }
          else {
            checking[i].setSelected(true);
          }
        }
        catch (Exception e) {
           checking[i].setSelected(false);
        }
      }
      else
       checking[i].setSelected(false);

      // Every row starts with false, so a row whose box was selected from the file gets its start
      // request on the first tick.
      wasChecking[i] = false;

      // Host rows fill grid rows 3 to 17 (3 + 0 up to 3 + 14), leaving rows 19 to 21 for the
      // footer.
      pane.add(status[i], 0, 3 + i);
      pane.add(hostIP[i], 1, 3 + i);
      pane.add(hostPort[i], 2, 3 + i);
      pane.add(checking[i], 3, 3 + i);

    }

    // The timeout and interval lines follow the last row's three lines.
    if (fileOk) {
      try {
        timeout.setText(br.readLine());
      }
      catch (Exception e) {
        timeout.setText("500");
      }
    }

    if (fileOk) {
      try {
        interval.setText(br.readLine());
      }
      catch (Exception e) {
        timeout.setText("1000");
      }
    }

    UImsg = new TextField("Starting");
    UImsg.setEditable(false);
    UImsg.setStyle("-fx-background-color: #00ff00;");
    pane.add(UImsg, 1, 21);

    Button save = new Button("SAVE");
    pane.add(save, 2, 21);

    Button exit = new Button("EXIT");
    pane.add(exit,3, 21);

    // START
    for(i=0; i<NL; i++) {
      // Each worker starts idle in UNCHECKED status; it only sleeps each cycle until a start
      // request arrives.
      tc[i] = new TCPconn();
      th[i] = new Thread(tc[i]);
      th[i].start();                                 // separate threads for UI and TCP status maintenance
    }

    appExit = false;
    updateUI = new Timer();
    // The first tick runs after 500 ms, then one every 500 ms.
    updateUI.schedule(new TimerTask() {
        @Override
        public void run() {

         // Every half second the timer thread runs this run() method; it hands every change of the controls to the FX application thread

         if (appExit) {
           Platform.runLater(new Runnable() { @Override public void run() {
           UImsg.setStyle("-fx-background-color: #00ff00;");
           UImsg.setText("Terminating threads");
           }});
           // exitApp runs on this timer thread; it cancels the timer and blocks here until every
           // worker thread has been joined.
           exitApp(); // bye,bye
         }

         Platform.runLater(new Runnable() { @Override public void run() {
         // The message is cleared on every tick, so a warning set below stays visible only until
         // the next tick, about 500 ms, unless its cause is still present.
         UImsg.setText("");
         UImsg.setStyle("-fx-background-color: #d0d0f0;");

         int newTimeout, newInterval;
         if (applyTimeout.isSelected()) {
           try {
             newTimeout= Integer.parseInt(timeout.getText());
           }
           catch (NumberFormatException e) {
             // Non-numeric text is treated as 0 so it falls into the invalid branch below.
             newTimeout = 0;
           }
           if (newTimeout <= 0) {
             UImsg.setText("Invalid timeout");
             UImsg.setStyle("-fx-background-color: #ffff00;");
             // Clearing Apply makes the else branch enable the field on the next tick, so the user
             // can correct the value.
             applyTimeout.setSelected(false);
           }
           else {
             timeout.setDisable(true);
             // For example, changing 500 to 800 sets currTimeout to 800 and calls setTimeout once
             // on each worker; later ticks with the same text change nothing.
             if (newTimeout != currTimeout) {
              currTimeout = newTimeout;
              for(int i=0; i<NL; i++) {
                tc[i].setTimeout(currTimeout);
              }
            }
           }
         }
         else {
          timeout.setDisable(false);
         }

         if (applyInterval.isSelected()) {
           try {
             newInterval = Integer.parseInt(interval.getText());
           }
           catch (NumberFormatException e) {
             newInterval = 0;
           }
           if (newInterval <= 0) {
             UImsg.setText("Invalid check interval");
             UImsg.setStyle("-fx-background-color: #ffff00;");
             applyInterval.setSelected(false);
           }
           else {
             interval.setDisable(true);
             if (newInterval != currInterval) {
              currInterval = newInterval;
              for(int i=0; i<NL; i++) {
                tc[i].setInterval(currInterval);
              }
             }
           }
         }
         else {
          interval.setDisable(false);
         }

         // TCP CONNECTIONS
         for(int i=0; i<NL; i++) {

           // can't type IP and port while selected for checking
           if (checking[i].isSelected()) {
             if (wasChecking[i] == false) {
              // The worker takes the host and port text as it stands now, so both fields are
              // disabled while checking to keep the shown values equal to the ones being checked.
              tc[i].startCheckingHostPort(hostIP[i].getText(), hostPort[i].getText());
              hostIP[i].setDisable(true);
              hostPort[i].setDisable(true);
              wasChecking[i] = true;
             }
           }
           else {
             hostIP[i].setDisable(false);
             hostPort[i].setDisable(false);
             // This is called on every tick while the row is unchecked, which keeps the worker's
             // status at UNCHECKED and its status field light blue.
             tc[i].stopChecking();
             wasChecking[i] = false;
           }

           // getStatus resets BAD_PORT and BAD_HOSTNAME to UNCHECKED after returning them, so each
           // such error reaches this switch only once.
           char st = tc[i].getStatus();
           switch (st) {
             case STATUS_CONN_OK :
               status[i].setStyle("-fx-background-color: #09ff09;");            // green
               break;
             case STATUS_CONN_FAIL:
               status[i].setStyle("-fx-background-color: #ff0909;");
               break;
             case STATUS_BAD_PORT :
               // On a bad port the row becomes editable and unchecked so the entry can be fixed;
               // the status field keeps its previous colour.
               UImsg.setText("Bad port number");
               UImsg.setStyle("-fx-background-color: #ffff00;");
               wasChecking[i] = false;
               hostIP[i].setDisable(false);
               hostPort[i].setDisable(false);
               checking[i].setSelected(false);
               break;
             case STATUS_BAD_HOSTNAME :
               UImsg.setText("Bad hostname");
               UImsg.setStyle("-fx-background-color: #ffff00;");
               wasChecking[i] = false;
               hostIP[i].setDisable(false);
               hostPort[i].setDisable(false);
               checking[i].setSelected(false);
               break;
             // The default case covers UNCHECKED and TOCHECK.
             default :
               status[i].setStyle("-fx-background-color: #c0c0ff;");            // light blue
               break;
           }

         } // for
         }});

        } // run
      }, 500, 500);

    Scene scene = new Scene(pane, 450, pane.getMinHeight());

    //window x
    primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>()
    {
      @Override
      public void handle(WindowEvent we)
      {
        // The handler only raises the flag; the next timer tick does the shutdown work.
        appExit = true;
      }
    });

    // EXIT button
    exit.setOnAction(new EventHandler<ActionEvent>()
    {
        @Override
        public void handle(ActionEvent event)
        {
          appExit = true;
        }
      });

    // SAVE button
    save.setOnAction(new EventHandler<ActionEvent>()
    {
        @Override
        public void handle(ActionEvent event)
        {
          PrintWriter writer;
          try {
            // This creates or truncates the file; if it cannot be opened the handler returns and
            // nothing is saved.
            writer = new PrintWriter(cfgFile, "UTF-8");
          }
          catch (Exception e) {
           return;
          }
          for(int t=0; t<NL; t++) {
            writer.println(hostIP[t].getText());
            writer.println(hostPort[t].getText());
            // The flag comes from wasChecking, which is true only for rows whose start request has
            // already been sent.
            if (wasChecking[t]) {
              writer.println("1");                       // was checking it. it will run upon file reload
            }
            else
            writer.println("0");
          }
          // Timeout and interval are saved as the raw field text, even when that text did not pass
          // validation.
          writer.println(timeout.getText());
          writer.println(interval.getText());
          writer.close();
        }
      });

    primaryStage.setTitle("EllaZo.12.2015.someone@mail.example");

    // The icons are loaded as class resources relative to the ellazo package.
    primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("48x48.png")));
    primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("76x76.png")));
    primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("96x96.png")));
    primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("144x144.png")));
    primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("192x192.png")));

    primaryStage.setResizable(false);
    primaryStage.setScene(scene);
    primaryStage.show();

  }

  /**
   * Cancels the timer so no new ticks start, pauses 500 ms, then sets each worker's exit flag and
   * joins every thread. A worker sees the flag only after its current sleep ends, so the joins can
   * wait about one interval plus one connect timeout. Platform.exit is called last.
   */
  void exitApp() {
    updateUI.cancel();
    try {
      Thread.sleep(500);
    }
    catch (InterruptedException ex) {
    }

    for (int i=0; i<NL; i++) {
      tc[i].doExit();
    }
    for(int i=0; i<NL; i++) {
      try {
        th[i].join();
      }
      catch (InterruptedException ex) {
      }
    }
    Platform.exit();
  }


  public static void main(String[] args) {
    // launch creates the Application instance and calls start on the FX application thread.
    launch(args);

  }
}
