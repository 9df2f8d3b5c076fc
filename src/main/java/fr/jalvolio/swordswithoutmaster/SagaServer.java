package fr.jalvolio.swordswithoutmaster;

import android.content.Context;
import android.content.res.AssetManager;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serveur embarqué de la table. Il fait double emploi :
 *
 * 1. Il sert "assets/www" en http://127.0.0.1:8742 à la WebView.
 *
 * 2. Il héberge le relais WebSocket des parties en salon local, entre la
 * table et les appareils des joueurs.
 */
final class SagaServer extends NanoWSD {

   /**
    * Une partie en salon. Une table par salon. L'état est conservé pour qu'un
    * joueur qui rejoint après la création voie l'état en cours.
    */
   private final class Room {

      /**
       * Frames from different sockets are handled on separate server threads, hence the concurrent
       * set and volatile fields.
       */
      final Set<Peer> players = ConcurrentHashMap.newKeySet();
      volatile Peer table;
      volatile String state;
   }

   private final AssetManager assets;
   private final int port;
   private final Map<String, Room> rooms = new ConcurrentHashMap<>();

   SagaServer(final Context context, final int port) {
      super(port);
      this.port = port;
      assets = context.getAssets();
   }

   @Override
   protected WebSocket openWebSocket(final IHTTPSession session) {
      return new Peer(session);
   }

   @Override
   protected Response serveHttp(final IHTTPSession session) {
      String uri = session.getUri();

      // Adresses IPv4 locales et port du serveur. L'information reste locale.
      if ("/api/info".equals(uri))
         return newFixedLengthResponse(Response.Status.OK, "application/json", networkInfo());

      // Configuration lue par la page : mode Android et URL de la table Sage.
      if ("/sage-config.js".equals(uri))
         return newFixedLengthResponse(Response.Status.OK,
            "application/javascript; charset=utf-8",
            "window.SWM_ANDROID = true; "
            + "window.SWM_SAGE_URL = 'https://sandbox.table-host.example/sage-table.html';");

      if (uri == null || "/".equals(uri)) uri = "/index.html";

      // Confinement explicite du chemin : ni échappatoire, ni lecture hors arbre.
      if (uri.contains("..") || !uri.matches("/[0-9A-Za-z_./-]+"))
         return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Chemin invalide");

      try {
         final InputStream in = assets.open("www" + uri);
         final Response out = newChunkedResponse(Response.Status.OK, mime(uri), in);
         // Pas de cache : les fichiers de la table sont toujours relus.
         out.addHeader("Cache-Control", "no-cache");
         return out;
      }
      catch (final IOException ex) {
         return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Introuvable");
      }
   }

   private String networkInfo() {
      JSONArray ips = new JSONArray();
      try {
         for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!iface.isUp() || iface.isLoopback()) continue;
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
               if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
                  ips.put(address.getHostAddress());
            }
         }
         return new JSONObject().put("ips", ips).put("port", port).toString();
      }
      catch (final Exception ex) {
         return "{\"ips\":[]}";
      }
   }

   /** Type MIME selon l'extension ; application/octet-stream par défaut. */
   private static String mime(final String path) {
      if (path.endsWith(".html")) return "text/html; charset=utf-8";
      if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
      if (path.endsWith(".css")) return "text/css; charset=utf-8";
      if (path.endsWith(".webp")) return "image/webp";
      if (path.endsWith(".png")) return "image/png";
      if (path.endsWith(".woff2")) return "font/woff2";
      return "application/octet-stream";
   }

   private final class Peer extends WebSocket {
      private final boolean local;
      private String code;
      private volatile Room room;

      Peer(final IHTTPSession session) {
         super(session);
         // Seul l'appareil-porteur peut être une table. On juge sur l'adresse
         // source de la socket, jamais sur un en-tête.
         String from = session.getRemoteIpAddress();
         // Both textual forms of the IPv6 loopback are accepted, besides 127.0.0.1.
         local = "127.0.0.1".equals(from) || "::1".equals(from) || "0:0:0:0:0:0:0:1".equals(from);
      }

      /**
       * Reached from close, error and failed send, possibly more than once; the null check makes
       * repeats harmless.
       */
      private void detach() {
         Room attached = room;
         if (attached == null) return;
         attached.players.remove(this);
         synchronized (attached) {
            // Cleared only if this peer is still the table, so a newer table that took over keeps
            // its place.
            if (attached.table == this) attached.table = null;
         }
         // The room is dropped only when empty, and only if the code still maps to this Room, so a
         // room recreated under the same code survives. The check runs under the map entry's lock,
         // as join's membership does, so no one joins a room as it is dropped.
         room = null;
         // Une salle vidée ne traîne pas en mémoire.
         rooms.computeIfPresent(code, (ignored, current) ->
            current == attached && attached.table == null && attached.players.isEmpty() ? null : current);
      }

      @Override
      protected void onOpen() {
         // Un salon attend son premier message « join » pour prendre véritablement vie.
      }

      @Override
      protected void onClose(final WebSocketFrame.CloseCode code, final String reason, final boolean remote) {
         detach();
      }

      @Override
      protected void onException(final IOException ex) {
         detach();
      }

      /**
       * Rang des messages :
       *   join  { partie, role: table|joueur } >
       *   etat  { state } < table, diffusé aux joueurs ; rejoué aux entrants
       *   act   { action } < joueur, remis à la table seule
       * Tout autre message est ignoré.
       */
      @Override
      protected void onMessage(final WebSocketFrame frame) {
         final String text = frame.getTextPayload();
         // A null payload or one over 2,000,000 characters is dropped without reply, as is
         // malformed JSON below.
         if (text == null || text.length() > 2_000_000) return;
         final JSONObject msg;
         try {
            msg = new JSONObject(text);
         }
         catch (final JSONException ex) {
            return;
         }
         final String type = msg.optString("t");

         if ("join".equals(type)) {
            join(msg);
            return;
         }

         final Room attached = room;
         if (attached == null) return;

         if ("etat".equals(type) && attached.table == this && msg.has("state")) {
            // The raw frame is stored, so a late joiner receives exactly the last etat message.
            attached.state = text;
            // A failing send detaches that player mid-loop; the concurrent set tolerates removal
            // during iteration.
            for (Peer player : attached.players)
               player.trySend(text);
         }
         else if ("act".equals(type) && attached.players.contains(this) && msg.has("action")) {
            Peer table = attached.table;
            if (table != null) table.trySend(text);
         }
      }

      private void join(final JSONObject msg) {
         final String pid = msg.optString("partie");
         final String role = msg.optString("role");
         boolean isTable = "table".equals(role);
         // Seul l'appareil porteur peut être table ; tout autre rôle que
         // « joueur » est refusé.
         if (!pid.matches("[a-zA-Z0-9_-]{1,48}")) return;
         if (isTable && !local) return;
         if (!isTable && !"joueur".equals(role)) return;

         // Moving to another partie leaves the old room first; rejoining the same code keeps the
         // current membership.
         if (!pid.equals(code)) {
            detach();
         }
         code = pid;
         // compute is atomic, so concurrent first joins to one code share a single Room, and the
         // joiner is a member before detach can find the room empty and drop it.
         room = rooms.compute(code, (ignored, current) -> {
            final Room joined = current != null ? current : new Room();
            if (isTable) {
               // A table is never in players, so it does not receive its own broadcasts.
               joined.players.remove(this);
               // Set under the lock detach clears it with, so a closing old table can't null it.
               synchronized (joined) {
                  joined.table = this;
               }
            }
            else joined.players.add(this);
            return joined;
         });

         if (!isTable) {
            final String state = room.state;
            if (state != null) trySend(state);
            Peer table = room.table;
            // Notifies the table that a player joined.
            if (table != null) table.trySend("{\"t\":\"hello\"}");
         }
      }

      /** Pongs ignorés. */
      @Override
      protected void onPong(final WebSocketFrame frame) {
      }

      /**
       * A failed send is treated as a disconnection.
       */
      private void trySend(final String text) {
         try {
            send(text);
         }
         catch (final IOException ex) {
            detach();
         }
      }
   }
}
