package com.daltavio.callbot;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daltavio.callbot.controls.LoadingFragment;
import com.daltavio.callbot.views.setup.NumberFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void splashEndsOnTheSetupScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(screen() instanceof LoadingFragment);

        idleFor(3000);
        assertTrue(screen() instanceof NumberFragment);
    }

    @Test
    public void uncaughtErrorsGoOnToTheSystemHandler() {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
        MainApplication.getInstance().onCreate();
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(system);
        assertSame(crash, seen[0]);
    }
}
