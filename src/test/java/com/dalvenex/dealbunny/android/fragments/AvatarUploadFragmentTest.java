/*
 * Drives the avatar screen of a running MainActivity under Robolectric with native graphics. The
 * test logs in a new user, opens the avatar screen from the profile, and feeds the fragment fake
 * gallery and camera results. It then checks the stored user's image URL, the picture fetched from
 * that URL and the side menu's avatar. Each check polls through TestUtil.waitFor, because uploads
 * and reloads finish later. Colours are compared only after each channel is rounded, so shifts
 * from JPEG compression do not matter.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.NavigationMenu;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.logInNewUser;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new avatar from the gallery or the camera, its removal, and the menu avatar following it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarUploadFragmentTest {

    /**
     * Created anew for each test in startApp and ended in destroyActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = TestUtil.startApp();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        // Moves the activity through pause, stop and destroy in lifecycle order, so no activity is
        // left running into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void galleryAndCameraPicturesAreUploadedAndRemovedAndTheMenuAvatarFollows() throws Exception {
        // The name includes System.nanoTime, so each run gets an account of its own.
        logInNewUser(activity, "bild" + System.nanoTime(), "geheim1");
        waitForScreen(activity, ProfileFragment.class).getView().findViewById(R.id.profile_avatar).performClick();
        AvatarUploadFragment fragment = waitForScreen(activity, AvatarUploadFragment.class);
        ShadowActivity shadowActivity = shadowOf(activity);

        // Gallery: the picker answers with a content Uri. Robolectric's MediaStore.Images.Media.getBitmap
        // does not read the Uri and gives a blank 100x100 picture, which is what gets uploaded.
        fragment.getView().findViewById(R.id.avatarupload_galerie).performClick();
        // The started intent carries the real pick intent in EXTRA_INTENT, as a chooser does, so
        // the action and type are read from that inner intent.
        ShadowActivity.IntentForResult gallery = shadowActivity.getNextStartedActivityForResult();
        assertEquals(AvatarUploadFragment.REQUEST_IMAGE_GALLERY, gallery.requestCode);
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result is matched to the request by the intent just started, so it reaches the
        // fragment's handler for REQUEST_IMAGE_GALLERY.
        shadowActivity.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals(activity.getString(R.string.toast_saved_image), ShadowToast.getTextOfLatestToast());
        // The fresh user's stored picture starts out empty, so this returns as soon as the first
        // upload has stored a URL.
        String galleryUrl = waitForImageUrl("");
        // The width of 100 is that of the blank picture described above, which shows that this
        // picture is the one the server holds.
        assertEquals(100, served(galleryUrl).getWidth());

        // Camera: its thumbnail arrives in the result's "data" extra.
        ResolveInfo camera = new ResolveInfo();
        // The package manager is given an activity for ACTION_IMAGE_CAPTURE, so the capture intent
        // has something to resolve to.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fragment.getView().findViewById(R.id.avatarupload_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        assertEquals(AvatarUploadFragment.REQUEST_IMAGE_CAPTURE, capture.requestCode);
        // The thumbnail is the 40x30 all-green bitmap built by bitmap(), passed the way a camera
        // returns it.
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.GREEN)));
        // The camera upload must produce a URL other than the gallery one, or this wait never
        // succeeds.
        String cameraUrl = waitForImageUrl(galleryUrl);
        // The centre pixel of the served JPEG, rounded per channel, must come out as pure green.
        assertEquals(Color.GREEN, centre(served(cameraUrl)));

        // The reloadAvatar broadcast has reloaded the menu avatar, shown once the menu opens.
        MainActivity.navigationMenu.openMenu(NavigationMenu.DIRECTION_LEFT);
        // Polls because the menu avatar loads on its own after the broadcast.
        waitForColor(MainActivity.navigationMenu.getAvatar(), Color.GREEN);
        MainActivity.navigationMenu.closeMenu();

        // Removal empties the stored picture and the menu shows the placeholder again.
        fragment.getView().findViewById(R.id.avatarupload_delete).performClick();
        // The wait ends when the URL changes from the camera one; the next line then requires the
        // new value to be empty.
        waitForImageUrl(cameraUrl);
        assertEquals("", MainActivity.userDao.loadAll().get(0).getImage_url());
        MainActivity.navigationMenu.openMenu(NavigationMenu.DIRECTION_LEFT);
        final ImageView menuAvatar = MainActivity.navigationMenu.getAvatar();
        // The placeholder is taken to be any picture whose centre is not green. A 0 means there is
        // no bitmap yet, so it does not count.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int color = centre(menuAvatar);
                return color != 0 && color != Color.GREEN;
            }
        });
    }

    /**
     * Fills every pixel with the colour, so the centre sample reads that colour exactly.
     */
    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Waits until the stored user's picture differs from the given one and returns it. */
    private static String waitForImageUrl(final String before) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the first stored user on each poll, which assumes the logged-in user is
                // the only row in the table.
                return !before.equals(MainActivity.userDao.loadAll().get(0).getImage_url());
            }
        });
        return MainActivity.userDao.loadAll().get(0).getImage_url();
    }

    /** The picture the server serves. */
    private static Bitmap served(String url) throws Exception {
        // Copies the whole response body in chunks of 8192 bytes; read returns -1 at the end of
        // the stream, which stops the loop.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        // decodeByteArray returns null for bytes that are not an image, and the callers' getWidth
        // or getPixel then throw.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static void waitForColor(final ImageView view, final int color) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return centre(view) == color;
            }
        });
    }

    /**
     * Returns 0 when there is no bitmap to sample. Color.rgb always sets alpha to 255, so 0 can
     * never be mistaken for a rounded colour, not even black (0xFF000000).
     */
    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return 0;
        }
        return centre(((BitmapDrawable) drawable).getBitmap());
    }

    /** The colour in the middle of the picture; JPEG shifts colours a little, so each channel is rounded to 0 or 255. */
    private static int centre(Bitmap bitmap) {
        // For the 40x30 thumbnail this samples pixel (20, 15), and for the 100x100 picture pixel
        // (50, 50).
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // For example, a JPEG green of (3, 250, 6) rounds to (0, 255, 0), which equals
        // Color.GREEN.
        return Color.rgb(Color.red(color) > 127 ? 255 : 0, Color.green(color) > 127 ? 255 : 0, Color.blue(color) > 127 ? 255 : 0);
    }
}
