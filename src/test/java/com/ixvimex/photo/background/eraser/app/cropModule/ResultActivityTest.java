/*
 * Drives ResultActivity under Robolectric on a generated three-colour photo and checks each tab
 * through the real HoverView: Auto Erase, Eraser, Repair and Zoom, then undo and redo, the
 * background buttons, remembered sizes, Done, Close and saveImage. Screens open through open(),
 * which sets the activity up and drains the main looper before anything is read. Touches go
 * through dispatchTouchEvent, so the view's own handler maps them, and pixels are read from a copy
 * made by save(). The static shared bitmaps are cleared after every test so that one test's
 * fallback or result cannot reach the next.
 */
package com.ixvimex.photo.background.eraser.app.cropModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvimex.photo.background.eraser.app.R;
import com.ixvimex.photo.background.eraser.app.Share;
import com.ixvimex.photo.background.eraser.app.cropModule.widget.HoverView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    // The photo: red on the left, blue top right, a near blue bottom right. It is 320 px wide, as
    // the screen is, so it is shown unscaled, 50 px below the top of the 300 px high mainLayout.
    static final int RED = Color.rgb(200, 0, 0), BLUE = Color.rgb(0, 0, 200), NEAR_BLUE = Color.rgb(0, 30, 220);
    /**
     * Adding TOP to a picture row gives the view y that touches it while the picture is unmoved
     * and unzoomed; TOP + 10 hits row 10.
     */
    static final int TOP = 50;

    /**
     * Each test gets fresh folders, deleted afterwards, so crop.png files never mix between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so a test can pause, stop and destroy the same activity instance.
     */
    ActivityController<ResultActivity> controller;
    ResultActivity activity;

    /**
     * Share keeps bitmaps in static fields, which outlive any activity, so they are reset here.
     */
    @After
    public void resetStatics() {
        Share.bitmap_cropped = null;
        Share.ERASE_BITMAP = null;
    }

    /**
     * Sample points used below: (10,10) is red, (200,10) and (300,10) are blue, and (300,150) is
     * near blue.
     */
    static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 320; x++)
                b.setPixel(x, y, x < 160 ? RED : y < 100 ? BLUE : NEAR_BLUE);
        return b;
    }

    /**
     * PNG is lossless, so the exact colours read back; the quality argument has no effect on PNG.
     */
    static void writePng(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and idling then runs
     * whatever was posted to the main looper so the picture is in place before views are read.
     */
    void open(Intent intent) {
        controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    // The photo as crop.png in a new folder, named by the cropfile extra.
    Intent photoIntent() throws Exception {
        File dir = tmp.newFolder();
        writePng(photo(), new File(dir, "crop.png"));
        // The extra names the folder, not the file; the screen is expected to find crop.png inside
        // it.
        return new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("cropfile", dir.getPath());
    }

    void openPhoto() throws Exception {
        open(photoIntent());
    }

    <T extends View> T view(int id) {
        // findViewById is generic, so the type the caller assigns to decides the cast.
        return activity.findViewById(id);
    }

    /**
     * Tab positions as the tests use them: 0 Auto Erase, 1 Eraser, 2 Repair, 3 Zoom.
     */
    void tab(int position) {
        ((TabLayout) view(R.id.simpleTabLayout)).getTabAt(position).select();
    }

    /**
     * One pointer at (x, y) with down time 0 and no meta state, routed through the view's normal
     * touch dispatch.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Four moves in equal quarters, so 40 to 120 passes 60, 80, 100 and 120 before the up at 120.
     */
    static void drag(View v, float x1, float x2, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y);
        for (int i = 1; i <= 4; i++)
            touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y);
        touch(v, MotionEvent.ACTION_UP, x2, y);
    }

    /**
     * A down and an up at the same point with no move between.
     */
    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    // Two fingers at (x1, y) and (x2, y), as a pointer event of the given action.
    static void twoFingers(View v, int action, float x1, float x2, float y) {
        // Pointer ids 0 and 1 sit at indices 0 and 1 and share one y; for pointer down and up the
        // caller puts the pointer index into the action bits.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = y;
        }
        // Two pointers, with no meta or button state, a precision of 1, and device, edge flags,
        // source and flags all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Reads picture coordinates, not view coordinates, from a fresh copy on every call.
     */
    int pixel(int x, int y) {
        return activity.mHoverView.save().getPixel(x, y);
    }

    /**
     * Only alpha is checked, because both the eraser and Auto Erase leave alpha 0.
     */
    static boolean cleared(int color) {
        return Color.alpha(color) == 0;
    }

    /**
     * An enabled button must be fully opaque and a disabled one at exactly 0.3 alpha.
     */
    void assertButton(int id, boolean enabled) {
        View button = view(id);
        assertEquals(enabled, button.isEnabled());
        assertEquals(enabled ? 1f : 0.3f, button.getAlpha(), 0f);
    }

    View toolbarButton(String text) {
        ArrayList<View> found = new ArrayList<>();
        view(R.id.toolbar).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view under the toolbar shows the text, get(0) throws and the test fails.
        return found.get(0);
    }

    // Open

    @Test
    public void opensCropFileFittedWithAutoEraseChosen() throws Exception {
        // Opens the 320x200 photo on the default tab.
        openPhoto();
        RelativeLayout mainLayout = view(R.id.mainLayout);
        assertTrue(mainLayout.getChildAt(0) instanceof HoverView);
        assertEquals(0, ((TabLayout) view(R.id.simpleTabLayout)).getSelectedTabPosition());
        assertEquals(HoverView.MAGIC_MODE, activity.mHoverView.getMode());
        assertEquals(View.VISIBLE, view(R.id.rl_magic_seekbar).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_bottom_bar).getVisibility());
        // A dialog must have been shown while opening, and it must be closed once the looper is
        // idle; with no dialog, getLatestDialog would be null and the call would throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Bitmap shown = activity.mHoverView.save();
        assertEquals(320, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // The picture is screen-wide, so it is shown at its own size, and (200,10) is still blue.
        assertEquals(BLUE, shown.getPixel(200, 10));
    }

    @Test
    public void opensCropPngFromImageDirWithoutExtra() throws Exception {
        // A plain activity serves as the caller for createIntent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File imageDir = RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE);
        writePng(Bitmap.createBitmap(photo(), 0, 0, 160, 200), new File(imageDir, "crop.png"));
        // Only the folder's Uri is passed, so crop.png must be found in the app's imageDir.
        open(ResultActivity.createIntent(caller, Uri.fromFile(imageDir)));
        // 160 x 200 fitted to the 300 px high area is 240 x 300.
        Bitmap shown = activity.mHoverView.save();
        assertEquals(240, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // (120,150) is the centre of the fitted picture, inside the scaled red half.
        assertEquals(RED, shown.getPixel(120, 150));
    }

    @Test
    public void missingCropPngFallsBackToSharedBitmap() throws Exception {
        // The folder given below is empty, so the shared bitmap has to supply the picture.
        Share.bitmap_cropped = photo();
        open(new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("cropfile", tmp.newFolder().getPath()));
        // Near blue at (300,150) shows that the shared photo is used at its own size.
        assertEquals(NEAR_BLUE, pixel(300, 150));
    }

    @Test
    public void stoppedOrPausedBeforeThePictureIsInStillSetsUpTheEditor() throws Exception {
        // Built without setup, so the lifecycle can be driven step by step.
        controller = Robolectric.buildActivity(ResultActivity.class, photoIntent());
        // Stopping before the looper is idled means posted work has not run yet when the screen
        // goes away.
        controller.create().start().resume().pause().stop();
        controller.restart().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // Four tabs show that the editor was still built after the restart.
        assertEquals(4, ((TabLayout) view(R.id.simpleTabLayout)).getTabCount());
    }

    // Auto Erase

    @Test
    public void autoEraseTapClearsTheColourAndTheBarWidensAndNarrowsIt() throws Exception {
        openPhoto();
        SeekBar bar = view(R.id.magic_seekbar);
        // The tap lands on picture (200,10), which is blue; blue clears, while near blue, with a
        // green gap of 30, and red stay.
        tap(activity.mHoverView, 200, TOP + 10);
        assertTrue(cleared(pixel(300, 10)));
        assertEquals(NEAR_BLUE, pixel(300, 150));
        assertEquals(RED, pixel(10, 10));

        // At 30 the bar reruns the tap, and the 30-level green gap is now inside the tolerance,
        // but red's 200-level gap is not.
        bar.setProgress(30);
        assertEquals("30", ((TextView) view(R.id.tv_magic_size)).getText().toString());
        assertTrue(cleared(pixel(300, 150)));
        assertEquals(RED, pixel(10, 10));

        // The rerun starts from the picture before the tap, so narrowing brings near blue back;
        // the label is padded to two digits.
        bar.setProgress(5);
        assertEquals("05", ((TextView) view(R.id.tv_magic_size)).getText().toString());
        assertEquals(NEAR_BLUE, pixel(300, 150));
        assertTrue(cleared(pixel(300, 10)));
    }

    @Test
    public void autoEraseTapOutsideThePictureOrOnAClearedPixelIsNoStep() throws Exception {
        openPhoto();
        // View y 40 is picture row -10, above the picture, so no step is made.
        tap(activity.mHoverView, 200, TOP - 10);
        assertFalse(activity.mHoverView.checkUndoEnable());
        // The first tap adds a step; the second hits a pixel it already cleared and adds none.
        tap(activity.mHoverView, 200, TOP + 10);
        tap(activity.mHoverView, 200, TOP + 10);
        // One undo empties the history, which proves that only one step was made.
        activity.mHoverView.undo();
        assertFalse(activity.mHoverView.checkUndoEnable());
    }

    @Test
    public void autoEraseBarDoesNotRerunATapAfterTheModeChanged() throws Exception {
        openPhoto();
        ((SeekBar) view(R.id.magic_seekbar)).setProgress(30);
        tap(activity.mHoverView, 200, TOP + 10);
        // Switching tabs away and back resets the bar to 0.
        tab(1);
        tab(0);
        // The reset must not rerun the old tap, so near blue stays cleared.
        assertEquals(0, ((SeekBar) view(R.id.magic_seekbar)).getProgress());
        assertTrue(cleared(pixel(300, 150)));
    }

    // Eraser

    @Test
    public void eraserDragClearsABrushWideStrokeAboveTheFinger() throws Exception {
        openPhoto();
        tab(1);
        ((SeekBar) view(R.id.sb_eraser_size)).setProgress(20);
        ((SeekBar) view(R.id.sb_offset)).setProgress(60);
        assertEquals("10", ((TextView) view(R.id.tv_eraser_size)).getText().toString());
        assertEquals("30", ((TextView) view(R.id.tv_offset)).getText().toString());

        // The finger runs along view y 210, which is picture row 160, from x 40 to 120; with the
        // offset, the stroke is expected around row 100.
        drag(activity.mHoverView, 40, 120, TOP + 160);
        // Rows 100 and 106 are inside the stroke, row 115 and the finger's own row 160 are
        // outside, and x 140 lies beyond the stroke's end.
        assertTrue(cleared(pixel(80, 100)));
        assertTrue(cleared(pixel(80, 106)));
        assertEquals(RED, pixel(80, 115));
        assertEquals(RED, pixel(80, 160));
        assertEquals(RED, pixel(140, 100));
    }

    // Repair

    @Test
    public void repairDragBringsThePhotoBack() throws Exception {
        openPhoto();
        // Auto Erase first clears the blue top right, so Repair has something to bring back.
        tap(activity.mHoverView, 200, TOP + 10);
        tab(2);
        ((SeekBar) view(R.id.sb_eraser_size)).setProgress(20);
        ((SeekBar) view(R.id.sb_offset)).setProgress(0);
        // With the offset at 0, the stroke runs along picture row 50 under the finger, from x 180
        // to 260.
        drag(activity.mHoverView, 180, 260, TOP + 50);
        assertEquals(BLUE, pixel(220, 50));
        // Row 70, 20 rows off the stroke, stays cleared.
        assertTrue(cleared(pixel(220, 70)));
    }

    // Zoom

    @Test
    public void zoomMovesAndPinchesWhereALaterEraseLands() throws Exception {
        openPhoto();
        tab(3);
        assertEquals("Zoom", ((TextView) view(R.id.tv_title)).getText().toString());
        HoverView hover = activity.mHoverView;
        // In Zoom mode a one-finger drag only moves the picture, here 30 px to the right.
        drag(hover, 100, 130, 200);
        // The picture now starts 30 px to the right; a pinch from 100 to 200 px apart around
        // (160, 100) doubles it there, so its corner goes from (30, 50) to (-100, 0).
        touch(hover, MotionEvent.ACTION_DOWN, 110, 100);
        // The second finger arrives 100 px from the first, which sets the pinch baseline.
        twoFingers(hover, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, 100);
        // The gap is now 200 with the midpoint at x 160, giving a factor of 2 for this one move.
        twoFingers(hover, MotionEvent.ACTION_MOVE, 60, 260, 100);
        // The second finger lifts, and the first, at 60, carries on as the only one.
        twoFingers(hover, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260, 100);
        // In Zoom mode the up adds no step.
        touch(hover, MotionEvent.ACTION_UP, 60, 100);

        tab(1);
        ((SeekBar) view(R.id.sb_eraser_size)).setProgress(10);
        ((SeekBar) view(R.id.sb_offset)).setProgress(0);
        // After the zoom, view (160,150) maps to picture ((160 + 100) / 2, 150 / 2) = (130,75).
        tap(hover, 160, 150);
        assertTrue(cleared(pixel(130, 75)));
        // Pixels 25 rows or 15 columns away show that the dot stayed small.
        assertEquals(RED, pixel(130, 100));
        assertEquals(RED, pixel(145, 75));
    }

    // Undo and redo

    @Test
    public void undoAndRedoStepThePictureAndTheButtonsFollow() throws Exception {
        openPhoto();
        // A fresh history has nothing to undo or redo.
        assertButton(R.id.tv_undo1, false);
        assertButton(R.id.tv_redo1, false);
        tap(activity.mHoverView, 200, TOP + 10);
        assertButton(R.id.tv_undo1, true);

        // Undo restores the pre-tap picture, where (300,10) is blue again.
        view(R.id.tv_undo1).performClick();
        assertEquals(BLUE, pixel(300, 10));
        assertButton(R.id.tv_undo1, false);
        assertButton(R.id.tv_redo1, true);

        // Redo reapplies the tap and leaves nothing further to redo.
        view(R.id.tv_redo1).performClick();
        assertTrue(cleared(pixel(300, 10)));
        assertButton(R.id.tv_undo1, true);
        assertButton(R.id.tv_redo1, false);
    }

    @Test
    public void aNewStepDropsWhatCouldBeRedone() throws Exception {
        openPhoto();
        // The blue clear is undone, and then a red clear replaces it as the next step.
        tap(activity.mHoverView, 200, TOP + 10);
        view(R.id.tv_undo1).performClick();
        tap(activity.mHoverView, 10, TOP + 10);
        // The undone blue step is gone, so there is nothing to redo.
        assertButton(R.id.tv_redo1, false);
        view(R.id.tv_undo1).performClick();
        assertEquals(BLUE, pixel(300, 10));
        assertEquals(RED, pixel(10, 10));
    }

    // Background

    @Test
    public void backgroundButtonsSwitchLightAndDark() throws Exception {
        openPhoto();
        // Each button sets mainLayout's background and changes the other button's top icon.
        view(R.id.tv_bg_img).performClick();
        // Robolectric records which resource each drawable was made from, which lets ids be
        // compared.
        assertEquals(R.drawable.bg_light_photo, shadowOf(view(R.id.mainLayout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bg_light, shadowOf(((TextView) view(R.id.tv_bg_img1)).getCompoundDrawables()[1]).getCreatedFromResId());
        view(R.id.tv_bg_img1).performClick();
        assertEquals(R.drawable.bg_dark_photo, shadowOf(view(R.id.mainLayout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bg_dark, shadowOf(((TextView) view(R.id.tv_bg_img)).getCompoundDrawables()[1]).getCreatedFromResId());
    }

    // Remembered sizes

    @Test
    public void sizesAreSavedOnReleaseAndStopAndSetOnTheNextOpen() throws Exception {
        openPhoto();
        tab(2);
        SeekBar size = view(R.id.sb_eraser_size);
        // A press and release in the middle of the Repair bar moves it, and the release should
        // save its value.
        touch(size, MotionEvent.ACTION_DOWN, size.getWidth() / 2f, size.getHeight() / 2f);
        touch(size, MotionEvent.ACTION_UP, size.getWidth() / 2f, size.getHeight() / 2f);
        // Saved to check against after reopening.
        int repair = size.getProgress();
        tab(1);
        size.setProgress(30);
        ((SeekBar) view(R.id.sb_offset)).setProgress(80);
        // Stopping should save the eraser's size and offset.
        controller.pause().stop().destroy();

        // A new activity reads the saved values.
        openPhoto();
        assertEquals(30, ((SeekBar) view(R.id.sb_eraser_size)).getProgress());
        assertEquals(80, ((SeekBar) view(R.id.sb_offset)).getProgress());
        // The offset label shows half of the bar's progress, as 60 showed 30 before.
        assertEquals("40", ((TextView) view(R.id.tv_offset)).getText().toString());
        tab(2);
        // The released Repair value must differ from the values the eraser tab holds, so that a
        // match below is its own.
        assertTrue(repair != 30 && repair != 50);
        assertEquals(repair, ((SeekBar) view(R.id.sb_eraser_size)).getProgress());
    }

    // Done

    @Test
    public void doneSavesTheScreenAndShowsTheCutOutInThePreview() throws Exception {
        openPhoto();
        tap(activity.mHoverView, 200, TOP + 10);
        // Done starts the save on AsyncTask's serial executor.
        toolbarButton("Done").performClick();
        CountDownLatch saved = new CountDownLatch(1);
        // That executor runs one task at a time in order, so the latch counts down only after the
        // earlier queued work has finished; up to 20 seconds are allowed.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(20, TimeUnit.SECONDS));
        // Runs the results the background work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // The shared result carries the tap's clear.
        assertTrue(cleared(Share.ERASE_BITMAP.getPixel(300, 10)));
        File[] files = new File(Environment.getExternalStorageDirectory(), "CropPhoto").listFiles();
        // Only the first listed file is checked, for a digits_digits.jpg name and non-empty
        // content.
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.jpg") && files[0].length() > 0);

        // Done must open the preview; its intent is taken from the activity's record of started
        // activities.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
        // The preview's content view holds the ImageView as its first child.
        ImageView shown = (ImageView) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The same bitmap object is shown, not a copy.
        assertEquals(Share.ERASE_BITMAP, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    // Close

    @Test
    public void closeFinishesTheScreen() throws Exception {
        openPhoto();
        // The toolbar's Close item must finish the activity.
        toolbarButton("Close").performClick();
        assertTrue(activity.isFinishing());
    }

    // saveImage

    @Test
    public void saveImageWritesAPngAndScansItAndNullWritesNothing() throws Exception {
        openPhoto();
        File images = new File(Environment.getExternalStorageDirectory(), "CropPhoto/Images");
        // A null bitmap must still leave the Images folder in place, since list() on a missing
        // folder returns null.
        activity.saveImage(null);
        assertEquals(0, images.list().length);
        activity.saveImage(photo());
        File[] files = images.listFiles();
        assertTrue(files[0].getName().endsWith(".png") && files[0].length() > 0);
        // The written PNG's path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
    }
}
