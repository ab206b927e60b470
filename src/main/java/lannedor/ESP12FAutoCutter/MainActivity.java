/*
 * Edits ticket fields and sends them as CRLF-terminated text lines over the static
 * IPsetting.deviceSocket that IPsetting opened. onCreate fills the fields from the "MyPREFERENCES"
 * preferences or built-in defaults, stamps the current date and time, and restores the saved cut
 * mode in the radio group. Each button press wraps that socket in a fresh PrintWriter. Clear sends
 * one reset line. Write with the date-time box ticked sends only the date and time. Write
 * otherwise sends every field, a token count, the time and a cut command, then saves the fields if
 * no write failed.
 */
package lannedor.ESP12FAutoCutter;

import ESP12FAutoCutter.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity implements Runnable, View.OnClickListener {

    /**
     * Keys under which the radio listener and update_token_info store values, and which onCreate
     * reads back.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String name = "nameKey";
    public static final String place = "placeKey";
    public static final String phone = "phoneKey";
    public static final String label = "labelKey";
    public static final String msg = "msgKey";
    public static final String cutting = "cuttingKey";
    private String str_name,str_place,str_phone,str_lable,str_msg;
    private EditText etname,etplace,etphone,etlable,etmsg,etWrite_date,etWrite_time;
    private Spinner token_spinner;
    private Button btWrite,btClear,btExit;
    private CheckBox checkdatetime;
    private Calendar calender;
    private SimpleDateFormat format;
    private RadioGroup rdBtnCutGp;
    private PrintWriter output;
    private String retFromDevice;
    private BufferedReader input;

    private SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    /**
     * Holds "partial" or "full" and picks which cut command onClick sends.
     */
    public static String cutting_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundColor(Color.LTGRAY);
        etname = findViewById(R.id.editText1);
        etplace = findViewById(R.id.editText2);
        etphone = findViewById(R.id.editText3);
        etlable = findViewById(R.id.editText4);
        etmsg = findViewById(R.id.editText5);
        etWrite_date = findViewById(R.id.editText6);
        etWrite_time = findViewById(R.id.editText7);
        calender = Calendar.getInstance();
        // Two-digit day, month and year separated by slashes, computed once when the screen opens.
        format = new SimpleDateFormat("dd/MM/yy");
        try {
            etWrite_date.setText(format.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calender = Calendar.getInstance();
        // kk counts hours 1 to 24, so a quarter past midnight shows as 24:15:00 rather than
        // 00:15:00.
        format = new SimpleDateFormat("kk:mm:ss");
        try {
            etWrite_time.setText(format.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        token_spinner = findViewById(R.id.spinner1);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tokens_Count, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        token_spinner.setAdapter(adapter);
        sharedPreferences=getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
        // With no saved mode this falls back to partial, so the first run checks the partial-cut
        // button.
        cutting_type = sharedPreferences.getString(cutting, "partial");
        etname.setText(sharedPreferences.getString(name, "ACME INSTRUMENTS"));
        etplace.setText(sharedPreferences.getString(place, "SAMPLETOWN-000000"));
        etphone.setText(sharedPreferences.getString(phone, "PH:000-0000000"));
        etlable.setText(sharedPreferences.getString(label, "TOKEN NO-0"));
        etmsg.setText(sharedPreferences.getString(msg, "Have a Good Day"));


        btClear = findViewById(R.id.btnClear);
        btClear.setOnClickListener(this);
        btWrite = findViewById(R.id.btnWrite);
        btWrite.setOnClickListener(this);
        btExit = findViewById(R.id.btnExit);
        btExit.setOnClickListener(this);
        checkdatetime = findViewById(R.id.checkBox1);
        rdBtnCutGp = findViewById(R.id.rdBtnCutGp);
        // Any stored value other than partial, case-insensitively, checks the full-cut button.
        if (cutting_type.equalsIgnoreCase("partial")){
            rdBtnCutGp.check(R.id.rdBtnPartialcut);
        }else {
            rdBtnCutGp.check(R.id.rdBtnFullcut);
        }

        // The listener is attached after the initial check, so restoring the saved mode neither
        // re-saves it nor shows a toast.
        rdBtnCutGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rdBtnFullcut:
                        cutting_type="full";
                        editor.putString(cutting,cutting_type);
                        // apply saves in the background; the in-memory cutting_type is what the
                        // next Write uses.
                        editor.apply();
                        Toast.makeText(getApplicationContext(),"Full cut enabled",Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.rdBtnPartialcut:
                        cutting_type="partial";
                        editor.putString(cutting,cutting_type);
                        editor.apply();
                        Toast.makeText(getApplicationContext(),"Partial cut enabled",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        // Socket writes happen on the UI thread in onClick.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {
            // permitAll stops StrictMode from rejecting those network writes on the main thread.
            StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // A new auto-flushing writer is built on the same socket for every press.
            // getOutputStream throws once the socket is closed, which is how a dropped connection
            // is caught before any button acts.
            output=new PrintWriter(new OutputStreamWriter(IPsetting.deviceSocket.getOutputStream()), true);
        }
        catch(IOException ex){
            ex.printStackTrace();
            // The socket has been closed, so there is nothing to write to; only Exit goes on.
            if (v.getId() != R.id.btnExit) {
                Toast.makeText(getApplicationContext(), "Dispenser not connected ", Toast.LENGTH_LONG).show();
                return;
            }
        }

        switch (v.getId()){

            case R.id.btnClear:

               // The reset command goes out as a single line of its own.
               String reset = String.format("@R0$\r\n");
                output.write(reset);
                output.flush();


                break;

            case R.id.btnExit:
                // Ends the whole process, not just this activity.
                System.exit(0);
                break;

            case R.id.btnWrite:

                // With the box ticked, only the date-time line is sent and nothing is saved to
                // preferences.
                if (checkdatetime.isChecked()) {
                    // Only the time field is refreshed; the date keeps what onCreate set or what
                    // the user typed.
                    update_time_info();

                    String strDate_Time= etWrite_date.getText().toString().trim();
                    strDate_Time= strDate_Time+ " "+etWrite_time.getText().toString();
                    String datetime_info = String.format("%s\r\n", strDate_Time);
                    output.write(datetime_info);
                    output.flush();
                }else {

                    str_name = etname.getText().toString().trim();
                    String name_info = String.format("%s\r\n", str_name);
                    output.write(name_info);
                    output.flush();

                    str_place = etplace.getText().toString().trim();
                    String place_info = String.format("%s\r\n", str_place);
                    output.write(place_info);
                    output.flush();

                    str_phone = etphone.getText().toString().trim();
                    String phone_info = String.format("%s\r\n", str_phone);
                    output.write(phone_info);
                    output.flush();

                    str_lable = etlable.getText().toString().trim();
                    // The label line ends in \n alone, while every other line here ends in \r\n.
                    String lable_info = String.format("%s\n", str_lable);
                    output.write(lable_info);
                    output.flush();

                    // The device receives the 1-based spinner position, not the entry's text. For
                    // example, the third entry sends 3.
                    String No_token = String.valueOf(( token_spinner.getSelectedItemPosition() + 1 ) )+"\r\n";
                    output.write(No_token);
                    output.flush();

                    str_msg = etmsg.getText().toString().trim();
                    String msg_info = String.format("%s\r\n", str_msg);
                    output.write(msg_info);
                    output.flush();

                    update_time_info();

                    String strDate_Time= etWrite_date.getText().toString().trim();
                    strDate_Time= strDate_Time+ " "+etWrite_time.getText().toString();
                    String datetime_info = String.format("%s\r\n", strDate_Time);
                    output.write(datetime_info);
                    output.flush();

                    // Partial sends @C0$ and full sends @C1$. Any other value sends no cut
                    // command, but the fields are still saved.
                    if (cutting_type.equalsIgnoreCase("partial")){
                        String cut_cmd = String.format("@C0$\r\n");
                        output.write(cut_cmd);
                        output.flush();
                    }
                    else if (cutting_type.equalsIgnoreCase("full")){
                        String cut_cmd = String.format("@C1$\r\n");
                        output.write(cut_cmd);
                        output.flush();
                    }

                    // PrintWriter hides write failures; a failed write saves nothing and says so.
                    if (output.checkError()) {
                        Toast.makeText(getApplicationContext(), "Dispenser not connected ", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Fields are saved only when no write reported an error, so the next launch
                    // restores the text the device last received.
                    update_token_info();
                    Toast.makeText(getApplicationContext(), "Updated successfully", Toast.LENGTH_LONG).show();
                }

                break;
        }

    }

    public void update_time_info(){
        // Rewrites the time field from the current clock. onClick reads the field right after
        // calling this, so the time sent is the time of the press.
        calender = Calendar.getInstance();
        format = new SimpleDateFormat("kk:mm:ss");
        etWrite_time.setText(format.format(new Date()));
    }

    public void update_token_info(){

        // Saves the untrimmed field text, while onClick sends trimmed text. commit blocks until
        // the values are written.
        editor.putString(name,etname.getText().toString());
        editor.putString(place,etplace.getText().toString());
        editor.putString(phone,etphone.getText().toString());
        editor.putString(label,etlable.getText().toString());
        editor.putString(msg,etmsg.getText().toString());
        editor.commit();

    }

    @Override
    public void run() {

            // Reads lines from input until an IOException ends the loop, storing each non-empty
            // trimmed line under "rec_Str" as IPsetting's reader thread does.
            try{
                while(true)
                {
                    retFromDevice=input.readLine().trim();
                    if (retFromDevice.length() != 0) {
                        editor.putString("rec_Str", retFromDevice);
                        editor.commit();
                    }
                }
            }
            catch(IOException ex){
                System.out.println(ex);
            }
    }

}
