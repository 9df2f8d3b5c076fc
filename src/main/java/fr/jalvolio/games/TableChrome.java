package fr.jalvolio.games;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Chrome partagé par les WebView hôtes de la table.
 *
 * `onCreateWindow` ouvre chaque popup dans une fenêtre locale flottante :
 * un Dialog contenant une WebView autonome et un bouton de fermeture.
 *
 * Les fenêtres sont conservées par WebView pour pouvoir être fermées en bloc.
 */
public class TableChrome extends WebChromeClient {

   private final Activity activity;
   private final Map<WebView, Dialog> windows = new HashMap<>();

   public TableChrome(final Activity activity) {
      this.activity = activity;
   }

   @Override
   public boolean onCreateWindow(final WebView parent, final boolean isDialog,
                                 final boolean isUserGesture, final Message resultMsg) {
      // Un script sans geste utilisateur ne peut pas imposer de popup.
      if (!isUserGesture || windows.size() >= 4 || activity.isFinishing()) return false;

      final WebView child = new WebView(activity);
      final WebSettings settings = child.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setSupportMultipleWindows(true);
      // Jamais d'accès aux fichiers locaux ni aux contenus de l'appareil.
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      // Popups reuse this chrome, so a popup opened from a popup passes the same checks and counts
      // toward the same cap.
      child.setWebChromeClient(this);
      child.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Une fenêtre ne navigue jamais en cleartext.
            return !"https".equals(request.getUrl().getScheme());
         }
      });

      final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
      final LinearLayout shell = new LinearLayout(activity);
      shell.setOrientation(LinearLayout.VERTICAL);
      shell.setBackgroundColor(Color.WHITE);

      final Button close = new Button(activity);
      close.setText("Fermer cette fenêtre");
      close.setOnClickListener(v -> dialog.dismiss());
      shell.addView(close, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      shell.addView(child, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

      dialog.setContentView(shell);
      // Every close path (button, onCloseWindow, closeAll) goes through dismiss, so this is the
      // only cleanup: free the map slot, then detach the view before destroying it.
      dialog.setOnDismissListener(d -> {
         windows.remove(child);
         shell.removeView(child);
         child.destroy();
      });
      windows.put(child, dialog);
      dialog.show();

      ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
      resultMsg.sendToTarget();
      return true;
   }

   @Override
   public void onCloseWindow(final WebView window) {
      Dialog dialog = windows.get(window);
      if (dialog != null) dialog.dismiss();
   }

   /** À appeler depuis l'hôte : une fenêtre ne survit pas à sa WebView. */
   public void closeAll() {
      // Copied first because each dismiss removes its own entry from the map, which would break
      // iteration over the live values.
      for (Dialog dialog : windows.values().toArray(new Dialog[0])) {
         dialog.dismiss();
      }
   }
}
