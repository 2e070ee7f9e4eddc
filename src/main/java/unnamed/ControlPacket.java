/*
 * Builds and reads one kind of SNAC message inside a 6-byte header that starts with the '*'
 * marker. A 10-byte SNAC header follows, then an optional length-prefixed block when flag 0x8000
 * is set. parse takes the fields out of a received array at a given offset and hands them to the
 * private constructor. encode lays them out again, writing uin, command and index little-endian
 * after a type-1 TLV. Both methods rely on the same offsets, which shift by 2 plus the block
 * length when the block is present.
 */
package unnamed;

/**
 * A family-21 subtype-3 SNAC. Its data starts with a TLV of type 1 holding a little-endian length,
 * the uin as a 4-byte value, the meta command, index and then the payload.
 */
public final class ControlPacket extends Packet {
   /**
    * Written little-endian after the command, and also as index - 1 into the first two bytes of
    * the SNAC request id field.
    */
   private int index;
   private String uin;
   private int command;

   /**
    * Family 21 and subtype 3 are fixed here; every other field comes from parse.
    */
   private ControlPacket(int sequence, long requestId, int snacFlags, int index, String uin, int command, byte[] extraData, byte[] payload) {
      super(sequence, 21, 3, snacFlags, requestId, extraData, payload);
      this.index = index;
      this.uin = uin;
      this.command = command;
   }

   public final int getCommand() {
      return this.command;
   }

   public final byte[] encode() {
      // The total is the 6-byte header, the 24 fixed bytes counted in its length field and the
      // payload, plus 2 and the block length when there is a block. A 10-byte payload with no
      // block gives 40 bytes.
      byte[] packet = new byte[30 + super.payload.length + (super.extraData.length > 0 ? 2 + super.extraData.length : 0)];
      BinaryWriter.writeByte(packet, 0, 42);
      BinaryWriter.writeByte(packet, 1, 2);
      // The sequence is taken fresh from Message.nextSequence, not from the value parse read.
      BinaryWriter.writeShort(packet, 2, Message.nextSequence());
      BinaryWriter.writeShort(packet, 4, 24 + super.payload.length + (super.extraData.length > 0 ? 2 + super.extraData.length : 0));
      BinaryWriter.writeShort(packet, 6, super.family);
      BinaryWriter.writeShort(packet, 8, super.subtype);
      BinaryWriter.writeShort(packet, 10, super.extraData.length > 0 ? 32768 : 0);
      BinaryWriter.writeInt(packet, 12, super.requestId);
      // This overlays the first two bytes of the request id written just above, so only its low
      // two bytes survive at 14 to 15.
      BinaryWriter.writeShort(packet, 12, this.index - 1);
      if (super.extraData.length > 0) {
         BinaryWriter.writeShort(packet, 16, super.extraData.length);
         System.arraycopy(super.extraData, 0, packet, 18, super.extraData.length);
         BinaryWriter.writeShort(packet, 18 + super.extraData.length, 1);
         // The TLV length counts the inner length word plus uin, command and index (10 bytes) and
         // the payload; the inner length on the next line leaves out its own 2 bytes.
         BinaryWriter.writeShort(packet, 20 + super.extraData.length, 10 + super.payload.length);
         BinaryWriter.writeShortOrdered(packet, 22 + super.extraData.length, 8 + super.payload.length, false);
         // The uin must be a decimal number that fits in 4 bytes, or parseLong throws.
         BinaryWriter.writeIntOrdered(packet, 24 + super.extraData.length, Long.parseLong(this.uin), false);
         BinaryWriter.writeShortOrdered(packet, 28 + super.extraData.length, this.command, false);
         BinaryWriter.writeShortOrdered(packet, 30 + super.extraData.length, this.index, false);
         System.arraycopy(super.payload, 0, packet, 32 + super.extraData.length, super.payload.length);
      } else {
         BinaryWriter.writeShort(packet, 16, 1);
         BinaryWriter.writeShort(packet, 18, 10 + super.payload.length);
         BinaryWriter.writeShortOrdered(packet, 20, 8 + super.payload.length, false);
         BinaryWriter.writeIntOrdered(packet, 22, Long.parseLong(this.uin), false);
         BinaryWriter.writeShortOrdered(packet, 26, this.command, false);
         BinaryWriter.writeShortOrdered(packet, 28, this.index, false);
         System.arraycopy(super.payload, 0, packet, 30, super.payload.length);
      }

      return packet;
   }

   public static Message parse(byte[] data, int offset, int length) {
      try {
         int sequence = BinaryWriter.readChar(data, offset + 2);
         int size;
         // The size field counts the bytes after the 6-byte header and must cover at least the
         // 10-byte SNAC header and the 14 fixed data bytes.
         if ((size = BinaryWriter.readChar(data, offset + 4)) < 24) {
            throw new ProtocolException(137, 0);
         } else {
            int snacFlags = BinaryWriter.readChar(data, offset + 10);
            long requestId = BinaryWriter.readInt(data, offset + 12);
            byte[] extraData;
            String uin;
            int command;
            int index;
            byte[] payload;
            // with flag 0x8000 a length-prefixed block precedes the data
            if ((snacFlags & 32768) != 0) {
               if (size < 26) {
                  throw new ProtocolException(137, 1);
               }

               int extraLength;
               // The extra block, its 2-byte length and the 24 fixed bytes must all fit in the
               // size: with extraLength 10, size must be at least 36.
               if (size < (extraLength = BinaryWriter.readChar(data, offset + 16)) + 26) {
                  throw new ProtocolException(137, 2);
               }

               extraData = new byte[extraLength];
               System.arraycopy(data, offset + 6 + 10 + 2, extraData, 0, extraLength);
               uin = String.valueOf(BinaryWriter.readDWord(data, offset + 6 + 10 + 6 + 2 + extraLength, false));
               command = BinaryWriter.readWord(data, offset + 6 + 10 + 10 + 2 + extraLength, false);
               index = BinaryWriter.readWord(data, offset + 6 + 10 + 12 + 2 + extraLength, false);
               payload = new byte[size - 10 - 14 - 2 - extraLength];
               System.arraycopy(data, offset + 6 + 10 + 14 + 2 + extraLength, payload, 0, size - 10 - 14 - 2 - extraLength);
            } else {
               // Without a block, the TLV type and both lengths at 16 to 21 are skipped, not
               // checked. The uin starts at 22 and the payload at 30, so size 34 gives a 10-byte
               // payload.
               uin = String.valueOf(BinaryWriter.readDWord(data, offset + 6 + 10 + 6, false));
               command = BinaryWriter.readWord(data, offset + 6 + 10 + 10, false);
               index = BinaryWriter.readWord(data, offset + 6 + 10 + 12, false);
               extraData = new byte[0];
               payload = new byte[size - 10 - 14];
               System.arraycopy(data, offset + 6 + 10 + 14, payload, 0, size - 10 - 14);
            }

            return new ControlPacket(sequence, requestId, snacFlags, index, uin, command, extraData, payload);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to an inferred type lets callers pass on any Throwable, checked or not, without
    * declaring it; the return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
