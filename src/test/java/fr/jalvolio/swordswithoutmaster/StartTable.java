/*
 * Starts the real activity under Robolectric, then blocks the test thread forever by joining
 * itself, so the table stays served on port 8742 until the process is killed.
 */
package fr.jalvolio.swordswithoutmaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: Robolectric hosts the real MainActivity, which serves until stopped. */
@RunWith(RobolectricTestRunner.class)
public class StartTable {

   @Test
   public void serve() throws InterruptedException {
      Robolectric.buildActivity(MainActivity.class).setup();
      System.out.println("Table served at http://127.0.0.1:8742/ (Ctrl-C stops it)");
      Thread.currentThread().join();
   }
}
