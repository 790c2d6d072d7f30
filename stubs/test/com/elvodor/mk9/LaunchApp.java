/*
 * Stand-in for the device's home screen: under Robolectric, the host here, it starts the activity
 * that the manifest's MAIN/LAUNCHER intent names and prints the texts on its screen, tab by tab.
 * Run by name (see README): it is not part of the test suite.
 */
package com.elvodor.mk9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Ui.launcher().get();
        int[] tabs = {R.string.tab_home, R.string.tab_controls, R.string.tab_video,
                R.string.tab_advanced, R.string.tab_about};
        for (int tab : tabs) {
            Ui.click(launcher, tab);
            System.out.println("==== " + launcher.getString(tab) + " ====");
            System.out.print(Ui.allText(Ui.root(launcher)));
        }
    }
}
