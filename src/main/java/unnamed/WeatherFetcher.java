/*
 * Requests a user's detail record for one account and assembles the reply parts into a
 * WeatherInfo. start sends the request and opens a 10 second timeout window. handleMessage decodes
 * each control packet of command 2010 by its leading part word, fills the matching fields and
 * counts the part. After five counted parts the data, with an online-since text, is handed to the
 * account's setInfo once. isFailed is polled to detect the timeout and informs the account when it
 * has passed.
 */
package unnamed;

import java.io.DataInputStream;

public final class WeatherFetcher extends Task {

    public final boolean handleMessage(Message msg) {
        boolean handled = false;
        if (msg instanceof ControlPacket) {
            ControlPacket packet = (ControlPacket) msg;
            switch (packet.getCommand()) {
                // Each payload is a part word and a type byte, followed by that part's fields.
                // handled stays false for unknown parts and for a part whose decoding throws,
                // because it is set only after every read succeeds.
                case 2010: {
                    try {
                        DataInputStream dis = BinaryWriter.getStream(packet.getData(), 0);
                        int part = BinaryWriter.readWord(dis, false);
                        int type = dis.readByte();
                        switch (part) {
                        case 0xc8:

                            data.nick = BinaryWriter.readString(dis);
                            data.firstName = BinaryWriter.readString(dis);
                            data.lastName = BinaryWriter.readString(dis);
                            data.email = BinaryWriter.readString(dis);
                            data.homeCity = BinaryWriter.readString(dis);
                            data.homeState = BinaryWriter.readString(dis);
                            data.homePhone = BinaryWriter.readString(dis);
                            data.homeFax = BinaryWriter.readString(dis);
                            data.homeAddress = BinaryWriter.readString(dis);
                            data.cellPhone = BinaryWriter.readString(dis);
                            // skipped fields
                            BinaryWriter.readString(dis);
                            BinaryWriter.readWord(dis, false);
                            if (dis.available() > 0) {
                                // The byte is divided by -2 with Java's truncating division, so -6
                                // gives 3 and 5 gives -2. It is read only when bytes remain.
                                data.timeZone = dis.readByte() / -2;
                            }
                            // A repeated part is counted again, so duplicates also add toward
                            // five.
                            this.receivedCount++;
                            handled = true;
                            break;

                        case 0xd2:

                            data.workCity = BinaryWriter.readString(dis);
                            data.workState = BinaryWriter.readString(dis);
                            data.workPhone = BinaryWriter.readString(dis);
                            data.workFax = BinaryWriter.readString(dis);
                            data.workAddress = BinaryWriter.readString(dis);
                            // skipped fields
                            BinaryWriter.readString(dis);
                            BinaryWriter.readWord(dis, false);
                            data.company = BinaryWriter.readString(dis);
                            data.department = BinaryWriter.readString(dis);
                            data.position = BinaryWriter.readString(dis);

                            BinaryWriter.readWord(dis, false);
                            data.workPage = BinaryWriter.readString(dis);
                            this.receivedCount++;
                            handled = true;
                            break;

                        case 0xdc:

                            data.age = BinaryWriter.readWord(dis, false);
                            data.gender = dis.readByte();
                            data.homePage = BinaryWriter.readString(dis);
                            int year = BinaryWriter.readWord(dis, false);
                            int month = dis.readByte();
                            int day = dis.readByte();
                            // The day is not padded but the month is: day 7, month 3, year 1990
                            // gives 7.03.1990. A zero year yields null.
                            data.birthday = (year != 0) ? (day + "." + (month < 10 ? "0" : "") + month + "." + year) : null;
                            this.receivedCount++;
                            handled = true;
                            break;

                        case 0xe6:
                            data.notes = BinaryWriter.readString(dis);
                            this.receivedCount++;
                            handled = true;
                            break;

                        case 0xf0: {
                            // non-empty entries, one per line
                            StringBuffer info = new StringBuffer();
                            // The count is a signed byte, so a value above 127 reads as negative
                            // and the loop adds nothing. Each entry's leading word is skipped.
                            // Entries " a", "" and "b" give "a", a newline, then "b".
                            int count = dis.readByte();
                            for (int i = 0; i < count; ++i) {
                                BinaryWriter.readWord(dis, false);
                                String str = BinaryWriter.readString(dis).trim();
                                if (str.length() != 0) {
                                    if (info.length() != 0) {
                                        info.append('\n');
                                    }
                                    info.append(str);
                                }
                            }
                            data.interests = info.toString();
                            this.receivedCount++;
                            handled = true;
                            break;
                        }
                        case 0xfa:
                            // Part 0xfa of type 0x0a is accepted but does not count toward the
                            // five parts isFinished waits for.
                            if (type != 0x0a) {
                                this.receivedCount++;
                            }
                            handled = true;
                            break;

                        default:
                            break;
                        }
                    } catch (Exception e) {
                        // makes the next timeout check succeed
                        this.lastRequestTime = 0;
                    }

                    // Delivery happens once, when the fifth part is counted. Parts arriving later
                    // still fill data, but setInfo is not called again. onlineSince is formatted
                    // at that moment, or set to "---" when the account reports no time.
                    if (isFinished() && (!this.sent) && enabled) {
                        long time;
                        if ((time = contact.getOnlineSince()) > 0) {
                            data.onlineSince = BinaryWriter.formatDate(BinaryWriter.toLocalTime(time, false), false, false);
                        } else {
                            data.onlineSince = "---";
                        }
                        contact.setInfo(data);
                        this.sent = true;
                    }
                }
            }
        }

        return handled;
    }

    public WeatherFetcher(Account contact) {
        this.sent = false;
        this.receivedCount = 0;
        this.contact = contact;
        // data is created by its field initializer before this body runs, so the uin can be stored
        // at once.
        this.data.uin = this.contact.getUin();
    }

    public final void start() {
        // request type word, then the uin as a dword
        byte[] request = new byte[6];
        // The 6-byte payload is the word 0x04b2 at offset 0 and the uin as a dword at offset 2.
        // Long.parseLong throws NumberFormatException for a non-numeric uin before anything is
        // sent.
        BinaryWriter.writeShortOrdered(request, 0, 0x04b2, false);
        BinaryWriter.writeIntOrdered(request, 2, Long.parseLong(data.uin), false);
        sendPacket(new LoginPacket(0L, connection.getUin(),
                2000, new byte[0], request));
        // Starts the 10 second window checked by isFailed.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Set once the collected data has been handed to the account
     */
    private boolean sent;

    /**
     * Allows handing the data over
     */
    private boolean enabled = true;

    /**
     * Number of reply parts received
     */
    private int receivedCount;

    public final boolean isFinished() {
        // Parts are counted, not kinds, so any five counted parts finish the request, repeats
        // included.
        return this.receivedCount >= 5;
    }

    /**
     * Account the data is requested for and delivered to
     */
    private Account contact;

    /**
     * Collected reply data
     */
    private WeatherInfo data = new WeatherInfo();

    /**
     * Time of the last request; reset to 0 on a parse error
     */
    private long lastRequestTime;

    /**
     * Check if request timeout happened
     */
    public final boolean isFailed() {
        // Before start, lastRequestTime is 0, so this is already true. Once timed out, every call
        // reports it again and calls requestTimedOut again.
        boolean timedOut = (lastRequestTime + 10000) < System.currentTimeMillis();
        if (timedOut) {
            contact.requestTimedOut();
        }
        return timedOut;
    }
}
