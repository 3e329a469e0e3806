package app.talneren.mobile;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Coque native Capacitor : enregistre les modules natifs maison, écrit les
 * cookies sur disque en arrière-plan et reprend la page après la perte du
 * moteur de rendu.
 */
public class MainActivity extends BridgeActivity {

  private static final String CLE_REPRISE = "repriseUrl";
  private static final String HOTE = "cuisine-appli.example";

  /**
   * The scheme must be https and the host must equal HOTE, ignoring case. Other pages are neither
   * saved nor reloaded after a renderer loss.
   */
  private static boolean estChezNous(final String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    return "https".equals(uri.getScheme()) && HOTE.equalsIgnoreCase(uri.getHost());
  }

  /** Les cookies sont écrits sur disque dès que l'activité passe en arrière-plan. */
  @Override
  public void onPause() {
    super.onPause();
    CookieManager.getInstance().flush();
  }

  @Override
  public void onStop() {
    super.onStop();
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(AgendaPlugin.class);
    registerPlugin(InstallateurApkPlugin.class);
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Le moteur de rendu garde une priorité importante, même hors de vue.
      getBridge().getWebView().setRendererPriorityPolicy(
        WebView.RENDERER_PRIORITY_IMPORTANT,
        false
      );
    }
    // L'adresse notée à la perte du moteur de rendu est rechargée une seule fois.
    SharedPreferences preferences = getSharedPreferences("drfb", MODE_PRIVATE);
    String reprise = preferences.getString(CLE_REPRISE, null);
    if (reprise != null) {
      // The key is removed before loading and the same address is not saved again, so a page that
      // kills the renderer again is reloaded once, not in a loop.
      preferences.edit().remove(CLE_REPRISE).apply();
      if (estChezNous(reprise)) {
        getBridge().getWebView().loadUrl(reprise);
      }
    }
    getBridge().addWebViewListener(
      new WebViewListener() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          SharedPreferences prefs = getSharedPreferences("drfb", MODE_PRIVATE);
          // The loss counter and its time survive the recreate and are passed to the page on every
          // load.
          SharedPreferences.Editor editor = prefs
            .edit()
            .putInt("moteurTue", prefs.getInt("moteurTue", 0) + 1)
            .putLong("moteurTueA", System.currentTimeMillis());
          String url = view.getUrl();
          if (estChezNous(url) && !url.equals(reprise)) {
            editor.putString(CLE_REPRISE, url);
          }
          editor.apply();
          // Recréer l'activité réinitialise la WebView.
          runOnUiThread(MainActivity.this::recreate);
          // true : la perte du moteur est traitée, l'appli ne s'arrête pas.
          return true;
        }

        @Override
        public void onPageLoaded(WebView view) {
          // Expose à la page le nombre et l'heure de la dernière perte du moteur.
          SharedPreferences prefs = getSharedPreferences("drfb", MODE_PRIVATE);
          // Only numbers are concatenated into the script, so they cannot break its quoting.
          // Storage errors inside the page are swallowed.
          view.evaluateJavascript(
            "try{localStorage.setItem('drfb.moteurTue','" + prefs.getInt("moteurTue", 0) +
            "');localStorage.setItem('drfb.moteurTueA','" + prefs.getLong("moteurTueA", 0) +
            "');}catch(e){}",
            null
          );
        }
      }
    );
  }
}
