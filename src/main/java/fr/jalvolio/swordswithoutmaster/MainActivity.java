package fr.jalvolio.swordswithoutmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.jalvolio.games.TableChrome;

import java.io.IOException;

public class MainActivity extends Activity {

   private static final int PORT = 8742;

   // Statique : le serveur survit à la recréation de l'activité (rotation)
   // et n'est arrêté qu'à la sortie réelle.
   private static SagaServer server;

   private WebView web;
   private TableChrome chrome;

   @Override
   protected void onCreate(final Bundle saved) {
      super.onCreate(saved);

      // Pas de veille sur une partie en cours.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      try {
         if (server == null) {
            SagaServer fresh = new SagaServer(getApplicationContext(), PORT);
            // No socket read timeout, so idle WebSocket connections stay open, and the server
            // threads are daemons.
            fresh.start(0, true);
            // Assigned only once started, so after a failed start the next onCreate tries again.
            server = fresh;
         }
      }
      catch (final IOException ex) {
         new AlertDialog.Builder(this)
            .setTitle("Table indisponible")
            .setMessage("Le port " + PORT + " est déjà utilisé sur cet appareil.")
            .setPositiveButton("Fermer", (d, w) -> finish())
            .show();
         // web and chrome stay null on this path, and the other callbacks check for that.
         return;
      }

      web = new WebView(this);
      WebSettings settings = web.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setSupportMultipleWindows(true);
      // Jamais d'accès aux fichiers locaux ni aux contenus de l'appareil.
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      // Le zoom système n'affecte pas la table.
      settings.setTextZoom(100);

      chrome = new TableChrome(this);
      web.setWebChromeClient(chrome);
      web.setWebViewClient(new WebViewClient());
      setContentView(web);

      // Survit à la rotation : la partie en cours revient intacte.
      if (saved == null || web.restoreState(saved) == null) {
         web.loadUrl("http://127.0.0.1:" + PORT + "/");
      }
   }

   @Override
   protected void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (web != null) web.saveState(bundle);
   }

   @Override
   public void onBackPressed() {
      // Revient dans l'historique de la table avant de quitter.
      if (web != null && web.canGoBack()) web.goBack();
      else super.onBackPressed();
   }

   @Override
   protected void onDestroy() {
      // Popups go first, since each dismissal destroys its own child WebView, before the host is
      // destroyed.
      if (chrome != null) chrome.closeAll();
      if (web != null) web.destroy();
      // Sortie réelle seulement : une rotation ne coupe pas la partie.
      if (isFinishing() && server != null) {
         server.stop();
         server = null;
      }
      super.onDestroy();
   }
}
