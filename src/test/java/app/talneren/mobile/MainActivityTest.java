/*
 * Tests MainActivity's startup and how it recovers when the WebView renderer goes away, using the
 * HoteWebView shadows for the page, service workers and cookie manager. Recovery tests call
 * onRenderProcessGone on the view's WebViewClient, then read the "drfb" preferences the activity
 * writes: the moteurTue count, the moteurTueA time and repriseUrl. Idling the main looper
 * afterwards runs the recreation queued there. hote resets the shared script trace and flush count
 * before each test.
 */
package app.talneren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HoteWebView.ShadowPage.class, HoteWebView.ShadowServiceWorkers.class, HoteWebView.ShadowCookies.class})
public class MainActivityTest {

  // The same preferences file the activity writes, read directly to check what was recorded.
  private SharedPreferences drfb;

  @Before
  public void hote() {
    HoteWebView.installer();
    drfb = RuntimeEnvironment.getApplication().getSharedPreferences("drfb", Context.MODE_PRIVATE);
  }

  private static WebView vue(final ActivityController<MainActivity> controleur) {
    return controleur.get().getBridge().getWebView();
  }

  /** Le moteur de rendu de la page chargée en dernier disparaît. */
  private static boolean perdreLeMoteur(final WebView vue) {
    // The detail reports a crash at important priority. The tests expect true, meaning the client
    // handled the loss itself.
    return shadowOf(vue).getWebViewClient().onRenderProcessGone(vue, new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return true;
      }

      @Override
      public int rendererPriorityAtExit() {
        return WebView.RENDERER_PRIORITY_IMPORTANT;
      }
    });
  }

  @Test
  public void demarrage() {
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    assertNotNull(controleur.get().getBridge().getPlugin("Agenda"));
    assertNotNull(controleur.get().getBridge().getPlugin("InstallateurApk"));
    assertEquals("https://cuisine-appli.example", shadowOf(vue(controleur)).getLastLoadedUrl());
    assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, vue(controleur).getRendererRequestedPriority());
  }

  @Test
  public void perteDuMoteurRecreeEtRechargeLaPageUneFois() {
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity avant = controleur.get();
    // A page on the site's https origin, so it qualifies to be kept for reload.
    String page = "https://cuisine-appli.example/recettes/12";
    vue(controleur).loadUrl(page);

    assertTrue(perdreLeMoteur(vue(controleur)));
    assertEquals(1, drfb.getInt("moteurTue", 0));
    assertTrue(drfb.getLong("moteurTueA", 0) > 0);
    assertEquals(page, drfb.getString("repriseUrl", null));

    // Idling runs the recreation. The controller then holds a new activity, which must load the
    // saved page and clear repriseUrl.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(avant, controleur.get());
    assertEquals(page, shadowOf(vue(controleur)).getLastLoadedUrl());
    assertNull(drfb.getString("repriseUrl", null));

    // La page reprise tue encore le moteur : elle n'est pas rechargée une seconde fois.
    assertTrue(perdreLeMoteur(vue(controleur)));
    // The reload is not scheduled again, so after idling the recreated activity loads the default
    // start page instead.
    assertNull(drfb.getString("repriseUrl", null));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://cuisine-appli.example", shadowOf(vue(controleur)).getLastLoadedUrl());
  }

  @Test
  public void seulesLesPagesHttpsDuSiteSontGardees() {
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    // Plain http on the site and https on another host are both not kept. The uppercase host below
    // is kept, so the host is compared without regard to case. Each loss still counts, giving 3.
    for (String ailleurs : new String[] {"http://cuisine-appli.example/a", "https://autre.example/a"}) {
      vue(controleur).loadUrl(ailleurs);
      perdreLeMoteur(vue(controleur));
      assertNull(ailleurs, drfb.getString("repriseUrl", null));
    }
    vue(controleur).loadUrl("https://CUISINE-APPLI.example/a");
    perdreLeMoteur(vue(controleur));
    assertEquals("https://CUISINE-APPLI.example/a", drfb.getString("repriseUrl", null));
    assertEquals(3, drfb.getInt("moteurTue", 0));
  }

  @Test
  public void chaquePageChargeeRecoitLesPertes() {
    // Seeds the counters before startup. After a page load, the last script sent to the page must
    // copy them into localStorage as strings under drfb.* keys.
    drfb.edit().putInt("moteurTue", 2).putLong("moteurTueA", 1765000000000L).apply();
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    // Runs the WebViewClient's page-load callbacks for the first page as a finished load would.
    shadowOf(vue(controleur)).performSuccessfulPageLoadClientCallbacks();
    vue(controleur).loadUrl("https://cuisine-appli.example/menus");
    shadowOf(Looper.getMainLooper()).idle();
    String script = HoteWebView.SCRIPTS.get(HoteWebView.SCRIPTS.size() - 1);
    assertTrue(script, script.contains("localStorage.setItem('drfb.moteurTue','2')"));
    assertTrue(script, script.contains("localStorage.setItem('drfb.moteurTueA','1765000000000')"));
  }

  @Test
  public void lesCookiesSontEcritsEnArrierePlan() {
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    // vidages counts flush calls through ShadowCookies. pause and stop must each flush once.
    int avant = HoteWebView.vidages;
    controleur.pause();
    assertEquals(avant + 1, HoteWebView.vidages);
    controleur.stop();
    assertEquals(avant + 2, HoteWebView.vidages);
  }
}
