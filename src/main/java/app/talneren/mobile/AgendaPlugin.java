/*
 * Exposes one call, creer, to the web page: it reads a title and start and end times in epoch
 * milliseconds, builds an ACTION_INSERT intent on the calendar events URI and opens the device's
 * calendar app with those fields filled in.
 */
package app.talneren.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pont natif « Ajouter à mon agenda ».
 *
 * L'événement s'ouvre, pré-rempli, dans l'appli d'agenda de l'utilisateur
 * (Intent.ACTION_INSERT), qui l'enregistre lui-même. Aucune permission :
 * l'appli ne lit ni n'écrit le calendrier.
 */
@CapacitorPlugin(name = "Agenda")
public class AgendaPlugin extends Plugin {

    /**
     * Returns the value only when the JSON field is a number; a string such as "1700" or a missing
     * key gives null, and a fractional number is truncated by longValue.
     */
    private static Long enMillisecondes(PluginCall call, String cle) {
        Object valeur = call.getData().opt(cle);
        return valeur instanceof Number ? ((Number) valeur).longValue() : null;
    }

    @PluginMethod
    public void creer(PluginCall call) {
        String titre = call.getString("titre");
        Long debutMs = enMillisecondes(call, "debutMs");
        Long finMs = enMillisecondes(call, "finMs");
        // An empty title passes this check; only absent or non-numeric fields are refused.
        if (titre == null || debutMs == null || finMs == null) {
            call.reject("titre, debutMs et finMs sont requis", "ARGUMENTS");
            return;
        }

        Intent intention = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, debutMs.longValue())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, finMs.longValue())
            .putExtra(CalendarContract.Events.TITLE, titre);

        String lieu = call.getString("lieu");
        // Empty location and description are left out rather than sent as blank extras.
        if (lieu != null && !lieu.isEmpty()) {
            intention.putExtra(CalendarContract.Events.EVENT_LOCATION, lieu);
        }
        String description = call.getString("description");
        if (description != null && !description.isEmpty()) {
            intention.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }

        try {
            getActivity().startActivity(intention);
            JSObject ouvert = new JSObject();
            ouvert.put("ouvert", true);
            // Resolving means the calendar app opened; whether the user then saves the event is
            // not reported back.
            call.resolve(ouvert);
        } catch (ActivityNotFoundException erreur) {
            call.reject("Aucune application d'agenda sur cet appareil", "AUCUN_AGENDA");
        }
    }
}
