/*
 * Shows a cropped image for background removal and saves the edited result. onCreate opens a small
 * private database and calls initView, which waits for the first global layout so mainLayout has a
 * measured height. It then decodes crop.png, and setBitmapHeightAndWidth posts a runnable that
 * scales the bitmap to fit, adds a HoverView and, on a first setup, calls initViewAction to build
 * four tabs (Magic, Eraser, Repair, Move) and the seekbar listeners. Those listeners call
 * mHoverView, so they must not be attached before it exists. Brush sizes and the offset are kept
 * in SharedPrefs under "eraser_size", "repair_size" and "eraser_offset". completeEdit captures the
 * layout, writes it as a JPEG off the UI thread and opens PreviewActivity.
 */
package com.ixvimex.photo.background.eraser.app.cropModule;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvimex.photo.background.eraser.app.DisplayMetricsHandler;
import com.ixvimex.photo.background.eraser.app.GlobalData;
import com.ixvimex.photo.background.eraser.app.Listeners.OnDrawChangedListener;
import com.ixvimex.photo.background.eraser.app.MainApplication;
import com.ixvimex.photo.background.eraser.app.R;
import com.ixvimex.photo.background.eraser.app.Share;
import com.ixvimex.photo.background.eraser.app.SharedPrefs;
import com.ixvimex.photo.background.eraser.app.cropModule.widget.HoverView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Editing screen that also acts as the HoverView's OnDrawChangedListener; its onDrawChanged does
 * nothing.
 */
public class ResultActivity extends AppCompatActivity implements OnDrawChangedListener {

    /**
     * Screen density from the display metrics, set in setBitmapHeightAndWidth and used to turn dp
     * sizes into pixels.
     */
    double mDensity;
    /**
     * Static references to the most recently created instance, set in onCreate;
     * getImageEditorActivity1 and the seekbar size listener read them.
     */
    public static ResultActivity ImageEditorActivity1;
    public static Activity activity;
    private static final String TAG = "ResultActivity";
    private MainApplication admobApp;
    private RelativeLayout mainLayout, rl_magic_seekbar;
    private Bitmap originalBitmap;
    HoverView mHoverView;
    /**
     * tl_height is mainLayout's measured height, taken in the first global layout pass; the posted
     * runnable uses it as the HoverView height.
     */
    int viewWidth, viewHeight, tl_height;
    private TextView tv_bg_img, tv_bg_img1, tv_title, tv_btm_Seekbar, tv_eraser_size, tv_magic_size, tv_offset, tv_redo, tv_undo;
    boolean is_light_bg = true;
    boolean is_light_bg1 = true;
    ProgressDialog progressDialog;
    SQLiteDatabase db;
    /**
     * Width of the scaled bitmap in pixels, derived from GlobalData.h so that the aspect ratio is
     * kept.
     */
    int final_width = 0;
    private SeekBar sb_offset, sb_eraser_size, magic_seekbar;
    private LinearLayout ll_bottom_bar, ll_offset;
    private TabLayout tabLayout;
    TabLayout.Tab MagicTab;
    private Toolbar toolbar;
    int actionBarHeight, bottombarHeight;

    /**
     * Set in onPause and read in the posted setup runnable, so that a setup that finishes after a
     * pause does not add the tabs a second time.
     */
    private boolean isFromPause = false;

    /**
     * Builds an Intent for this activity that carries outputUri as its data.
     */
    public static Intent createIntent(Activity activity, Uri outputUri) {
        Intent intent = new Intent(activity, ResultActivity.class);
        intent.setData(outputUri);
        return intent;
    }

    /**
     * Returns the static instance stored by the last onCreate, or null before any has run.
     */
    public static ResultActivity getImageEditorActivity1() {
        return ImageEditorActivity1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        admobApp = (MainApplication) getApplication();
        admobApp.createWallAd();


        // Both static references are replaced on each onCreate, so they point to the newest
        // instance.
        ImageEditorActivity1 = ResultActivity.this;
        activity = this;
        // Opens or creates the private CropPhoto.db with a single-blob table imageTb; onDestroy
        // closes it, so it stays open for the activity's whole life.
        db = openOrCreateDatabase("CropPhoto.db", Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists imageTb ( image blob )");
        initView();
        // Placeholder bitmap from Share; the global layout callback replaces it with the decoded
        // crop.png before any scaling happens.
        originalBitmap = Share.bitmap_cropped;
    }


    /**
     * Initializing all variables and UI
     */
    private void initView() {

        tv_bg_img = findViewById(R.id.tv_bg_img);
        tabLayout = findViewById(R.id.simpleTabLayout);
        toolbar = findViewById(R.id.toolbar);
        tv_btm_Seekbar = findViewById(R.id.tv_btm_Seekbar);
        ll_bottom_bar = findViewById(R.id.ll_bottom_bar);
        sb_offset = findViewById(R.id.sb_offset);
        rl_magic_seekbar = findViewById(R.id.rl_magic_seekbar);
        magic_seekbar = findViewById(R.id.magic_seekbar);
        tv_offset = findViewById(R.id.tv_offset);
        tv_bg_img1 = findViewById(R.id.tv_bg_img1);
        sb_eraser_size = findViewById(R.id.sb_eraser_size);
        tv_eraser_size = findViewById(R.id.tv_eraser_size);
        tv_redo = findViewById(R.id.tv_redo1);
        tv_undo = findViewById(R.id.tv_undo1);
        mainLayout = findViewById(R.id.mainLayout);
        tv_magic_size = findViewById(R.id.tv_magic_size);
        ll_offset = findViewById(R.id.ll_offset);
        tv_title = findViewById(R.id.tv_title);


        Log.e("ImageEditorActivity1", "initView");


        // Setup has to wait for a layout pass, because before that mainLayout.getMeasuredHeight()
        // is 0 and the image could not be fitted.
        ViewTreeObserver treeObserver = mainLayout.getViewTreeObserver();

        if (treeObserver.isAlive()) {
            progressDialog = GlobalData.createProgressDialog(activity);
            progressDialog.setCancelable(false);
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // All loading runs only on API 16 and later, where
                    // removeOnGlobalLayoutListener exists; the listener removes itself first, so
                    // the load runs once per initView.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        tl_height = mainLayout.getMeasuredHeight();
                        Log.e("TAG", "relative height view tree:==>" + tl_height);

                        Log.e("TAG", "isAlive baaar");

                        // The "cropfile" extra names a directory that holds crop.png; without it
                        // the image is read from the app-private "imageDir" directory instead.
                        if (getIntent().hasExtra("cropfile")) {
                            File f = new File(getIntent().getStringExtra("cropfile"), "crop.png");

                            try (FileInputStream in = new FileInputStream(f)) {
                                originalBitmap = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Logs the decoded size; the values here are the unscaled dimensions
                            // of crop.png.
                            Log.e("TAG", "originalBitmap height:===>" + originalBitmap.getHeight());
                            Log.e("TAG", "originalBitmap width:===>" + originalBitmap.getWidth());
                            try {
                                setBitmapHeightAndWidth();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("hasExtra cropfile", "--> else");
                            // getDir returns the app-private directory with this name and creates
                            // it if it is missing, so this branch does not depend on external
                            // storage.
                            ContextWrapper cw = new ContextWrapper(getApplicationContext());
                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                            File mypath = new File(directory, "crop.png");

                            try (FileInputStream in = new FileInputStream(mypath)) {
                                originalBitmap = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                setBitmapHeightAndWidth();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            });
        }
    }


    /**
     * Computes the bar heights, scales the bitmap to fit the layout and adds the HoverView
     */
    private void setBitmapHeightAndWidth() {
        // Bar heights are 110 dp and 60 dp in pixels; at density 3.0 they come out as 330 and 180.
        mDensity = getResources().getDisplayMetrics().density;
        actionBarHeight = (int) (110 * mDensity);
        bottombarHeight = (int) (60 * mDensity);
        Log.e("TAG", "bottom bar height:==>" + ll_bottom_bar.getLayoutParams().height);

        // Posting defers the fit until after the current layout message, so that tl_height is
        // already set when the runnable reads it.
        mainLayout.post(new Runnable() {
            @SuppressLint("LongLogTag")
            public void run() {
                viewWidth = getResources().getDisplayMetrics().widthPixels;
                viewHeight = tl_height;

                // The available area is the full screen width by mainLayout's measured height.
                int final_height = viewHeight;
                int w = originalBitmap.getWidth();
                int h = originalBitmap.getHeight();
                // Height the bitmap would need at full screen width, using int arithmetic left to
                // right: for a 2000x3000 bitmap on a 1080-wide screen this is 1080*3000/2000 =
                // 1620.
                h = DisplayMetricsHandler.getScreenWidth() * h / w;
                // The height is capped at the layout height: with viewHeight 1500, the 1620 above
                // becomes 1500, while a 2000x1000 bitmap gives 540 and stays 540.
                if (h <= final_height)
                    GlobalData.h = h;
                else
                    GlobalData.h = final_height;
                // Width follows from the capped height at the original aspect ratio:
                // ceil(1500*2000/3000) = 1000, or ceil(540*2000/1000) = 1080 for the wide case.
                final_width = (int) Math.ceil((float) GlobalData.h * originalBitmap.getWidth() / originalBitmap.getHeight());

                // The bitmap is replaced by its filtered scaled copy, so HoverView receives pixels
                // at display size, not at source size.
                originalBitmap = Bitmap.createScaledBitmap(originalBitmap, final_width, GlobalData.h, true);

                // HoverView gets the scaled bitmap together with both its own size and the whole
                // view size, so it can place the image inside the larger area.
                mHoverView = new HoverView(ResultActivity.this, originalBitmap, final_width, GlobalData.h, viewWidth, viewHeight);
                // The HoverView fills the measured area and is centred in mainLayout, which sits
                // behind it as the visible background.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                mHoverView.setLayoutParams(params);
                mainLayout.addView(mHoverView);

                // Every setup starts in magic mode with the magic seekbar shown and the eraser
                // size bar hidden, matching tab 0.
                mHoverView.switchMode(HoverView.MAGIC_MODE);
                tv_btm_Seekbar.setText(getResources().getString(R.string.Magic_Size));
                ll_bottom_bar.setVisibility(View.GONE);
                rl_magic_seekbar.setVisibility(View.VISIBLE);
                // Default offset of 20 for magic mode; it holds until initViewAction, or the
                // home-return branch, applies the offset seekbar's value.
                mHoverView.setCircleSpace(20);

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // initViewAction builds the tabs and listeners, so it runs only on a first setup.
                // After a pause it is skipped once, and the flag cleared, only if the tabs were
                // already built. After a return from home, the Magic tab is reselected and the
                // stored offset is applied again instead.
                if (!GlobalData.isFromHomeAgain) {
                    if (isFromPause && MagicTab != null) {
                        isFromPause = false;
                    } else {
                        initViewAction();
                    }

                } else {

                    // The tabs from an earlier setup are reused; selecting Magic keeps the tab
                    // strip in line with the magic mode set above.
                    if (tabLayout != null && MagicTab != null)
                        MagicTab.select();

                    // Reapplies the offset the user last chose, replacing the default of 20.
                    mHoverView.setCircleSpace(sb_offset.getProgress());

                }

                // Both flags are cleared after every setup, so the next setup takes the normal
                // path unless something sets them again.
                GlobalData.isFromHomeAgain = false;
                GlobalData.isFromHomeForChange = false;

            }
        });

    }

    /**
     * Initializing click listeners
     */
    private void initViewAction() {
        try {
            Log.e("ImageEditorActivity1", "initViewAction");
            //Setting Tablayout
            MagicTab = tabLayout.newTab();
            ImageView ivMagic = new ImageView(getApplicationContext());
            ivMagic.setImageDrawable(getResources().getDrawable(R.drawable.ic_autorepair));
            ivMagic.setPadding(5, 5, 5, 5);
            MagicTab.setCustomView(ivMagic);
            tabLayout.addTab(MagicTab);
            MagicTab.select();

            TabLayout.Tab EraserTab = tabLayout.newTab();
            ImageView ivEraser = new ImageView(getApplicationContext());
            ivEraser.setImageDrawable(getResources().getDrawable(R.drawable.ic_erasier));
            ivEraser.setPadding(10, 10, 10, 10);
            EraserTab.setCustomView(ivEraser);
            tabLayout.addTab(EraserTab);

            TabLayout.Tab RepairTab = tabLayout.newTab();
            ImageView ivRepair = new ImageView(getApplicationContext());
            ivRepair.setImageDrawable(getResources().getDrawable(R.drawable.ic_manual));
            ivRepair.setPadding(10, 10, 10, 10);
            RepairTab.setCustomView(ivRepair);
            tabLayout.addTab(RepairTab);

            TabLayout.Tab MoveTab = tabLayout.newTab();
            ImageView ivMove = new ImageView(getApplicationContext());
            ivMove.setImageDrawable(getResources().getDrawable(R.drawable.ic_zoom));
            ivMove.setPadding(10, 10, 10, 10);
            MoveTab.setCustomView(ivMove);
            tabLayout.addTab(MoveTab);

            tabLayout.setBackgroundColor(getResources().getColor(R.color.white));
            tabLayout.setTabRippleColor(ColorStateList.valueOf(Color.WHITE));
            // Each tab sets the HoverView mode and shows the controls for it: tab 0 shows the
            // magic threshold bar, tabs 1 and 2 the size and offset bars, and tab 3 the size bar
            // without the offset.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    switch (position) {
                        case 0:
                            mHoverView.switchMode(HoverView.MAGIC_MODE);
                            // Each return to Magic resets the threshold to 0, so an earlier
                            // threshold is not applied again without a new slider move.
                            resetSeekBar();
                            tv_btm_Seekbar.setText(getResources().getString(R.string.Magic_Size));
                            ll_bottom_bar.setVisibility(View.GONE);
                            rl_magic_seekbar.setVisibility(View.VISIBLE);
                            ll_offset.setVisibility(View.INVISIBLE);

                            tv_title.setVisibility(View.VISIBLE);
                            tv_title.setText("Auto Erase");

                            break;
                        case 1:
                            tv_btm_Seekbar.setText(getResources().getString(R.string.Eraser_Size));
                            ll_bottom_bar.setVisibility(View.VISIBLE);
                            rl_magic_seekbar.setVisibility(View.GONE);
                            // Mode 0 is the mode this tab uses, and the size listeners and onStop
                            // store its size under "eraser_size".
                            mHoverView.switchMode(0);
                            ll_offset.setVisibility(View.VISIBLE);
                            tv_title.setVisibility(View.GONE);
                            Log.e("setOnTab", "ERASER_SIZE --> " + SharedPrefs.getInt(getApplicationContext(), "eraser_size", 0));
                            // resetCircleSize moves the shared size bar to the stored value for
                            // the new mode; setEraseOffset is then called directly, because
                            // setProgress fires no listener when the value is unchanged.
                            resetCircleSize();
                            mHoverView.setEraseOffset(SharedPrefs.getInt(getApplicationContext(), "eraser_size"));
                            break;
                        case 2:
                            tv_btm_Seekbar.setText(getResources().getString(R.string.Eraser_Size));
                            ll_bottom_bar.setVisibility(View.VISIBLE);
                            rl_magic_seekbar.setVisibility(View.GONE);
                            // Repair shares the same size bar but keeps its own value under
                            // "repair_size", so switching between Eraser and Repair brings back
                            // each tool's size.
                            mHoverView.switchMode(HoverView.UNERASE_MODE);
                            ll_offset.setVisibility(View.VISIBLE);
                            tv_title.setVisibility(View.GONE);
                            resetCircleSize();
                            mHoverView.setEraseOffset(SharedPrefs.getInt(getApplicationContext(), "repair_size"));
                            break;
                        case 3:
                            tv_btm_Seekbar.setText(getResources().getString(R.string.Eraser_Size));
                            ll_bottom_bar.setVisibility(View.VISIBLE);
                            rl_magic_seekbar.setVisibility(View.GONE);
                            // Move mode leaves the size bar shown but hides the offset, and it
                            // does not change the erase offset.
                            mHoverView.switchMode(HoverView.MOVING_MODE);
                            ll_offset.setVisibility(View.INVISIBLE);
                            tv_title.setVisibility(View.VISIBLE);
                            tv_title.setText("Zoom");
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            sb_offset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                    // The label shows half of the raw progress, padded to two digits: progress 37
                    // shows "18".
                    tv_offset.setText(String.format("%02d", (progress / 2)));
                    // The offset reaches HoverView only in erase (0) and unerase modes; in magic
                    // or move mode the slider changes only the label until setup or a home return
                    // applies it.
                    if (mHoverView.getMode() == 0 || HoverView.UNERASE_MODE == mHoverView.getMode()) {
                        mHoverView.setCircleSpace(progress);
                    }
                }
            });

            sb_eraser_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The size is saved only when the drag ends, under the key for the current
                    // mode; in magic or move mode nothing is saved.
                    if (mHoverView.getMode() == 0)
                        SharedPrefs.save(activity, "eraser_size", sb_eraser_size.getProgress());
                    else if (mHoverView.getMode() == HoverView.UNERASE_MODE)
                        SharedPrefs.save(activity, "repair_size", sb_eraser_size.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every step changes the brush size at once; the label again shows progress/2,
                    // e.g. 50 shows "25".
                    tv_eraser_size.setText(String.format("%02d", (progress / 2)));
                    mHoverView.setEraseOffset(progress);
                }
            });
            magic_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Unlike the other bars, this label shows the raw threshold and not half of
                    // it.
                    tv_magic_size.setText(String.format("%02d", seekBar.getProgress()));
                    // Each change reruns the magic erase with the new threshold and redraws, so
                    // the result follows the slider while it is dragged.
                    mHoverView.setMagicThreshold(seekBar.getProgress());
                    mHoverView.magicEraseBitmap();
                    mHoverView.invalidateView();
                }
            });

            // The mode is still MAGIC_MODE from setup, so this call only stores the default sizes
            // of 50 and leaves the bar alone; the next line fills the bar.
            resetCircleSize();
            // Loads the eraser size into the shared bar; this fires its listener, which also sets
            // the HoverView brush size.
            sb_eraser_size.setProgress(SharedPrefs.getInt(getApplicationContext(), "eraser_size", 0));
            mHoverView.switchMode(HoverView.MAGIC_MODE);
            resetSeekBar();
            tv_eraser_size.setText("" + sb_eraser_size.getProgress() / 2);
            // The offset is stored only by onStop, so on a first run the bar keeps its layout
            // default.
            if (SharedPrefs.contain(ResultActivity.this, "eraser_offset"))
                sb_offset.setProgress(SharedPrefs.getInt(ResultActivity.this, "eraser_offset"));
            Log.e("TAG", "sb_offset:==>" + sb_offset.getProgress() / 2);
            // Applied here whatever the current mode, which replaces the default of 20 set in
            // setup.
            mHoverView.setCircleSpace(sb_offset.getProgress());

            tv_offset.setText("" + sb_offset.getProgress() / 2);

            // The secondary layer, the thumb and the background are tinted white.
            changeSeekbarColor(sb_offset, getResources().getColor(R.color.seekColor), Color.WHITE, Color.WHITE);
            changeSeekbarColor(sb_eraser_size, getResources().getColor(R.color.seekColor), Color.WHITE, Color.WHITE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void changeSeekbarColor(SeekBar view, int progressColor, int thumbColor, int progressBackgroundColor) {
        // The progress drawable must be a LayerDrawable with background, secondaryProgress and
        // progress layers, and the bar must have a thumb, or the lookups and casts here do not
        // succeed.
        LayerDrawable ld = (LayerDrawable) view.getProgressDrawable();
        Drawable progressDrawable = ld.findDrawableByLayerId(android.R.id.progress);
        Drawable secondaryProgress = ld.findDrawableByLayerId(android.R.id.secondaryProgress);
        Drawable background = ld.findDrawableByLayerId(android.R.id.background);

        Drawable thumbDrawable = view.getThumb();

        // SRC_ATOP keeps each drawable's own shape and alpha and paints the given colour over it,
        // so only the colour changes.
        progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
        secondaryProgress.setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);
        background.setColorFilter(progressBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        thumbDrawable.setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);

        // The tinted layers are set back under their ids; the thumb is tinted where it is and
        // needs no such step.
        ld.setDrawableByLayerId(android.R.id.progress, progressDrawable);
        ld.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryProgress);
        ld.setDrawableByLayerId(android.R.id.background, background);
    }

    /**
     * Stores a default size of 50 for each tool that has none yet, then moves the shared size bar
     * to the stored value for the current mode; in magic or move mode the bar is not touched.
     */
    public void resetCircleSize() {
        if (!SharedPrefs.contain(getApplicationContext(), "eraser_size"))
            SharedPrefs.save(getApplicationContext(), "eraser_size", 50);

        if (!SharedPrefs.contain(getApplicationContext(), "repair_size"))
            SharedPrefs.save(getApplicationContext(), "repair_size", 50);

        // The contain checks always pass after the defaults above, so the choice depends only on
        // the HoverView mode.
        if (SharedPrefs.contain(ResultActivity.this, "eraser_size") && mHoverView.getMode() == 0) {
            sb_eraser_size.setProgress(SharedPrefs.getInt(ResultActivity.this, "eraser_size"));
        } else if (SharedPrefs.contain(ResultActivity.this, "repair_size") && mHoverView.getMode() == HoverView.UNERASE_MODE) {
            sb_eraser_size.setProgress(SharedPrefs.getInt(ResultActivity.this, "repair_size"));
        }

        Log.e("resetCircleSize", "ERASER_SIZE --> " + SharedPrefs.getInt(getApplicationContext(), "eraser_size", 0));
        Log.e("resetCircleSize", "REPAIR_SIZE --> " + SharedPrefs.getInt(getApplicationContext(), "repair_size", 0));


    }


    /**
     * Redo can change what both undo and redo can do, so both buttons are refreshed afterwards.
     */
    public void onClickRedo(View v) {
        Log.e("TAG", "onClickRedo");
        mHoverView.redo();
        updateUndoButton();
        updateRedoButton();
    }

    /**
     * Undo, then refresh both buttons; a disabled button is dimmed to 30% alpha.
     */
    public void onClickUndo(View v) {
        Log.e("TAG", "onClickUndo");
        mHoverView.undo();
        if (mHoverView.checkUndoEnable()) {
            Log.e("TAG", "if");
            tv_undo.setEnabled(true);
            tv_undo.setAlpha(1f);
        } else {
            Log.e("TAG", "else");
            tv_undo.setEnabled(false);
            tv_undo.setAlpha(0.3f);
        }
        updateUndoButton();
        updateRedoButton();
    }


    @Override
    protected void onPause() {

        // If the activity pauses before the runnable posted in setBitmapHeightAndWidth runs, that
        // runnable still builds the tabs unless they already exist.
        isFromPause = true;
        // Clearing the foreground flag after super.onPause marks the app as in the background for
        // code that reads Share.isAppInForeground.
        super.onPause();
        Share.isAppInForeground = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop", "onStop");

        // Persists the size bar under the key for the current mode, as the drag-end listener does;
        // the null checks cover a stop before setup has built the HoverView.
        if (sb_eraser_size != null && mHoverView != null && mHoverView.getMode() == 0)
            SharedPrefs.save(ResultActivity.this, "eraser_size", sb_eraser_size.getProgress());
        else if (sb_eraser_size != null && mHoverView != null && mHoverView.getMode() == HoverView.UNERASE_MODE)
            SharedPrefs.save(ResultActivity.this, "repair_size", sb_eraser_size.getProgress());

        // The offset is saved only here, and initViewAction reads it back on the next first setup.
        if (sb_offset != null)
            SharedPrefs.save(ResultActivity.this, "eraser_offset", sb_offset.getProgress());
    }

    /**
     * Close button handler; it behaves like the system back key.
     */
    public void closeActivity(View v) {
        Log.e("TAG", "Image Editor close:==");
        onBackPressed();
    }

    public void completeEdit(View v) {
        // Switches to move mode before saving, then stores HoverView.save() in Share.ERASE_BITMAP;
        // the task below saves a separate capture of the whole layout.
        mHoverView.switchMode(HoverView.MOVING_MODE);
        Share.ERASE_BITMAP = mHoverView.save();
        new SavePhotoAsynTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Share.isAppInForeground = true;
        MainApplication.requestAdd();

    }

    @Override
    public void onDestroy() {
        Share.isAppInForeground = false;
        // Closes the database opened in onCreate; this relies on onCreate having run first.
        db.close();
        super.onDestroy();
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to CropPhoto/<file_name>.jpg on external storage;
     * any existing file with that name is deleted first, so two saves in the same second share a
     * name and the later one replaces the earlier.
     */
    private void SaveImage(Bitmap finalBitmap, String file_name) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/CropPhoto");
        myDir.mkdirs();
        String fname = file_name + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Errors from opening or writing are only logged, so a failed save still goes on to
            // the preview.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call switches mainLayout between the light and dark photo backgrounds, starting with
     * light on the first call, and both background buttons get the matching icon.
     */
    public void changeBackground(View view) {

        try {
            if (is_light_bg) {

                Log.e("TAG", "changeBackground if:==>");
                is_light_bg = false;
                mainLayout.setBackgroundResource(R.drawable.bg_light_photo);
                tv_bg_img.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bg_light, 0, 0);
                tv_bg_img1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bg_light, 0, 0);

            } else {
                Log.e("TAG", "changeBackground else:==>");
                is_light_bg = true;

                mainLayout.setBackgroundResource(R.drawable.bg_dark_photo);
                tv_bg_img.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bg_dark, 0, 0);
                tv_bg_img1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bg_dark, 0, 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or dims the undo button according to HoverView's undo state; it is called after
     * every undo and redo.
     */
    public void updateUndoButton() {
        if (mHoverView.checkUndoEnable()) {
            Log.e("TAG", "updateUndoButton if");
            tv_undo.setEnabled(true);
            tv_undo.setAlpha(1f);
        } else {
            Log.e("TAG", "updateUndoButton else");
            tv_undo.setEnabled(false);
            tv_undo.setAlpha(0.3f);
        }
    }

    public void updateRedoButton() {
        if (mHoverView.checkRedoEnable()) {
            Log.e("TAG", "updateRedoButton if");
            tv_redo.setEnabled(true);
            tv_redo.setAlpha(1f);
        } else {
            Log.e("TAG", "updateRedoButton else");
            tv_redo.setEnabled(false);
            tv_redo.setAlpha(0.3f);
        }
    }

    /**
     * Moves the magic bar to 0, which fires its listener if the value changes, and then sets the
     * threshold to 0 directly to cover the case where the bar was already at 0.
     */
    public void resetSeekBar() {
        magic_seekbar.setProgress(0);
        mHoverView.setMagicThreshold(0);
    }


    /**
     * Writes the bitmap as a PNG named with a second-resolution timestamp into CropPhoto/Images
     * and asks the media scanner to index it; a null bitmap is only logged.
     */
    public void saveImage(Bitmap finalBitmap) {
        String file_path = Environment.getExternalStorageDirectory()
                .getPath() + File.separator + "CropPhoto" + File.separator + "Images";

        File dir = new File(file_path);

        if (!dir.exists())
            dir.mkdirs();


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            if (finalBitmap != null) {
                File file = new File(dir, timeStamp + ".png");

                if (!file.exists()) {
                    file.createNewFile();

                }
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                    // The scan lets gallery apps list the new file; the callback only logs.
                    MediaScannerConnection.scanFile(ResultActivity.this,
                            new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                }

                                public void onScanCompleted(String path, Uri uri) {
                                    Log.e("scan", "scan");
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != fOut) {
                            fOut.flush();
                            fOut.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.e("TAG", "Not Saved Image------------------------------------------------------->");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Saves the result in three steps: a snapshot on the UI thread, a file write on a worker
     * thread, then the preview screen on the UI thread.
     */
    private class SavePhotoAsynTask extends AsyncTask<Void, Void, Void> {
        /**
         * This dialog shadows the activity's progressDialog field and belongs to this task only.
         */
        ProgressDialog progressDialog;
        Bitmap b;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The layout is captured here on the UI thread, not in doInBackground, so it is not
            // drawn while the UI thread draws it. The drawing cache is copied before it is
            // disabled, because disabling it releases the cache bitmap. The capture includes the
            // background chosen in changeBackground as well as the HoverView.
            mainLayout.setDrawingCacheEnabled(true);
            b = Bitmap.createBitmap(mainLayout.getDrawingCache());
            mainLayout.setDrawingCacheEnabled(false);

            progressDialog = new ProgressDialog(ResultActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each save is named with the current time, e.g. 20240101_120000 for noon, down to the
            // second.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            SaveImage(b, timeStamp);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Started only after doInBackground has returned, so the JPEG write has finished or
            // failed by the time the preview opens.
            Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDrawChanged() {

    }
}
