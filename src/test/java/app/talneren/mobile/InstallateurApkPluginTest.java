/*
 * Exercises the InstallateurApk plugin against a local HTTPS server that is started once for the
 * whole class. serveur makes a self-signed key pair with keytool, serves bytes from FICHIERS by
 * request path, and counts requests in REQUETES. Each test builds a fresh MainActivity, sends
 * plugin calls through HoteWebView, and checks the error codes, the files left in the cache's maj
 * directory and the intents started. Swapping in a closed retenue latch holds every incoming
 * request until a test releases it, so two downloads can be made to overlap.
 */
package app.talneren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Les mises à jour passent par un vrai serveur HTTPS sur 127.0.0.1:443, que le fichier hosts des
 * tests nomme api.cuisine-appli.example, avec un certificat auto-signé pour ce nom. Client et serveur
 * y parlent le TLS du JDK, sans Conscrypt : placé par Robolectric en tête des fournisseurs, il fait
 * échouer la première poignée de main du JDK (ses paramètres EC refusent les courbes binaires) quand
 * cette classe tourne la première dans la JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HoteWebView.ShadowPage.class, HoteWebView.ShadowServiceWorkers.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InstallateurApkPluginTest {

  // Must match the CN and SAN that serveur puts in the certificate, or the TLS hostname check
  // fails.
  private static final String HOTE = "api.cuisine-appli.example";
  // Response bodies keyed by request path. A path missing from the map gets a 404 with no body.
  // The map is shared between the server thread and the test thread.
  private static final Map<String, byte[]> FICHIERS = new ConcurrentHashMap<>();
  // Incremented as soon as the handler gets a request, before it waits on retenue, so a test can
  // see that a held request has arrived.
  private static final AtomicInteger REQUETES = new AtomicInteger();
  // Starts at a count of zero, so await returns at once. It is volatile so the server thread sees
  // a latch that a test swaps in.
  private static volatile CountDownLatch retenue = new CountDownLatch(0);
  // Bytes of the update package, read once in serveur and served at the path for version 42.
  private static byte[] suivante;

  private MainActivity activite;
  private WebView vue;

  @BeforeClass
  public static void serveur() throws Exception {
    char[] secret = "secret".toCharArray();
    File magasin = new File(Files.createTempDirectory("tls").toFile(), "serveur.p12");
    // -validity 2 keeps the certificate short-lived. The exit status is checked because a failed
    // keytool run leaves no keystore to load.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-keyalg", "RSA", "-alias", "api", "-dname", "CN=" + HOTE, "-ext", "SAN=dns:" + HOTE,
      "-validity", "2", "-storetype", "PKCS12", "-keystore", magasin.getPath(),
      "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore cles = KeyStore.getInstance("PKCS12");
    try (FileInputStream entree = new FileInputStream(magasin)) {
      cles.load(entree, secret);
    }
    KeyManagerFactory cle = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    cle.init(cles, secret);
    TrustManagerFactory confiance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore is used as the trust store, so the client accepts the self-signed
    // certificate that the server presents.
    confiance.init(cles);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(cle.getKeyManagers(), confiance.getTrustManagers(), null);
    // Every HttpsURLConnection created afterwards in this JVM that keeps the default factory uses
    // this context and so trusts the test certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 443 lets https URLs with no explicit port reach this server. A backlog of 0 means the
    // system default.
    HttpsServer serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
    serveur.createContext("/", echange -> {
      REQUETES.incrementAndGet();
      try {
        // Blocks the server thread while a test holds the latch. On interrupt the flag is restored
        // and the response is still sent.
        retenue.await();
      } catch (InterruptedException erreur) {
        Thread.currentThread().interrupt();
      }
      byte[] corps = FICHIERS.get(echange.getRequestURI().getPath());
      // A length of -1 means no body for the 404. The 200 response declares the exact body length.
      echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
      if (corps != null) {
        try (OutputStream sortie = echange.getResponseBody()) {
          sortie.write(corps);
        }
      }
      echange.close();
    });
    serveur.start();
    // The path is relative to the working directory, so the tests expect to run from the module
    // root.
    suivante = Files.readAllBytes(new File("target/test-classes/maj/suivante.apk").toPath());
  }

  @Before
  public void demarrer() {
    HoteWebView.installer();
    FICHIERS.clear();
    // Reset before each test because some tests add more paths.
    FICHIERS.put("/maj/dishnroll-42.apk", suivante);
    activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    vue = activite.getBridge().getWebView();
  }

  private static String sha256(final byte[] octets) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Masking to 0..255 makes each byte give exactly two lowercase hex digits, so -1 becomes "ff".
    // The digest yields 64 characters, the length the [0-9a-f]{64} pattern targets.
    for (byte octet : MessageDigest.getInstance("SHA-256").digest(octets)) {
      hex.append(String.format("%02x", octet & 0xff));
    }
    return hex.toString();
  }

  // The hash is computed from the bytes passed in, which need not be the bytes served at that
  // version's path. For example, options(42, autre) requests the file for suivante but sends the
  // hash of autre.
  private static String options(final int version, final byte[] octets) throws Exception {
    return "{\"url\":\"https://" + HOTE + "/maj/dishnroll-" + version + ".apk\",\"sha256\":\""
      + sha256(octets) + "\",\"versionCode\":" + version + "}";
  }

  private String telecharger(final int version, final byte[] octets) throws Exception {
    return HoteWebView.appeler(vue, "InstallateurApk", "telecharger", options(version, octets));
  }

  private File maj() {
    return new File(activite.getCacheDir(), "maj");
  }

  /** Où telecharger range la mise à jour 42. */
  private String chemin42() {
    // The tests expect the stored file to be named talneren-<version>.apk, not after the server's
    // dishnroll-<version>.apk.
    return new File(maj(), "talneren-42.apk").getAbsolutePath();
  }

  @Test
  public void telechargerVerifieEtGardeLaMiseAJour() throws Exception {
    // Registers a progression listener without waiting for its answer. Its callbackId is later
    // searched for among the scripts to find a 100 percent event.
    String ecoute = HoteWebView.envoyer(vue, "InstallateurApk", "addListener", "{\"eventName\":\"progression\"}");
    String reponse = telecharger(42, suivante);
    // The JSON escapes each slash as \/, so the expected path is escaped the same way.
    assertTrue(reponse, reponse.contains("\"chemin\":\"" + chemin42().replace("/", "\\/") + "\""));
    assertTrue(HoteWebView.SCRIPTS.stream().anyMatch(
      script -> script.contains(ecoute) && script.contains("\"pourcent\":100")));

    // A second identical download must add no request, which shows the verified file is reused.
    int requetes = REQUETES.get();
    assertTrue(telecharger(42, suivante).contains("talneren-42.apk"));
    assertEquals(requetes, REQUETES.get());
  }

  @Test
  public void telechargerRefuseLesArgumentsEtLesAdresses() throws Exception {
    // The cases are: versionCode 0 is refused as ARGUMENTS; a hash shortened to "abc" is refused
    // as ARGUMENTS; a URL with a query string is refused as URL.
    String[][] refus = {
      {"ARGUMENTS", options(0, suivante)},
      {"ARGUMENTS", options(42, suivante).replaceAll("[0-9a-f]{64}", "abc")},
      {"URL", options(42, suivante).replace(".apk\"", ".apk?v=2\"")},
    };
    for (String[] cas : refus) {
      String reponse = HoteWebView.appeler(vue, "InstallateurApk", "telecharger", cas[1]);
      assertTrue(reponse, reponse.contains("\"code\":\"" + cas[0] + "\""));
    }
  }

  @Test
  public void unSeulTelechargementALaFois() throws Exception {
    // A new latch at count 1 is needed because the shared one is already at zero. From here on
    // every request is held until countDown.
    retenue = new CountDownLatch(1);
    int requetes = REQUETES.get();
    String premier = HoteWebView.envoyer(vue, "InstallateurApk", "telecharger", options(42, suivante));
    String second;
    // Le serveur est relâché même si le test échoue, sinon il retiendrait les requêtes suivantes.
    try {
      // Polls up to 1000 times every 10 ms until the first request reaches the server, so the
      // second call really overlaps the first.
      for (int essai = 0; REQUETES.get() == requetes; essai++) {
        assertTrue("La première requête n'arrive pas", essai < 1000);
        Thread.sleep(10);
      }
      second = telecharger(42, suivante);
    } finally {
      retenue.countDown();
    }
    assertTrue(second, second.contains("\"code\":\"EN_COURS\""));
    // Once released, the first call must still finish and return the stored file.
    assertTrue(HoteWebView.reponse(premier).contains("talneren-42.apk"));
  }

  @Test
  public void telechargerRefuseCeQuiNeConvientPasEtNeGardeRien() throws Exception {
    byte[] autre = Files.readAllBytes(new File("target/test-classes/maj/autre-paquet.apk").toPath());
    byte[] installee = Files.readAllBytes(new File("target/ressources.ap_").toPath());
    FICHIERS.put("/maj/dishnroll-43.apk", autre);
    FICHIERS.put("/maj/dishnroll-44.apk", installee);
    // Version 45 has no file, so the server answers 404, expected as RESEAU. Version 42 serves
    // suivante against the hash of autre, expected as EMPREINTE. Versions 43 and 44 serve bytes
    // whose hash matches, yet they are refused as PAQUET and VERSION.
    String[][] refus = {
      {"RESEAU", options(45, suivante)},
      {"EMPREINTE", options(42, autre)},
      {"PAQUET", options(43, autre)},
      {"VERSION", options(44, installee)},
    };
    for (String[] cas : refus) {
      String reponse = HoteWebView.appeler(vue, "InstallateurApk", "telecharger", cas[1]);
      assertTrue(reponse, reponse.contains("\"code\":\"" + cas[0] + "\""));
      // After each refusal the maj directory must exist and be empty, so nothing from a refused
      // download is kept. list() would return null if the directory were missing.
      assertEquals(cas[0], 0, maj().list().length);
    }
  }

  @Test
  public void peutInstallerSuitLaPermission() {
    for (boolean autorise : new boolean[] {false, true}) {
      // Sets what the shadow PackageManager reports. The plugin's answer must follow it in both
      // states.
      shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(autorise);
      String reponse = HoteWebView.appeler(vue, "InstallateurApk", "peutInstaller", "{}");
      assertTrue(reponse, reponse.contains("\"autorise\":" + autorise));
    }
  }

  @Test
  public void ouvrirAutorisationOuvreLeReglageDeLAppli() {
    String reponse = HoteWebView.appeler(vue, "InstallateurApk", "ouvrirAutorisation", "{}");
    assertTrue(reponse, reponse.contains("\"ouvert\":true"));
    Intent intention = shadowOf(activite).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intention.getAction());
    assertEquals(Uri.parse("package:app.talneren.mobile"), intention.getData());
  }

  @Test
  public void installerConfieLaMiseAJourALInstalleur() throws Exception {
    // Without this the plugin refuses with AUTORISATION, as the next test expects.
    shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
    telecharger(42, suivante);
    String reponse = HoteWebView.appeler(vue, "InstallateurApk", "installer", "{\"chemin\":\"" + chemin42() + "\"}");
    assertTrue(reponse, reponse.contains("\"ouvert\":true"));

    Intent intention = shadowOf(activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intention.getAction());
    // The installer must receive a FileProvider content URI under the maj path, with the
    // package-archive type and a read grant so it can open the file.
    assertEquals(Uri.parse("content://app.talneren.mobile.fileprovider/maj/talneren-42.apk"), intention.getData());
    assertEquals("application/vnd.android.package-archive", intention.getType());
    assertTrue((intention.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installerRefuseLesAutresFichiersEtSansAutorisation() throws Exception {
    telecharger(42, suivante);
    // ailleurs has the right name in the wrong directory, and autreNom sits in the right directory
    // under the server's name. Both must be refused as CHEMIN. The genuine file is refused as
    // AUTORISATION because this test never grants the permission.
    File ailleurs = new File(activite.getCacheDir(), "talneren-42.apk");
    File autreNom = new File(maj(), "dishnroll-42.apk");
    Files.write(ailleurs.toPath(), suivante);
    Files.write(autreNom.toPath(), suivante);
    String[][] refus = {
      {"CHEMIN", ailleurs.getAbsolutePath()},
      {"CHEMIN", autreNom.getAbsolutePath()},
      {"AUTORISATION", chemin42()},
    };
    for (String[] cas : refus) {
      String reponse = HoteWebView.appeler(vue, "InstallateurApk", "installer", "{\"chemin\":\"" + cas[1] + "\"}");
      assertTrue(reponse, reponse.contains("\"code\":\"" + cas[0] + "\""));
    }
    // None of the three refused calls may start an activity.
    assertNull(shadowOf(activite).getNextStartedActivity());
  }

  @Test
  public void leDemarrageOublieLesAnciennesMisesAJour() throws Exception {
    // Seeds two finished files and one .part file. After startup only talneren-2.apk may remain.
    maj().mkdirs();
    for (String nom : new String[] {"talneren-1.apk", "talneren-2.apk", "talneren-3.apk.part"}) {
      Files.write(new File(maj(), nom).toPath(), suivante);
    }
    // A second activity is built so that its plugin runs the startup cleanup on the seeded
    // directory.
    Plugin plugin = Robolectric.buildActivity(MainActivity.class).setup().get()
      .getBridge().getPlugin("InstallateurApk").getInstance();
    // The test reads the private executeur field and waits for an empty task. It relies on that
    // executor finishing the cleanup queued at startup before the empty task completes.
    Field executeur = InstallateurApkPlugin.class.getDeclaredField("executeur");
    executeur.setAccessible(true);
    ((ExecutorService) executeur.get(plugin)).submit(() -> {}).get();
    assertTrue(new File(maj(), "talneren-2.apk").isFile());
    assertFalse(new File(maj(), "talneren-1.apk").exists());
    assertFalse(new File(maj(), "talneren-3.apk.part").exists());
  }
}
