/*
 * Opens a connection to a host:port target through a SOCKS proxy whose host, port, user and
 * password come from Config. Config 76 selects the handshake: SOCKS4, SOCKS5 with optional
 * username/password, or SOCKS5 falling back to SOCKS4. Once a handshake returns, connect starts a
 * reader thread on run, which reads '*'-marked packets with a 6-byte header and passes them to
 * handlePacket. send encodes messages and writes them under the output stream's lock. The socket
 * and stream fields are shared between connect, send and the reader thread, and closeStreams
 * clears them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocksConnection extends BaseConnection {
   // SOCKS4 connect template; port and address are filled in before sending
   private final byte[] connectRequest = new byte[]{4, 1, 20, 70, 64, 12, -95, -71, 0};
   // SOCKS5 greeting offering no authentication and username/password
   private final byte[] multiMethodOffer = new byte[]{5, 2, 0, 2};
   // SOCKS5 connect header for a domain name address
   private final byte[] connectHeader = new byte[]{5, 1, 0, 3};
   private SocketConnection socket;
   private InputStream input;
   private OutputStream output;
   /**
    * Next sequence given to a LoginPacket; connect resets it to 2.
    */
   private int sequence;
   /**
    * Set by a handshake once the proxy accepts; in mode 2 a false value triggers the SOCKS4 retry.
    */
   private boolean authenticated;

   public final int getInterval() {
      // Result is never below 1, even when the configured value parses to 0 or less.
      return Math.max(BinaryWriter.parseInt(Config.getString(10), 1), 1);
   }

   private synchronized String resolveAddress(String host, String port) {
      if (BinaryWriter.isIpAddress(host)) {
         return host;
      } else {
         try {
            SocketConnection probe = (SocketConnection)Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE);

            String address;
            try {
               address = probe.getAddress();
            } finally {
               try {
                  probe.close();
               } catch (Exception e) {
               }

            }

            return address;
         } catch (Exception e) {
            return "0.0.0.0";
         }
      }
   }

   public final void connect(String target) {
      try {
         int mode = Config.getInt(76);
         // Cleared first so mode 2 can tell whether the SOCKS5 attempt got through.
         this.authenticated = false;
         String host = "";
         String port = "";
         // Host and port are split at the first ':' in every mode. With no colon, host is empty
         // and port becomes the whole string.
         {
            int colon = 0;

            for(int i = 0; i < target.length(); ++i) {
               if (target.charAt(i) == ':') {
                  colon = i;
                  break;
               }
            }

            host = target.substring(0, colon);
            port = target.substring(colon + 1);
         }

         switch(mode) {
         case 0:
            this.connectPlain(host, port);
            break;
         case 1:
            this.connectWithAuth(host, port);
            break;
         // Mode 2 tries SOCKS5 and, on an exception or no acceptance, closes that socket, waits 2
         // seconds and retries with SOCKS4.
         case 2:
            try {
               this.connectWithAuth(host, port);
            } catch (Exception e) {
               this.authenticated = false;
            }

            if (!this.authenticated) {
               // Drops the half-open SOCKS5 socket before connectPlain replaces the fields.
               this.closeStreams();

               try {
                  Thread.sleep(2000L);
               } catch (InterruptedException e) {
               }

               this.connectPlain(host, port);
            }
         }

         super.closed = false;
         // The inherited pending vector is emptied under its own lock before the reader thread
         // starts.
         synchronized(this.pending) {
            this.pending.removeAllElements();
         }

         (this.readerThread = new Thread(this)).start();
         this.lastActivity = this.currentTime();
         // LoginPacket sequences are numbered from 2 on every new connection.
         this.sequence = 2;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private void connectPlain(String host, String port) {
      try {
         String proxyHost = Config.getString(8);
         String proxyPort = Config.getString(9);
         int waited = 0;

         try {
            this.socket = (SocketConnection)Connector.open("socket://" + proxyHost + ":" + proxyPort, Connector.READ_WRITE);
            this.input = this.socket.openInputStream();
            this.output = this.socket.openOutputStream();
            String address = this.resolveAddress(host, port);
            byte[] request = new byte[9];
            System.arraycopy(this.connectRequest, 0, request, 0, 9);
            // A non-numeric port throws NumberFormatException, a kind of IllegalArgumentException,
            // so it ends up as ProtocolException(122, 0).
            BinaryWriter.writeShort(request, 2, Integer.parseInt(port));
            System.arraycopy(BinaryWriter.toIpBytes(address), 0, request, 4, 4);
            this.output.write(request);
            this.output.flush();

            // Polls every 100 ms, at most 50 times, so the proxy has about 5 seconds to answer.
            while(this.input.available() == 0 && waited < 50) {
               try {
                  ++waited;
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }

            // A SOCKS4 reply is exactly 8 bytes. Bytes after it (the server's first packet) are
            // left for the reader thread.
            if (this.input.available() < 8) {
               throw new ProtocolException(118, 2);
            }

            byte[] reply = new byte[8];
            this.input.read(reply);
            int version = BinaryWriter.readByte(reply, 0);
            int status = BinaryWriter.readByte(reply, 1);
            // 90 means the request was granted
            if (version == 0 && status == 90) {
               this.authenticated = true;
               return;
            }

            this.authenticated = false;
            throw new ProtocolException(118, 2);
         } catch (ConnectionNotFoundException e) {
            throw new ProtocolException(121, 0);
         } catch (IllegalArgumentException e) {
            throw new ProtocolException(122, 0);
         } catch (IOException e) {
            // If the connection was already closed, the error is dropped and the method returns
            // without a finished handshake.
            if (!super.closed) {
               throw new ProtocolException(120, 0);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private void connectWithAuth(String host, String port) {
      try {
         String proxyHost = Config.getString(8);
         String proxyPort = Config.getString(9);
         String user = Config.getString(11);
         String password = Config.getString(12);
         // One counter serves all three waits below, so the whole SOCKS5 handshake shares one
         // budget of about 5 seconds.
         int waited = 0;

         try {
            this.socket = (SocketConnection)Connector.open("socket://" + proxyHost + ":" + proxyPort, Connector.READ_WRITE);
            this.input = this.socket.openInputStream();
            this.output = this.socket.openOutputStream();
            this.output.write(this.multiMethodOffer);
            this.output.flush();

            while(this.input.available() == 0 && waited < 50) {
               try {
                  ++waited;
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }

            if (this.input.available() == 0) {
               throw new ProtocolException(118, 2);
            } else {
               // Reads whatever has arrived; only bytes 0 and 1 of the method reply are used.
               byte[] reply = new byte[this.input.available()];
               this.input.read(reply);
               int version = BinaryWriter.readByte(reply, 0);
               int method = BinaryWriter.readByte(reply, 1);
               if (version == 5 && method == 2) {
                  // username/password sub-negotiation
                  // The login request is version 1, a user length byte, the user, a password
                  // length byte and the password. It assumes both strings encode to one byte per
                  // character and are under 256 bytes.
                  byte[] login = new byte[3 + user.length() + password.length()];
                  BinaryWriter.writeByte(login, 0, 1);
                  BinaryWriter.writeByte(login, 1, user.length());
                  // The password length byte sits right after the user bytes, at index 2 + user
                  // length.
                  BinaryWriter.writeByte(login, 1 + user.length() + 1, password.length());
                  byte[] userBytes = CyrillicText.encodeDefault(user);
                  byte[] passwordBytes = CyrillicText.encodeDefault(password);
                  System.arraycopy(userBytes, 0, login, 2, userBytes.length);
                  System.arraycopy(passwordBytes, 0, login, 2 + userBytes.length + 1, passwordBytes.length);
                  this.output.write(login);
                  this.output.flush();

                  while(this.input.available() == 0 && waited < 50) {
                     try {
                        ++waited;
                        Thread.sleep(100L);
                     } catch (InterruptedException e) {
                     }
                  }

                  if (this.input.available() == 0) {
                     throw new ProtocolException(118, 2);
                  }

                  byte[] loginReply = new byte[this.input.available()];
                  this.input.read(loginReply);
                  // A nonzero status byte at index 1 means the proxy rejected the user or
                  // password.
                  if (BinaryWriter.readByte(loginReply, 1) != 0) {
                     throw new ProtocolException(118, 3);
                  }

                  this.authenticated = true;
               } else {
                  // Apart from method 2, only version 5 with method 0 (no authentication) is
                  // accepted.
                  if (version != 5 || method != 0) {
                     throw new ProtocolException(118, 2);
                  }

                  this.authenticated = true;
               }

               if (this.authenticated) {
                  // Sized as the 4-byte header, the host length byte, the host bytes and a 2-byte
                  // port.
                  byte[] request = new byte[7 + host.length()];
                  System.arraycopy(this.connectHeader, 0, request, 0, 4);
                  BinaryWriter.writeByte(request, 4, host.length());
                  byte[] hostBytes = CyrillicText.encodeDefault(host);
                  System.arraycopy(hostBytes, 0, request, 5, hostBytes.length);
                  BinaryWriter.writeShort(request, 5 + hostBytes.length, Integer.parseInt(port));
                  this.output.write(request);
                  this.output.flush();
               }

               while(this.input.available() == 0 && waited < 50) {
                  try {
                     ++waited;
                     Thread.sleep(100L);
                  } catch (InterruptedException e) {
                  }
               }

               if (this.input.available() == 0) {
                  throw new ProtocolException(118, 2);
               } else {
                  // If the first reply byte is not 5, the rest of the reply is left unread and the
                  // method returns.
                  if (this.input.read() == 5) {
                     if (this.input.read() != 0) {
                        throw new ProtocolException(118, 1);
                     }

                     // Skips the reserved byte before the address type.
                     this.input.read();
                     // skip the bound address, whose length depends on its type
                     byte[] boundAddress;
                     switch(this.input.read()) {
                     case 1:
                        boundAddress = new byte[4];
                        this.input.read(boundAddress);
                        break;
                     case 3:
                        // A domain-name bound address is a length byte and that many bytes.
                        boundAddress = new byte[this.input.read()];
                        this.input.read(boundAddress);
                        break;
                     default:
                        boundAddress = new byte[4];
                        this.input.read(boundAddress);
                     }

                     // Skips the two bound-port bytes, leaving the stream at the start of the
                     // server's data.
                     this.input.read();
                     this.input.read();
                     this.authenticated = true;
                  }

               }
            }
         } catch (ConnectionNotFoundException e) {
            throw new ProtocolException(121, 0);
         } catch (IllegalArgumentException e) {
            throw new ProtocolException(122, 0);
         } catch (IOException e) {
            throw new ProtocolException(120, 0);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Each close is tried on its own, so a failure in one still lets the others run. The nulled
    * fields make a later send fail with ProtocolException(123, 0) and make run stop on a
    * NullPointerException.
    */
   protected final void closeStreams() {
      try {
         this.input.close();
      } catch (Exception e) {
      }

      this.input = null;

      try {
         this.output.close();
      } catch (Exception e) {
      }

      this.output = null;

      try {
         this.socket.close();
      } catch (Exception e) {
      }

      this.socket = null;
      this.readerThread = null;
   }

   public final void send(Message message) {
      try {
         // Taken once, since closeStreams may clear the field on another thread.
         OutputStream output = this.output;
         if (output == null) {
            throw new ProtocolException(123, 0);
         } else {
            try {
               synchronized(output) {
                  this.markActivity();
                  // The sequence is assigned inside the lock, so LoginPacket numbers follow the
                  // order the packets reach the stream.
                  if (message instanceof LoginPacket) {
                     ((LoginPacket)message).setSequence(this.sequence++);
                  }

                  byte[] bytes = message.encode();
                  output.write(bytes);
                  output.flush();
                  TrafficCounter.addSent(bytes.length + 51);
               }
            } catch (IOException e) {
               // A write failure tears the connection down before reporting ProtocolException(120,
               // 3).
               this.disconnect();
               throw new ProtocolException(120, 3);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final int getLocalPort() {
      try {
         return this.socket.getLocalPort();
      } catch (IOException e) {
         // Returns 0 when the socket cannot report its port.
         return 0;
      }
   }

   public final byte[] getLocalAddress() {
      try {
         return BinaryWriter.toIpBytes(this.socket.getLocalAddress());
      } catch (IOException e) {
         // Returns four zero bytes when the address cannot be read.
         return new byte[4];
      }
   }

   public final void run() {
      byte[] header = new byte[6];

      try {
         while(!super.closed) {
            // When Config 166 is set, the thread polls every 250 ms instead of blocking in the
            // read until data arrives.
            if (Config.getBoolean(166)) {
               while(this.input != null && this.input.available() == 0) {
                  Thread.sleep(250L);
               }
            }

            // A false result from readFully ends the loop quietly, and disconnect follows.
            if (!BaseConnection.readFully(this.input, header)) {
               break;
            }

            // every packet starts with the '*' marker
            if (BinaryWriter.readByte(header, 0) != 42) {
               throw new ProtocolException(124, 0);
            }

            // The body length comes from header bytes 4 to 5.
            byte[] body = new byte[BinaryWriter.readChar(header, 4)];
            if (!BaseConnection.readFully(this.input, body)) {
               break;
            }

            TrafficCounter.addReceived(header.length + body.length + 57);
            this.handlePacket(header, body);
         }
      } catch (NullPointerException e) {
         this.handleError(new ProtocolException(120, 3));
      } catch (InterruptedException e) {
      } catch (ProtocolException e) {
         this.handleError(e);
      } catch (IOException e) {
         this.handleError(new ProtocolException(120, 1));
      }

      // Reached on every exit from the loop, whether normal, on an error or on an interrupt.
      this.disconnect();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
