/*
 * Runs network refreshes on a background thread that sleeps on its own monitor until submitRequest
 * stores a request type and notifies it. Each wake-up sends one HTTP request whose headers carry
 * the type times 155 and three SyncState values. It then reads a five-byte reply header and the
 * body, and passes the body to the midlet. Progress text and images go to the shared
 * ProgressCanvas, and failures become midlet alerts. cancel closes the streams from another thread
 * and clears reportErrors, so the forced close raises no error alert.
 */
package unnamed;

import co.com.peldato.f1movilme.F1MovilME;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class SyncThread extends Thread {

  private F1MovilME midlet;
  private ProgressCanvas canvas;
  private HttpConnection connection;
  private InputStream input;
  private boolean running;
  /**
   * Cleared by cancel; set back to true after any IOException and whenever a reply check fails.
   */
  private boolean reportErrors;
  private byte requestType;
  private Image sendingImage;
  private Image receivingImage;

  public SyncThread(F1MovilME midlet, ProgressCanvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
    running = true;
    reportErrors = true;

    sendingImage = Utils.loadImage("/res/enviando.png");
    receivingImage = Utils.loadImage("/res/recibiendo.png");
  }

  /**
   * run and submitRequest share this thread's monitor. A notify sent while the thread is not
   * waiting is lost, so the thread must be started and reach wait before a request is submitted.
   */
  public synchronized final void run() {
    while (running) {
      try {
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (running) {
        // Runs while the monitor is held, so a concurrent submitRequest blocks until the current
        // sync finishes.
        performSync();
      }
    }
  }

  public synchronized final void submitRequest(byte requestType) {
    this.requestType = requestType;
    notify();
  }

  public final void cancel() {
    reportErrors = false;
    // Not synchronized, so it can close the streams while run holds the monitor and is blocked
    // reading.
    closeConnection();
  }

  private void closeConnection() {
    try {
      if (input != null) {
        input.close();
      }
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Status 0 passes. Status 3, and status 1 or 2, are stored through ConfigStore and abort the
   * sync with different localized messages. Any other value passes silently, and a store failure
   * is printed and also lets the sync continue.
   */
  private static void checkLicense(byte status) throws Exception {
    try {
      if (status == 0) {
        return;
      }
      ConfigStore config = ConfigStore.getInstance();
      if (status == 3) {
        config.setStatus(status);
        throw new Exception(Messages.getMessage("licenciaUsada"));
      }
      if (status == 2 || status == 1) {
        config.setStatus(status);
        throw new Exception(Messages.getMessage("licenciaPirata"));
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  // Header: start marker (-2), body length (bytes 1-2), checksum, license status.
  private byte[] readHeader() throws IOException, Exception {
    try {
      // Pauses before the single read call below so the reply has time to arrive.
      Thread.sleep(200);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    byte[] header = new byte[5];
    int amount = input.read(header);
    if (amount != 5) {
      reportErrors = true;
      throw new IOException(Messages.getMessage("errorComunicacion"));
    }
    if (header[0] != -2) {
      reportErrors = true;
      throw new IOException("errorComunicacion");
    }
    // Byte 3 must be the XOR of bytes 0 to 2; for a header of -2, 0, 20 it must be -22.
    byte sum = (byte) (header[0] ^ header[1] ^ header[2]);
    if (sum != header[3]) {
      reportErrors = true;
      throw new IOException(Messages.getMessage("errorComunicacion"));
    }
    checkLicense(header[4]);

    return header;
  }

  private byte[] readBody(byte[] header) throws IOException {
    // The length field counts the five header bytes as well, so a value of 20 leaves a 15-byte
    // body.
    short bodyLength = Utils.readShort(header, (short) 1);
    bodyLength -= 5;

    byte[] body = new byte[bodyLength];
    byte[] tempBuffer = new byte[bodyLength];

    byte reads = 0;
    short index = 0;
    int totalBytes = 0;
    do {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // A read can return fewer bytes than requested. Each chunk is appended at index, with up to
      // 30 reads, each after a 200 ms pause.
      totalBytes = input.read(tempBuffer);
      if (totalBytes == -1) {
        reportErrors = true;
        throw new IOException(Messages.getMessage("errorActualizando"));
      }
      System.arraycopy(tempBuffer, 0, body, index, totalBytes);
      index += totalBytes;
    } while (++reads < 30 && index < bodyLength);

    // It is an error only if the body is still short after all 30 reads; a body completed on the
    // 30th read passes.
    if (reads == 30 && index < bodyLength) {
      reportErrors = true;
      throw new IOException(Messages.getMessage("errorActualizando"));
    }

    return body;
  }

  private void performSync() {
    try {
      canvas.setStatus(Messages.getMessage("enviando"), sendingImage);
      connection = (HttpConnection) Connector.open("http://sync.example/servlet/sync?app=1&accion=1");

      // The request type scaled by 155, the results record size, is sent as ps; for example, type
      // 3 sends 465.
      String psValue = "" + (requestType * 155);
      String hcdValue = "" + SyncState.hardwareCode;
      String ldValue = "" + SyncState.timeB;
      String hecValue = "" + SyncState.timeC;
      connection.setRequestProperty("ps", psValue);
      connection.setRequestProperty("hcd", hcdValue);
      connection.setRequestProperty("ld", ldValue);
      connection.setRequestProperty("hec", hecValue);
      input = connection.openInputStream();

      canvas.setStatus(Messages.getMessage("recibiendo"), receivingImage);
      byte[] header = readHeader();

      midlet.setRespuestaServlet(readBody(header));
    } catch (InterruptedIOException e) {
      // Caught before IOException, its parent type, so an interrupt or timeout always shows the
      // informational alert and leaves reportErrors unchanged.
      midlet.alertaPorExcepcion("InterruptedIOException", Messages.getMessage("comunicacionInterrumpida"), AlertType.INFO);
    } catch (IOException e) {
      if (reportErrors) {
        midlet.alertaPorExcepcion("IOException", Messages.getMessage("errorComunicacion"), AlertType.ERROR);
      }
      // Reset so that the next sync reports errors again after a cancel.
      reportErrors = true;
    } catch (SecurityException e) {
      midlet.alertaPorExcepcion("Security Exception", Messages.getMessage("errorSeguridad"), AlertType.WARNING);
    } catch (Exception e) {

      // Also catches the license rejections from checkLicense, whose messages are shown as they
      // are.
      midlet.alertaPorExcepcion(":-(", e.getMessage(), AlertType.WARNING);
    } finally {
      // Closes the stream and the connection on every outcome.
      closeConnection();
    }
  }
}
