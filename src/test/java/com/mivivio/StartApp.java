package com.mivivio;

import android.app.Activity;

import com.mivivio.android.HomeActivity;
import com.mivivio.db.StationsDbAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches HomeActivity on Robolectric against the server replacement, lets its stations
 * check finish and leaves the screen's text and a screenshot in target/start/.
 * Run with: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StationsDbAdapter stations = new StationsDbAdapter(home);
        stations.open();
        // Waits until the stations check has filled the stations table.
        idleUntil(() -> stations.getStationsCount() > 0);
        File dir = new File("target/start");
        // Makes the folder on a fresh checkout, so the writes below do not fail.
        dir.mkdirs();
        Files.writeString(new File(dir, "home.txt").toPath(), screenText(home));
        screenshot(home, new File(dir, "home.png"));
        System.out.println(screenText(home));
    }
}
