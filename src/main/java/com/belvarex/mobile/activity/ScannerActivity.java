/*
 * Runs a barcode scanning screen where the ZXing capture handler decodes camera frames and calls
 * handleDecode, which first checks the local UPC table and otherwise validates the code and looks
 * it up remotely through UPCLookupTask. Barcodes can also be typed into a search bar: focusing it
 * switches the screen to the MANUAL state, and the typed text follows the same local-then-remote
 * path through performManualSearch. In FULL mode a found food goes to the front of a swipeable
 * carousel and scanning resumes after a delay; in any other mode the product detail screen opens.
 * The camera is opened either directly in initZxing or from surfaceCreated, depending on whether
 * the surface survived a pause. It is closed in onPause and when the search drawer expands. Each
 * remote lookup shares a TimeOutHandlerState between its timeout runnables and its done()
 * callback, so a result that arrives while a timeout dialog is open can be shown later.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.CollectionUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.SoundUtil;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.camera.CameraManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.exception.BarcodeValidationException;
import com.belvarex.mobile.model.SearchHelper;
import com.belvarex.mobile.model.TimeOutDialogListener;
import com.belvarex.mobile.model.TimeOutHandler;
import com.belvarex.mobile.model.TimeOutHandlerState;
import com.belvarex.mobile.net.UPCLookupTask;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.util.BarcodeUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.widget.PointsCoin;
import com.belvarex.mobile.widget.SearchBar;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScannerActivity extends WWActivity implements SurfaceHolder.Callback {

    /**
     * Starts as SCANNER, and setState returns early when asked for the current state, so the first
     * switch that changes the layout is the one to MANUAL.
     */
    private State state = State.SCANNER;
    /**
     * Capture handler that runs preview and decoding for the open camera; it is null while the
     * camera is closed, which turns stopPreview, restartPreview and restartPreviewLater into
     * no-ops.
     */
    private CaptureActivityHandler handler;
    /**
     * Set to each decoded result in handleDecode and cleared whenever initZxing rebuilds the
     * camera.
     */
    private Result lastResult;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether initZxing opens the
     * camera at once or waits for the callback, and whether the callback is unregistered on pause
     * or drawer expand.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private AmbientLightManager ambientLightManager;
    /**
     * Read from the "ingredient" intent extra and forwarded to the product detail, calculator and
     * recently scanned screens.
     */
    private boolean addIngredient;
    /**
     * Passed unchanged, together with decodeHints and characterSet, to each new
     * CaptureActivityHandler created in initCamera.
     */
    private final Vector<BarcodeFormat> decodeFormats = new Vector<>();
    private String characterSet;
    private CameraManager cameraManager;
    /**
     * Mirrors the torch so OnLightListener can toggle it; reset to false each time the camera is
     * closed.
     */
    private boolean flashOn = false;
    private Map<DecodeHintType, ?> decodeHints;
    private SearchBar searchBar;
    /**
     * Set while a typed-barcode lookup is running, so a second Enter or click is ignored; cleared
     * in that lookup's done().
     */
    private boolean isManualSearching;
    private FoodPagerAdapter foodPagerAdapter;
    private ViewPager foodPager;
    private CirclePageIndicator pagerIndicator;
    /**
     * Read from the intent on every resume; FULL when the extra is missing.
     */
    private Mode mode;
    /**
     * Progress dialog of the current camera-scan lookup, kept in a field so the timeout listener
     * can hide and re-show it.
     */
    private ProgressDialog dialog;
    private boolean isWaitingUserResponse;//prevents the preview from restarting while a dialog waits for the user
    /**
     * Both timeout runnables are rebuilt for every lookup and share timeoutState; the one built
     * with false is posted from onClickHangOn.
     */
    protected TimeOutHandler firstTimeOutHandler;
    protected TimeOutHandler secondTimeOutHandler;
    private TimeOutHandlerState timeoutState;
    /**
     * Main-thread handler for the timeout runnables and the delayed carousel refresh; each
     * lookup's done() clears all callbacks pending on it.
     */
    private final Handler myHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner);

        addIngredient = getIntent().getBooleanExtra("ingredient", false);

        ambientLightManager = new AmbientLightManager(this);
        inactivityTimer = new InactivityTimer(this);

        searchBar = new SearchBar(this);
        searchBar.setSearchHint(R.string.or_enter_barcode_number);
        // Gaining focus here moves the screen into the MANUAL state through SearchFocusListener.
        searchBar.setFocusListener(new SearchFocusListener());
        searchBar.setKeyListener(new OnSearchListener());
        searchBar.setTextWatcher(new OnSearchListener());

        //"workaround" to hide keyboard on activity start if search bar is focused (android 4.2 and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final View focusHack = findViewById(R.id.focusHackForAndroid4_2);
            focusHack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                }
            });
            // The placeholder keeps focus for the first 100 ms and is then removed from the
            // layout.
            focusHack.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View focusHack = findViewById(R.id.focusHackForAndroid4_2);
                    focusHack.setVisibility(View.GONE);
                }
            }, 100);
        } else {
            // Before API 17 the placeholder is removed from the layout at once.
            final View focusHack = findViewById(R.id.focusHackForAndroid4_2);
            focusHack.setVisibility(View.GONE);
        }

        foodPagerAdapter = new FoodPagerAdapter();
        foodPager = (ViewPager) findViewById(R.id.foodPager);
        foodPager.setAdapter(foodPagerAdapter);
        // No surface exists yet, so the first initZxing registers the callback instead of opening
        // the camera.
        hasSurface = false;

        final View foodDetailContainer = findViewById(R.id.foodDetailContainer);
        // The carousel stays hidden until addToCarousel adds the first food.
        foodDetailContainer.setVisibility(View.GONE);
        setClickListener(R.id.scannedFoodsButton, showScannedItemListListener);
        pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
        pagerIndicator.setViewPager(foodPager);
        pagerIndicator.setOnPageChangeListener(pageChangeListener);
        // Both arrows start hidden; onPageSelected later shows each one when a page exists on that
        // side.
        setVisible(R.id.detailsRightButton, false);
        setClickListener(R.id.detailsRightButton, goRightListener);
        setVisible(R.id.detailsLeftButton, false);
        setClickListener(R.id.detailsLeftButton, goLeftListener);
        setVisible(R.id.barcodeSample, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on resume rather than in onCreate; a missing extra falls back to FULL.
        mode = (Mode) getIntent().getSerializableExtra("mode");
        if (mode == null)
            mode = Mode.FULL;

        hideFocus();
        // A new CameraManager is built on every resume because onPause closes the driver of the
        // previous one.
        initZxing();
        inactivityTimer.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // Expanding the search action tears the camera down with the same steps as onPause and
        // hides the preview; collapsing shows the preview again and resumes the inactivity timer.
        searchHelper = new SearchHelper(this, menu.findItem(R.id.search)) {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                //close scanner and camera
                final SurfaceView previewView = (SurfaceView) ScannerActivity.this.findViewById(R.id.previewView);
                // Teardown runs only while the preview is visible, so a second expand does not
                // close a camera that is already closed.
                if (previewView.getVisibility() == View.VISIBLE) {
                    if (handler != null) {
                        handler.quitSynchronously();
                        handler = null;
                    }
                    if (cameraManager != null) {
                        cameraManager.setTorch(false);
                        flashOn = false;
                        inactivityTimer.onPause();
                        ambientLightManager.stop();
                        cameraManager.closeDriver();
                    }
                    // As in onPause, the surface callback is unregistered only when no surface
                    // exists.
                    if (!hasSurface) {
                        final SurfaceHolder surfaceHolder = previewView.getHolder();
                        surfaceHolder.removeCallback(ScannerActivity.this);
                    }
                    previewView.setVisibility(View.GONE);
                }
                return super.onMenuItemActionExpand(item);
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                //show the camera preview again
                ScannerActivity.this.findViewById(R.id.previewView).setVisibility(View.VISIBLE);
                inactivityTimer.onResume();
                return super.onMenuItemActionCollapse(item);
            }
        };
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean hasSearchDrawer() {
        return true;
    }

    /**
     * Rebuilds the camera manager, then either opens the camera on the surviving surface or
     * registers for surfaceCreated. It then starts the ambient light manager and resumes the
     * inactivity timer.
     */
    private void initZxing() {
        cameraManager = new CameraManager(getApplication());

        // Clearing the handler lets initCamera create a fresh CaptureActivityHandler bound to the
        // new CameraManager.
        handler = null;
        lastResult = null;

        final SurfaceView previewView = (SurfaceView) findViewById(R.id.previewView);
        final SurfaceHolder surfaceHolder = previewView.getHolder();
        // On API 10 and below a camera preview surface must use push buffers; later versions set
        // this type on their own.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Log.d("####", "initZXing:  " + hasSurface);
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

        ambientLightManager.start(cameraManager);
        inactivityTimer.onResume();
    }

    /**
     * Opens the camera driver, shows the light button when a flashlight exists, sets a fixed scan
     * rectangle and creates the capture handler. IOException and RuntimeException are logged, and
     * the handler is left unset, so the preview helpers do nothing.
     */
    private void initCamera(final SurfaceHolder surfaceHolder) {
        // surfaceCreated passes a null holder straight through after logging it, so this check is
        // where a null surface ends up as an exception.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surfaceCreated after the camera is already open lands here and is only logged.
        if (cameraManager.isOpen()) {
            LogIt.w(this, "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                cameraManager.openDriver(surfaceHolder);
                final View lightButton = findViewById(R.id.lightButton);
                lightButton.setOnClickListener(new OnLightListener());
                lightButton.setVisibility(cameraManager.isFlashlightAvailable() ? View.VISIBLE : View.GONE);

                // Creating the handler starts the preview, which can also throw a
                // RuntimeException.
                //calculate layout
                final DisplayMetrics metrics = getResources().getDisplayMetrics();

                // The scan rectangle spans the container width and is 225 dp high, starting 65 dp
                // from the top; at a density of 2.0 that is 450 px high, starting at 130 px.
                final int width = findViewById(R.id.scannerContainer).getWidth();
                final int height = (int) (225 * metrics.density);
                final int top = (int) (65 * metrics.density);

                cameraManager.setManualFramingRect(width, height, top);

                // A handler created earlier for the same camera is reused rather than replaced.
                if (handler == null)
                    handler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            } catch (IOException ioe) {
                LogIt.w(this, ioe);
            } catch (RuntimeException e) {
                LogIt.w(this, "Unexpected error initializing camera", e);
            }
        }
    }

    @Override
    protected void onPause() {
        // The capture handler is quit and cleared before the torch, timer, light sensor and camera
        // driver are shut down, leaving the preview helpers inert until the next initCamera.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.setTorch(false);
        flashOn = false;
        inactivityTimer.onPause();
        ambientLightManager.stop();
        cameraManager.closeDriver();
        // Without a surface, the callback is removed so that no surfaceCreated arriving while
        // paused opens the camera; with a surface it stays registered so surfaceDestroyed can
        // still clear hasSurface.
        if (!hasSurface) {
            final SurfaceView previewView = (SurfaceView) findViewById(R.id.previewView);
            final SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The inactivity timer lives across pauses and is shut down only when the activity is
        // destroyed.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * Called with each decoded barcode. A local UPC record that resolves to a food is handled at
     * once. Otherwise the text is validated against its scanned format and looked up remotely, and
     * the task's done() decides whether to show the result now or leave it for the timeout dialog.
     */
    public void handleDecode(final Result rawResult, final Bitmap barcode, final float scaleFactor) {
        inactivityTimer.onActivity();
        lastResult = rawResult;

        // The raw barcode text is the key for the local lookup; a SQLException is logged and falls
        // through to the remote path.
        final UPCDetails details = WWApplication.getDatabase().getUPCDetailsDao().getDetails(rawResult.getText());
        if (details != null) {
            try {
                final Food foodItem = WWApplication.getDatabase().getFoodDao().queryForId(details.getId());
                if (foodItem != null) {
                    // In FULL mode scanning resumes about 6 s later, from 4 s in
                    // restartPreviewLater plus 2 s in restartPreview; otherwise the detail screen
                    // opens and the preview is not restarted here.
                    if (mode == Mode.FULL) {
                        addToCarousel(foodItem);
                        restartPreviewLater();
                        return;
                    } else {
                        showProductDetails(foodItem);
                        return;
                    }
                }
            } catch (final SQLException e) {
                LogIt.e(this, e);
            }
        }
        final LinkedHashMap<String, BarcodeUtil.Format> barcodes;
        try {
            // validate returns candidate codes mapped to their formats, in insertion order; done()
            // reports the first entry to tracking.
            barcodes = BarcodeUtil.validate(rawResult.getText(), rawResult.getBarcodeFormat());
        } catch (final BarcodeValidationException e) {
            // For a rejected barcode, OK restarts the preview after 2 s, and Calculator opens the
            // calculator with the raw text.
            new AlertDialog.Builder(ScannerActivity.this).setTitle(R.string.error)
                    .setMessage(R.string.incorrectScanUPC)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            restartPreview();
                        }
                    })
                    .setNegativeButton(R.string.calculator, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showCalculator(rawResult.getText());
                        }
                    }).show();
            UIUtil.vibrate(this, 200);
            return;
        }
        // Shown before the task starts; both done() and the timeout listener dismiss it through
        // the field.
        dialog = UIUtil.showProgressDialog(this, getString(R.string.lookupFood));

        new UPCLookupTask(ScannerActivity.this) {
            @Override
            protected LinkedHashMap<String, BarcodeUtil.Format> getPossibleBarcodes() {
                return barcodes;
            }

            // Prepares the timeout flow for this lookup: a fresh shared state, two TimeOutHandlers
            // that differ only in their boolean argument, and the one built with true posted after
            // 10 s.
            @Override
            protected void postUPCConstructor() {
                final TimeOutDialogListener listener = new TimeOutDialogListener() {

                    @Override
                    public void onClickHangOn() {
                        //show the result if the lookup already ended, otherwise wait for the second timeout
                        if (timeoutState.isScanEndedButNotDisplayed) {
                            showScanResult();
                        } else {
                            // Gives the lookup another 10 s before the handler built with false
                            // runs.
                            myHandler.postDelayed(secondTimeOutHandler, 10000);
                        }
                    }

                    @Override
                    public void hideProgressDialog() {
                        if (ScannerActivity.this.dialog != null && !isFinishing()) {
                            ScannerActivity.this.dialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgressDialog() {
                        // Once the lookup has ended, the progress dialog is not brought back,
                        // because only its result is still waiting to be shown.
                        if (ScannerActivity.this.dialog != null && !isFinishing() && !timeoutState.isScanEndedButNotDisplayed) {
                            ScannerActivity.this.dialog.show();
                        }
                    }
                };

                timeoutState = new TimeOutHandlerState();
                firstTimeOutHandler = new TimeOutHandler(ScannerActivity.this, true, listener, timeoutState);
                secondTimeOutHandler = new TimeOutHandler(ScannerActivity.this, false, listener, timeoutState);
                myHandler.postDelayed(firstTimeOutHandler, 10000);
            }


            @Override
            public void done() {
                if (ScannerActivity.this.dialog != null && !isFinishing()) {
                    ScannerActivity.this.dialog.dismiss();
                }

                //cancel timeout timers
                myHandler.removeCallbacksAndMessages(null);

                if (timeoutState.isShowingTimeOutDialog || timeoutState.userMoveOnTimeOut) {
                    timeoutState.isScanEndedButNotDisplayed = true;
                } else {
                    timeoutState.isComplete = true;
                    if (!failed()) {
                        // Tracking reports the first candidate and its format; with two
                        // candidates, the second is not reported.
                        final Map.Entry<String, BarcodeUtil.Format> entry = getPossibleBarcodes().entrySet().iterator().next();
                        WWApplication.getOmniture().trackScan(entry.getKey(), entry.getValue(), foodItem != null ? foodItem.getName() : null, foodItem != null ? foodItem.getBrandName() : null, foodItem == null ? false : true);
                    }

                    // Outside FULL mode a found food opens the detail screen; failures and misses
                    // still go through showScanResult.
                    if (mode != Mode.FULL && !failed() && foodItem != null) {
                        showProductDetails(foodItem);
                    } else {
                        showScanResult();
                    }
                }
            }

            // Shows a failure, not-found or success result. isWaitingUserResponse is set while a
            // dialog needs an answer, so the finally block schedules a delayed restart only when
            // no dialog is waiting. Each dialog button clears the flag and restarts the preview
            // itself.
            private void showScanResult() {
                try {
                    isWaitingUserResponse = false;
                    if (failed()) {
                        isWaitingUserResponse = true;
                        alert(getString(R.string.error), MessageFormat.format(getString(R.string.lookupFailed), getErrorMessage()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                isWaitingUserResponse = false;
                                restartPreview();
                            }
                        });
                        UIUtil.vibrate(ScannerActivity.this, 200);
                    } else {
                        setViewText(R.id.scanner_text, R.string.scan_another);

                        if (foodItem == null) {
                            LogIt.d(this, "Food item not found");
                            isWaitingUserResponse = true;
                            new AlertDialog.Builder(ScannerActivity.this).setTitle(R.string.notFound)
                                    .setMessage(R.string.notFoundMessageScan)
                                    .setPositiveButton(R.string.scanNew, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            isWaitingUserResponse = false;
                                            restartPreview();
                                        }
                                    }).setNegativeButton(R.string.calculator, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    isWaitingUserResponse = false;
                                    showCalculator(rawResult.getText());
                                }
                            }).show();
                            UIUtil.vibrate(ScannerActivity.this, 200);
                        } else {
                            // On success the default notification sound plays at half volume
                            // before the food joins the carousel.
                            SoundUtil.playSoundFromUri(ScannerActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0.5f);
                            addToCarousel(foodItem);
                        }
                    }
                } finally {
                    if (!isWaitingUserResponse) {
                        restartPreviewLater();
                    }
                }
            }
        };
    }

    /**
     * Puts the food at the front of the pager and shows the detail container. After 500 ms it
     * selects page 0 and shows the indicator dots once two or more foods are held. Switching back
     * to SCANNER restarts the preview if the screen was in MANUAL.
     */
    private void addToCarousel(final Food foodItem) {
        foodPagerAdapter.add(foodItem);
        findViewById(R.id.foodDetailContainer).setVisibility(View.VISIBLE);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                foodPager.setCurrentItem(0);
                if (foodPagerAdapter.getCount() > 1)
                    pagerIndicator.setVisibility(View.VISIBLE);
            }
        }, 500);
        setState(State.SCANNER);
    }

    /**
     * Opens the camera on the first surface; the hasSurface guard stops a repeated callback from
     * calling initCamera twice.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d("####", "surfaceCreated: " + holder);
        if (holder == null) {
            LogIt.e(this, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // The next initZxing therefore registers the callback and waits, instead of opening the
        // camera itself.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    /**
     * Returns null while the camera is closed or failed to open.
     */
    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Back from manual entry returns to scanning instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (state == State.MANUAL)
            setState(State.SCANNER);
        else
            super.onBackPressed();
    }

    /**
     * Does nothing when the state is unchanged. SCANNER restores the button bar, shows the
     * carousel if it holds foods, restarts the preview after 2 s and moves focus away from the
     * search bar. MANUAL changes the search hint, stops the preview after 2 s, and hides the bar
     * and carousel behind the barcode sample.
     */
    private void setState(final State state) {
        if (state == this.state) {
            return;
        }

        switch (state) {
            case SCANNER:
                this.state = State.SCANNER;
                setVisible(R.id.barcodeSample, false);
                setHidden(R.id.buttonBar, false);
                setHidden(R.id.foodDetailContainer, foodPagerAdapter.isEmpty());
                restartPreview();
                // Taking focus off the search bar means that focusing it again fires
                // SearchFocusListener and re-enters MANUAL.
                findViewById(R.id.focusHack).requestFocus();
                break;
            case MANUAL:
                this.state = State.MANUAL;
                searchBar.setSearchHint(R.string.enter_barcode_number);
                stopPreview();
                setVisible(R.id.barcodeSample, true);
                setHidden(R.id.buttonBar, true);
                setHidden(R.id.foodDetailContainer, true);
                break;
        }
    }

    /**
     * Starts a search on click or Enter; the TextWatcher callbacks are left empty.
     */
    private class OnSearchListener extends HideKeyboardListener implements TextWatcher, View.OnClickListener {
        private String barcode;

        @Override
        public void onClick(final View v) {
            searchBar.hideKeyboard();
            this.search();
        }

        @Override
        public boolean onEnterKey(final View v) {
            this.search();
            // The base class still handles the Enter key after the search has started.
            return super.onEnterKey(v);
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        /**
         * Blank text does nothing. A local match is shown at once and clears the field. Otherwise,
         * including after a SQLException, the text goes to performManualSearch, which may itself
         * ignore it while another lookup is running.
         */
        private void search() {
            barcode = searchBar.getSearchText();
            if (!StringUtil.isEmpty(barcode)) {
                UPCDetails details = WWApplication.getDatabase().getUPCDetailsDao().getDetails(barcode);
                if (details != null) {
                    try {
                        final Food foodItem = WWApplication.getDatabase().getFoodDao().queryForId(details.getId());
                        if (foodItem != null) {
                            if (mode == Mode.FULL)
                                addToCarousel(foodItem);
                            else
                                showProductDetails(foodItem);

                            searchBar.clearSearch();
                            return;
                        }
                    } catch (final SQLException e) {
                        LogIt.e(this, e);
                    }
                }

                performManualSearch(barcode);
            }
        }
    }

    /**
     * Validates typed text without a format hint, then looks it up remotely with the same 10 s
     * timeout scheme as a camera scan. Failures show a plain alert, and results are shown without
     * the delayed preview restart of the scan path.
     */
    private void performManualSearch(final String enteredBarcode) {
        // Ignores a new search while one is running, for example when Enter is pressed twice
        // quickly.
        if (isManualSearching) {
            return;
        }
        final LinkedHashMap<String, BarcodeUtil.Format> barcodes;
        try {
            barcodes = BarcodeUtil.validate(enteredBarcode);
        } catch (final BarcodeValidationException e) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.incorrectManualUPC)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.calculator, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCalculator(enteredBarcode);
                        }
                    })
                    .show();
            return;
        }
        // Set only after validation passes, so a rejected entry does not block later searches.
        isManualSearching = true;

        final ProgressDialog progressDialog = UIUtil.showProgressDialog(this, getString(R.string.lookupFood));

        new UPCLookupTask(ScannerActivity.this) {
            @Override
            protected LinkedHashMap<String, BarcodeUtil.Format> getPossibleBarcodes() {
                return barcodes;
            }

            @Override
            protected void postUPCConstructor() {
                final TimeOutDialogListener listener = new TimeOutDialogListener() {

                    @Override
                    public void onClickHangOn() {
                        //show the result if the lookup already ended, otherwise wait for the second timeout
                        if (timeoutState.isScanEndedButNotDisplayed) {
                            showScanResult();
                        } else {
                            myHandler.postDelayed(secondTimeOutHandler, 10000);
                        }
                    }

                    @Override
                    public void hideProgressDialog() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void showProgressDialog() {
                        if (progressDialog != null && !isFinishing() && !timeoutState.isScanEndedButNotDisplayed) {
                            progressDialog.show();
                        }
                    }
                };
                timeoutState = new TimeOutHandlerState();
                firstTimeOutHandler = new TimeOutHandler(ScannerActivity.this, true, listener, timeoutState);
                secondTimeOutHandler = new TimeOutHandler(ScannerActivity.this, false, listener, timeoutState);
                myHandler.postDelayed(firstTimeOutHandler, 10000);

            }

            @Override
            public void done() {
                // The search field is cleared on completion whether or not a timeout dialog is
                // holding the result.
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                isManualSearching = false;
                searchBar.clearSearch();
                if (timeoutState.isShowingTimeOutDialog || timeoutState.userMoveOnTimeOut) {
                    timeoutState.isScanEndedButNotDisplayed = true;
                } else {
                    timeoutState.isComplete = true;
                    //without a found food, the last possible barcode is the one tracked
                    if (failed()) {
                        alert(getString(R.string.error), MessageFormat.format(getString(R.string.lookupFailed), getErrorMessage()));
                    } else {
                        // With candidates A then B, lastPossibleBarcode is B, and B is what gets
                        // tracked when no food was found.
                        final String lastPossibleBarcode = getPossibleBarcodes().keySet().toArray(new String[getPossibleBarcodes().size()])[getPossibleBarcodes().size() - 1];
                        final String barcode;
                        if (foodItem != null) {
                            // For a found food, the UPC stored locally for that food's id is
                            // tracked, and its format is read from the candidate map.
                            final UPCDetails details = WWApplication.getDatabase().getUPCDetailsDao().getDetails(foodItem.getId());
                            barcode = details.getUpc();
                        } else {
                            barcode = lastPossibleBarcode;
                        }
                        WWApplication.getOmniture().trackScan(barcode, getPossibleBarcodes().get(barcode), foodItem != null ? foodItem.getName() : null, foodItem != null ? foodItem.getBrandName() : null, foodItem == null ? false : true);
                        showScanResult();
                    }
                }
            }

            // When nothing is found, Scan New only closes the dialog and Calculator opens it with
            // the typed text. A found food goes to the carousel in FULL mode and to the detail
            // screen otherwise.
            private void showScanResult() {
                if (foodItem == null) {
                    LogIt.d(this, "Food item not found");
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ScannerActivity.this).setTitle(R.string.notFound)
                                .setMessage(R.string.notFoundMessageEntry)
                                .setPositiveButton(R.string.scanNew, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton(R.string.calculator, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showCalculator(enteredBarcode);
                            }
                        }).show();
                    }

                } else {
                    if (mode == Mode.FULL) {
                        addToCarousel(foodItem);
                        restartPreview();
                    } else {
                        showProductDetails(foodItem);
                    }
                }
            }
        };
    }

    /**
     * Both preview messages reach the capture handler after 2 s, and neither is sent while the
     * handler is null.
     */
    private void stopPreview() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.stop_preview, 2000);
        }
    }

    private void restartPreview() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000);
        }
    }

    /**
     * Waits 4 s and then calls restartPreview, so scanning resumes about 6 s after this call;
     * restartPreview checks the handler again when the delay ends.
     */
    private void restartPreviewLater() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartPreview();
                }
            }, 4000);
        }
    }

    /**
     * Holds scanned foods newest first, keyed by food id, and builds one card view per page.
     */
    private class FoodPagerAdapter extends PagerAdapter {
        private final List<Food> itemList = new ArrayList<Food>();

        public void add(final Food foodItem) {
            // Any earlier entry with the same id is removed before the food is inserted at index
            // 0, so a rescan moves it to the front; for example [A, B, C] plus B gives [B, A, C].
            itemList.remove(CollectionUtil.filterFirst(itemList, new CollectionUtil.Predicate<Food>() {
                @Override
                public boolean apply(final Food type) {
                    return type.getId() == foodItem.getId();
                }
            }));
            itemList.add(0, foodItem);
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return itemList.isEmpty();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        /**
         * Pages are matched back to foods through their view tag, so after add() the pager moves
         * each page to its food's new index, or rebuilds it when the food is no longer listed.
         */
        @Override
        public int getItemPosition(final Object view) {
            final Food foodItem = (Food) ((View) view).getTag();
            final int index = itemList.indexOf(foodItem);
            return index >= 0 ? index : POSITION_NONE;
        }

        /**
         * Builds a card from the food's default portion and attaches the food as the tag used by
         * getItemPosition. The image comes from the UPC record: the medium remote image if there
         * is one, otherwise a built-in image for member foods. The calories row is hidden unless
         * LocaleUtil.isGermany is true.
         */
        @Override
        public View instantiateItem(final ViewGroup pager, int position) {
            final Food food = itemList.get(position);
            final Portion portion = food.getDefaultPortion();
            final ViewGroup foodContainer = (ViewGroup) LayoutInflater.from(ScannerActivity.this).inflate(R.layout.fooditem, null, false);
            foodContainer.setTag(food);
            foodContainer.setOnClickListener(new ShowFoodDetailsListener(food));
            setViewText(foodContainer, R.id.nameField, food.getDisplayName());
            setViewText(foodContainer, R.id.servingSizeField, portion.getDisplayServing(ScannerActivity.this));
            PointsCoin pointsCoin = new PointsCoin(foodContainer);
            pointsCoin.update(String.valueOf(food.getPoints()), food.isSimplyFilling());
            setVisible(foodContainer, R.id.favoriteIcon, food.isFavorite());

            final UPCDetails details = WWApplication.getDatabase().getUPCDetailsDao().getDetails(food.getId());
            if (details != null) {
                if (details.hasImage()) {
                    WWApplication.getImageManager().displayImage(details.getImageUrl(UPCDetails.ImageSize.MEDIUM), (ImageView) foodContainer.findViewById(R.id.foodImage));
                } else if (details.isMemberFood()) {
                    ((ImageView) foodContainer.findViewById(R.id.foodImage)).setImageResource(R.drawable.food_created_large);
                }
            }

            // Each nutrient value is followed by the portion's serving unit.
            setViewText(foodContainer, R.id.fatField, portion.getTotalFat() + " " + portion.getServingUOM());
            setViewText(foodContainer, R.id.carbsField, portion.getTotalCarb() + " " + portion.getServingUOM());
            setViewText(foodContainer, R.id.fiberField, portion.getFiber() + " " + portion.getServingUOM());
            setViewText(foodContainer, R.id.proteinField, portion.getProtein() + " " + portion.getServingUOM());
            setViewText(foodContainer, R.id.caloriesField, String.valueOf(portion.getCalories()));
            setHidden(foodContainer, R.id.caloriesContainer, !LocaleUtil.isGermany(ScannerActivity.this));
            pager.addView(foodContainer);
            return foodContainer;
        }

        @Override
        public void destroyItem(final ViewGroup pager, final int position, final Object view) {
            pager.removeView((View) view);
        }


        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The page object is the view returned by instantiateItem, so identity is plain view
            // equality.
            return view.equals(object);
        }
    }

    /**
     * Passes portion id 0 for favourites and the default portion id otherwise.
     */
    private void showProductDetails(final Food foodItem) {
        WWAddTrackerFood.start(this, foodItem.getId(), foodItem.isFavorite() ? 0 : foodItem.getDefaultPortion().getPortionId(), addIngredient, Omniture.PathTakenToTrack.SCANNED_FOODS, Omniture.TabSelectionType.NA);
    }

    /**
     * Sets the calculator type to FOOD and, when a barcode is given, stores it in app state before
     * starting the calculator; a null upc leaves the stored value as it was.
     */
    public void showCalculator(final String upc) {
        WWApplication.getAppState().setCalculatorType(WWAppState.CalculatorType.FOOD);
        Intent intent = new Intent(this, WWCalculator.class);
        intent.putExtra("ingredient", addIngredient);
        if (upc != null) {
            WWAppState state = WWApplication.getAppState();
            state.setUpc(upc);
        }
        startActivity(intent);
    }

    private class ShowFoodDetailsListener implements View.OnClickListener {
        private final Food foodItem;

        public ShowFoodDetailsListener(final Food foodItem) {
            this.foodItem = foodItem;
        }

        @Override
        public void onClick(final View v) {
            showProductDetails(foodItem);
        }
    }

    /**
     * Focus gained enters manual entry; focus lost leaves the state unchanged.
     */
    private class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus) {
                setState(State.MANUAL);
            }
        }
    }

    private class OnLightListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Toggles relative to flashOn, which onPause and drawer expansion reset to false along
            // with the torch.
            flashOn = !flashOn;
            cameraManager.setTorch(flashOn);
        }

    }

    private final View.OnClickListener goRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays put on the last page; the left listener below does the same on the first page.
            if (foodPager.getCurrentItem() < foodPagerAdapter.getCount() - 1)
                foodPager.setCurrentItem(foodPager.getCurrentItem() + 1);
        }
    };

    private final View.OnClickListener goLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (foodPager.getCurrentItem() > 0)
                foodPager.setCurrentItem(foodPager.getCurrentItem() - 1);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            // With three foods, page 0 shows only the right arrow, page 1 both arrows and page 2
            // only the left arrow.
            setVisible(R.id.detailsLeftButton, page > 0);
            setVisible(R.id.detailsRightButton, page < foodPagerAdapter.getCount() - 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private final View.OnClickListener showScannedItemListListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the recently scanned foods list and passes the ingredient flag along.
            Intent intent = new Intent(ScannerActivity.this, WWFindRecentlyScannedFoods.class);
            intent.putExtra("ingredient", addIngredient);
            startActivity(intent);
        }
    };

    /**
     * Code here compares only against FULL, so any other value takes the detail-screen path.
     */
    public enum Mode {
        FULL,//adds found foods to the carousel
        QUICK//shows the product details immediately
    }

    /**
     * SCANNER shows the camera and carousel; MANUAL is the typed-entry layout entered when the
     * search bar gains focus.
     */
    public enum State {
        SCANNER,
        MANUAL
    }
}
