/*
 * Maintains one TCP connection to a server given as "address:port" and turns the incoming byte
 * stream into message buffers for the owning TPeer. startConnection creates the socket and starts
 * a TcpConnectionThread, which connects, optionally reads a 2-byte routing response, then loops
 * reading 9-byte headers and length-prefixed bodies. It passes each message to
 * peer.receiveIncomingCommands. The obsolete flag is shared by sendTcp, stopConnection and the
 * receiver thread: any of them can set it, sending is skipped while it is set, and the receive
 * loop ends once it is set. When the thread finishes, it closes the socket and schedules
 * peer.disconnected() through the peer's dispatch queue.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class TConnect {
  private String serverAddress;
  private int serverPort;
  private Socket socketConnection;
  private TcpConnectionThread tcpConnectionThread;
  /**
   * Read timeout in milliseconds set on the socket in startConnection, so a blocking read returns
   * with SocketTimeoutException at least every 200 ms instead of hanging.
   */
  private static final int SOCKET_TIMEOUT = 200;
  /**
   * Header index from which header bytes are copied into the payload: of the 9 header bytes,
   * indices 7 and 8 become the first two payload bytes.
   */
  public static final int TCP_HEADER_BYTES = 7;
  private static final int MSG_HEADER_BYTES = 2; // size of the routing response sent when proxying is used
  private static final int ALL_HEADER_BYTES = 9; // header bytes read before the message body

  private TPeer peer = null;
  /**
   * Set when a send or receive fails, when the remote side closes the stream, or by
   * stopConnection, and cleared only by startConnection.
   */
  boolean obsolete;

  /**
   * On a malformed string the fields stay unset, so a later startConnection fails its address
   * check instead of connecting.
   */
  public TConnect(TPeer npeer, String ipport) {
    String[] addrPort = ipport.split(":");
    this.peer = npeer;
    if (addrPort.length!=2) {
      if (this.peer.debugOut.value()>=DebugLevel.ERROR.value()) {
        this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: "+ipport);
      }
      return;
    }
    this.serverAddress = addrPort[0];
    // A non-numeric port makes Integer.parseInt throw NumberFormatException out of the
    // constructor.
    this.serverPort = Integer.parseInt(addrPort[1]);
  }

  /**
   * Sends data over active TCP connection
   * @param data TCP packet
   * @throws IOException if writing to the socket fails with an error other than a SocketException
   */
  public void sendTcp(byte[] data) throws IOException {
    // Once the connection is marked obsolete, every later send is dropped and only logged, so
    // callers get no exception for it.
    if(obsolete)
    {
      if(this.peer.debugOut.value()>=DebugLevel.INFO.value())
        this.peer.getListener().debugReturn(DebugLevel.INFO, "Sending was skipped because connection is obsolete. " + Thread.currentThread().getStackTrace());
    }
    else {
      try {
        socketConnection.getOutputStream().write(data, 0, data.length);
      }
      catch(SocketException e)
      {
        // Only the first failing send logs, because later calls see obsolete already set.
        if(!obsolete) {

          obsolete = true;
          if(this.peer.debugOut.value()>=DebugLevel.ERROR.value())
            this.peer.enqueueDebugReturn(DebugLevel.ERROR, "TCP send failed. SocketException: "+e.getMessage());
        }
      }
    }
  }

  /**
   * Create new TCP connection to server specified in constructor & start thread that receives data over that connection
   * @return false if connection exists, server address/port not set or the socket could not be set up
   */
  public boolean startConnection() {
    // isRunning is false while the thread is still connecting, so this guard only rejects
    // connections that have already connected.
    if (isRunning()) {
      if (this.peer.debugOut.value()>=DebugLevel.ERROR.value()) {
        this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed: connection still open.");
      }
      return false;
    }

    // Also catches the malformed-address case left by the constructor, where serverAddress stays
    // null.
    if (this.serverAddress == null || this.serverAddress.length() == 0 || this.serverPort <= 0) {
      this.peer.getListener().debugReturn(DebugLevel.ERROR, "Invalid address or port for TCP connection!");
      return false;
    }

    SocketAddress sa = null;
    try {
      sa = new InetSocketAddress(this.serverAddress, this.serverPort);
      this.socketConnection = new Socket();
      // The connect itself runs on the receiver thread with its own 3000 ms limit; this timeout
      // only affects reads.
      this.socketConnection.setSoTimeout(SOCKET_TIMEOUT); // milliseconds
      this.socketConnection.setTcpNoDelay(true);
    } catch (IOException e) {
      this.peer.getListener().debugReturn(DebugLevel.ERROR, e.getMessage());
      this.peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
      this.peer.getListener().onStatusChanged(StatusCode.Disconnect);
      this.stopConnection();
      return false;
    }

    // Must be cleared before the thread starts, otherwise the receive loop would exit at once
    // after a previous stop.
    this.obsolete = false;
    this.tcpConnectionThread = new TcpConnectionThread();
    this.tcpConnectionThread.socketAddress = sa;
    this.tcpConnectionThread.start();

    return true;
  }

  /**
   * Marks the connection obsolete, interrupts & joins thread that listens for incoming messages (blocking call)
   */
  public void stopConnection() {
    System.out.println("stopConnection()");
    // Blocks the caller until the receiver thread returns, which happens after it next checks
    // obsolete between messages.
    if (this.tcpConnectionThread != null) {
      this.obsolete = true;
      this.tcpConnectionThread.interrupt();

      try {
        this.tcpConnectionThread.join();
      } catch (InterruptedException e) {
        this.peer.getListener().debugReturn(DebugLevel.WARNING, "TCP connection thread stopping was interrupted");
      } finally {
        this.tcpConnectionThread = null;
      }
    }
  }

  /**
   * Checks if TCP connection is open & thread for receiving is running
   * @return true if the receiving thread exists and its socket is connected
   */
  public boolean isRunning() {
    // True only after the thread has connected and obtained the input stream, and false again once
    // its loop ends.
    return(tcpConnectionThread != null && this.tcpConnectionThread.socketConnected);
  }

  /**
   *
   * The Thread receives data from the TCP connection and calls TPeer.receiveIncomingCommands to process them.
   */
  private class TcpConnectionThread extends Thread {
    public SocketAddress socketAddress;
    /**
     * Read by isRunning on other threads.
     */
    public boolean socketConnected = false;

    public void run() {
      byte[] ProxyResponseWithoutMarker = null;
      try {
        // Connect failure closes and nulls the shared socket, then reports ExceptionOnConnect and
        // disconnection through the dispatch queue rather than calling the listener on this
        // thread.
        socketConnection.connect(socketAddress, 3000);
      } catch (IOException e) {
        if (socketConnection != null) {
          try {
            socketConnection.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
          socketConnection = null;
        }
        peer.enqueueActionForDispatch(new Runnable() {
          public void run() {
            peer.enqueueDebugReturn(DebugLevel.INFO, "Socket connect timed out. Message: " + e.getMessage());
            peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
            peer.disconnected();
          }
        });
        return;
      }

      InputStream stream;
      try {
        stream = socketConnection.getInputStream();
      } catch (IOException e) {
        peer.getListener().debugReturn(DebugLevel.ERROR, "Failed to get TCP input stream" + e.getMessage());
        return;
      }
      socketConnected = true;
      // With a proxy node, exactly 2 bytes are read first; a timeout just retries, while an IO
      // error or end of stream stops the read early.
      if (peer.getProxyNodeId() > 0) { // if proxying is used - answer begins with a 2 byte routing response
        int bytesRead = 0;
        byte[] inBuff = new byte[MSG_HEADER_BYTES];

        while (bytesRead < inBuff.length) {
          int curRead = 0;
          int remaining = inBuff.length - bytesRead;
          try {
            curRead = stream.read(inBuff, bytesRead, remaining);
          } catch (SocketTimeoutException e) {
            continue;
          } catch (IOException e) {
            if (!obsolete) {
              obsolete = true;
              if (peer.debugOut.value() >= DebugLevel.ERROR.value())
                peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
            }
            break;
          }
          if (curRead < 0) {//Can happen when remote side disconnect us
            break;
          }
          bytesRead += curRead;
        }
        // A first byte of 0xF1 hands the second byte to the peer; anything else is kept so it is
        // not lost as message data.
        if (inBuff[0] == (byte) 0xF1) {
          peer.receiveProxyResponse(inBuff[1]);
        } else {
          if (peer.debugOut.value() >= DebugLevel.ERROR.value())
            peer.enqueueDebugReturn(DebugLevel.ERROR, String.format("Routing response did not start with: {0:x} but with: {1:x}-15", inBuff[1]));
          ProxyResponseWithoutMarker = inBuff;
        }
      }
      // receive all messages from remote side in a receiver loop
      while (!obsolete) {
        try {
          int bytesRead = 0;
          byte[] inBuff = new byte[ALL_HEADER_BYTES]; // prepare buffer
          // Reuses the 2 bytes read as a routing response as the first 2 header bytes, so the
          // header read then needs only 7 more.
          if (ProxyResponseWithoutMarker != null) {
            bytesRead = MSG_HEADER_BYTES;
            inBuff[0] = ProxyResponseWithoutMarker[0];
            inBuff[1] = ProxyResponseWithoutMarker[1];
            ProxyResponseWithoutMarker = null;
          }

          // Fills the 9-byte header; a timeout leaves curRead at 0 and the loop simply reads
          // again.
          while (bytesRead < inBuff.length) {
            int curRead = 0;
            int remaining = inBuff.length - bytesRead;
            try {
              curRead = stream.read(inBuff, bytesRead, remaining);

            } catch (SocketTimeoutException e) {
              if (peer.debugOut.value() >= DebugLevel.ALL.value()) {
                peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout - HEADER length:" + ALL_HEADER_BYTES + " read:" + bytesRead + ". All ok, just keep waiting for it...");
              }
            }
            // End of stream ends the outer loop after this iteration, because obsolete is now set.
            if (curRead < 0) { // can happen when remote side disconnects us
              obsolete = true;
              break;
            }
            bytesRead += curRead;
          } // while()

          // A header cut short by end of stream is discarded here.
          if (bytesRead >= inBuff.length) {
            // byte[] inBuff now has 9 byte
            ByteArrayOutputStream opCollectionStream = new ByteArrayOutputStream(64 * 4);
            // A header starting with 0xF0 is treated as a complete 9-byte command with no body and
            // passed on unchanged.
            if (inBuff[0] == (byte) 0xF0) {
              // proxy command. extract
              if (peer.getTrafficStatsEnabled()) {
                peer.TrafficStatsIncoming.CountControlCommand(inBuff.length);
              }
              peer.receiveIncomingCommands(inBuff);
              continue;
            }

            int length1 = (((int) inBuff[1]) & 0xFF) << 24;
            int length2 = (((int) inBuff[2]) & 0xFF) << 16;
            int length3 = (((int) inBuff[3]) & 0xFF) << 8;
            int length4 = (((int) inBuff[4]) & 0xFF);
            // Bytes 1 to 4 form a big-endian total length that includes the header. Example: 00 00
            // 01 00 gives 256, so 247 body bytes follow.
            int length = length1 | length2 | length3 | length4;
            if (peer.getTrafficStatsEnabled()) {
              // Byte 5 chooses the traffic counter: 0 counts as reliable, any other value as
              // unreliable.
              if (inBuff[5] == (byte) 0) {
                peer.TrafficStatsIncoming.CountReliableOpCommand(length);
              } else {
                peer.TrafficStatsIncoming.CountUnreliableOpCommand(length);
              }
            }
            if (peer.debugOut.value() >= DebugLevel.ALL.value()) {
              peer.enqueueDebugReturn(DebugLevel.ALL, "message length: " + length);
            }

            // Header bytes 7 and 8 start the payload, so the passed buffer is 2 bytes of header
            // followed by the body.
            opCollectionStream.write(inBuff, TCP_HEADER_BYTES, bytesRead - TCP_HEADER_BYTES);

            bytesRead = 0;
            // A total below 9 cannot be a valid frame and jumps to the generic Exception handler,
            // which only logs, so the loop keeps reading.
            length = length - ALL_HEADER_BYTES; // header bytes already received, no need to read them again
            if (length < 0) {
              throw new IOException("Invalid message length: " + (length + ALL_HEADER_BYTES));
            }
            // The body is read in chunks of at most 8192 bytes; for the 247-byte example a single
            // 247-byte buffer is used.
            inBuff = new byte[Math.min(length, 8192)]; // buffer for reading the msg in chunks
            while (bytesRead < length) {
              int curRead = 0;
              // Never asks for more than the body still needs, so bytes of the next message stay
              // in the stream.
              int remaining = Math.min(inBuff.length, length - bytesRead);
              try {
                curRead = stream.read(inBuff, 0, remaining);
              } catch (SocketTimeoutException e) {
                if (peer.debugOut.value() >= DebugLevel.ALL.value()) {
                  peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout - data length:" + length + " read:" + bytesRead + ". All ok, just keep waiting for it...");
                }
              }
              // If the remote side closes mid-body, the partial body is still delivered below, and
              // the next header read sees end of stream.
              if (curRead < 0) { //Can happen when remote side disconnect us
                break;
              }
              opCollectionStream.write(inBuff, 0, curRead);
              bytesRead += curRead;
            } // while()


            // Always at least the 2 copied header bytes, so every complete header results in one
            // receiveIncomingCommands call.
            if (opCollectionStream.size() > 0) {
              peer.receiveIncomingCommands(opCollectionStream.toByteArray());
            }
            if (peer.debugOut.value() >= DebugLevel.ALL.value()) {
              peer.enqueueDebugReturn(DebugLevel.ALL, "TCP < " + opCollectionStream.size());
            }
          } // if()

        } catch (SocketException e) {
          // A socket error marks the connection obsolete, which ends the loop; timeouts and other
          // exceptions keep it running.
          if (!obsolete) {
            obsolete = true;
            if (peer.debugOut.value() >= DebugLevel.ERROR.value())
              peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
          }

        } catch (SocketTimeoutException e) {
          if (!obsolete) {
            if (peer.debugOut.value() >= DebugLevel.ALL.value())
              peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout. All ok, just wait again.");
          }
        } catch (Exception e) {
          if (!obsolete) {
            if (peer.debugOut.value() >= DebugLevel.ERROR.value())
              peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. Exception: " + e.toString());
          }
        }
      } // while()

      // Cleared before closing, so isRunning reports false while the teardown below runs.
      socketConnected = false;
      if (socketConnection != null) {
        try {
          socketConnection.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        socketConnection = null;
      }

      // Disconnection is reported through the dispatch queue, so the peer handles it on its own
      // thread and not on this receiver thread.
      peer.enqueueActionForDispatch(new Runnable() {
        public void run() {
          peer.disconnected();
        }
      });

    }

  }
}
