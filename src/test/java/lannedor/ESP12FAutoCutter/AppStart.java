package lannedor.ESP12FAutoCutter;

import static org.robolectric.Shadows.shadowOf;

import ESP12FAutoCutter.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's start in its host, Robolectric, as the phone would run it, talking to the board's
// stand-in (stubs/Board.java) on 127.0.0.1. Not part of the default test run; README starts it.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        IPsetting.server_IP = "127.0.0.1";
        // The port comes from the system property port, e.g. -Dport=5000, and is 1234 otherwise.
        // Both statics are set before the launch screen opens, so its connection comes here.
        IPsetting.PORT_NO = Integer.getInteger("port", 1234);
        Activity first = open(launcher());
        // Polls at most 50 times at 100 ms, about five seconds, for a stored reply. On timeout it
        // goes on and prints null.
        for (int i = 0; i < 50 && replyOf(first) == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("Board's reply: " + replyOf(first));
        first.findViewById(R.id.btnOK).performClick();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(first).getNextStartedActivity();
        // When no next activity was started, as when the reply was not accepted, the dump shows
        // the launch screen itself.
        Activity screen = next == null ? first : open(next);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.findViewById(android.R.id.content));
    }

    // The intent that the manifest's launcher entry gives, as the phone's home screen sends it.
    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    // Creates, starts and shows the activity that the intent names.
    static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the named class is not an Activity. setup()
        // drives create, start, resume and visible, so the views exist on return.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String replyOf(Activity activity) {
        return activity.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).getString("rec_Str", null);
    }

    private static void print(View view) {
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup; otherwise
        // its children would be walked instead of showing its selected item.
        if (view instanceof Spinner) {
            System.out.println("  " + name + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            // Check boxes and radio buttons are TextViews, so they land here with a [checked]
            // mark. Views of any other kind print nothing.
            boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            System.out.println("  " + name + ((TextView) view).getText() + (checked ? " [checked]" : ""));
        }
    }
}
