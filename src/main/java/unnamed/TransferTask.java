/*
 * Sends one file to a peer over a direct Session, acting as that session's listener. start
 * connects to the peer's endpoint and sends a 50-byte init packet. handleMessage then moves
 * through phases on the peer's raw replies: an ack leads to an offer (phase 1), a type-1 reply to
 * the file info (phase 2), and a type-3 ready reply to the block stream, then phase 3. onCommand
 * handles the progress screen's commands: show the speed, cancel, or show a second alert.
 * getProgress, isFinished and isFailed report on sentBlocks, phase and cancelled.
 */
package unnamed;

public final class TransferTask extends Task {
   private FileSession source;
   private int sentBlocks;
   private long elapsedMillis;
   /**
    * Volatile because onCommand(2) sets it while the send loop in handleMessage checks it.
    */
   private volatile boolean cancelled;
   private Session channel;
   /**
    * 0 until the ack arrives, then 1, 2 and 3 as each reply is handled; isFailed also treats -1 as
    * failed.
    */
   private int phase;

   public TransferTask(FileSession source) {
      this.source = source;
      this.sentBlocks = 0;
      this.elapsedMillis = 0L;
      this.cancelled = false;
   }

   public final boolean hasProgress() {
      return true;
   }

   public final void start() {
      this.channel = new Session();
      this.channel.listener = this;
      Endpoint endpoint = this.source.getAccount().getPeerEndpoint();
      this.channel.connect(endpoint.getHost() + ":" + endpoint.getPort());
      // direct connection init packet
      // The init packet is a fixed 50 bytes; the local port and local address come from the
      // session just connected, so this must run after connect.
      byte[] init = new byte[50];
      BinaryWriter.writeByte(init, 0, 255);
      BinaryWriter.writeIntOrdered(init, 1, 8L, false);
      BinaryWriter.writeShort(init, 5, 11008);
      // The source name must parse as a decimal number, or parseLong throws.
      BinaryWriter.writeIntOrdered(init, 7, Long.parseLong(this.source.getName()), false);
      BinaryWriter.writeShort(init, 11, 0);
      BinaryWriter.writeIntOrdered(init, 13, this.channel.getLocalPort(), false);
      BinaryWriter.writeIntOrdered(init, 17, Long.parseLong(super.account.getUin()), false);
      System.arraycopy(this.channel.getLocalAddress(), 0, init, 21, 4);
      BinaryWriter.writeInt(init, 25, -1442971648L);
      BinaryWriter.writeByte(init, 29, 4);
      BinaryWriter.writeIntOrdered(init, 30, this.channel.getLocalPort(), false);
      // The peer's direct port, taken from the same endpoint used to connect.
      BinaryWriter.writeIntOrdered(init, 34, this.source.getAccount().getPeerEndpoint().getDirectPort(), false);
      BinaryWriter.writeInt(init, 38, 1342177280L);
      BinaryWriter.writeInt(init, 42, 50331648L);
      BinaryWriter.writeInt(init, 46, 0L);
      this.channel.send(new RawMessage(init));
   }

   public final boolean handleMessage(Message message) {
      if (!(message instanceof RawMessage)) {
         return false;
      } else {
         byte[] data = ((RawMessage)message).data;
         // Checked before phase, so an ack that arrives again resends the ack and the offer and
         // resets phase to 1.
         if (data.length >= 4 && BinaryWriter.readInt(data, 0) == 16777216L) {
            // peer accepted the init packet: acknowledge it and offer the file
            byte[] ack = new byte[4];
            BinaryWriter.writeInt(ack, 0, 16777216L);
            this.channel.send(new RawMessage(ack));
            // 19 fixed bytes, then the uin and its zero terminator; the length byte at 17 counts
            // that terminator.
            byte[] offer = new byte[19 + super.account.getUin().length() + 1];
            BinaryWriter.writeByte(offer, 0, 0);
            BinaryWriter.writeInt(offer, 1, 0L);
            BinaryWriter.writeIntOrdered(offer, 5, 1L, false);
            BinaryWriter.writeIntOrdered(offer, 9, this.source.fileSize, false);
            // Writes 64, the value of 2048 / 32.
            BinaryWriter.writeIntOrdered(offer, 13, 2048L / 32L, false);
            BinaryWriter.writeByte(offer, 17, super.account.getUin().length() + 1);
            BinaryWriter.writeByte(offer, 18, 0);
            byte[] uinBytes = CyrillicText.encodeDefault(super.account.getUin());
            System.arraycopy(uinBytes, 0, offer, 19, uinBytes.length);
            BinaryWriter.writeByte(offer, 19 + uinBytes.length, 0);
            this.channel.send(new RawMessage(offer));
            this.phase = 1;
            return true;
         } else if (this.phase == 1 && BinaryWriter.readByte(data, 0) == 1) {
            // send the file name and size
            // Sized as 4 header bytes, the encoded name, its zero terminator and 15 trailing bytes.
            byte[] nameBytes = CyrillicText.encodeDefault(this.source.fileName);
            byte[] fileInfo = new byte[16 + nameBytes.length + 1 + 3];
            BinaryWriter.writeByte(fileInfo, 0, 2);
            BinaryWriter.writeByte(fileInfo, 1, 0);
            BinaryWriter.writeByte(fileInfo, 2, nameBytes.length + 1);
            BinaryWriter.writeByte(fileInfo, 3, 0);
            System.arraycopy(nameBytes, 0, fileInfo, 4, nameBytes.length);
            BinaryWriter.writeByte(fileInfo, 4 + nameBytes.length, 0);
            BinaryWriter.writeShort(fileInfo, 4 + nameBytes.length + 1, 256);
            BinaryWriter.writeByte(fileInfo, 4 + nameBytes.length + 3, 0);
            BinaryWriter.writeIntOrdered(fileInfo, 4 + nameBytes.length + 4, this.source.fileSize, false);
            BinaryWriter.writeInt(fileInfo, 4 + nameBytes.length + 8, 0L);
            BinaryWriter.writeIntOrdered(fileInfo, 4 + nameBytes.length + 12, 100L, false);
            this.channel.send(new RawMessage(fileInfo));
            this.phase = 2;
            return true;
         } else if (this.phase == 2 && BinaryWriter.readByte(data, 0) == 3 && BinaryWriter.readByte(data, 13) == 1) {
            // peer is ready: send the file in 2048-byte blocks
            long startedAt = System.currentTimeMillis();

            // Blocks run from sentBlocks up to fileSize / 2048 inclusive, so a 5000-byte file
            // sends blocks 0, 1 and 2. The loop runs on the thread that delivered this message.
            while(this.sentBlocks <= this.source.fileSize / 2048 && !this.cancelled) {
               this.channel.send(new RawMessage(this.source.readBlock(this.sentBlocks)));
               ++this.sentBlocks;
            }

            // Only the block loop is timed; the 5-second pause after it is not counted in the
            // speed.
            this.elapsedMillis = System.currentTimeMillis() - startedAt;

            try {
               Thread.sleep(5000L);
            } catch (Exception e) {
            }

            this.source.getAccount().finishTransfer();
            // A cancel has closed and cleared the channel already.
            Session channel = this.channel;
            if (channel != null) {
               channel.disconnect();
            }
            Thread.yield();
            this.channel = null;
            if (!this.cancelled) {
               // A cancelled transfer never reaches phase 3, so isFinished stays false and
               // isFailed is true.
               this.phase = 3;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public final int getProgress() {
      try {
         // fileSize >>> 11 is fileSize / 2048, so a 5000-byte file gives 2 and one sent block
         // shows 50. Under 2048 bytes the divisor is 0, and the caught ArithmeticException gives
         // 0.
         return this.sentBlocks * 100 / (this.source.fileSize >>> 11);
      } catch (Exception e) {
         return 0;
      }
   }

   public final boolean isFinished() {
      return this.phase == 3;
   }

   public final boolean isFailed() {
      return this.phase == -1 || this.cancelled;
   }

   public final void onCommand(int command) {
      switch(command) {
      case 1:
         Client.dismissProgress();
         String text = Lang.translate("r") + " " + Lang.translate("s") + " " + Lang.translate("u") + ".\n" + Lang.translate("p") + ": ";
         String speed;
         if (this.elapsedMillis == 0L) {
            speed = "0.0";
         } else {
            // rate is ten times the bytes per millisecond, so the speed keeps one decimal digit.
            // 50000 bytes in 2000 ms gives rate 250 and "25.0".
            long rate = this.source.fileSize * 10L / this.elapsedMillis;
            speed = String.valueOf(rate / 10L) + "." + String.valueOf(rate % 10L);
         }

         (new Alert("r", text + speed + " " + Lang.translate("o"))).show();
         return;
      case 2:
         // The flag is set before disconnecting so the send loop stops. The disconnect throws if
         // the channel is already null, and that is ignored.
         this.cancelled = true;

         try {
            this.channel.disconnect();
            this.channel = null;
         } catch (Exception e) {
         }

         Client.dismissProgress();
         return;
      case 3:
         Client.dismissProgress();
         (new Alert("r", Lang.translate("r") + " " + Lang.translate("s") + " " + Lang.translate("t") + " " + Lang.translate("u") + "!")).show();
         return;
      default:
      }
   }
}
