/*
 * Drives the breed picker through Robolectric. PetActivity opens PetVaritySelectActivity for a
 * result, and the dog or cat type fills a sectioned ListView. The test checks the letter headings,
 * the jump from the letter bar, text filtering, and the chosen breed flowing back. The first test
 * depends on its order of steps: the request is peeked before the picker is followed, so its
 * intent can be replayed into PetActivity at the end.
 */
package com.oblavex.add100.bleantilost;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.bean.PetVarify;
import com.oblavex.add100.bleantilost.ui.activity.PetActivity;
import com.oblavex.add100.bleantilost.ui.activity.PetVaritySelectActivity;
import com.oblavex.add100.bleantilost.ui.view.SideBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The breed list of dogs or cats, its headings, search and letter bar, and the choice. */
public class BreedTest extends AppTest {

    @Test
    public void choosesADogBreedForThePet() {
        PetActivity petScreen = launch(PetActivity.class, new Intent(app, PetActivity.class));
        // Before any choice, the breed field shows the unknown-breed string.
        assertEquals(app.getString(R.string.bind_unhnow), text(petScreen, R.id.varify_tv));
        petScreen.findViewById(R.id.varify_tv).performClick();
        // Peeked rather than taken, so follow can still open the picker; request.intent is kept to
        // route the result back at the end.
        ShadowActivity.IntentForResult request = shadowOf(petScreen).peekNextStartedActivityForResult();
        PetVaritySelectActivity breeds = follow(petScreen, PetVaritySelectActivity.class);
        breeds.findViewById(R.id.type_dog).performClick();
        // Lets the list load on the looper before the adapter is read.
        run(100);

        ListView list = (ListView) breeds.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals("ten dogs", 10, adapter.getCount());
        assertEquals("Beagle", row(list, 0, R.id.name));
        assertEquals("B", row(list, 0, R.id.character));
        assertEquals("Bulldog", row(list, 1, R.id.name));
        // A heading shows only on the first row of each letter: Beagle and Bulldog share B, so row
        // 1 hides it and row 2 starts C.
        assertEquals("same letter, no heading", View.GONE, rowView(list, 1).findViewById(R.id.character).getVisibility());
        assertEquals("C", row(list, 2, R.id.character));

        final SideBar sideBar = (SideBar) breeds.findViewById(R.id.sidebar);
        // The touch point below is derived from the bar's height, so the bar must be laid out
        // first.
        waitFor("the letter bar laid out", () -> sideBar.getHeight() > 0);
        // The bar is treated as 26 equal letter slots, and 11.5 is the middle of the twelfth slot,
        // L; for example, a 520 px bar gives y = 230.
        float letterL = sideBar.getHeight() * 11.5f / 26;
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, letterL, 0));
        // The jump is read from the position the list was smooth-scrolled to, not from what is on
        // screen.
        assertEquals("Labrador", ((PetVarify) adapter.getItem(shadowOf(list).getSmoothScrolledPosition())).getName_en());

        ((EditText) breeds.findViewById(R.id.input)).setText("Lab");
        // Typing filters the adapter in place, leaving only the Labrador row.
        assertEquals(1, adapter.getCount());
        list.performItemClick(rowView(list, 0), 0, 0);
        breeds.findViewById(R.id.head_right_tv).performClick();
        assertTrue(breeds.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(breeds).getResultCode());

        // Replays the picker's result intent into PetActivity as if the picker had returned, which
        // updates the breed field.
        shadowOf(petScreen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(breeds).getResultIntent());
        assertEquals("Labrador", text(petScreen, R.id.varify_tv));
    }

    @Test
    public void catsAreListedForTheCatType() {
        PetVaritySelectActivity breeds = launch(PetVaritySelectActivity.class, new Intent(app, PetVaritySelectActivity.class));
        breeds.findViewById(R.id.type_cat).performClick();
        run(100);
        ListView list = (ListView) breeds.findViewById(R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Bengal", row(list, 0, R.id.name));
    }

    /**
     * Builds a fresh row view with no recycled view, so each call reflects the adapter's current
     * data.
     */
    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
    }
}
