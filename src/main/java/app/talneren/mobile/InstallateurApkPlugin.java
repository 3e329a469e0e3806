/*
 * Downloads an update package from one fixed HTTPS prefix into a private cache folder, checks its
 * SHA-256, package name and version, then hands it to the system installer. The web page calls
 * telecharger, which runs on a single background thread guarded by the enCours flag so that one
 * download runs at a time; it emits "progression" events and resolves with the file path. The page
 * then checks or requests the unknown-sources permission with peutInstaller and
 * ouvrirAutorisation, and passes that path to installer, which validates it again. At load, stale
 * files are swept on the same thread, ahead of any download queued later.
 */
package app.talneren.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "InstallateurApk")
public class InstallateurApkPlugin extends Plugin {

  /**
   * Serves both as the cache subfolder name and as the last path segment of PREFIXE.
   */
  private static final String DOSSIER = "maj";
  private static final String TYPE_APK = "application/vnd.android.package-archive";
  /** Marge gardée libre en plus de la taille annoncée du téléchargement. */
  private static final long MARGE_ESPACE = 32L * 1024 * 1024;

  /** Origine imposée des mises à jour. */
  static final String PREFIXE = "https://api.cuisine-appli.example/" + DOSSIER + "/";
  /**
   * Whole-string match with the prefix quoted, so its dots are literal: PREFIXE +
   * "dishnroll-42.apk" passes, while the same address with "?v=1" appended, plain http or another
   * host fails.
   */
  private static final Pattern URL_AUTORISEE =
    Pattern.compile("^" + Pattern.quote(PREFIXE) + "dishnroll-[0-9]{1,9}\\.apk$");
  /**
   * The name the download is stored under on disk, talneren-<versionCode>.apk, with the same 1–9
   * digits as URL_AUTORISEE.
   */
  private static final Pattern NOM_FICHIER = Pattern.compile("^talneren-[0-9]{1,9}\\.apk$");
  /**
   * Lowercase only, which is why telecharger lowercases the announced value first; 64 hex digits
   * are the 32 bytes of a SHA-256 digest.
   */
  private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");

  /** Refus net, avec le code transmis à la page web. */
  private static final class Refus extends Exception {
    /**
     * Passed as the error code of call.reject; the values thrown here are ESPACE, RESEAU,
     * EMPREINTE, PAQUET and VERSION.
     */
    final String code;

    Refus(final String code, final String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * One thread runs the startup sweep and every download in submission order, so they never touch
   * the folder at the same time.
   */
  private final ExecutorService executeur = Executors.newSingleThreadExecutor();
  /**
   * Raised by compareAndSet in telecharger and lowered in the task's finally block, or straight
   * away when the executor refuses the task.
   */
  private final AtomicBoolean enCours = new AtomicBoolean(false);

  /** Vrai seulement pour une copie numérotée sous PREFIXE. */
  static boolean urlAutorisee(final String url) {
    // A null address returns false instead of reaching the matcher.
    return url != null && URL_AUTORISEE.matcher(url).matches();
  }

  /**
   * A fractional number is truncated and a quoted number such as "42" gives null, which
   * telecharger rejects with ARGUMENTS.
   */
  private static Long enEntier(final PluginCall call, final String cle) {
    Object valeur = call.getData().opt(cle);
    return valeur instanceof Number ? ((Number) valeur).longValue() : null;
  }

  private File dossierMaj() {
    return new File(getContext().getCacheDir(), DOSSIER);
  }

  @Override
  public void load() {
    super.load();
    // Queued first on the single-thread executor, so the sweep finishes before any download
    // submitted afterwards starts.
    executeur.execute(this::oublierLesAnciens);
  }

  @Override
  protected void handleOnDestroy() {
    // Already queued tasks still run, but any later execute call throws
    // RejectedExecutionException, which telecharger handles.
    executeur.shutdown();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void telecharger(final PluginCall call) {
    final String url = call.getString("url");
    final String sha256 = call.getString("sha256");
    final Long cible = enEntier(call, "versionCode");
    // versionCode must be a positive JSON number because it names the file: 42 gives
    // talneren-42.apk.
    if (url == null || sha256 == null || cible == null || cible <= 0) {
      call.reject("url, sha256 et versionCode sont requis", "ARGUMENTS");
      return;
    }
    if (!urlAutorisee(url)) {
      call.reject(
        "Adresse refusée : seule la copie numérotée sous " + PREFIXE + " est acceptée",
        "URL"
      );
      return;
    }
    // Locale.ROOT keeps case mapping independent of the device language, so an uppercase digest
    // from the caller is accepted.
    final String empreinte = sha256.toLowerCase(Locale.ROOT);
    if (!SHA256_HEX.matcher(empreinte).matches()) {
      call.reject("Empreinte annoncée illisible", "ARGUMENTS");
      return;
    }
    // Only one caller can switch the flag from false to true; a second call during a download is
    // refused with EN_COURS rather than queued.
    if (!enCours.compareAndSet(false, true)) {
      call.reject("Un téléchargement est déjà en cours", "EN_COURS");
      return;
    }
    try {
      // The call is resolved or rejected from the executor thread; the finally block lowers the
      // flag whatever the outcome.
      executeur.execute(() -> {
        try {
          final File apk = telechargerEtVerifier(url, empreinte, cible);
          JSObject resultat = new JSObject();
          resultat.put("chemin", apk.getAbsolutePath());
          call.resolve(resultat);
        } catch (final Refus refus) {
          call.reject(refus.getMessage(), refus.code);
        } catch (final Exception erreur) {
          // Any other exception, including unchecked ones, is reported under the RESEAU code.
          call.reject("Téléchargement interrompu : " + erreur.getMessage(), "RESEAU");
        } finally {
          enCours.set(false);
        }
      });
    } catch (final RejectedExecutionException erreur) {
      // L'exécuteur est déjà fermé : le drapeau est relâché, sinon il resterait levé.
      enCours.set(false);
      call.reject("Téléchargement impossible pour l'instant", "RESEAU");
    }
  }

  /**
   * Télécharge l'APK, vérifie sa taille et son empreinte, puis le paquet lui-même.
   * Un fichier déjà présent avec la bonne empreinte est réutilisé sans passer
   * par le réseau.
   */
  private File telechargerEtVerifier(final String url, final String empreinte, final long cible)
    throws Refus {
    File dossier = dossierMaj();
    if (!dossier.isDirectory() && !dossier.mkdirs()) {
      throw new Refus("ESPACE", "Impossible de créer le dossier de mise à jour");
    }
    // The file is named after versionCode; when a file with that name already has the announced
    // digest, one progress event at 100 % is sent and no network is used, but the package is still
    // checked against the currently installed version.
    File apk = new File(dossier, "talneren-" + cible + ".apk");
    if (apk.isFile() && empreinte.equals(empreinteDe(apk))) {
      emettre(apk.length(), apk.length());
      verifierPaquet(apk);
      return apk;
    }
    // Clears every earlier download and stale .part before writing, so the folder holds at most
    // one update.
    vider(dossier);
    // Bytes go to a .part file that is renamed only after the digest matches; NOM_FICHIER does not
    // match ".apk.part", so installer cannot be pointed at an unfinished file.
    File partiel = new File(dossier, "talneren-" + cible + ".apk.part");
    MessageDigest condensat = sha256();
    HttpURLConnection connexion = null;
    try {
      connexion = (HttpURLConnection) new URL(url).openConnection();
      // A 3xx answer is not followed and ends as a non-200 code below, so the body always comes
      // from the checked address.
      connexion.setInstanceFollowRedirects(false);
      // Milliseconds: 15 s to connect and 30 s without data between reads.
      connexion.setConnectTimeout(15_000);
      connexion.setReadTimeout(30_000);
      // Asks for an uncompressed body so that Content-Length counts the same bytes that are
      // written, hashed and compared at the end of the loop.
      connexion.setRequestProperty("Accept-Encoding", "identity");
      int code = connexion.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new Refus("RESEAU", "Le serveur a répondu " + code);
      }
      long total = connexion.getContentLengthLong();
      // Skipped when the length is unknown (-1); for a 50 MiB body, at least 82 MiB must be
      // usable.
      if (total > 0 && dossier.getUsableSpace() < total + MARGE_ESPACE) {
        throw new Refus(
          "ESPACE",
          "Espace insuffisant : " + (total / (1024 * 1024)) + " Mo nécessaires"
        );
      }
      long recu = 0;
      long dernierPalier = -1;
      byte[] tampon = new byte[64 * 1024];
      try (InputStream entree = connexion.getInputStream();
           OutputStream sortie = new FileOutputStream(partiel)) {
        int lus;
        while ((lus = entree.read(tampon)) != -1) {
          sortie.write(tampon, 0, lus);
          condensat.update(tampon, 0, lus);
          recu += lus;
          // With a known length the step is the whole percentage, otherwise the count of whole MiB
          // received; an event goes out only when the step changes, so a sized download emits at
          // most 101 of them.
          long palier = total > 0 ? (recu * 100 / total) : recu / (1024 * 1024);
          if (palier != dernierPalier) {
            dernierPalier = palier;
            emettre(recu, total);
          }
        }
      }
      // Any mismatch fails, whether fewer or more bytes arrived than announced.
      if (total > 0 && recu != total) {
        throw new Refus("RESEAU", "Téléchargement incomplet : " + recu + " octets sur " + total);
      }
    } catch (final Refus refus) {
      partiel.delete();
      throw refus;
    } catch (final IOException erreur) {
      partiel.delete();
      String message = erreur.getMessage() == null ? "" : erreur.getMessage();
      if (message.contains("ENOSPC") || message.toLowerCase(Locale.ROOT).contains("no space")) {
        throw new Refus("ESPACE", "Espace insuffisant : " + message);
      }
      throw new Refus("RESEAU", "Téléchargement interrompu : " + message);
    } finally {
      if (connexion != null) {
        connexion.disconnect();
      }
    }
    // The digest covers exactly the bytes written, since both were fed from the same buffer slice.
    if (!empreinte.equals(hex(condensat.digest()))) {
      partiel.delete();
      throw new Refus("EMPREINTE", "Empreinte SHA-256 différente de celle annoncée");
    }
    // Renaming stays inside the same folder; on failure the .part is removed.
    if (!partiel.renameTo(apk)) {
      partiel.delete();
      throw new Refus("ESPACE", "Impossible de ranger le fichier téléchargé");
    }
    verifierPaquet(apk);
    return apk;
  }

  /**
   * Le fichier doit être notre paquet et plus récent que la version installée ;
   * sinon il est supprimé.
   */
  private void verifierPaquet(final File apk) throws Refus {
    Context contexte = getContext();
    PackageManager pm = contexte.getPackageManager();
    // Returns null when the file cannot be parsed as a package.
    PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (archive == null) {
      apk.delete();
      throw new Refus("PAQUET", "Le fichier n'est pas une application Android lisible");
    }
    String nous = contexte.getPackageName();
    if (!nous.equals(archive.packageName)) {
      apk.delete();
      throw new Refus("PAQUET", "Le paquet " + archive.packageName + " n'est pas " + nous);
    }
    long installee;
    try {
      installee = PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(nous, 0));
    } catch (PackageManager.NameNotFoundException erreur) {
      apk.delete();
      throw new Refus("VERSION", "Version installée illisible");
    }
    long archivee = PackageInfoCompat.getLongVersionCode(archive);
    // Strictly newer only: with 41 installed, an archive at 41 is refused and one at 42 is kept.
    // The number compared is read from the archive, not the versionCode used for the file name.
    if (archivee <= installee) {
      apk.delete();
      throw new Refus(
        "VERSION",
        "L'archive porte le versionCode " + archivee
          + ", pas plus récent que l'installé (" + installee + ")"
      );
    }
  }

  @PluginMethod
  public void peutInstaller(final PluginCall call) {
    JSObject resultat = new JSObject();
    resultat.put("autorise", autorise());
    call.resolve(resultat);
  }

  private boolean autorise() {
    // Below Android 8 there is no per-app install permission, so this returns true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      || getContext().getPackageManager().canRequestPackageInstalls();
  }

  /** Ouvre le réglage « sources inconnues » propre à l'appli (Android 8+). */
  @PluginMethod
  public void ouvrirAutorisation(final PluginCall call) {
    Intent intention;
    // On Android 8+ the package URI opens this app's own setting; older versions open the general
    // security settings. Resolving only means the screen opened, so the page has to call
    // peutInstaller again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intention =
        new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getContext().getPackageName())
        );
    } else {
      intention = new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }
    try {
      getActivity().startActivity(intention);
      JSObject resultat = new JSObject();
      resultat.put("ouvert", true);
      call.resolve(resultat);
    } catch (ActivityNotFoundException erreur) {
      call.reject("Réglage introuvable sur cet appareil", "REGLAGES");
    }
  }

  /** Lance l'installeur système sur le fichier téléchargé. */
  @PluginMethod
  public void installer(final PluginCall call) {
    String chemin = call.getString("chemin");
    if (chemin == null) {
      call.reject("chemin requis", "ARGUMENTS");
      return;
    }
    File fichier;
    try {
      // Canonical forms resolve ".." and symbolic links: ".../cache/maj/../talneren-42.apk"
      // becomes ".../cache/talneren-42.apk", whose parent is not maj, so it is refused.
      File dossier = dossierMaj().getCanonicalFile();
      fichier = new File(chemin).getCanonicalFile();
      // The file must sit directly in maj, carry a talneren-N.apk name and exist as a regular
      // file.
      if (!dossier.equals(fichier.getParentFile())
          || !NOM_FICHIER.matcher(fichier.getName()).matches()
          || !fichier.isFile()) {
        call.reject("Fichier de mise à jour introuvable", "CHEMIN");
        return;
      }
    } catch (IOException erreur) {
      call.reject("Fichier de mise à jour illisible", "CHEMIN");
      return;
    }
    if (!autorise()) {
      call.reject("L'installation d'applications n'est pas autorisée pour Cuisine Appli", "AUTORISATION");
      return;
    }
    Uri contentUri;
    try {
      // The authority must match a declared FileProvider; a file outside its configured paths
      // raises IllegalArgumentException.
      contentUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        fichier
      );
    } catch (IllegalArgumentException erreur) {
      call.reject("Le fichier n'est pas partageable avec l'installeur", "CHEMIN");
      return;
    }
    // The read grant lets the installer open the content URI; NEW_TASK starts it in its own task.
    // Resolving means the installer opened, not that the update was installed.
    Intent intention = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(contentUri, TYPE_APK)
      .addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_ACTIVITY_NEW_TASK
      );
    try {
      getActivity().startActivity(intention);
      JSObject resultat = new JSObject();
      resultat.put("ouvert", true);
      call.resolve(resultat);
    } catch (ActivityNotFoundException erreur) {
      call.reject("Aucun installeur d'applications sur cet appareil", "INSTALLATEUR");
    }
  }

  private void emettre(final long recu, final long total) {
    JSObject progression = new JSObject();
    progression.put("recu", recu);
    progression.put("total", total);
    // Capped at 100 and -1 when the length is unknown: 5 MiB of 20 MiB gives 25.
    progression.put("pourcent", total > 0 ? (int) Math.min(100, recu * 100 / total) : -1);
    notifyListeners("progression", progression);
  }

  /** Supprime les mises à jour obsolètes et tout fichier partiel restant. */
  private void oublierLesAnciens() {
    try {
      File dossier = dossierMaj();
      File[] contenu = dossier.listFiles();
      if (contenu == null) {
        return;
      }
      Context contexte = getContext();
      long courant = PackageInfoCompat.getLongVersionCode(
        contexte.getPackageManager().getPackageInfo(contexte.getPackageName(), 0)
      );
      for (File entree : contenu) {
        String nom = entree.getName();
        if (nom.endsWith(".part")) {
          entree.delete();
        } else if (NOM_FICHIER.matcher(nom).matches()) {
          // At most nine digits always fit in a long, so parseLong cannot overflow here.
          long numero = Long.parseLong(nom.substring("talneren-".length(), nom.length() - ".apk".length()));
          if (numero <= courant) {
            entree.delete();
          }
        }
      }
    } catch (Exception erreur) {
      // Nettoyage uniquement : un échec est ignoré.
    }
  }

  /**
   * Only direct children are removed, and failed deletions are ignored.
   */
  private static void vider(final File dossier) {
    File[] contenu = dossier.listFiles();
    if (contenu != null) {
      for (File entree : contenu) {
        entree.delete();
      }
    }
  }

  private static MessageDigest sha256() throws Refus {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException erreur) {
      // Mapped to Refus so that callers handle it like any other refusal.
      throw new Refus("EMPREINTE", "SHA-256 indisponible sur cet appareil");
    }
  }

  private static String empreinteDe(final File fichier) {
    try (InputStream entree = new FileInputStream(fichier)) {
      MessageDigest condensat = sha256();
      byte[] tampon = new byte[64 * 1024];
      int lus;
      while ((lus = entree.read(tampon)) != -1) {
        condensat.update(tampon, 0, lus);
      }
      return hex(condensat.digest());
    } catch (Exception erreur) {
      // Any read failure yields a value that cannot match a 64-digit digest, so the cached copy is
      // downloaded again.
      return "";
    }
  }

  private static String hex(final byte[] octets) {
    StringBuilder sortie = new StringBuilder(octets.length * 2);
    for (byte octet : octets) {
      // Masking turns the signed byte into 0–255: -1 gives "ff" and 10 gives "0a", in the
      // lowercase form SHA256_HEX expects.
      sortie.append(String.format(Locale.ROOT, "%02x", octet & 0xff));
    }
    return sortie.toString();
  }
}
