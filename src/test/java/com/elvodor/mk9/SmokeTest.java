package com.elvodor.mk9;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void launcher() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        System.out.println(Ui.allText(Ui.root(a)));
        Ui.click(a, R.string.tab_video);
        System.out.println(Ui.allText(Ui.root(a)));
        Ui.click(a, R.string.tab_advanced);
        Ui.click(a, R.string.tab_about);
        Ui.click(a, R.string.tab_controls);
        System.out.println(Ui.allText(Ui.root(a)));
    }
}
