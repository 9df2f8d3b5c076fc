/*
 * Tests the server that MainActivity starts from the outside: HTTP requests through java.net.http
 * for files, /api/info and /sage-config.js, and raw WebSocket peers that join a partie as table or
 * joueur and exchange etat, act and hello messages. Each peer is a socket that writes hand-built
 * frames and reads the replies. Ending every exchange with a ping and waiting for its pong gives a
 * point where the server has handled the peer's earlier frames, so the tests can compare exact
 * lists of received messages without sleeping. @Before starts one activity per test; @After closes
 * every peer and then exits it.
 */
package fr.jalvolio.swordswithoutmaster;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The server as the real MainActivity starts it, through real HTTP and WebSocket clients. */
@RunWith(RobolectricTestRunner.class)
public class SagaServerTest {

   /**
    * The state a table sends; its non-ASCII text makes the round trip depend on UTF-8 in both
    * directions.
    */
   private static final String ETAT = "{\"t\":\"etat\",\"state\":[\"l'épée\"]}";
   /**
    * What the table receives when a joueur joins its partie.
    */
   private static final String HELLO = "{\"t\":\"hello\"}";

   private ActivityController<MainActivity> controller;
   private final List<Peer> peers = new ArrayList<>();

   /** A WebSocket client on a plain socket, so that it can be bound to another local address. */
   private final class Peer {
      final Socket socket;
      final DataInputStream in;

      Peer(final String from) throws IOException {
         // Binding the local end to the given address sets the client address the server sees, and
         // port 0 picks any free local port. The timeout makes a missing reply fail the read after
         // five seconds instead of blocking the test.
         socket = new Socket(InetAddress.getLoopbackAddress(), 8742, InetAddress.getByName(from), 0);
         socket.setSoTimeout(5000);
         peers.add(this);
         // Sends a WebSocket upgrade request with a fixed key; the server's answer is not checked,
         // only skipped.
         socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
            + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(UTF_8));
         in = new DataInputStream(socket.getInputStream());
         // Skips the response headers by counting consecutive bytes of the blank-line terminator:
         // a matching byte advances the count, a stray carriage return restarts it at one,
         // anything else at zero. For example, after CR LF CR an extra CR sets the count to 1, and
         // the following LF CR LF ends the loop.
         for (int ends = 0; ends < 4; ) {
            int b = in.read();
            ends = b == "\r\n\r\n".charAt(ends) ? ends + 1 : b == '\r' ? 1 : 0;
         }
      }

      List<String> join(final String partie, final String role) throws IOException {
         // The partie code and role are pasted into the JSON unescaped, so they must hold no quote
         // or backslash.
         return send("{\"t\":\"join\",\"partie\":\"" + partie + "\",\"role\":\"" + role + "\"}");
      }

      /** Sends a text frame and returns what this peer received until the server handled it. */
      List<String> send(final String text) throws IOException {
         frame(0x81, text.getBytes(UTF_8));
         return received();
      }

      /**
       * A ping's pong comes after the server handled every earlier frame of this peer, and after
       * whatever those frames sent to the others.
       */
      List<String> received() throws IOException {
         // Frames are read until the pong to this empty ping, and every text frame before it is
         // returned in arrival order.
         frame(0x89, new byte[0]);
         List<String> texts = new ArrayList<>();
         while (true) {
            // Masking off the high bits drops the FIN bit and keeps the opcode; the length byte is
            // used as is because server frames carry no mask, and 126 announces a 16-bit length,
            // so payloads up to 65535 bytes are read.
            int opcode = in.readUnsignedByte() & 0x0f;
            int length = in.readUnsignedByte();
            if (length == 126) length = in.readUnsignedShort();
            byte[] payload = new byte[length];
            in.readFully(payload);
            // The pong's payload has already been read, so the stream stays aligned for the next
            // exchange.
            if (opcode == 0xA) return texts;
            texts.add(new String(payload, UTF_8));
         }
      }

      private void frame(final int head, final byte[] payload) throws IOException {
         // Masked with a key of zeros, which leaves the payload as it is.
         byte[] frame = new byte[6 + payload.length];
         // The frame is two header bytes, four mask bytes and the payload; the length must stay
         // under 126 to fit the low seven bits of the second byte, whose high bit flags the mask.
         frame[0] = (byte) head;
         frame[1] = (byte) (0x80 | payload.length);
         System.arraycopy(payload, 0, frame, 6, payload.length);
         socket.getOutputStream().write(frame);
      }
   }

   /**
    * A fresh HttpClient for each request, with the body decoded as a string.
    */
   private static HttpResponse<String> get(final String path) throws Exception {
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8742" + path)).build(),
         HttpResponse.BodyHandlers.ofString());
   }

   @Before
   public void start() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
   }

   @After
   public void exit() throws IOException {
      for (Peer peer : peers) peer.socket.close();
      MainActivityTest.exit(controller);
   }

   @Test
   public void filesAreServedFromTheAssetsAndConfined() throws Exception {
      // Both the root and /index.html must answer 200 with an HTML page that is not to be cached
      // and that loads /sage-config.js.
      for (String path : new String[] {"/", "/index.html"}) {
         HttpResponse<String> page = get(path);
         assertEquals(200, page.statusCode());
         assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").get());
         assertEquals("no-cache", page.headers().firstValue("Cache-Control").get());
         assertTrue(page.body().contains("<script src=\"/sage-config.js\">"));
      }
      // A path with a dotted segment and a name ending in a tilde are refused with 403, not
      // answered with 404.
      for (String path : new String[] {"/www/../www/index.html", "/index.html~"}) {
         HttpResponse<String> refused = get(path);
         assertEquals(403, refused.statusCode());
         assertEquals("Chemin invalide", refused.body());
      }
      HttpResponse<String> missing = get("/absente.js");
      assertEquals(404, missing.statusCode());
      assertEquals("Introuvable", missing.body());
   }

   @Test
   public void infoGivesThePortAndTheNetworkAddresses() throws Exception {
      // Every address must be dotted IPv4 and not loopback; an empty list passes as well.
      JSONObject info = new JSONObject(get("/api/info").body());
      assertEquals(8742, info.getInt("port"));
      JSONArray ips = info.getJSONArray("ips");
      for (int i = 0; i < ips.length(); i++) {
         assertTrue(ips.getString(i).matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
         assertFalse(ips.getString(i).startsWith("127."));
      }
   }

   @Test
   public void configSetsTheAndroidModeAndTheSageUrl() throws Exception {
      String config = get("/sage-config.js").body();
      assertTrue(config.contains("window.SWM_ANDROID = true;"));
      // matches needs the whole body to fit the pattern, and a dot does not cross line
      // terminators, so the body must be one line with no line break.
      assertTrue(config.matches(".*window\\.SWM_SAGE_URL = 'https://[^']+';.*"));
   }

   @Test
   public void aJoiningPlayerGetsTheLastStateAndTheTableAHello() throws IOException {
      // The table's join and its etat get nothing back; a later joueur receives the stored state,
      // and the table then gets a single hello.
      Peer table = new Peer("127.0.0.1");
      assertEquals(List.of(), table.join("p1", "table"));
      assertEquals(List.of(), table.send(ETAT));
      assertEquals(List.of(ETAT), new Peer("127.0.0.1").join("p1", "joueur"));
      assertEquals(List.of(HELLO), table.received());
   }

   @Test
   public void theStateGoesToEveryPlayerOfItsPartieAlone() throws IOException {
      // The joueur of p2 is the one elsewhere: the table gets two hellos, for the two joueurs of
      // p1 only.
      Peer table = new Peer("127.0.0.1"), first = new Peer("127.0.0.1"), second = new Peer("127.0.0.1");
      Peer elsewhere = new Peer("127.0.0.1");
      table.join("p1", "table");
      first.join("p1", "joueur");
      second.join("p1", "joueur");
      elsewhere.join("p2", "joueur");
      assertEquals(List.of(HELLO, HELLO), table.received());
      assertEquals(List.of(), table.send(ETAT));
      assertEquals(List.of(ETAT), first.received());
      assertEquals(List.of(ETAT), second.received());
      assertEquals(List.of(), elsewhere.received());
      // A player's etat is not the table's.
      first.send("{\"t\":\"etat\",\"state\":[]}");
      assertEquals(List.of(), second.received());
   }

   @Test
   public void anActionGoesToTheTableAlone() throws IOException {
      Peer table = new Peer("127.0.0.1"), first = new Peer("127.0.0.1"), second = new Peer("127.0.0.1");
      table.join("p1", "table");
      first.join("p1", "joueur");
      second.join("p1", "joueur");
      // Drains the two hellos so that the next read holds only the action.
      table.received();
      String act = "{\"t\":\"act\",\"action\":\"frappe\"}";
      assertEquals(List.of(), first.send(act));
      assertEquals(List.of(act), table.received());
      assertEquals(List.of(), second.received());
   }

   @Test
   public void badCodesAndRolesAreIgnored() throws IOException {
      Peer table = new Peer("127.0.0.1"), player = new Peer("127.0.0.1");
      table.join("p1", "table");
      table.send(ETAT);
      // A code with a space and punctuation, then an unknown role, are ignored: no state comes
      // back and the table gets no hello. The same peer can still join properly afterwards.
      assertEquals(List.of(), player.join("p1 !", "joueur"));
      assertEquals(List.of(), player.join("p1", "arbitre"));
      assertEquals(List.of(), table.received());
      assertEquals(List.of(ETAT), player.join("p1", "joueur"));
   }

   @Test
   public void aTableFromAnotherAddressIsRefused() throws Exception {
      // The server takes every loopback address for 127.0.0.1: the other address is the device's
      // own network address, as /api/info gives it.
      Peer remote = new Peer(new JSONObject(get("/api/info").body()).getJSONArray("ips").getString(0));
      remote.join("p1", "table");
      remote.send(ETAT);
      // The remote table's etat is neither stored for a joueur nor echoed back to the table.
      assertEquals(List.of(), new Peer("127.0.0.1").join("p1", "joueur"));
      assertEquals(List.of(), remote.received());
   }

   @Test
   public void aPartieThatEveryoneLeftStartsAfresh() throws Exception {
      Peer table = new Peer("127.0.0.1"), player = new Peer("127.0.0.1");
      table.join("p1", "table");
      player.join("p1", "joueur");
      table.send(ETAT);
      table.socket.close();
      player.socket.close();
      // The server sees the closes on its own threads.
      Thread.sleep(500);
      // Once both sockets are closed p1 has nobody left, so a new joueur of p1 gets no stored
      // state.
      assertEquals(List.of(), new Peer("127.0.0.1").join("p1", "joueur"));
   }
}
