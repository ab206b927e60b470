/*
 * Opens a TCP connection to the device on a background thread, and lets the user go on only after
 * the device has sent a line reading OK. onCreate clears the stored reply under "rec_Str" and
 * starts ClientThread. ClientThread keeps the connection in the static deviceSocket and writes
 * each non-empty line it reads into the "MyPREFERENCES" preferences. Pressing OK reads that stored
 * reply. On a case-insensitive match it opens MainActivity, which writes to the same static
 * socket, and then finishes this screen.
 */
package lannedor.ESP12FAutoCutter;

import ESP12FAutoCutter.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

public class IPsetting extends Activity implements View.OnClickListener {
    private Button btnOK;

    public static Socket deviceSocket;
    public static BufferedReader input;
    public static String retFromDevice;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    /**
     * Fixed address and port that ClientThread.run reads each time it connects.
     */
    public static String server_IP="192.168.4.1";
    public static int PORT_NO=1234;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        sharedPreferences=getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
        // Putting null removes the key, so a reply left from an earlier run cannot pass the OK
        // check. commit writes synchronously, before the reader thread can store a new reply.
        editor.putString("rec_Str",null);
        editor.commit();
        new Thread(new ClientThread()).start();

    }


    @Override
    public void onClick(View v) {

        if (v.getId()==R.id.btnOK)
        {
            // A missing key gives "", which fails the check, so pressing OK before the device
            // answers shows the not-connected message.
            String responce=sharedPreferences.getString("rec_Str","");
            if (responce.equalsIgnoreCase("OK")){
                Toast.makeText(this,"Dispenser Connected",Toast.LENGTH_SHORT).show();
                Intent intent=new Intent(this,MainActivity.class);
                startActivityForResult(intent,1001);
                finish();
            }else {
                Toast.makeText(this,"Dispenser not connected ",Toast.LENGTH_LONG).show();
            }
        }
    }

    // Connects to the device and stores every non-empty line it sends under "rec_Str".
    class ClientThread extends Activity implements Runnable {
        @Override
        public void run() {
            Socket socket=null;
            try{
                InetAddress serverAddr=InetAddress.getByName(server_IP);
                // A socket left by an earlier setting screen is closed before it is replaced.
                if (deviceSocket != null) {
                    deviceSocket.close();
                }
                // The local socket lets the finally block close this thread's own connection,
                // while deviceSocket is the shared reference MainActivity writes to.
                socket=deviceSocket=new Socket(serverAddr,PORT_NO);
                input=new BufferedReader(new InputStreamReader(deviceSocket.getInputStream()));
                while(true)
                {
                    String line=input.readLine();
                    if (line == null) {
                        break;
                    }
                    // Each non-empty line overwrites the one before it, so only the latest counts.
                    // For example, lines "OK" then "BUSY" leave "BUSY", and the OK press then
                    // fails.
                    retFromDevice=line.trim();
                    if (retFromDevice.length() != 0) {
                        editor.putString("rec_Str", retFromDevice);
                        editor.commit();
                    }
                }
            } catch(IOException e) {
                System.out.println(e);
            } finally {
                // Closed at end of stream or on error, so MainActivity's next press finds it gone.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch(IOException e) {
                        System.out.println(e);
                    }
                }
            }

        }
    }
}
