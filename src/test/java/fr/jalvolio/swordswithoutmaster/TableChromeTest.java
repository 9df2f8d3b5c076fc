/*
 * Exercises the TableChrome that MainActivity puts on its WebView by calling onCreateWindow and
 * onCloseWindow directly, as a WebView does for window.open and window.close. Each accepted window
 * is a child WebView shown in a dialog with a close button. The tests check when windows are
 * refused, which URLs a child follows, and that every way of closing dismisses the dialog,
 * detaches the child and destroys it. The helpers build the transport message, find the close
 * button and check a closed window.
 */
package fr.jalvolio.swordswithoutmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import fr.jalvolio.games.TableChrome;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The popups, through the chrome that MainActivity sets on its WebView, called as a WebView calls it. */
@RunWith(RobolectricTestRunner.class)
public class TableChromeTest {

   private ActivityController<MainActivity> controller;
   private WebView web;
   private TableChrome chrome;

   @Before
   public void start() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      web = MainActivityTest.web(controller.get());
      chrome = (TableChrome) shadowOf(web).getWebChromeClient();
   }

   @After
   public void exit() {
      MainActivityTest.exit(controller);
   }

   /** A window.open: returns the WebView handed to the transport, or null when refused. */
   private WebView open(final boolean gesture) {
      // onCreateWindow answers by setting a WebView on the transport; the assertion ties its
      // boolean result to whether it did, so true always comes with a child and false with none.
      WebView.WebViewTransport transport = web.new WebViewTransport();
      Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
      assertEquals(chrome.onCreateWindow(web, false, gesture, msg), transport.getWebView() != null);
      return transport.getWebView();
   }

   private static Button button(final WebView child) {
      // The close button is the first child of the container that holds the child WebView.
      return (Button) ((ViewGroup) child.getParent()).getChildAt(0);
   }

   /** Dismissal listeners run from the main looper. */
   private static void assertClosed(final WebView child, final Dialog dialog) {
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(dialog.isShowing());
      assertNull(child.getParent());
      assertTrue(shadowOf(child).wasDestroyCalled());
   }

   private static WebResourceRequest request(final String url) {
      // Every method of the proxy returns the parsed Uri, so it answers only calls that expect a
      // Uri, such as getUrl.
      return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
         new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
   }

   @Test
   public void aClickOpensAWindowInADialogThatFollowsHttpsAlone() {
      WebView child = open(true);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      assertEquals("Fermer cette fenêtre", button(child).getText().toString());
      assertSame(chrome, shadowOf(child).getWebChromeClient());
      WebViewClient client = shadowOf(child).getWebViewClient();
      // false lets the child load the https URL itself; true keeps it from loading the plain http
      // one.
      assertFalse(client.shouldOverrideUrlLoading(child, request("https://sage.example/table")));
      assertTrue(client.shouldOverrideUrlLoading(child, request("http://sage.example/table")));
   }

   @Test
   public void windowsAreRefusedWithoutAGesturePastFourAndWhileFinishing() {
      assertNull(open(false));
      // Four windows are accepted, this one included, and the fifth is refused.
      WebView first = open(true);
      for (int i = 0; i < 3; i++) assertNotNull(open(true));
      assertNull(open(true));
      // Closing one frees a place, yet once the activity is finishing the next request is still
      // refused.
      chrome.onCloseWindow(first);
      shadowOf(Looper.getMainLooper()).idle();
      controller.get().finish();
      assertNull(open(true));
   }

   @Test
   public void everyClosePathDismissesFreesAndDestroys() {
      WebView byButton = open(true);
      Dialog byButtonDialog = ShadowDialog.getLatestDialog();
      WebView byPage = open(true);
      Dialog byPageDialog = ShadowDialog.getLatestDialog();
      WebView byHost = open(true);
      Dialog byHostDialog = ShadowDialog.getLatestDialog();
      // The fourth window fills every place before the closes begin.
      open(true);
      button(byButton).performClick();
      assertClosed(byButton, byButtonDialog);
      chrome.onCloseWindow(byPage);
      assertClosed(byPage, byPageDialog);
      // Both places are free again.
      assertNotNull(open(true));
      assertNotNull(open(true));
      // closeAll closes every open window, byHost among them.
      chrome.closeAll();
      assertClosed(byHost, byHostDialog);
      WebView left = open(true);
      Dialog leftDialog = ShadowDialog.getLatestDialog();
      // Exiting the activity closes the last window too; the @After exit then finds the activity
      // destroyed and does nothing.
      MainActivityTest.exit(controller);
      assertClosed(left, leftDialog);
   }
}
