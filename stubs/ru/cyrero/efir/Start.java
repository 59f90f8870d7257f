/*
 * The start: runs the service and WebDAV stand-ins beside the app, creates MainActivity under
 * Robolectric the way the launcher does, and prints the texts of the screen it reached and the
 * title of a dialog that the launch opened (the update offer). Run it with the README's start
 * command.
 */
package ru.cyrero.efir;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Platform.install();
        try (ServiceStandIn service = new ServiceStandIn(new File("target/robolectric/updates"));
             WebDavStandIn cloud = new WebDavStandIn(WebDavStandIn.sample(), "family@mail.ru", "storage-pass")) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Thread.sleep(3000);
            ShadowLooper.idleMainLooper();
            texts(activity.findViewById(android.R.id.content)).forEach(System.out::println);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) System.out.println(Shadows.shadowOf(dialog).getTitle());
        }
    }

    /** The texts a screen shows, in order; a view without text is named in brackets. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        else if (!(view instanceof ViewGroup)) out.add("[" + view.getClass().getSimpleName() + "]");
        else for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
