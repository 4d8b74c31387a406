package com.calmetia.bleapp.bekooc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calmetia.bleapp.bekooc.stub.ThermometerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): runs the app under Robolectric as a user would, with the
 * stand-in thermometer advertising and streaming, for -Dstart.seconds seconds. It prints each screen
 * that comes to the front with its visible texts and saves the last one as target/last-screen.png.
 * Probe 2 warms up by one degree a second towards the 140 F target set on the device itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 30);
        ThermometerStandIn thermometer = new ThermometerStandIn();
        thermometer.setTemperature(0, 24);
        thermometer.setTemperature(1, 52);
        thermometer.setTemperature(3, 71);
        thermometer.setTarget(1, 140);
        thermometer.setBattery(57);
        thermometer.start();

        AppDriver driver = new AppDriver().phoneReady();
        driver.start(SplashScreenActivity.class);
        Activity shown = null;
        List<String> shownTexts = null;
        for (int s = 0; s < seconds; s++) {
            driver.run(1000);
            thermometer.setTemperature(1, 52 + s);
            List<String> texts = driver.texts();
            if (driver.front() != shown || s % 10 == 9 && !texts.equals(shownTexts)) {
                shown = driver.front();
                shownTexts = texts;
                System.out.println("[" + (s + 1) + " s] " + shown.getClass().getSimpleName() + ": " + texts);
            }
        }
        View root = driver.front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen saved as target/last-screen.png");
        thermometer.stop();
    }
}
