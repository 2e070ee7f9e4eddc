/*
 * Reads and builds plugin notifications whose payload is XML text, recognised by a 16-byte
 * signature. Incoming blocks reach parseNotification through Header.parse: an "<NR>" reply sets
 * the account's status from its title and desc, and an "<N>" request is answered by returning a
 * new instance that holds this side's away message. requestAwayStatus sends an "<N>" query and
 * clears the status until a reply arrives. Nested XML is escaped as a whole inside the outer tags,
 * so each nesting level adds one escape layer.
 */
package unnamed;

/**
 * Plugin message type, recognised by SIGNATURE; payload holds the XML text that is
 * encoded on send.
 */
public final class RemoteNotification extends Header {
    /**
     * Compared in Header.parse against the 16 bytes that follow the length word.
     */
    public static final Guids SIGNATURE = new Guids(new byte[] {0x3b, 0x60, (byte) 0xb3, (byte) 0xef, (byte) 0xd8, 0x2a, 0x6c, 0x45, (byte) 0xa4, (byte) 0xe0, (byte) 0x9c, 0x5a, 0x5e, 0x67, (byte) 0xe8, 0x65});
    private String payload;
    /**
     * Index 0 is the title tag and index 1 the desc tag read from an "<NR>" reply.
     */
    private static String[] TAG_NAMES;
    
    static {
        TAG_NAMES = BinaryWriter.split("title|desc", '|');
    }
    
    private RemoteNotification (Account account, String payload) {
        super(account);
        this.payload = payload;
    }
    
    public final Guids getSignature() {return SIGNATURE;}
    
    private static String escapeXml (final String source) {
        // The capacity is only a starting size; the buffer grows when entities need more.
        StringBuffer result = new StringBuffer(source.length() * 3 + 1);
        for (int i = 0; i < source.length(); i ++) {
            final char current = source.charAt(i);
            // Only <, > and & are replaced; quotes and every other character pass through
            // unchanged.
            if ('<' == current) {
                result.append("&lt;");
            } else
            if ('>' == current) {
                result.append("&gt;");
            } else
            if ('&' == current) {
                result.append("&amp;");
            } else {
                result.append(current);
            }
        }
        return result.toString();
    }
    
    /**
     * Each entity is replaced in one pass, so one escape layer is undone. &amp; goes last, so
     * "&amp;lt;" becomes the literal "&lt;" and is not decoded a second time.
     */
    private static String unescapeXml (String xml) {
        xml = BinaryWriter.replace(xml, "&gt;", ">");
        xml = BinaryWriter.replace(xml, "&lt;", "<");
        return BinaryWriter.replace(xml, "&amp;", "&");
    }
    
    private static String extractTag (String source, final String tagName) {
        // Length of the opening tag, used to skip it; e.g. "title" gives 7 for "<title>".
        final int length = tagName.length() + 2;
        // Only the first occurrence of each tag is found, so with repeated tags of one name the
        // first open pairs with the first close.
        final int idx_open = source.indexOf("<" + tagName + ">");
        final int idx_close = source.indexOf("</" + tagName + ">");
        // A missing tag, or a close before the open, yields an empty string rather than null.
        if (idx_open >= 0 && idx_close > idx_open) {
            source = source.substring(idx_open + length, idx_close);
        } else {
            return "";
        }
        return unescapeXml(source);
    }
    
    /**
     * Handles "<NR>" responses by storing the received title and desc as the account status, and
     * answers "<N>" requests with this side's away message. Returns null when nothing is to be
     * sent.
     */
    public static Header parseNotification (final ContactList roster, final String uin, final byte[] data, int offset) {
        Account account = roster.findAccount(uin);
        // Skips 4 bytes past the given offset, then requires 4 more for the payload length.
        offset += 4;
        if (offset < 0 || offset > data.length - 4) return null;
        // The declared length is capped at the bytes left after the length field; e.g. 100 bytes
        // of data, offset 60 and a declared 80 give 36.
        final int payloadLength = (int) Math.min(BinaryWriter.readDWord(data, offset, false), data.length - offset - 4);
        if (payloadLength < 0) return null;
        String payload = CyrillicText.decodeDefault(data, offset + 4, payloadLength);
        // The request is logged before the account check, so it is logged even when no account
        // matches uin.
        if (payload.startsWith("<N>")) Logger.log(roster, uin, "u1");
        if (account == null) return null;
        if (payload.startsWith("<NR>")) {
            // The RES element holds the inner XML escaped once; extractTag unescapes it, then
            // title and desc are extracted and unescaped again.
            payload = extractTag(payload, "RES");
            // A missing tag gives an empty string, so the status is overwritten with blanks rather
            // than left as it was.
            account.setStatus(extractTag(payload, TAG_NAMES[0]), extractTag(payload, TAG_NAMES[1]));
        } else
        if (payload.startsWith("<N>")) {    
            // No reply is sent when the account has flag 8 or config 156 is off, or when there is
            // no message index.
            if (account.hasFlag(8L)) return null;
            if (!Config.getBoolean(156)) return null;
        
            final int index = Config.getInt(92);
            if (index < 0) return null;
            
            // Title and text come from config entries 19 and 20 and are escaped as they are
            // inserted.
            String title = Config.getString(19);
            String text = Config.getString(20);
            
            payload = new StringBuffer()
                .append("<ret event='OnRemoteNotification'>")
                .append("<srv>")
                    .append("<id>").append("cAwaySrv").append("</id>")
                    .append("<val srv_id='").append("cAwaySrv").append("'>")
                        .append("<Root>")
                            .append("<CASXtraSetAwayMessage></CASXtraSetAwayMessage>")
                            .append("<uin>").append(roster.getUin()).append("</uin>")
                            .append("<index>").append(index).append("</index>")
                            .append("<title>").append(escapeXml(title)).append("</title>")
                            .append("<desc>").append(escapeXml(text)).append("</desc>")
                        .append("</Root>")
                    .append("</val>")
                .append("</srv>")
                .append("</ret>").toString();
            // The whole inner reply is escaped again as RES text, so title and desc end up escaped
            // twice, matching the two unescape steps on the "<NR>" path above.
            payload = new StringBuffer().append("<NR><RES>").append(escapeXml(payload)).append("</RES></NR>").toString();
            
            // The reply is returned, not sent; whoever receives it from Header.parse has to call
            // send.
            return new RemoteNotification(account, payload);
            
        }
        // Reached after an "<NR>" reply and for any payload with neither prefix.
        return null;
    }
    
    public final void send() {
        // Wraps this header in a FileItem built with the connection's UIN and queues it through
        // requestAction; a ProtocolException goes to the connection's handler instead of
        // propagating.
        final FileItem message = new FileItem(account.getConnection().getUin(), this);
        try {
            account.getConnection().requestAction(new PacketSender(message));
        } catch (ProtocolException e) {
            account.getConnection().handleError(e);
        }
    }
    
    public static void requestAwayStatus (final Account account) {
        StringBuffer result = new StringBuffer();
        result.append("<N>").append("<QUERY>");
            // The query and notify bodies are XML escaped as text inside the outer tags, the same
            // layering the reply uses.
            result.append(escapeXml("<Q><PluginID>srvMng</PluginID></Q>"));
        result.append("</QUERY>").append("<NOTIFY>");
            result.append(escapeXml(
                new StringBuffer().append("<srv>")
                    .append("<id>").append("cAwaySrv").append("</id>")
                    .append("<req>")
                        .append("<id>").append("AwayStat").append("</id>")
                        .append("<trans>").append("1").append("</trans>")
                        .append("<senderId>").append(account.getConnection().getUin()).append("</senderId>")
                    .append("</req>")
                .append("</srv>").toString()
            ));
        result.append("</NOTIFY>").append("</N>");
        
        final Header request = new RemoteNotification(account, result.toString());
        final FileItem message = new FileItem(account.getConnection().getUin(), request);
        try {
            account.getConnection().requestAction(new PacketSender(message));
            // The status is cleared only once the request is queued; a ProtocolException leaves
            // the old status in place.
            account.setStatus("", "");
        } catch (ProtocolException e) {
            account.getConnection().handleError(e);
        }
    }
    
    /**
     * "<NR>" replies fail this test because their third character is R, not >.
     */
    public final boolean isNotification() {return payload.startsWith("<N>");}
    
    public final byte[] getPayload() {return CyrillicText.encodeText(payload, true);}
    
    public final String getDescription() {return "Script Plug-in: Remote Notification Arrive";}
    
}
