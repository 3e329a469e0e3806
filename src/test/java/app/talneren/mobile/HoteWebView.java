package app.talneren.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * La part du moteur WebView que le WebView de Robolectric n'a pas, fournie par l'hôte de test :
 * un ServiceWorkerController qui ne fait rien, un paquet WebView installé, une page qui finit de
 * charger (progression 100), la priorité du moteur de rendu, la trace des scripts que la page
 * reçoit et le nombre d'écritures des cookies sur disque.
 */
final class HoteWebView {

  private HoteWebView() {}

  /** Scripts reçus par la page, dans l'ordre. */
  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  static int vidages;

  static void installer() {
    SCRIPTS.clear();
    vidages = 0;
    PackageInfo chrome = new PackageInfo();
    chrome.packageName = "com.google.android.webview";
    chrome.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(chrome);
  }

  /** Envoie un appel de plugin comme la page et rend la réponse passée à fromNative. */
  static String appeler(final WebView vue, final String plugin, final String methode, final String options) {
    return reponse(envoyer(vue, plugin, methode, options));
  }

  /** Envoie un appel de plugin comme la page, sans attendre, et rend son callbackId. */
  static String envoyer(final WebView vue, final String plugin, final String methode, final String options) {
    String id = plugin + "." + methode + "." + System.nanoTime();
    MessageHandler pont = (MessageHandler) shadowOf(vue).getJavascriptInterface("androidBridge");
    pont.postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + methode +
      "\",\"options\":" + options + ",\"type\":\"message\"}"
    );
    return id;
  }

  /** Attend la première réponse passée à fromNative pour ce callbackId. */
  static String reponse(final String id) {
    for (int essai = 0; essai < 1000; essai++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : SCRIPTS) {
        if (script.contains("fromNative") && script.contains("\"callbackId\":\"" + id + "\"")) {
          return script;
        }
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException erreur) {
        throw new AssertionError(erreur);
      }
    }
    throw new AssertionError("Pas de réponse à " + id);
  }

  @Implements(WebView.class)
  public static class ShadowPage extends ShadowWebView {

    private int priorite;

    @Implementation
    protected void setRendererPriorityPolicy(final int priorite, final boolean quandInvisible) {
      this.priorite = priorite;
    }

    @Implementation
    protected int getRendererRequestedPriority() {
      return priorite;
    }

    @Implementation
    protected int getProgress() {
      return 100;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> rappel) {
      SCRIPTS.add(script);
      super.evaluateJavascript(script, rappel);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkers {

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(final ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(CookieManager.class)
  public static class ShadowCookies {

    private static final CookieManager COOKIES = new RoboCookieManager() {
      @Override
      public void flush() {
        vidages++;
      }
    };

    @Implementation
    protected static CookieManager getInstance() {
      return COOKIES;
    }
  }
}
