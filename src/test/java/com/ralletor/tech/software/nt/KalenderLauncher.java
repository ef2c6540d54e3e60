package com.ralletor.tech.software.nt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralletor.tech.software.nno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric, and prints what the screen shows. Not a test:
 * run it with the README's start command, beside the stand-in calendar server.
 */
@RunWith(RobolectricTestRunner.class)
public class KalenderLauncher {

    /**
     * Annotated as a test only so that the JUnit runner starts it under Robolectric; it asserts
     * nothing.
     */
    @Test
    public void start() throws InterruptedException {
        KalenderActivity activity = Robolectric.buildActivity(KalenderActivity.class).setup().get();
        // the download task runs on a thread of its own and reports to the main looper
        for (int i = 0; i < 100 && ((TextView) activity.findViewById(R.id.txt_month_content)).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rebuilds the menu so its title shows the last sync time.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        RadioButton nav1 = activity.findViewById(R.id.btn_nav1);
        // Prints whichever tab is checked.
        RadioButton tab = nav1.isChecked() ? nav1 : activity.findViewById(R.id.btn_nav2);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Tab:   " + tab.getText());
        System.out.println("Day:   " + ((TextView) activity.findViewById(R.id.txt_day_content)).getText());
        System.out.println("Month:\n" + ((TextView) activity.findViewById(R.id.txt_month_content)).getText());
        System.out.println("Menu:  " + toolbar.getMenu().findItem(R.id.update_btn_text).getTitle());
    }
}
