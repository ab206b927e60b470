/*
 * Each test plays the board itself: a loopback ServerSocket accepts the app's connection, writes
 * the replies the board would, and reads back the exact bytes the app sends. Tests move from the
 * launch screen through the board's reply and OK to the main screen, mostly via openMain, and
 * check toasts, stored preferences and started activities along the way. State is shared with the
 * app through IPsetting's statics and the MyPREFERENCES file, so listen must set the address
 * before any screen is opened.
 */
package lannedor.ESP12FAutoCutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ESP12FAutoCutter.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

// The two screens as the app joins them, with this test as the board on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    /**
     * server is opened fresh for each test. board is the app's connection as accepted here and
     * stays null until launch runs.
     */
    private ServerSocket server;
    private Socket board;
    private IPsetting setting;

    @Before
    public void listen() throws IOException {
        // Port 0 lets the system choose a free port. The five-second accept timeout makes a launch
        // that never connects fail instead of hanging.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        IPsetting.server_IP = "127.0.0.1";
        IPsetting.PORT_NO = server.getLocalPort();
    }

    @After
    public void close() throws IOException {
        // board is still null when a test fails before the app connects.
        if (board != null) {
            board.close();
        }
        server.close();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    private void launch() throws Exception {
        // The cast holds only while the launcher screen is IPsetting. accept then blocks until
        // that screen connects.
        setting = (IPsetting) AppStart.open(AppStart.launcher());
        board = server.accept();
        board.setSoTimeout(5000);
    }

    private void send(String text) throws IOException {
        board.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        board.getOutputStream().flush();
    }

    private void awaitReply(String expected) throws InterruptedException {
        // Polls up to five seconds for the app to store the reply. On timeout, the final assert
        // reports the last stored value.
        for (int i = 0; i < 50 && !expected.equals(prefs().getString("rec_Str", null)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, prefs().getString("rec_Str", null));
    }

    private void pressOK() {
        setting.findViewById(R.id.btnOK).performClick();
    }

    private MainActivity openMain() throws Exception {
        launch();
        send("OK\r\n");
        awaitReply("OK");
        pressOK();
        // Order matters here. Pressing OK before the reply is stored gives the not-connected toast
        // and starts nothing, which would leave this open with a null intent.
        return (MainActivity) AppStart.open(shadowOf(setting).getNextStartedActivity());
    }

    private String received(int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until exactly length bytes arrive and fails on the five-second socket
        // timeout if fewer come. expected.length() equals the byte count because the text is
        // ASCII.
        new DataInputStream(board.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static String text(MainActivity main, int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    private static String dateTimeLine(MainActivity main) {
        // Read after the press, so it holds the date and time the app showed and sent.
        return text(main, R.id.editText6) + " " + text(main, R.id.editText7) + "\r\n";
    }

    @Test
    public void connectStoresTheBoardsReplyAndClearsAStaleOne() throws Exception {
        prefs().edit().putString("rec_Str", "OK").commit();
        launch();
        // Checked right after accept: connecting clears the stale OK. The READY line is then
        // stored without its CRLF.
        assertNull(prefs().getString("rec_Str", null));
        send("READY\r\n");
        awaitReply("READY");
    }

    @Test
    public void okOpensMainOnlyWhenTheLatestReplyIsOk() throws Exception {
        launch();
        pressOK();
        assertEquals("Dispenser not connected ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());

        send("BUSY\r\n");
        awaitReply("BUSY");
        pressOK();
        assertEquals("Dispenser not connected ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // Lower-case ok is accepted. The 300 ms wait lets the blank second line arrive before the
        // press, so a pass shows that such a line does not replace the stored reply.
        send("ok\r\n  \r\n");
        awaitReply("ok");
        Thread.sleep(300);
        pressOK();
        assertEquals("Dispenser Connected", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // On success the launch screen finishes itself after starting MainActivity.
        assertTrue(setting.isFinishing());
    }

    @Test
    public void mainOpensWithTheDefaultsOrTheSavedFields() throws Exception {
        MainActivity main = openMain();
        assertEquals("ACME INSTRUMENTS", text(main, R.id.editText1));
        assertEquals("SAMPLETOWN-000000", text(main, R.id.editText2));
        assertEquals("PH:000-0000000", text(main, R.id.editText3));
        assertEquals("TOKEN NO-0", text(main, R.id.editText4));
        assertEquals("Have a Good Day", text(main, R.id.editText5));
        assertEquals(new SimpleDateFormat("dd/MM/yy").format(new Date()), text(main, R.id.editText6));
        assertTrue(text(main, R.id.editText7).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(R.id.rdBtnPartialcut, ((RadioGroup) main.findViewById(R.id.rdBtnCutGp)).getCheckedRadioButtonId());

        prefs().edit().putString("nameKey", "Bob's Bakery").putString("msgKey", "Thanks")
                .putString("cuttingKey", "full").commit();
        // Reopening with the same intent rebuilds the screen, so the saved name, message and cut
        // type replace the defaults.
        main = (MainActivity) AppStart.open(main.getIntent());
        assertEquals("Bob's Bakery", text(main, R.id.editText1));
        assertEquals("Thanks", text(main, R.id.editText5));
        assertEquals(R.id.rdBtnFullcut, ((RadioGroup) main.findViewById(R.id.rdBtnCutGp)).getCheckedRadioButtonId());
    }

    @Test
    public void choosingTheCutTypeSavesItAndSaysSo() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.rdBtnFullcut).performClick();
        assertEquals("full", prefs().getString("cuttingKey", null));
        assertEquals("Full cut enabled", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.rdBtnPartialcut).performClick();
        assertEquals("partial", prefs().getString("cuttingKey", null));
        assertEquals("Partial cut enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSendsTheTicketAndTheCutAndSavesTheFields() throws Exception {
        MainActivity main = openMain();
        ((EditText) main.findViewById(R.id.editText1)).setText("  Bob's Bakery ");
        ((EditText) main.findViewById(R.id.editText4)).setText("TOKEN NO-7");
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(2);
        main.findViewById(R.id.btnWrite).performClick();
        // The name goes out trimmed but is saved as typed. The token line ends with a bare LF
        // before the spinner's item, and position 2 appears as 3.
        String ticket = "Bob's Bakery\r\nSAMPLETOWN-000000\r\nPH:000-0000000\r\nTOKEN NO-7\n3\r\nHave a Good Day\r\n";
        // With partial cut, the default, the ticket ends with @C0$. After full cut is chosen, the
        // same write ends with @C1$.
        String expected = ticket + dateTimeLine(main) + "@C0$\r\n";
        assertEquals(expected, received(expected.length()));
        assertEquals("  Bob's Bakery ", prefs().getString("nameKey", null));
        assertEquals("TOKEN NO-7", prefs().getString("labelKey", null));
        assertEquals("Updated successfully", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.rdBtnFullcut).performClick();
        main.findViewById(R.id.btnWrite).performClick();
        expected = ticket + dateTimeLine(main) + "@C1$\r\n";
        assertEquals(expected, received(expected.length()));
    }

    @Test
    public void writeWithDateAndTimeOnlySendsThatLineAndSavesNothing() throws Exception {
        MainActivity main = openMain();
        ((EditText) main.findViewById(R.id.editText1)).setText("Bob's Bakery");
        main.findViewById(R.id.checkBox1).performClick();
        main.findViewById(R.id.btnWrite).performClick();
        String expected = dateTimeLine(main);
        assertEquals(expected, received(expected.length()));
        // Nothing more has arrived at this moment. The latest toast is still the one from
        // connecting, and no field was saved.
        assertEquals(0, board.getInputStream().available());
        assertNull(prefs().getString("nameKey", null));
        assertEquals("Dispenser Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearSendsTheResetCommandOrSaysTheBoardHasGone() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.btnClear).performClick();
        assertEquals("@R0$\r\n", received(6));

        board.close();
        // Waits for the app to notice the closed peer and close its own socket before reopening,
        // so Clear then finds no live connection.
        for (int i = 0; i < 50 && !IPsetting.deviceSocket.isClosed(); i++) {
            Thread.sleep(100);
        }
        main = (MainActivity) AppStart.open(main.getIntent());
        main.findViewById(R.id.btnClear).performClick();
        assertEquals("Dispenser not connected ", ShadowToast.getTextOfLatestToast());
    }
}
