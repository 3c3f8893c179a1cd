/*
 * Lets the user build a photo meal from a picture, a name, and either a typed points value or a
 * list of ingredient items, then saves it as a draft for the day or logs it to the tracker.
 * onCreate wires the views and restores saved state. onResume loads the photo from the intent's
 * data URI and merges in ingredients passed back through the application state under "ingredient".
 * The tracker button starts a background task. With no points and no items it stores a draft
 * through the photo meal manager; otherwise it uploads the meal, or queues it as untracked when
 * offline, then may delete the source draft and copy the image to the gallery. Its done step
 * either shows the error or returns to the daily tracker.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.dialog.NumberPickerDialog;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.exception.DuplicateMealNameException;
import com.belvarex.mobile.exception.PhotoNotSavedException;
import com.belvarex.mobile.exception.ShortNameException;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.manager.PhotoMealManager;
import com.belvarex.mobile.model.MealIngredient;
import com.belvarex.mobile.model.MealIngredients;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.net.OnlineTaskHandler;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.ImageUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WWAddTrackerPhotoMeal extends AddTrackerMealBaseActivity {
  /**
   * Request code that takePhoto passes to startActivityForResult and that onActivityResult matches
   * before attaching the camera's picture.
   */
  static final int TAKE_PHOTO = 10005;

  /**
   * True when the intent carried a meal, either an already tracked one or a draft. Combined with
   * isDraft, it decides whether the draft entry is removed once the meal is logged.
   */
  protected boolean prexistingMeal = false;

  /**
   * Working copy edited by this screen. The ingredient adapter is built over the item list this
   * meal returned in onCreate, so adapter removals and addIngredient work on the same items.
   */
  private WWPhotoMeal meal;
  private ImageView photoView;
  private ListView ingredientsList;
  /**
   * Set when the user picks a number in the points dialog. It changes the button label and makes
   * adding an ingredient ask for confirmation first. startAddIngredientActivity clears it.
   */
  private boolean hasSetPoints;
  /**
   * Set only for drafts, to the name the draft had on arrival. The draft entry is later found and
   * removed under this name, even after the user renames it.
   */
  private String originalMealName;
  /**
   * Stops repeated taps from starting more than one save task. The task's done() resets it.
   */
  private boolean addingToTracker;
  private boolean isDraft;
  /**
   * File URI given to the camera as its output. It is stored in the saved state, so a recreated
   * activity can still attach the picture in onActivityResult.
   */
  private Uri cameraPhoto;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.addtrackerphotomeal);

    photoView = (ImageView) findViewById(R.id.photo);
    if (savedInstanceState != null) {
      // Restores the camera target so a picture taken while the activity was destroyed is not
      // lost.
      cameraPhoto = savedInstanceState.getParcelable("camera_photo");
    }

    Serializable tempMeal = getIntent().getSerializableExtra("photo_meal");
    isDraft = getIntent().getBooleanExtra("photo_meal_is_draft", false);

    // The track path defaults to OTHER when the intent does not carry one.
    pathTakenToTrack = (Omniture.PathTakenToTrack) getIntent().getSerializableExtra("PathTakenToTrack");
    if (pathTakenToTrack == null) {
      pathTakenToTrack = Omniture.PathTakenToTrack.OTHER;
    }

    if (tempMeal != null) {
      // could be after editing a previously tracked photo meal, or could be a draft photo meal
      meal = (WWPhotoMeal) ((WWPhotoMeal) tempMeal).clone(); // clone so that editing here does
      // not modify the one
      // passed in
      prexistingMeal = true;
      setViewText(R.id.mealname, meal.getName());
      // For a meal that is already tracked, the button becomes an update action. For a draft, the
      // original name is remembered and the screen starts in save-for-later mode.
      if (!isDraft) {
        setViewText(R.id.trackerbutton, getString(R.string.photo_meal_update_meal));
      } else {
        originalMealName = meal.getName();
        updateUIForUnSaveableMeal();
      }
    } else {
      meal = new WWPhotoMeal();
      // Saved items are restored only for a new meal. Going through addIngredient means equal
      // items merge rather than appear twice.
      if (savedInstanceState != null) {
        @SuppressWarnings("unchecked") List<MealItem> ingredients = (List<MealItem>) savedInstanceState.getSerializable("photo_meal");
        for (MealItem mealItem : ingredients) {
          addIngredient(mealItem);
        }
      }
      updateUIForUnSaveableMeal();
    }

    // A fresh TrackedMeal is linked to the meal by its id. Its default servings become
    // originalServingSize.
    trackedMeal = new TrackedMeal();
    trackedMeal.setItemId(meal.getId());
    originalServingSize = trackedMeal.getServings();

    setOnEnterListener(R.id.mealname, new View.OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The listener hides the keyboard and returns true, so it consumes the key event.
        UIUtil.hideKeyboard(v);
        return true;
      }
    });

    setClickListener(R.id.photo, new View.OnClickListener() {
      @Override public void onClick(View v) {
        // onResume sets this tag to the photo's URI once the photo loads. A null tag means no
        // photo yet.
        Object data = photoView.getTag();
        if (data == null) {
          // no photo, so assume user is trying to take one
          if (EnvUtil.hasCamera(v.getContext())) {
            // On a device without a camera, tapping the empty photo does nothing.
            cameraPhoto = takePhoto(WWAddTrackerPhotoMeal.this);
          }
        } else {
          // there is a photo, view it larger
          Intent intent = new Intent(v.getContext(), ViewImage.class);
          intent.setData((Uri) data);
          startActivity(intent);
        }
      }
    });

    setClickListener(R.id.pointsCoin, new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Dialog id 0 is the points picker built in onCreateDialog.
        showDialog(0);
      }
    });

    setClickListener(R.id.trackerbutton, new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (!addingToTracker) {
          addingToTracker = true;
          lastDialog = new WWProgressDialog(WWAddTrackerPhotoMeal.this);
          lastDialog.show();

          // The handler gets this activity as its callback target, which supplies onSuccess and
          // onError below.
          ohandler = new OnlineTaskHandler(WWAddTrackerPhotoMeal.this, null, 0, null, WWAddTrackerPhotoMeal.this);
          // work() performs the save and records any failure through fail(). done() then checks
          // failed() and getException() to choose between an error message and leaving the screen.
          new BackgroundTask() {
            Bitmap bitmap;

            @Override public void work() {
              try {
                // The bitmap is read from the intent's data URI. An IOException ends the task as
                // failed before anything is saved.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), getIntent().getData());
              } catch (IOException e) {
                fail(e);
                return;
              }
              List<MealItem> mealItems = meal.getMealItems();

              // Draft path. For example, a blank name, empty points text and no items give a draft
              // named by getNextNameForDay for today.
              if (TextUtils.isEmpty(getPointsString()) && mealItems.isEmpty()) {

                // there are no points set and no items added, so save this as a draft meal:

                PhotoMealManager draftMealsManager = WWApplication.getPhotoMealManager();
                Calendar calendar = Calendar.getInstance();

                String mealName = getMealName();
                if (StringUtil.isEmpty(mealName)) {
                  mealName = draftMealsManager.getNextNameForDay(calendar);
                }
                meal.setName(mealName);

                // The draft photo is stamped with the current time and carries the meal name so
                // the manager can pair the photo with its meal.
                MealPhoto draftPhoto = new MealPhoto(MealPhoto.MealPhotoType.DRAFT_PHOTO, System.currentTimeMillis());
                draftPhoto.setMealName(meal.getName());
                try {
                  ImageManager.persistImage(WWAddTrackerPhotoMeal.this, bitmap, draftPhoto);
                } catch (PhotoNotSavedException e) {
                  fail(e);
                  return;
                }

                // Under its original name, the old draft entry is removed before adding, so it
                // does not meet its own earlier entry. Under a new name, the old entry is removed
                // only after the add succeeds.
                boolean renamedDraft = isDraft && !meal.getName().equals(originalMealName);
                // For example, a draft opened as "Lunch" and saved unchanged is removed, then
                // added again. If it was renamed to "Dinner", "Dinner" is added first and "Lunch"
                // is removed afterwards, so a duplicate-name failure leaves the old draft in
                // place.
                if (isDraft && !renamedDraft) {
                  draftMealsManager.removeMealForDay(calendar, originalMealName, MealPhoto.MealPhotoType.DRAFT_PHOTO);
                }
                LogIt.d(this, "meal had no name, adding to draftMeals: " + meal);
                try {
                  draftMealsManager.add(calendar, meal, draftPhoto);
                } catch (DuplicateMealNameException e) {
                  fail(e);
                  return;
                }
                if (renamedDraft) {
                  draftMealsManager.removeMealForDay(calendar, originalMealName, MealPhoto.MealPhotoType.DRAFT_PHOTO);
                }
              } else {

                // if meal is not a draft meal then a log entry must be created

                if ((!StringUtil.isEmpty(getMealName()) && getMealName().length() >= 3) || (
                  TextUtils.isEmpty(getPointsString()) && mealItems.isEmpty())) {
                  // The duplicate check uses the modified name, so for a quick add the suffix is
                  // part of the compared name.
                  try {
                    // for self added meal, check name doesn't already exist
                    if (DataUtil.isNameTrackedForDayAndTime(
                      WWWebServices.getTodayTrackerDay().getShortDate(), trackedMeal.getTimeOfDay(), getModifiedMealName())) {
                      fail(new DuplicateMealNameException(), getString(R.string.name_already_tracked));
                      return;
                    }

                    // only a quickadd meal has no items - a normal meal must have at least one item
                    if (mealItems.isEmpty()) {
                      meal.setId(-1L);
                    }
                    meal.setName(getModifiedMealName());
                    // The points text is parsed as an integer. Text that is not a number throws,
                    // the outer catch records it, and done() shows the server error message.
                    meal.setPoints(Integer.parseInt(getPointsString()));
                    meal.setUsername(WWApplication.getUserState().getUsername());
                    // The tracked entry takes the ingredient points, while the meal itself keeps
                    // the typed value. Servings are always logged as 1.
                    trackedMeal.setPoints(meal.getIngredientPoints());
                    trackedMeal.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedMeal.setServings(1.0F);

                    if (EnvUtil.hasConnectivity(WWAddTrackerPhotoMeal.this)) {
                      try {
                        // Compared with the time of day recorded at the first onResume, so the
                        // upload knows whether the user changed it.
                        boolean timeOfDayChanged = originalTimeOfDay != trackedMeal.getTimeOfDay();
                        ImageUtil.makeNewPhotoMeal(WWAddTrackerPhotoMeal.this, trackedMeal, meal, bitmap, pathTakenToTrack, timeOfDayChanged);
                      } catch (Exception e) {
                        fail(e);
                        return;
                      }
                      // After a successful upload, the tracker day and the light week for the
                      // tracker's applicable date are requested again.
                      DateEntry trackerDayParams = new DateEntry();
                      trackerDayParams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                      trackerDayParams.Referrer = "PMTrackerPhotoMealDetailsController";
                      WWWebServices.GetTrackerDay(trackerDayParams);

                      DateEntry lightWeekParams = new DateEntry();
                      lightWeekParams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                      lightWeekParams.Referrer = "PMTrackerPhotoMealDetailsController";
                      WWWebServices.GetLightTrackerWeek(lightWeekParams);
                    } else {
                      // no connectivity, save for later
                      try {
                        WWUntracked.addPhotoMeal(WWAddTrackerPhotoMeal.this, meal, trackedMeal.getTimeOfDay(), bitmap);
                      } catch (Exception e) {
                        fail(e);
                        return;
                      }
                    }
                  } catch (Exception e) {
                    fail(e);
                    return;
                  }
                } else {
                  // Reached when the trimmed name has fewer than 3 characters. For example, "Pie"
                  // passes and "Ok" fails here.
                  fail(new ShortNameException(), getString(R.string.name_too_short));
                  return;
                }

                if (prexistingMeal && isDraft) {
                  try {
                    // if the activity was initiated with a draft photo meal and we just saved it as a proper tracked meal, then now it's safe to delete it from the draft meals
                    Calendar calendar = Calendar.getInstance();
                    // The draft's day comes from the tracker day's applicable date, while the
                    // draft path uses the current calendar. Failures are only logged because the
                    // meal is already logged.
                    calendar.setTime(Constants.SIMPLE_DATE_FORMAT.parse(WWWebServices.getTodayTrackerDay().ApplicableDate));
                    WWApplication.getPhotoMealManager().removeMealForDay(calendar, originalMealName, MealPhoto.MealPhotoType.DRAFT_PHOTO);
                  } catch (Exception e) {
                    LogIt.e(this, e);
                  }
                }

                // save image to gallery if user has that setting on
                if (WWApplication.getPreferencesManager().isSavePhotoMealImage()) {
                  if (photoView.getTag() != null) {
                    Uri imageURI = (Uri) photoView.getTag();
                    // The file is named after the meal inside an album folder under the public
                    // Pictures directory. createNewFile leaves an existing file alone, and the
                    // FileOutputStream then overwrites it. I/O errors are only logged.
                    File galleryAlbum = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAlbumName());
                    galleryAlbum.mkdirs();
                    File photoFile = new File(galleryAlbum, getMealName() + ".jpg");
                    try {
                      photoFile.createNewFile();
                      IOUtil.copyAndClose(getContentResolver().openInputStream(imageURI), new FileOutputStream(photoFile));
                      try {
                        // The media scan makes the new file visible to gallery apps. A scan
                        // failure is logged and otherwise ignored.
                        MediaScannerConnection.scanFile(WWAddTrackerPhotoMeal.this, new String[]{ photoFile.getAbsolutePath() }, new String[]{ "image/jpeg" }, null);
                      } catch (Exception e) {
                        LogIt.e(this, e);
                      }
                    } catch (IOException e) {
                      LogIt.e(WWAddTrackerPhotoMeal.this, e);
                    }
                  }
                }
              }
            }

            @Override public void done() {
              // Resets the tap guard and dismisses the progress dialog on every outcome.
              addingToTracker = false;
              lastDialog.dismiss();
              if (failed()) {
                Throwable exception = getException();
                // On a connection problem, the user sees the dialog and the meal is queued as
                // untracked. If queuing succeeds, the exception is cleared and the screen goes on
                // to the daily tracker as if the save had succeeded.
                if (exception instanceof NoConnectionException || exception instanceof NoConnectivityException || exception instanceof SocketTimeoutException) {
                  ActivityUtil.showDialogForException(WWAddTrackerPhotoMeal.this, exception);
                  // connection problem: keep the meal as untracked instead
                  exception = null;
                  try {
                    WWUntracked.addPhotoMeal(WWAddTrackerPhotoMeal.this, meal, trackedMeal.getTimeOfDay(), bitmap);
                  } catch (Exception e) {
                    exception = e;
                  }
                }
                // Any remaining error is mapped to a message and the screen stays open, so the
                // user can correct the name or retry.
                if (exception != null) {
                  if (exception instanceof PhotoNotSavedException) {
                    Toast.makeText(WWAddTrackerPhotoMeal.this, R.string.photoMealPhotoCouldNotBeSaved, Toast.LENGTH_SHORT).show();
                  } else if (exception instanceof DuplicateMealNameException) {
                    alert(getString(R.string.name_already_tracked), (DialogInterface.OnClickListener) null);
                  } else if (exception instanceof ShortNameException) {
                    UIUtil.alert(WWAddTrackerPhotoMeal.this, getResources().getString(R.string.name_too_short));
                  } else if (exception instanceof Exception) {
                    alert(getString(R.string.serverErrorMessage), (DialogInterface.OnClickListener) null);
                  }
                  return;
                }
              }
              // Brings an existing daily tracker to the front instead of stacking a new one, then
              // closes this screen.
              Intent intent = new Intent(WWAddTrackerPhotoMeal.this, WWDailyTracker.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              startActivity(intent);
              finish();
            }
          };
        }
      }
    });

    // Each time-of-day button's tag holds the integer stored in the tracked meal.
    for (int id : new int[] {
      R.id.morningimg, R.id.middayimg, R.id.eveningimg, R.id.anytimeimg
    }) {
      setClickListener(id, new View.OnClickListener() {
        public void onClick(View v) {
          int newTimeOfDay = (Integer) v.getTag();
          trackedMeal.setTimeOfDay(newTimeOfDay);
        }
      });
    }

    setClickListener(R.id.addingredient_button, new AddIngredientClickListener());

    ingredientsList = (ListView) findViewById(R.id.ingredientslist);
    // The empty view is shown while the meal has no items.
    ingredientsList.setEmptyView(findViewById(R.id.ingredientsempty));
    ingredientsList.setAdapter(new IngredientAdapter(WWAddTrackerPhotoMeal.this, R.layout.dailyfoodlistlayout, meal.getMealItems()));
    ingredientsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long id) {
        UIUtil.deleteAlertDialog(WWAddTrackerPhotoMeal.this, new DialogInterface.OnClickListener() {
          // After the user confirms, the item is removed and the points and list are refreshed.
          // Once the list is empty, the coin is enabled again and the screen returns to
          // save-for-later mode.
          @Override public void onClick(DialogInterface dialogInterface, int which) {
            ((ArrayAdapter) adapterView.getAdapter()).remove(
              (MealItem) ingredientsList.getAdapter().getItem(position));
            refreshPoints(meal.getIngredientPoints());
            refreshIngredients();
            if (ingredientsList.getCount() == 0) {
              updateUIForUnSaveableMeal();
            }
          }
        });
        return true;
      }
    });

    // The title shows today's date. When the daily tracker opened this screen, it shows the
    // tracker day's applicable date instead, and a parse failure keeps today.
    String referrer = getIntent().getStringExtra("referrer");
    Date date = new Date();

    if (!TextUtils.isEmpty(referrer) && referrer.equals(WWDailyTracker.class.getName())) {
      try {
        date = new SimpleDateFormat("yyyy-MM-dd").parse(WWWebServices.getTodayTrackerDay().ApplicableDate);
      } catch (ParseException ignore) {
      }
    }

    setTitle(LocaleUtil.getLongDateFormat(this).format(date));
  }

  private String getModifiedMealName() {
    // A quick add, which has no items, gets a suffix. For example, "Soup" becomes "Soup - "
    // followed by the quick-added label. A meal with items keeps its plain name.
    return meal.getMealItems().isEmpty() ? getMealName() + " - " + getString(R.string.labelquickaddedfood) : getMealName();
  }

  private String getAlbumName() {
    return getString(R.string.photoMealAlbumName);
  }

  private String getMealName() {
    // Trimmed, so a name of spaces counts as empty and the length check ignores surrounding
    // blanks.
    return getViewText(R.id.mealname).trim();
  }

  private String getPointsString() {
    return getViewText(R.id.pointsText).trim();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.addtrackerphotomeal, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The reset item clears the items, the name and the points, then still passes the selection on
    // to the superclass.
    if (item.getItemId() == R.id.menu_resetmeal) {
      resetMeal();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    // A time of day of 0 means none is chosen yet, so the default button from Utils.setupMealTime
    // is checked. originalTimeOfDay is recorded only at that moment.
    if (trackedMeal.getTimeOfDay() == 0) {
      RadioButton view = (RadioButton) Utils.setupMealTime(this);
      view.setSelected(false);
      view.setChecked(true);
      trackedMeal.setTimeOfDay((Integer) view.getTag());
      originalTimeOfDay = trackedMeal.getTimeOfDay();
    }

    // The intent's data URI is the meal photo, either from the launcher or set by
    // onActivityResult. Storing it in the tag lets a tap enlarge the photo and lets the gallery
    // copy read it.
    Uri data = getIntent().getData();
    if (data != null) {
      try {
        photoView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), data));
        photoView.setTag(data);
      } catch (IOException e) {
        LogIt.e(this, e);
      }
    }
    // Ingredients picked on the add item screen return through the shared application state.
    // Clearing the key at once means they are merged only once, even across later resumes.
    MealIngredients ingredients = (MealIngredients) WWApplication.getState().get("ingredient");
    if (ingredients != null) {
      WWApplication.getState().set("ingredient", null);

      for (MealIngredient ingredient : ingredients) {
        MealItem item = new MealItem(ingredient);
        item.refresh();
        addIngredient(item);
      }

      // When ingredients arrive, the meal's points become their total and the screen switches to
      // save mode.
      meal.setPoints(meal.getIngredientPoints());
      refreshPoints(meal.getIngredientPoints());
      refreshIngredients();
      updateUIForSaveableMeal();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Dismisses the progress dialog so it is not left attached to a paused window.
    if (lastDialog != null && lastDialog.isShowing()) {
      lastDialog.dismiss();
    }
  }

  /**
   * The item list and the camera file address are saved. onCreate reads the list back only when
   * the intent carries no meal.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("photo_meal", (Serializable) meal.getMealItems());
    outState.putParcelable("camera_photo", cameraPhoto);
    super.onSaveInstanceState(outState);
  }

  @Override public void onError() {
    // Clears the handler type, cancels the progress dialog and shows the generic error dialog.
    handlerType = HandlerType.NONE;
    if (lastDialog != null && lastDialog.isShowing()) {
      lastDialog.cancel();
    }
    ActivityUtil.genericErrorDialog(this);
  }

  @Override public void onSuccess() {
    LogIt.d(this, "onSuccess");
    // Sets result code 9999 for the caller, then opens the daily tracker with CLEAR_TOP, which
    // removes the activities above it.
    setResult(9999);
    lastDialog.cancel();
    Intent intent = new Intent(this, WWDailyTracker.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
      // the camera's picture becomes this meal's photo, shown when the screen resumes
      getIntent().setData(cameraPhoto);
    }
  }

  /**
   * Asks the device's camera for a picture (TAKE_PHOTO), written to a new file whose address is
   * returned.
   */
  static Uri takePhoto(Activity activity) {
    // The file sits in the app's own external Pictures directory and is named by the current time
    // in milliseconds. The method returns at once, before the camera has written anything.
    Uri photo = Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg"));
    activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo), TAKE_PHOTO);
    return photo;
  }

  private void updateUIForSaveableMeal() {
    // Save mode shows the time-of-day buttons. The button label depends on whether points were
    // typed or came from ingredients. The menu is rebuilt as well.
    setHidden(R.id.time_buttons, false);
    if (hasSetPoints) {
      setViewText(R.id.trackerbutton, getString(R.string.quick_add_tracker_button));
    } else {
      setViewText(R.id.trackerbutton, getString(R.string.photo_meal_add_to_tracker));
    }
    supportInvalidateOptionsMenu();
  }

  private void updateUIForUnSaveableMeal() {
    // Save-for-later mode hides the time buttons because a draft has no time of day.
    setHidden(R.id.time_buttons, true);
    setViewText(R.id.trackerbutton, getString(R.string.save_for_later_tracker_button));
    supportInvalidateOptionsMenu();
  }

  @Override protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog result = null;
    switch (id) {
      case 0:
        // The picker runs from 0 to 99. Choosing a value stores it, hides the add-ingredient
        // button and switches to save mode.
        result = new NumberPickerDialog(this, new NumberPickerDialog.OnDialogSetListener() {
          @Override public void onDialogSet(int number) {
            hasSetPoints = true;
            meal.setPoints(number);
            refreshPoints(meal.getIngredientPoints());
            setHidden(R.id.addingredient_button, true);
            updateUIForSaveableMeal();
          }
        }, R.string.photo_meal_set_points, 0, 99, 0);
    }
    return result;
  }

  /**
   * Before each showing, the picker is set to the meal's current ingredient points.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);
    switch (id) {
      case 0:
        ((NumberPickerDialog) dialog).setCurrent(meal.getIngredientPoints() == 0 ? 0 : meal.getIngredientPoints());
        break;
      default:
    }
  }

  public void startAddIngredientActivity() {
    hasSetPoints = false;
    Intent intent = new Intent(this, WWAddTrackerItem.class);
    intent.putExtra("ingredient", true);
    startActivity(intent);
  }

  private class AddIngredientClickListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      // When points were typed by hand, the user must confirm before ingredients replace them.
      if (hasSetPoints) {
        UIUtil.confirmYesNo(WWAddTrackerPhotoMeal.this, "", getString(R.string.photo_meal_override_points), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            startAddIngredientActivity();
          }
        }, null, getString(R.string.labelcontinue), getString(R.string.cancel));
      } else {
        startAddIngredientActivity();
      }
    }

  }

  /**
   * Items that are equal by MealItem.equals merge by adding quantities. For example, an existing 1
   * plus a new 0.5 gives one item of 1.5. Otherwise the new item is appended.
   */
  public void addIngredient(MealItem ingredient) {
    ingredient.setMeal(meal);

    List<MealItem> mealItems = meal.getMealItems();

    boolean found = false;
    for (MealItem mealItem : mealItems) {
      if (mealItem.equals(ingredient)) {
        mealItem.setQuantity(mealItem.getQuantity() + ingredient.getQuantity());
        found = true;
        break;
      }
    }
    if (!found) {
      mealItems.add(ingredient);
    }
  }

  public void refreshPoints(int points) {
    // The points coin can only be tapped while the meal has no items. A negative value, such as
    // the -1 that resetMeal passes, shows blank text.
    setEnabled(R.id.pointsCoin, meal.getMealItems().size() == 0);
    setViewText(R.id.pointsText, points >= 0 ? String.valueOf(points) : "");
  }

  public void refreshIngredients() {
    ((BaseAdapter) ingredientsList.getAdapter()).notifyDataSetChanged();
    // The button label depends on whether the list is empty.
    if (ingredientsList.getCount() == 0) {
      setViewText(R.id.addingredient_button, getString(R.string.photo_meal_add_ingredient));
    } else {
      setViewText(R.id.addingredient_button, getString(R.string.photo_meal_add_more_ingredients));
    }
  }

  public void resetMeal() {
    ((IngredientAdapter) ingredientsList.getAdapter()).clear();
    refreshIngredients();

    // The points, the name and the points text are cleared, and the add-ingredient button that the
    // points picker hid is shown again.
    meal.setPoints(0);
    setViewText(R.id.mealname, "");
    refreshPoints(-1);

    setHidden(R.id.addingredient_button, false);
    updateUIForUnSaveableMeal();
  }

  /**
   * Renders each meal item row with its name, points, quantity or quick-add note, and flag icons.
   */
  private class IngredientAdapter extends ArrayAdapter<MealItem> {
    private final Context context;
    private final int resource;

    public IngredientAdapter(Context context, int resource, List<MealItem> items) {
      super(context, resource, items);
      this.context = context;
      this.resource = resource;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;

      // Recycled rows are reused, and only new rows are inflated.
      if (rowView == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        rowView = inflater.inflate(resource, null);
      }

      MealItem ingredient = getItem(position);

      setViewText(rowView, R.id.descrtext, ingredient.getDisplayName());
      setViewText(rowView, R.id.pointstext, String.valueOf(ingredient.getPoints()));
      if (ingredient.isExpress()) {
        setViewText(rowView, R.id.notetext, getString(R.string.quickaddedfooditem));
      } else {
        setViewText(rowView, R.id.notetext, FractionUtil.getDisplayString(ingredient.getQuantity()) + " " + ingredient.getPortionName(context));
      }

      LinearLayout flagslayout = (LinearLayout) rowView.findViewById(R.id.flagslayout);
      // The flags are cleared first because a recycled row may still hold icons from another item.
      flagslayout.removeAllViews();

      if (ingredient.isFavorite()) {
        ImageView wrkImg = new ImageView(context);
        wrkImg.setImageResource(R.drawable.ww_fav_star);
        flagslayout.addView(wrkImg);
      }
      if (ingredient.isMemberFood()) {
        ImageView wrkImg = new ImageView(context);
        wrkImg.setImageResource(R.drawable.ww_myfoods_flag);
        flagslayout.addView(wrkImg);
      }
      if (ingredient.isSimplyFilling()) {
        // In the German locale, a flagged item shows a dedicated image, and its points stay
        // visible only when there is no member user or the food system is 16. Other locales add an
        // icon instead.
        if (LocaleUtil.isGermany(context)) {
          WWMemberUser user = WWApplication.getMemberUser();
          setVisible(rowView, R.id.pointstext, (user == null || user.getFoodSystem() == 16));
          setVisible(rowView, R.id.sfuserimg, true);
        } else {
          ImageView wrkImg = new ImageView(context);
          wrkImg.setImageResource(R.drawable.ww_powerfood);
          flagslayout.addView(wrkImg);
        }
      }

      return rowView;
    }
  }
}
