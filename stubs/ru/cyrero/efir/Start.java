/*
 * The start: creates MainActivity under Robolectric the way the launcher does and prints the texts
 * of the screen it reached. Run it with the README's start command.
 */
package ru.cyrero.efir;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Platform.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        texts(activity.findViewById(android.R.id.content)).forEach(System.out::println);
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
