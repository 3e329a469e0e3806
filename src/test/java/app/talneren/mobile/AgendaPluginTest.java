/*
 * Checks the Agenda plugin's "creer" call end to end. Each test posts a plugin message through the
 * page bridge with HoteWebView, reads the JSON handed back to fromNative, and inspects the
 * activity that Robolectric recorded as started. demarrer must run before each test: it clears the
 * script trace and sets a WebView package before the activity and its bridge are built.
 */
package app.talneren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HoteWebView.ShadowPage.class, HoteWebView.ShadowServiceWorkers.class})
public class AgendaPluginTest {

  private MainActivity activite;
  private WebView vue;

  @Before
  public void demarrer() {
    HoteWebView.installer();
    activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    vue = activite.getBridge().getWebView();
  }

  @Test
  public void creerOuvreLAgendaPreRempli() {
    // finMs carries a fraction of .9 and description is empty. The assertions below expect the end
    // time cut to 1765007200000 and no DESCRIPTION extra at all.
    String reponse = HoteWebView.appeler(vue, "Agenda", "creer",
      "{\"titre\":\"Atelier pâtes\",\"debutMs\":1765000000000,\"finMs\":1765007200000.9,"
        + "\"lieu\":\"Lyon\",\"description\":\"\"}");
    assertTrue(reponse, reponse.contains("\"success\":true") && reponse.contains("\"ouvert\":true"));

    Intent intention = shadowOf(activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, intention.getAction());
    assertEquals(CalendarContract.Events.CONTENT_URI, intention.getData());
    assertEquals("Atelier pâtes", intention.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals(1765000000000L, intention.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(1765007200000L, intention.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    assertEquals("Lyon", intention.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    assertFalse(intention.hasExtra(CalendarContract.Events.DESCRIPTION));
  }

  @Test
  public void creerRefuseUnChampManquantOuNonNumerique() {
    // The first case has no titre and the second gives debutMs as a JSON string. Both must be
    // answered with the ARGUMENTS code.
    for (String options : new String[] {
      "{\"debutMs\":1,\"finMs\":2}", "{\"titre\":\"Atelier\",\"debutMs\":\"1\",\"finMs\":2}"}) {
      String reponse = HoteWebView.appeler(vue, "Agenda", "creer", options);
      assertTrue(reponse, reponse.contains("\"code\":\"ARGUMENTS\""));
    }
    // This is checked once, after both calls, so neither refused call may have started any
    // activity.
    assertNull(shadowOf(activite).getNextStartedActivity());
  }

  @Test
  public void creerSansAppliDAgenda() {
    // With checkActivities on, Robolectric's startActivity throws when no activity resolves the
    // intent, which models a device with no calendar app. The plugin must then answer
    // AUCUN_AGENDA.
    shadowOf(activite.getApplication()).checkActivities(true);
    String reponse = HoteWebView.appeler(vue, "Agenda", "creer", "{\"titre\":\"Atelier\",\"debutMs\":1,\"finMs\":2}");
    assertTrue(reponse, reponse.contains("\"code\":\"AUCUN_AGENDA\""));
  }
}
