/*
 * Builds and sends one outgoing message or file request to a contact as a family-4 packet, then
 * follows the replies until the send is settled. start() picks mode 1 or 2 from the kind of item,
 * the contact's capabilities and config values, lays out the matching packet byte by byte, sends
 * it under a saved request id and sets a first status. buildPacket, buildExtendedInfo and
 * encodeMessage supply the inner blocks, and each length computed before an array is allocated
 * must equal the bytes later written into it. handleMessage matches error replies by request id
 * and acknowledgements by timestamp and recipient name, while isFinished and isFailed read state,
 * mode, lastTime and the connection to decide when the task ends. start must run first, because
 * state stays -1 until it does.
 */
package unnamed;

public final class PacketSender extends Task {

    /**
     * Fixed capability text used in mode 2 when legacyMode is set; encodeMessage recognises it by
     * reference, not by its content.
     */
    private static final byte[] GUID_BYTES = "{0946134E-4C7F-11D1-8222-444553540000}"
            .getBytes();
    /**
     * Shared zero-length marker for mode 2 without legacyMode; like GUID_BYTES, encodeMessage
     * compares it by reference.
     */
    private static final byte[] EMPTY = new byte[0];
    /**
     * Starts as its own empty array, distinct from EMPTY, and only mode 2 replaces it. So in mode
     * 1 encodeMessage passes both identity tests by and picks its encoding from legacyMode, and
     * buildPacket adds zero capability bytes.
     */
    private byte[] capabilityText = new byte[0];
    /**
     * The constructor sets exactly one of item and fileEntry for a ContactMessage or a
     * FileSession; for any other Contact both stay null and start throws.
     */
    private ContactMessage item = null;
    /**
     * Either 1 or 2; start overwrites it through a chain of rules, and handleMessage, isFinished
     * and isFailed read it afterwards.
     */
    private int mode = 1;
    private int requestId = 0;
    private Account contact;
    private boolean legacyMode;
    private FileSession fileEntry = null;
    /**
     * Decremented once before the packet is built and once after it is sent, so the first start
     * writes 65534 into the inner block and a second start would write 65532.
     */
    private int sequence = 65535;
    private String name;
    /**
     * Set when start begins and refreshed by a mode 2 reply of subtype 12; isFinished gives up
     * once timeout milliseconds have passed since it.
     */
    private long lastTime;
    private boolean released = false;
    /**
     * Stays -1 until start gives a plain type 0 or 1 message a status; after that 1 means sent, 2
     * or 4 acknowledged and 3 failed. Only start and handleMessage assign it, and start does so
     * only when item is non-null, so any value other than -1 implies item is non-null.
     */
    private int state = -1;
    /**
     * Config value 122 times 1000, compared against millisecond clock readings; for example 30
     * gives 30000.
     */
    private int timeout = Config.getInt(122) * 1000;

    public PacketSender(Contact item)
    {
        if (item instanceof ContactMessage) {
            this.item = (ContactMessage) item;
        } else if (item instanceof FileSession) {
            fileEntry = (FileSession) item;
        }

        // The account of the given entry; start uses it for the online and capability checks that
        // choose the mode.
        this.contact = item.getAccount();
        this.name = item.getName();
    }

    /**
     * Timestamp of whichever entry is set. It goes into offset 0 of the sent packet, and
     * handleMessage compares it with offset 0 of each reply.
     */
    private     long getTimestamp() {
        if (fileEntry == null)
            return item.getTimestamp();

        return fileEntry.getTimestamp();
    }

    /**
     * With released set, isFinished returns true on its first call, with no timeout or reply
     * check.
     */
    public PacketSender(Contact contact, boolean released) {
        this(contact);
        this.released = released;
    }

    
    public final  void start()
    {

        sequence--;
        lastTime = System.currentTimeMillis();
        byte[] data;
        // A FileItem whose header is not a notification takes its own path: a subtype 11 packet
        // carrying the header's timestamp and sequence, with no request id and no status. state
        // therefore stays -1, so handleMessage ignores replies and isFinished returns true at
        // once.
        if (item instanceof FileItem && !((FileItem) item).header.isNotification()) {
            Header header = ((FileItem) item).header;
            byte[] bytesTo = CyrillicText.encodeDefault(name);

            byte[] body = buildPacket(CyrillicText
                            .encodeDefault(CyrillicText
                                    .toCrlf(item.text)),
                    new byte[0], buildExtendedInfo());

            // The 11 bytes are the two ints, the short 2 and the name length byte; the extra 2 are
            // the short 3 before the body. Example: a 5-byte name and an 80-byte body give 98
            // bytes.
            data = new byte[11 + bytesTo.length + 2 + body.length];

            int pos = 0;
            BinaryWriter.writeInt(data, pos, header.timestamp);
            pos += 4;
            BinaryWriter.writeInt(data, pos, header.sequence);
            pos += 4;
            BinaryWriter.writeShort(data, pos, 2);

            pos += 2; // "to" length
            BinaryWriter.writeByte(data, pos, bytesTo.length);
            pos += 1;
            System.arraycopy(bytesTo, 0, data, pos, bytesTo.length);
            pos += bytesTo.length;

            BinaryWriter.writeShort(data, pos, 3);
            pos += 2;
            System.arraycopy(body, 0, data, pos, body.length);
            sendPacket(new Packet(4, 11, data));
            return;
        }
        // A file session goes on only when the contact is online and has capability 1; otherwise
        // item is null as well and start throws.
        if (fileEntry != null && contact != null && contact.isOnline()
                && contact.hasCapability(1)) {
            mode = 2;
        } else if (item == null) {
            throw new ProtocolException(194, 1);
        }

        // Each rule from here may override the ones before it. A simple item, or type 0 or 1 while
        // config 126 is above 1, ends in mode 1 even after an earlier rule chose mode 2.
        if(item != null && !item.isSimple()) {
            if(item.getType() >= 999 && item.getType() <= 1004)
                mode = 2;
        }


        if (Config.getBoolean(173) && contact != null && contact.isOnline()
                && contact.getPeerEndpoint().getVersion() >= 8
                && contact.hasCapability(1))
            mode = 2;
        if (item instanceof FileItem)
            mode = 2;
        if (item != null && item.isAdvanced())
            mode = 2;
        if (item != null && item.isSimple())
            mode = 1;
        int version = Config.getInt(126);
        if (item != null && version > 1
                && (item.getType() == 0 || item.getType() == 1))
            mode = 1;
        // Computed in both modes: in mode 1 it chooses UTF-16 text and the 6-byte block below, and
        // in mode 2 it chooses GUID_BYTES.
        legacyMode = contact != null && contact.hasCapability(2) && version < 2;

        if (2 == mode) {
            // The identity of the array, not its content, tells encodeMessage which encoding to
            // use. Assigning an equal copy would change that choice.
            capabilityText = legacyMode ? GUID_BYTES : EMPTY;
        }
        if (mode == 2) {
            byte[] to = CyrillicText.encodeDefault(name);
            byte[] message;
            byte[] fileName;
            if (fileEntry == null) {
                message = encodeMessage();
                fileName = new byte[0];
            } else {
                message = CyrillicText.encodeDefault(fileEntry.description);
                fileName = CyrillicText.encodeDefault(fileEntry.fileName);
            }
            // 125 fixed bytes: the 11-byte header, the 4-byte type and length pair, the 106 fixed
            // bytes of the blob and the 4 trailing bytes. A file adds 14 bytes of address and port
            // plus 53 fixed bytes in buildPacket, which gives 192, and +1 for the name terminator.
            // Example: a 5-byte name, a 20-byte message and EMPTY give 150.
            int dataLength = 125 + to.length + message.length
                    + capabilityText.length;
            if (fileEntry != null)
                dataLength = 192 + to.length + message.length
                        + fileName.length + 1;
            byte[] extdata = null;
            if (item instanceof FileItem) {
                extdata = buildExtendedInfo();
                // The extended block replaces three 4-byte fields and the capability text that
                // buildPacket would otherwise write at the end.
                dataLength += extdata.length - 4 - 4 - 4
                              - capabilityText.length;
            }
            data = new byte[dataLength];
            int pos = 0; // packet timestamp
            BinaryWriter.writeInt(data, pos, getTimestamp());
            pos += 4;
            BinaryWriter.writeInt(data, pos, 0L);
            pos += 4;
            BinaryWriter.writeShort(data, pos, 2);
            pos += 2; // "to" length
            BinaryWriter.writeByte(data, pos, to.length);
            pos += 1;
            System.arraycopy(to, 0, data, pos, to.length);
            pos += to.length;
            BinaryWriter.writeShort(data, pos, 5);
            pos += 2;
            // Counts the bytes from the short 0 written next through the end of messageData, but
            // not the 4 trailing bytes, so it always equals dataLength minus 19 minus the name
            // length.
            int blobLength = 106 + message.length + capabilityText.length;
            if (fileEntry != null)
                blobLength = 173 + message.length + fileName.length + 1;
            if (extdata != null)
                blobLength += extdata.length - 4 - 4 - 4
                              - capabilityText.length;
            BinaryWriter.writeShortOrdered(data, pos, blobLength, true);
            pos += 2;
            BinaryWriter.writeShort(data, pos, 0);
            pos += 2;
            BinaryWriter.writeInt(data, pos, getTimestamp());
            pos += 4;
            BinaryWriter.writeInt(data, pos, 0L);
            pos += 4;
            System.arraycopy(Guids.N.getBytes(), 0, data, pos, 16);
            pos += 16;
            BinaryWriter.writeInt(data, pos, 655362L);
            pos += 4;
            BinaryWriter.writeShort(data, pos, 1);
            pos += 2;
            BinaryWriter.writeInt(data, pos, 983040L);
            pos += 4;
            // A file request adds four bytes of the connection's local address and its local port,
            // each after a type short and a length short. These 14 bytes are the file-only part of
            // the 173 count.
            if (fileEntry != null) {
                BinaryWriter.writeShort(data, pos, 3);
                BinaryWriter.writeShort(data, pos + 2, 4);
                System.arraycopy(connection.getLocalAddress(), 0, data, pos + 4, 4);
                pos += 8;
                BinaryWriter.writeShort(data, pos, 5);
                BinaryWriter.writeShort(data, pos + 2, 2);
                BinaryWriter.writeShort(data, pos + 4, connection.getLocalPort());
                pos += 6;
            }
            BinaryWriter.writeShort(data, pos, 10001);
            pos += 2;
            // buildPacket reads fileEntry, capabilityText and sequence, so it must run after the
            // mode is chosen and after sequence is decremented.
            byte[] messageData = buildPacket(message, fileName, extdata);
            BinaryWriter.writeShortOrdered(data, pos, messageData.length, true);
            pos += 2;
            System.arraycopy(messageData, 0, data, pos, messageData.length);
            pos += messageData.length;
            // These last 4 bytes lie outside blobLength but are counted in dataLength.
            BinaryWriter.writeShortOrdered(data, pos, 3, true);
            pos += 2;
            BinaryWriter.writeShort(data, pos, 0);
        } else {
            byte[] to = CyrillicText.encodeDefault(name);
            byte[] message = encodeMessage();
            // Example without legacyMode, with config 173 off, a 5-byte name and a 10-byte
            // message: 11+5+4+5+4+4+10+4 = 47.
            data = new byte[11 + to.length + 4
                            + (legacyMode ? 6 : 5) + 4 + 4
                            + message.length + (Config.getBoolean(173) ? 8 : 4)];
            int pos = 0; // packet timestamp
            BinaryWriter.writeInt(data, pos, getTimestamp());
            pos += 4;
            BinaryWriter.writeInt(data, pos, 0L);
            pos += 4;
            BinaryWriter.writeShort(data, pos, 1);
            pos += 2; // "to" length
            BinaryWriter.writeByte(data, pos, to.length);
            pos += 1; // name
            System.arraycopy(to, 0, data, pos, to.length);
            pos += to.length;
            BinaryWriter.writeShort(data, pos, 2);
            // The length covers everything from the 1281 short through the message, for example
            // 5+4+4+10 = 23 for a 10-byte message without legacyMode.
            BinaryWriter.writeShort(data, pos + 2, (legacyMode ? 6 : 5) + 4 + 4 + message.length);
            pos += 4;
            BinaryWriter.writeShort(data, pos, 1281);
            // legacyMode writes a 2-byte value in this block and otherwise a single byte, matching
            // the 6 or 5 counted in the size.
            if (legacyMode) {
                BinaryWriter.writeShort(data, pos + 2, 2);
                BinaryWriter.writeShort(data, pos + 4, 262);
                pos += 6;
            } else {
                BinaryWriter.writeShort(data, pos + 2, 1);
                BinaryWriter.writeByte(data, pos + 4, 1);
                pos += 5;
            }
            BinaryWriter.writeShort(data, pos, 257);
            BinaryWriter.writeShort(data, pos + 2, 4 + message.length);
            pos += 4;
            if (legacyMode)
                BinaryWriter.writeInt(data, pos, 131072L);
            else
                BinaryWriter.writeInt(data, pos, 0L);
            pos += 4;
            System.arraycopy(message, 0, data, pos, message.length);
            pos += message.length;
            // The extra 4 bytes appear only when config 173 is set, matching the 8 rather than 4
            // reserved in the size.
            if (Config.getBoolean(173)) {
                BinaryWriter.writeShort(data, pos, 3);
                BinaryWriter.writeShort(data, pos + 2, 0);
                pos += 4;
            }
            BinaryWriter.writeShort(data, pos, 6);
            BinaryWriter.writeShort(data, pos + 2, 0);
        }
        // The request id is saved so that handleMessage can match server errors, which carry no
        // timestamp check, back to this send.
        requestId = BinaryWriter.nextSequence();
        sendPacket(new Packet(4, 6, requestId, data));
        // Only plain message types 0 and 1 get a status here. Status 1 means sent, 3 means the
        // contact is offline in mode 2. A file request has no item and gets no status.
        if (item != null && (item.getType() == 0 || item.getType() == 1)) {
            state = contact.isOnline() || mode == 1 ? 1 : 3;
            item.setStatus(state);
        }
        sequence--;
    }

    /**
     * Needs a non-null item, so it is only called when fileEntry is null.
     */
    private byte[] encodeMessage()
    {
        String text = CyrillicText.toCrlf(item.text);
        // The identity checks run first, so in mode 2 legacyMode only picks between the two
        // encodeText variants through capabilityText.
        if (capabilityText == GUID_BYTES)
            return CyrillicText.encodeText(text, true);
        if (capabilityText == EMPTY)
            return CyrillicText.encodeText(text, false);
        // Reached only in mode 1, where capabilityText is neither marker: UTF-16 when legacyMode
        // is set, otherwise the default encoding.
        if (legacyMode)
            return CyrillicText.toUtf16Bytes(text);
        else
            return CyrillicText.encodeDefault(text);
    }

    /**
     * Builds the inner message block. 51 fixed bytes carry sequence twice, the message type and
     * the account status, followed by one of three tails: the message plus extended data, the file
     * request details, or the message plus capability text. Example: a 20-byte message with EMPTY
     * gives 86 bytes.
     */
    private byte[] buildPacket(byte[] message, byte[] fileName, byte[] data)
    {
        // The length must match the branch chosen below: 66 for a plain message, 119 for a file.
        // The extended data replaces the 12 fixed bytes and the capability text.
        int dataLength = 66 + message.length + capabilityText.length;
        if (fileEntry != null)
            dataLength = 119 + message.length + fileName.length + 1;
        if (data != null)
            dataLength += data.length - 4 - 4 - 4 - capabilityText.length;
        byte[] packetData = new byte[dataLength];
        int pos = 0;
        BinaryWriter.writeShort(packetData, pos, 6912);
        pos += 2;
        BinaryWriter.writeShort(packetData, pos, 2048);
        pos += 2;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeShort(packetData, pos, 0);
        pos += 2;
        BinaryWriter.writeByte(packetData, pos, 3);
        pos += 1;
        if (fileEntry == null)
            BinaryWriter.writeInt(packetData, pos, 0L);
        else
            BinaryWriter.writeInt(packetData, pos, 4L);
        pos += 4;
        // sequence is written on both sides of the 14, so the two copies always match.
        BinaryWriter.writeShortOrdered(packetData, pos, sequence, false);
        pos += 2;
        BinaryWriter.writeShortOrdered(packetData, pos, 14, false);
        pos += 2;
        BinaryWriter.writeShortOrdered(packetData, pos, sequence, false);
        pos += 2;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(packetData, pos, 0L);
        pos += 4;
        // The type comes from the file session when there is one, otherwise from the message item.
        int messageType = fileEntry != null ? fileEntry.getType()
                : item.getType();
        BinaryWriter.writeShortOrdered(packetData, pos, messageType, false);
        pos += 2;
        BinaryWriter.writeShortOrdered(packetData, pos, super.account.getStatus(), false);
        pos += 2;
        BinaryWriter.writeShortOrdered(packetData, pos, 1, false);
        pos += 2;
        // Extended tail: the message with a zero terminator counted in its length prefix, then the
        // buildExtendedInfo block, without the 12 fixed bytes and the capability text of the plain
        // tail.
        if (data != null) {
            BinaryWriter.writeShortOrdered(packetData, pos, message.length + 1, false);
            pos += 2;
            System.arraycopy(message, 0, packetData, pos, message.length);
            pos += message.length;
            BinaryWriter.writeByte(packetData, pos, 0);
            pos++;
            System.arraycopy(data, 0, packetData, pos, data.length);
        } else if (fileEntry != null) {
            BinaryWriter.writeShortOrdered(packetData, pos, 1, false);
            pos += 2;
            BinaryWriter.writeByte(packetData, pos, 0);
            pos++;
            BinaryWriter.writeShortOrdered(packetData, pos, 41, false);
            pos += 2;
            BinaryWriter.writeInt(packetData, pos, -265481511L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 814813651L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, -1915289584L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 1258702382L);
            pos += 4;
            BinaryWriter.writeShort(packetData, pos, 0);
            pos += 2;
            BinaryWriter.writeIntOrdered(packetData, pos, 4L, false);
            pos += 4;
            byte[] bytes = CyrillicText.encodeDefault("File");
            // Copies exactly four bytes of the encoded word.
            System.arraycopy(bytes, 0, packetData, pos, 4);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 256L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 65536L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 0L);
            pos += 4;
            BinaryWriter.writeShort(packetData, pos, 0);
            pos += 2;
            BinaryWriter.writeByte(packetData, pos, 0);
            pos++;
            // Counts every byte after this field to the end of the block: 4 + message + 4 + 2 +
            // name + 1 + 4 + 4, which is 18 + message + name + 1.
            BinaryWriter.writeIntOrdered(packetData, pos, 18 + message.length + fileName.length + 1, false);
            pos += 4;
            BinaryWriter.writeIntOrdered(packetData, pos, message.length, false);
            pos += 4;
            System.arraycopy(message, 0, packetData, pos, message.length);
            pos += message.length;
            BinaryWriter.writeInt(packetData, pos, -1937636830L);
            pos += 4;
            BinaryWriter.writeShortOrdered(packetData, pos, fileName.length + 1, false);
            pos += 2;
            System.arraycopy(fileName, 0, packetData, pos, fileName.length);
            pos += fileName.length;
            BinaryWriter.writeByte(packetData, pos, 0);
            pos++;
            BinaryWriter.writeIntOrdered(packetData, pos, fileEntry.fileSize, false);
            pos += 4;
            BinaryWriter.writeIntOrdered(packetData, pos, 35970L, false);
        } else {
            // Plain tail: the message with a zero terminator counted in its length, two fixed
            // ints, then the capability text.
            BinaryWriter.writeShortOrdered(packetData, pos, message.length + 1, false);
            pos += 2;
            System.arraycopy(message, 0, packetData, pos, message.length);
            pos += message.length;
            BinaryWriter.writeByte(packetData, pos, 0);
            pos++;
            BinaryWriter.writeInt(packetData, pos, 0L);
            pos += 4;
            BinaryWriter.writeInt(packetData, pos, 16777215L);
            pos += 4;
            // The capability text is written with its own length prefix, which is zero when it is
            // EMPTY.
            BinaryWriter.writeIntOrdered(packetData, pos, capabilityText.length, false);
            pos += 4;
            System.arraycopy(capabilityText, 0, packetData, pos, capabilityText.length);
        }
        return packetData;
    }

    /**
     * Only called for FileItem items. A 2-byte size counts the 16-byte signature through the
     * single 0 byte (37 + description length), followed by a 4-byte size, a 4-byte payload length
     * and the payload. Example: a 10-byte description and an 8-byte payload give extelementSize
     * 47, extdataSize 12 and a 65-byte array.
     */
    private byte[] buildExtendedInfo() {
        Header header = ((FileItem) item).header;
        byte[] message = CyrillicText.encodeDefault(header.getDescription());
        byte[] extdata = header.getPayload();
        int extelementSize = 22 + message.length + 4 + 4 + 4 + 2 + 1;
        int extdataSize = 4 + extdata.length;
        byte[] data = new byte[extelementSize + 2 + 4 + extdataSize];
        int pos = 0;
        BinaryWriter.writeShortOrdered(data, pos, extelementSize, false);
        pos += 2;
        System.arraycopy(header.getSignature().getBytes(), 0, data, pos, 16);
        pos += 16;
        BinaryWriter.writeShortOrdered(data, pos, 8, false);
        pos += 2;
        BinaryWriter.writeIntOrdered(data, pos, message.length, false);
        pos += 4;
        System.arraycopy(message, 0, data, pos, message.length);
        pos += message.length;
        BinaryWriter.writeInt(data, pos, 256L);
        pos += 4;
        BinaryWriter.writeInt(data, pos, 0L);
        pos += 4;
        BinaryWriter.writeInt(data, pos, 0L);
        pos += 4;
        BinaryWriter.writeShort(data, pos, 0);
        pos += 2;
        BinaryWriter.writeByte(data, pos, 0);
        pos += 1;
        BinaryWriter.writeIntOrdered(data, pos, extdataSize, false);
        pos += 4;
        BinaryWriter.writeIntOrdered(data, pos, extdata.length, false);
        pos += 4;
        System.arraycopy(extdata, 0, data, pos, extdata.length);
        return data;
    }


    
    /**
     * Returns true only when the reply settles this send for good; false means the reply was not
     * for this send or the send is still waiting.
     */
    public final boolean handleMessage(Message event) {
        // A send with no status ignores every reply; this also guarantees a non-null item for the
        // setStatus calls below.
        if (-1 == state)
            return false;
        if (!(event instanceof Packet))
            return false;
        Packet packet = (Packet)event;
        if (packet.getFamily() != 4)
            return false;
        int command = packet.getSubtype();
        if ((command != 12 && command != 11)
                && command != 1 && command != 10)
            return false;
        byte[] data = packet.getData();
        // Subtypes 1 and 10 that carry this send's request id mark it failed without any timestamp
        // or name check.
        if (requestId == packet.getRequestId() && (command == 1 || command == 10)) {
            state = 3;
            item.setStatus(state);
            return true;
        }
        // Replies echo the send's timestamp in their first 4 bytes. Both sides are masked to 32
        // bits so that a negative value read back matches the unsigned one, for example -1 becomes
        // 4294967295.
        long timestampLong = BinaryWriter.readInt(data, 0) & 0xFFFFFFFFL;
        if (timestampLong != (getTimestamp() & 0xFFFFFFFFL))
            return false;
        boolean fulfilled = false;
        // The name length is at offset 10 and the name starts at 11, the same place start writes
        // them.
        String to = CyrillicText.decodeDefault(data, 11, data[10]);
        boolean isMessageReceived = command != 12;
        if (name.equals(to)) {
            // Mode 1: any matching reply gives state 2 and completes the send. Mode 2: subtype 12
            // gives 2, refreshes lastTime and keeps waiting; any other accepted subtype gives 4
            // and completes it.
            state = mode != 1 ? isMessageReceived ? 4 : 2 : 2;
            fulfilled = mode == 1 && state == 2 || mode == 2 && state == 4;
            if (mode == 2 && state == 2) {
                lastTime = System.currentTimeMillis();
            }
            item.setStatus(state);
        }
        return fulfilled;
    }

    public final boolean isFinished() {
        // A released sender ends immediately and asks the contact list to redraw the contact.
        if (released) {
            ContactList.getInstance().update(contact);
            return true;
        }
        boolean connected = false;
        if (connection != null) {
            if (connection.isConnected())
                connected = true;
        }
        // Simple items and sends without a status finish at once, with no timeout.
        if (item != null && item.isSimple() || -1 == state)
            return true;
        // While connected and within the timeout, it finishes only in the completed states. Once
        // either condition fails, the message gets status 3 and the task ends; item is non-null
        // here because state is not -1.
        boolean ready = (System.currentTimeMillis() < lastTime + timeout
                         && connected);
        if (ready)
            return mode == 1 && state == 2 || mode == 2
                   && state == 4;
        item.setStatus(3);
        return true;
    }

    
    /**
     * A message fails only when its status is 3. A file session counts as failed unless the
     * connection is up and, in mode 2, the contact is online.
     */
    public final boolean isFailed() {
        if (item != null) {
            if (item.status == 3)
                return true;
            else
                return false;
        }
        if (connection != null) {
            if (connection.isConnected() && (mode != 2 || contact.isOnline()))
                return false;
        }
        return true;
    }

    
    public final void onCommand(int command) {
        // Only command 2 on a file transfer triggers an account and client refresh.
        if (command != 2 || fileEntry == null)
            return;
        fileEntry.getAccount().refresh();
        Client.refresh();
    }
}
