/*
 * Drives the real MainActivity through Robolectric's activity controller and checks its life
 * cycle: the local server on port 8742 and the page its WebView loads, the dialog when the port is
 * taken, state kept across recreation, back navigation and shutdown on exit. The static helpers
 * reach the WebView, the activity's static server field and the port, and the other test classes
 * use them too. Each test keeps its controller in the field so that the @After exit can finish it,
 * since a static server left running would hold the port for the next test.
 */
package fr.jalvolio.swordswithoutmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import fr.jalvolio.games.TableChrome;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   /**
    * The address the server is expected to listen on and the WebView to load first; other checks
    * only add a fragment to it.
    */
   static final String HOME = "http://127.0.0.1:8742/";

   private ActivityController<MainActivity> controller;

   /**
    * Takes the first child of the content frame, so it relies on the activity setting its WebView
    * as the whole content view.
    */
   static WebView web(final MainActivity activity) {
      return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
   }

   /**
    * Reads the static field named server by reflection; it keeps the same object across a
    * recreation and is null after a finishing exit.
    */
   static Object server() throws ReflectiveOperationException {
      Field field = MainActivity.class.getDeclaredField("server");
      field.setAccessible(true);
      return field.get(null);
   }

   /**
    * True when a TCP connection to the port succeeds, whatever is listening there; the socket is
    * closed at once.
    */
   static boolean serving() {
      try (Socket socket = new Socket("127.0.0.1", 8742)) {
         return true;
      }
      catch (final IOException ex) {
         return false;
      }
   }

   /** Really exits the activity, so that the static server stops before the next test. */
   static void exit(final ActivityController<MainActivity> controller) {
      // Finishing before destroying makes isFinishing true, which the last test shows is what
      // stops the server; the isDestroyed check lets the @After exit pass over activities that a
      // test already destroyed or exited.
      if (!controller.get().isDestroyed()) {
         controller.get().finish();
         controller.pause().stop().destroy();
      }
   }

   @After
   public void exit() {
      exit(controller);
   }

   @Test
   public void startServesTheTableAndLoadsIt() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      assertTrue(serving());
      assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
      assertTrue(shadowOf(web(activity)).getWebChromeClient() instanceof TableChrome);
      int flags = activity.getWindow().getAttributes().flags;
      assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
   }

   @Test
   public void busyPortShowsTheDialogAndALaterStartTriesAgain() throws Exception {
      // Holding the port with a plain ServerSocket makes the activity's own bind fail; the try
      // block closes it before the second start, which must then succeed.
      try (ServerSocket busy = new ServerSocket(8742)) {
         controller = Robolectric.buildActivity(MainActivity.class).setup();
         AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
         assertEquals("Table indisponible", shadowOf(dialog).getTitle().toString());
         assertEquals("Le port 8742 est déjà utilisé sur cet appareil.", shadowOf(dialog).getMessage().toString());
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
         shadowOf(Looper.getMainLooper()).idle();
         assertTrue(controller.get().isFinishing());
         controller.pause().stop().destroy();
      }
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      assertTrue(serving());
      assertEquals(HOME, shadowOf(web(controller.get())).getLastLoadedUrl());
   }

   @Test
   public void rotationRestoresTheWebViewAndKeepsTheServer() throws Exception {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      Object before = server();
      // A page of the table, as the WebView's engine records it: restored, not reloaded.
      shadowOf(web(controller.get())).pushEntryToHistory(HOME + "#partie");
      // recreate destroys and rebuilds the activity without finishing it, so the WebView history
      // comes back and the static server must stay the same object.
      controller.recreate();
      assertSame(before, server());
      assertEquals(HOME + "#partie", web(controller.get()).getUrl());
   }

   @Test
   public void backGoesBackInTheWebViewElseLeaves() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      ShadowWebView web = shadowOf(web(activity));
      // With history to go back to, back only calls goBack; without it, goBack is not called again
      // and the activity finishes instead.
      web.setCanGoBack(true);
      activity.onBackPressed();
      assertEquals(1, web.getGoBackInvocations());
      assertFalse(activity.isFinishing());
      web.setCanGoBack(false);
      activity.onBackPressed();
      assertEquals(1, web.getGoBackInvocations());
      assertTrue(activity.isFinishing());
   }

   @Test
   public void exitStopsTheServerOnlyWhenFinishing() throws Exception {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      WebView first = web(controller.get());
      controller.recreate();
      // The recreation destroys the first WebView while the port still answers; only the finishing
      // exit closes the port and clears the field.
      assertTrue(shadowOf(first).wasDestroyCalled());
      assertTrue(serving());
      exit(controller);
      assertFalse(serving());
      assertNull(server());
   }
}
