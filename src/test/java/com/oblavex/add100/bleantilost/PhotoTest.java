/*
 * Drives the pet screen's photo choice under Robolectric: tapping the pet image opens a source
 * dialog whose item 0 leads to the picture picker and item 1 to the camera. One test goes through
 * the picker and checks the chosen file becomes the pet's image. The other checks the path the
 * camera was handed survives the screen being recreated.
 */
package com.oblavex.add100.bleantilost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;

import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.ui.activity.PetActivity;
import com.oblavex.media.select.ImageSelectActivity;
import com.oblavex.stubs.PhoneMedia;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pet's photo from the phone's pictures or from the camera. */
public class PhotoTest extends AppTest {

    private PetActivity petScreen() {
        PetActivity pet = launch(PetActivity.class, new Intent(app, PetActivity.class));
        // Tapping the image is what brings up the source dialog that source() then picks from.
        pet.findViewById(R.id.image).performClick();
        return pet;
    }

    /** Picks the album (0) or the camera (1) in the picture source dialog. */
    private static void source(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picksOneOfThePhonesPictures() throws Exception {
        PhoneMedia.install();
        File cat = photo(PhoneMedia.addImage("cat.jpg", 200000));
        PhoneMedia.addImage("apple.jpg", 150000);
        // The picker lists the 200000- and 150000-byte pictures but not this 2000-byte one, so its
        // size cutoff lies between 2000 and 150000 bytes.
        PhoneMedia.addImage("icon.png", 2000);
        PetActivity pet = petScreen();
        source(0);
        // Peeked, so its intent can be handed back with the picker's result further down.
        ShadowActivity.IntentForResult request = shadowOf(pet).peekNextStartedActivityForResult();
        ImageSelectActivity pictures = follow(pet, ImageSelectActivity.class);
        GridView grid = (GridView) pictures.findViewById(R.id.grid);
        assertEquals("the small icon left out", 2, grid.getAdapter().getCount());

        pictures.findViewById(R.id.media_confirm).performClick();
        // Confirming before any picture is chosen only shows this toast and keeps the picker open.
        assertEquals("请选择一个图片", ShadowToast.getTextOfLatestToast());
        assertFalse(pictures.isFinishing());

        // The second grid item is the one that ends up as the pet's path, cat.jpg.
        grid.performItemClick(null, 1, 1);
        // Choosing a picture opens a preview dialog, whose confirm has to be pressed before the
        // picker's own confirm.
        showsPhoto((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img));
        ShadowDialog.getLatestDialog().findViewById(R.id.media_confirm).performClick();
        pictures.findViewById(R.id.media_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pictures).getResultCode());
        // Robolectric runs no activity on its own, so the picker's result is fed back to the pet
        // screen by hand.
        shadowOf(pet).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pictures).getResultIntent());
        assertEquals(cat.getPath(), ((Pet) ReflectionHelpers.getField(pet, "pet")).getImagePath());
        showsPhoto((ImageView) pet.findViewById(R.id.image));
    }

    @Test
    public void theCameraIsHandedANewFile() {
        PetActivity pet = petScreen();
        source(1);
        // Taken rather than peeked, because this request is answered directly and no camera screen
        // is followed.
        ShadowActivity.IntentForResult capture = shadowOf(pet).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.oblavex.fileprovider", output.getAuthority());
        // Android may make the screen anew while the camera is in front.
        pet = recreate(pet);
        // The data intent is null because the camera was given EXTRA_OUTPUT, so the recreated
        // screen has to know the file it handed out without any help from the result.
        shadowOf(pet).receiveResult(capture.intent, Activity.RESULT_OK, null);
        String path = ((Pet) ReflectionHelpers.getField(pet, "pet")).getImagePath();
        assertTrue(path, path.endsWith(".jpg") && new File(path).getParentFile().getName().equals("Pictures"));
        // The saved path and the URI given to the camera name the same file.
        assertEquals(new File(path).getName(), output.getLastPathSegment());
    }
}
