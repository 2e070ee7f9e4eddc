package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;
import org.junit.Test;

/** Sending a file over a direct connection (FileSession, TransferTask). */
public class FileTransferTest {
    /** MicroEmulator's JSR-75 root: file:///c/ */
    static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    /** Writes size seeded random bytes to ROOT/name; returns the file:/// URL. */
    static String file(String name, int size) throws Exception {
        // size also seeds the Random, so equal sizes give equal bytes: every call with 100 writes
        // the same content to wtc-small.bin.
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        File f = new File(ROOT, name);
        // Files.write does not create parent directories, so the root must exist first.
        ROOT.mkdirs();
        Files.write(f.toPath(), b);
        f.deleteOnExit();
        return "file:///c/" + name;
    }

    /** A task sending url to contact 200009 whose presence names 127.0.0.1:port, cookie 0xCAFEBABE. */
    static TransferTask task(int port, String url) throws Exception {
        // The buffer starts zero-filled, so only the non-zero bytes of the two TLVs are set. The
        // IP occupies bytes 12..15, writeInt puts the port at 16 and the cookie at 23.
        byte[] d = new byte[49];
        d[1] = 6; // TLV 6 status 0
        d[3] = 4;
        d[9] = 12; // TLV 0x0C: ip, port, type 4, version 8, cookie
        d[11] = 37;
        d[12] = 127;
        d[15] = 1;
        BinaryWriter.writeInt(d, 16, port);
        d[20] = 4;
        d[22] = 8;
        BinaryWriter.writeInt(d, 23, 0xCAFEBABEL);
        Account a = new Account("200009", 0);
        // Parsing the presence from offset 0 gives the contact the address and cookie the task
        // connects with.
        a.setPresence(d, 0);
        TransferTask t = new TransferTask(new FileSession(a, url, ""));
        // The sender account is read back from the init packet at offset 2+17 in
        // initPacketAndRefusedConnection.
        t.account = new Account("100001", 0);
        return t;
    }

    @Test
    public void sendsFileToContact() throws Exception {
        // signOn returns at once if already signed on with the same list and proxy mode.
        Emu.signOn("200001,200002,200003", 1);
        Account carol = ContactList.getInstance().findAccount("200001");
        assertTrue(Emu.waitFor(() -> carol.isOnline(), 5000));
        // In UTF-8 each Cyrillic letter takes two bytes, so a length counted in characters would
        // cut the name; the awaited lines check the full name.
        String url = file("wtc-отправка.bin", 100001); // a Cyrillic name: more bytes than letters
        File got = new File(Emu.DIR, "received/wtc-отправка.bin");
        got.delete();
        // Marking before the form opens means the awaits below see only lines written for this
        // transfer.
        long m = Emu.mark();
        // the Send-file form: URL, then OK
        carol.onSlotChanged(null, 5);
        assertTrue(Emu.waitFor(() -> Jimm.getCurrentDisplayable() instanceof Form, 2000));
        Form f = (Form) Jimm.getCurrentDisplayable();
        ((TextField) f.get(0)).setString(url);
        ((TextField) f.get(1)).setString("holiday pic");
        // The OK command goes straight to carol's commandAction, as the form's listener would pass
        // it.
        carol.commandAction(new Command("", Command.OK, 1), f);
        Emu.await(m, "200001 got file request wtc-отправка.bin (100001 bytes): holiday pic from 100001", 5000);
        Emu.await(m, "200001 received file wtc-отправка.bin 100001 bytes", 15000);
        assertArrayEquals(Files.readAllBytes(new File(ROOT, "wtc-отправка.bin").toPath()), Files.readAllBytes(got.toPath()));
        got.delete();
        // finished: the speed alert (it comes after the task's 5 s wait)
        assertTrue(Emu.waitFor(() -> Jimm.getCurrentDisplayable() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) Jimm.getCurrentDisplayable()).getString().indexOf(
                Lang.translate("p") + ": ") > 0, 10000));
    }

    @Test
    public void blocksAndSmallFileProgress() throws Exception {
        Emu.boot();
        Account a = new Account("200009", 0);
        // 2*2048+5 = 4101 bytes: blocks 0 and 1 are full 2048-byte blocks, and block 2 holds only
        // bytes 4096..4100.
        FileSession fs = new FileSession(a, file("wtc-blocks.bin", 2 * 2048 + 5), "");
        byte[] all = Files.readAllBytes(new File(ROOT, "wtc-blocks.bin").toPath());
        assertEquals(4101, fs.fileSize);
        byte[] b0 = fs.readBlock(0), b2 = fs.readBlock(2);
        // Each block begins with a byte 6 ahead of the data, so the payload is compared from index
        // 1.
        assertEquals(6, b0[0]);
        assertArrayEquals(Arrays.copyOf(all, 2048), Arrays.copyOfRange(b0, 1, b0.length));
        assertEquals(6, b2[0]);
        assertArrayEquals(Arrays.copyOfRange(all, 4096, 4101), Arrays.copyOfRange(b2, 1, b2.length));
        // under one block: no division by zero
        assertEquals(0, new TransferTask(new FileSession(a, file("wtc-small.bin", 100), "")).getProgress());
        try {
            // A missing file makes the constructor throw IOException.
            new FileSession(a, "file:///c/wtc-none.bin", "");
            fail();
        } catch (IOException e) {
            // the form shows file.error
        }
    }

    @Test
    public void initPacketAndRefusedConnection() throws Exception {
        Emu.boot();
        // Port 0 picks a free port; backlog 1 on loopback is enough for the one connection.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        TransferTask t = task(ss.getLocalPort(), file("wtc-small.bin", 100));
        t.start();
        Socket s = ss.accept();
        // Two length bytes (value 50) followed by the 50-byte packet.
        byte[] b = new byte[52];
        new DataInputStream(s.getInputStream()).readFully(b);
        s.close();
        ss.close();
        // false reads little-endian, as byteOrderAndReplace shows. Field offsets count from the
        // packet start after the length word. Both port fields equal s.getPort(), the task's own
        // local port.
        assertEquals(50, BinaryWriter.readWord(b, 0, false));
        assertEquals(0xFF, b[2] & 255);
        assertEquals(200009L, BinaryWriter.readDWord(b, 2 + 7, false));
        assertEquals(s.getPort(), BinaryWriter.readDWord(b, 2 + 13, false));
        assertEquals(100001L, BinaryWriter.readDWord(b, 2 + 17, false));
        assertEquals(s.getPort(), BinaryWriter.readDWord(b, 2 + 30, false));
        assertEquals(0xCAFEBABEL, BinaryWriter.readDWord(b, 2 + 34, false));
        // the contact's port closed: the progress screen ends in the failure alert
        ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = ss.getLocalPort();
        ss.close();
        Client.show(task(port, file("wtc-small.bin", 100)));
        String failed = Lang.translate("r") + " " + Lang.translate("s") + " " + Lang.translate("t") + " "
                + Lang.translate("u") + "!";
        assertTrue(Emu.waitFor(() -> AwayAndInfoTest.alert().equals(failed), 5000));
    }
}
