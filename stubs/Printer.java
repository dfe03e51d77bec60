// Stand-in for the LAN ESC/POS receipt printer, not a real one: a plain TCP listener on this
// machine's loopback that answers the real-time status queries (DLE EOT n) as a ready printer with
// paper, and appends every byte it receives to a file, so that what was printed can be read back.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Printer {
  final ServerSocket listener;
  final Path paper;

  public Printer(int port, Path paper) throws IOException {
    this.paper = paper;
    listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this::listen, "printer stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  public int port() { return listener.getLocalPort(); }

  public void stop() throws IOException { listener.close(); }

  void listen() {
    while (!listener.isClosed()) {
      try (Socket client = listener.accept(); InputStream in = client.getInputStream();
          OutputStream file = Files.newOutputStream(paper, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        int before = -1, last = -1, next;
        while ((next = in.read()) >= 0) {
          file.write(next);
          // Status byte: fixed bits only, so online, cover shut and paper present.
          if (before == 16 && last == 4) client.getOutputStream().write(18);
          before = last;
          last = next;
        }
      } catch (IOException closed) {
        // The terminal hung up, or the stand-in stopped.
      }
    }
  }
}
