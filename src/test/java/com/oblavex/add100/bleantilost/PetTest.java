/*
 * Drives the pet list screen, whose horizontal scroll holds a spacer at each end around the pets,
 * and the add and edit screen it opens. The first test takes one pet through its whole life: saves
 * refused for missing fields, a valid add, a scroll that stays centred, an edit, and a delete by
 * long press. The second test checks a bound pet: its photo shows, deleting it is refused, and a
 * new name reaches the main screen's title. drag and press build raw touch sequences for the
 * scroll and long-press paths.
 */
package com.oblavex.add100.bleantilost;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.PetActivity;
import com.oblavex.add100.bleantilost.ui.activity.PetSelectActivity;
import com.oblavex.stubs.Tag;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pet list, adding, editing and deleting pets. */
public class PetTest extends AppTest {

    @Test
    public void addsEditsAndDeletesAPet() {
        PetSelectActivity select = launch(PetSelectActivity.class, new Intent(app, PetSelectActivity.class));
        ViewGroup scroll = (ViewGroup) select.findViewById(R.id.scrollpet);
        assertEquals("only the two spacers", 2, scroll.getChildCount());

        select.findViewById(R.id.add).performClick();
        // Peeked before follow takes it, so the same intent can carry the add screen's result
        // back.
        Intent addIntent = shadowOf(select).peekNextStartedActivity();
        PetActivity add = follow(select, PetActivity.class);
        add.findViewById(R.id.head_right_tv).performClick();
        // Saves are refused in turn for the name, then the age, then the sex, each with its own
        // dialog.
        assertEquals(app.getString(R.string.pet_dialog_nick_empty), dialogText());
        ((EditText) add.findViewById(R.id.nick)).setText("Bobo");
        add.findViewById(R.id.head_right_tv).performClick();
        assertEquals(app.getString(R.string.pet_dialog_age_empty), dialogText());
        ((EditText) add.findViewById(R.id.age)).setText("2");
        add.findViewById(R.id.head_right_tv).performClick();
        assertEquals(app.getString(R.string.pet_dialog_empty_sex), dialogText());
        assertTrue("nothing stored while refused", PetDao.queryAll().isEmpty());

        // Sex is chosen in a dialog, and female is stored as 0.
        add.findViewById(R.id.sex_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.female).performClick();
        add.findViewById(R.id.head_right_tv).performClick();
        assertTrue(add.isFinishing());
        List<Pet> pets = PetDao.queryAll();
        assertEquals(1, pets.size());
        assertEquals("Bobo", pets.get(0).getName());
        assertEquals(0, pets.get(0).getSex());
        // A new pet starts unbound, with bind status 0.
        assertEquals("0", pets.get(0).getBindStatue());

        // Delivering the result reloads the list, so the pet sits between the two spacers.
        shadowOf(select).receiveResult(addIntent, android.app.Activity.RESULT_OK, null);
        assertEquals(3, scroll.getChildCount());
        // A leftward drag from x 250 to 20 must not move a lone pet off centre.
        drag(scroll, 250, 20);
        assertEquals("the one pet stays in the middle", 0, scroll.getScrollX());

        // Child 1 is the first pet, after the left spacer.
        scroll.getChildAt(1).performClick();
        PetActivity edit = follow(select, PetActivity.class);
        assertEquals("Bobo", ((EditText) edit.findViewById(R.id.nick)).getText().toString());
        ((EditText) edit.findViewById(R.id.nick)).setText("Momo");
        edit.findViewById(R.id.head_right_tv).performClick();
        // The edit saves to the same row, found by the first pet's id.
        assertEquals("Momo", PetDao.findById(pets.get(0).getId()).getName());

        press(scroll.getChildAt(1));
        // A long press must not also fire the click that opens the edit screen.
        assertNull("no edit screen under the question", shadowOf(select).getNextStartedActivity());
        // Confirming deletes the pet and shrinks the scroll back to its two spacers.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(PetDao.queryAll().isEmpty());
        assertEquals(2, scroll.getChildCount());
    }

    /** Drags a finger across the view from one x to another, then lifts it. */
    private static void drag(View view, float from, float to) {
        // Settles pending layout before the first touch.
        tick();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 10, 0));
        // Moves in 50 px steps through 250, 200, 150, 100 and 50, then makes one last move exactly
        // to the target before lifting.
        for (float x = from; x > to; x -= 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, 10, 0));
        tick();
    }

    /** Lays the view out, holds a finger on it past the long press timeout, then lifts it. */
    private static void press(View view) {
        tick();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        tick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBoundPetIsKeptWithItsPhotoAndItsNewNameReachesTheMainTitle() throws Exception {
        Tag tag = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
        Pet pet = bound(tag, "Rex");
        // The photo file lives in the app's files directory, and its path is saved on the pet.
        pet.setImagePath(photo(new File(app.getFilesDir(), "rex.png")).getPath());
        PetDao.update(pet);
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor("the main title", () -> text(main, R.id.head_title).equals("Rex"));

        PetSelectActivity select = launch(PetSelectActivity.class, new Intent(app, PetSelectActivity.class));
        ViewGroup scroll = (ViewGroup) select.findViewById(R.id.scrollpet);
        // The first pet's view holds the avatar group, whose first child is the photo image.
        ViewGroup avatar = (ViewGroup) ((ViewGroup) scroll.getChildAt(1)).getChildAt(0);
        showsPhoto((ImageView) avatar.getChildAt(0));
        // A bound pet cannot be removed: the long click shows the remove-error dialog and the row
        // stays.
        scroll.getChildAt(1).performLongClick();
        assertEquals(app.getString(R.string.pet_select_remove_error), dialogText());
        assertEquals(1, PetDao.queryAll().size());

        scroll.getChildAt(1).performClick();
        PetActivity edit = follow(select, PetActivity.class);
        ((EditText) edit.findViewById(R.id.nick)).setText("Max");
        edit.findViewById(R.id.head_right_tv).performClick();
        // The new name must reach the title of the main screen that is already open.
        waitFor("the new name on the main screen", () -> text(main, R.id.head_title).equals("Max"));
    }
}
