package com.zenmetor.guardian;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenmetor.coreService.AppHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (tools/start.sh): logs in as -Dstart.phone with -Dstart.password, by default the data
 * file's first guardian, waits for the school's records to reach MainActivity, then prints each
 * tab's texts and saves it as target/start-tab-N.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = login(System.getProperty("start.phone", "13800000001"),
                System.getProperty("start.password", "guardian1"));
        assertNotNull("login failed", main);
        View page = main.get().findViewById(R.id.main_page);
        // the records come once the service's MQTT session hears the school's notice
        runUntil(90000, () -> texts(page).size() > 1);
        int[] tabs = {R.id.tab_attendance, R.id.tab_homework, R.id.tab_score, R.id.tab_notice, R.id.tab_contact};
        for (int i = 0; i < tabs.length; i++) {
            main.get().findViewById(tabs[i]).performClick();
            runUntil(3000, () -> false);
            View screen = main.get().getWindow().getDecorView();
            System.out.println("==== MainActivity, tab " + ((android.widget.TextView) main.get().findViewById(tabs[i])).getText()
                    + " ====\n" + String.join("\n", texts(screen)));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-tab-" + (i + 1) + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
