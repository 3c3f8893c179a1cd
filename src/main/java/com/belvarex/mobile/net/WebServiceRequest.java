/*
 * Runs one queued web-service command on a worker thread and reports how it went. run() first sets
 * its thread priority, then checks that the thread pool executor has a web service object and that
 * the device has connectivity. It then dispatches on the command's integer code to a download,
 * upload or cache-warming call, and records any failure as an error code and message in the
 * command's result. Afterwards it marks the sequence number as the last completed command and, if
 * the command has a handler, sends it a Message. The finally block tells the executor the task is
 * complete and restores normal thread priority, so name, sequence id and priority must be set
 * before the pool calls run().
 */
package com.belvarex.mobile.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.net.call.CMXServiceCall;
import com.belvarex.mobile.net.call.MonthlyPassServiceCall;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.GetFoodEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.entry.MemberFoodItemEntry;
import com.belvarex.mobile.net.model.MonthlyPassResponse;
import com.belvarex.mobile.service.UnsyncedItemsService;

import java.io.IOException;
import java.util.List;

/**
 * A Runnable for a thread pool that wraps one WWCommand. The command supplies the integer code,
 * the typed parameters, an optional handler and the result object that run() fills in. The
 * sequence id and priority are set from outside through setId and setPriority, and both only take
 * effect if set before run() starts.
 */
public class WebServiceRequest implements Runnable {
    /**
     * Carries the request in and the outcome out: getCommand() selects the switch branch,
     * getParams() is cast to the type that branch expects, and getResult() receives the error code
     * and messages that are later copied into the handler Message.
     */
    private final WWCommand command;
    private String name;
    /**
     * Starts at Thread.NORM_PRIORITY (5); setPriority can change it only to 1, 5 or 10, and run()
     * applies it to the current thread.
     */
    private int priority = Thread.NORM_PRIORITY;
    /**
     * Sequence id assigned by setId; stays 0 if setId is never called. run() passes it to
     * WWWebServices.setLastCommandCompleted and sends it as "command" in the Bundle.
     */
    private int seq;
    /**
     * Only command 13 reads this flag, where it makes the success-stories download run even when
     * the database lookup returned data.
     */
    private final boolean force;

    /**
     * Delegates with force = false, so command 13 downloads only when the database lookup returns
     * null.
     */
    public WebServiceRequest(final String name, final WWCommand command) {
        this(name, command, false);
    }

    /**
     * Every path through this constructor calls command.getCommand(), so a null command throws
     * NullPointerException here rather than later in run().
     */
    public WebServiceRequest(final String name, final WWCommand command, final boolean force) {
        this.name = name;
        this.command = command;
        this.force = force;
        // Falls back to the registered name for the code when no usable name is given. Example:
        // for command code 7, a name of null, "" or "7" is replaced by getNameFromValue(7), while
        // "versionCheck" would be kept as given.
        if( name == null || name.length() == 0 || String.valueOf(command.getCommand()).equals(name)) {
            this.name = WWWebServices.WebServiceRequests.getNameFromValue(command.getCommand());
        }
    }

    /**
     * Always ends in the finally block, including when a parameter cast or a service call throws.
     * In that case the handler is not messaged and setLastCommandCompleted is not called, but
     * taskComplete still runs.
     */
    @Override
    public void run() {
        try {
            // The priority is changed only when it differs from the pooled thread's current one;
            // the finally block puts it back to 5.
            final int curPriority = Thread.currentThread().getPriority();
            if (this.priority != curPriority) {
                Thread.currentThread().setPriority(this.priority);
            }
            Log.d("WebServiceRequest", this.name + " is running, priority=" + Thread.currentThread().getPriority());
            // haveNetwork starts true and is narrowed only when a web service exists. With no web
            // service the connectivity check is skipped, and the else branch below reports "no ws
            // setup" rather than a network failure.
            boolean haveWS = true;
            boolean haveNetwork = true;
            if (WWThreadPoolExecutor.getWS() == null) {
                Log.e("WebServiceRequest", "getWS returned null");
                haveWS = false;
            }
            if (haveWS) {
                // Uses &= on a value that is still true, so this simply takes the connectivity
                // result; the application instance serves as the Context.
                haveNetwork &= EnvUtil.hasConnectivity(WWApplication.getInstance());
            }
            if (haveWS && haveNetwork) {
                // getWS() is queried again here rather than reused from the earlier check. If it
                // returns null this time, the matching else branch records "web service null
                // failure".
                if (WWThreadPoolExecutor.getWS() != null) {
                    // Most branches follow one pattern: call the service with the command's params
                    // cast to that branch's entry type, and on a false return set error 1 and a
                    // single message. Codes with no case here (0, 2, 10, 36, 38 to 40, 55,
                    // negatives or anything above 61) reach the default branch.
                    switch (this.command.getCommand()) {
                        case 11: {
                            // Warms the image cache: only large article images that the image
                            // manager does not already hold are fetched. This branch never records
                            // an error, so it reports errorCode 0 whatever getBitmap does.
                            for (final WWArticle article : DataArticles.get()) {
                                if (!WWApplication.getImageManager().hasImage(article.getLargeImageUrl())) {
                                    WWApplication.getImageManager().getBitmap(article.getLargeImageUrl());
                                }
                            }
                            break;
                        }
                        case 5: {
                            // Calls the static WWWebServices downloader directly rather than
                            // through the getWS() instance, unlike the recipe and success-story
                            // feeds below.
                            if (!WWWebServices.DownloadRSSArticles()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "web server failed connection" });
                            }
                            break;
                        }
                        case 3: {
                            // The feed URL is built from the Host.AKA_RSS base and the recipes
                            // path, and a false return is the only failure signal.
                            if (!WWThreadPoolExecutor.getWS().DownloadRSSFeatureRecipes(Host.AKA_RSS.getUrl("/webservices/rssservice.asmx/recipes"))) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "web server failed connection" });
                                break;
                            }
                            break;
                        }
                        case 7: {
                            // The version check returns an int instead of a boolean. Any nonzero
                            // value is stored unchanged as the error code, so the handler can
                            // receive codes other than 1, with the text taken from
                            // WWWebServices.getVersionMessage().
                            final int retInt = WWThreadPoolExecutor.getWS().VersionCheckService();
                            if (retInt != 0) {
                                this.command.getResult().setError(retInt);
                                this.command.getResult().setResults(new String[] { WWWebServices.getVersionMessage() });
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (!WWThreadPoolExecutor.getWS().UserInfoService()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 6: {
                            // Unlike command 13, this download always runs and its URL carries an
                            // extra query parameter. It does not write the
                            // lastSuccessStoriesUpdate preference.
                            if (!WWThreadPoolExecutor.getWS().DownloadRSSSuccessStories(Host.AKA_RSS.getUrl("/webservices/rssservice.asmx/successstories?sc=707"))) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "web server failed connection" });
                                break;
                            }
                            break;
                        }
                        case 12: {
                            // Reads the stories from the application database, not from the
                            // network, and prefetches each story's "after" image that is not
                            // cached yet. Like command 11, it records no error.
                            final List<WWSuccessStory> storyList = WWSuccessStory.getSuccessStories(WWApplication.getDatabase());
                            for (final WWSuccessStory ws : storyList) {
                                if (!WWApplication.getImageManager().hasImage(ws.getImages().getAfterurl())) {
                                    WWApplication.getImageManager().getBitmap(ws.getImages().getAfterurl());
                                }
                            }
                            break;
                        }
                        // Codes 4 and 9 do no work, but they still pass the web service and
                        // connectivity checks above and are reported to the handler with the
                        // current error state.
                        case 4:
                        case 9: {
                            break;
                        }
                        case 13: {
                            // The second argument, DAY_IN_MILLIS, is 24 hours in milliseconds. A
                            // download runs only when that lookup returns null or force is set.
                            // Because of short-circuiting, a lookup that returns data without
                            // force records no error, and an error is recorded only when a
                            // download was tried and failed.
                            if ((WWWebServices.getXMLFromDatabase("SuccessStories", DateUtils.DAY_IN_MILLIS) == null || this.force) && !WWThreadPoolExecutor.getWS().DownloadRSSSuccessStories(Host.AKA_RSS.getUrl("/webservices/rssservice.asmx/successstories"))) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "web server failed connection" });
                            }
                            // The timestamp is written even when the download was skipped or
                            // failed, so it tracks when this command last ran. commit() writes
                            // synchronously, which is acceptable here because run() is already off
                            // the main thread.
                            final SharedPreferences prefs = WWApplication.getInstance().getSharedPreferences(WWApplication.getInstance().getPackageName() + ".preferences", Context.MODE_PRIVATE);
                            prefs.edit().putLong("lastSuccessStoriesUpdate", WWWebServices.getDateStamp()).commit();
                            break;
                        }
                        case 14: {
                            WWThreadPoolExecutor.getWS();
                            // Goes through a static WWWebServices method, so the getWS() call on
                            // the line above is not what performs this request. The params must be
                            // a DateEntry, or the cast throws ClassCastException out of run().
                            if (!WWWebServices.GetTrackerDay((DateEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 15: {
                            WWThreadPoolExecutor.getWS();
                            if (!WWWebServices.GetLightTrackerWeek((DateEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 16: {
                            if (!WWWebServices.loadFavorites()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // The login parameters come in as a LoginEntry. A false return sets
                            // the generic "failed" message, so the handler cannot tell which part
                            // of the login went wrong.
                            if (!WWThreadPoolExecutor.getWS().LoginService((LoginEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 17: {
                            if (!WWThreadPoolExecutor.getWS().RecentlyAddedItems((DateEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 18: {
                            WWThreadPoolExecutor.getWS();
                            // Command 18 combines 14 and 15: the week is fetched only if the day
                            // fetch succeeded, so at most one failure is recorded. The step that
                            // follows runs either way.
                            if (!WWWebServices.GetTrackerDay((DateEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                            }
                            else {
                                WWThreadPoolExecutor.getWS();
                                if (!WWWebServices.GetLightTrackerWeek((DateEntry)this.command.getParams())) {
                                    this.command.getResult().setError(1);
                                    this.command.getResult().setResults(new String[] { "failed" });
                                }
                            }
                            // Connectivity is checked again after the two fetches, and when
                            // present UnsyncedItemsService is started whether or not either fetch
                            // failed, so pending local items get a chance to sync.
                            if (EnvUtil.hasConnectivity(WWApplication.getInstance())) {
                                WWApplication.getInstance().startService(new Intent(WWApplication.getInstance(), UnsyncedItemsService.class));
                                break;
                            }
                            break;
                        }
                        case 19: {
                            if (!WWThreadPoolExecutor.getWS().SetTrackerFoodEntry((FoodItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 20: {
                            if (!WWThreadPoolExecutor.getWS().SetTrackerMealEntry((MealItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 21: {
                            if (!WWThreadPoolExecutor.getWS().SetTrackerRecipeEntry((ItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 22: {
                            if (!WWThreadPoolExecutor.getWS().SetTrackerActivityEntry((ActivityItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 23: {
                            // The nested WWWebServices entry types used in this and later branches
                            // are the only thing that differs between these cases. A params object
                            // of the wrong class makes the cast throw before any call is made.
                            if (!WWThreadPoolExecutor.getWS().SaveHealthyChecks((WWWebServices.HealthChecksEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 24: {
                            if (!WWThreadPoolExecutor.getWS().SaveMemberFood((MemberFoodItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 25: {
                            if (!WWThreadPoolExecutor.getWS().GetTrackerRecipeEntry((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 26: {
                            if (!WWThreadPoolExecutor.getWS().GetTrackerMealEntry((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 27: {
                            if (!WWThreadPoolExecutor.getWS().GetTrackerFoodEntry((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 28: {
                            // Another static call made without a preceding getWS(). On failure it
                            // sets error and message but has no break inside the if, and it falls
                            // to the same break either way.
                            if (!WWWebServices.GetWeightTrackerDisplayData((WWWebServices.RangeDateEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                            }
                            break;
                        }
                        case 29: {
                            if (!WWThreadPoolExecutor.getWS().GetWeightTrackerMilestones()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 30: {
                            if (!WWThreadPoolExecutor.getWS().SetFavoriteFood((FoodItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 31: {
                            if (!WWThreadPoolExecutor.getWS().SetFavoriteRecipe((ItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 32: {
                            if (!WWThreadPoolExecutor.getWS().SetFavoriteMeal((MealItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 33: {
                            if (!WWThreadPoolExecutor.getWS().SetWeightEntryData((WWWebServices.SetWeightEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 34: {
                            if (!WWThreadPoolExecutor.getWS().SetGoalWeightEntry((WWWebServices.SetWeightEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 35: {
                            if (!WWThreadPoolExecutor.getWS().GetPhotoGallery((WWWebServices.PhotoEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 37: {
                            if (!WWThreadPoolExecutor.getWS().GetUserProfile((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 41: {
                            if (!WWThreadPoolExecutor.getWS().PostWallThread((WWWebServices.WallThreadPost)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 42: {
                            if (!WWThreadPoolExecutor.getWS().GetFriendsProfile()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 43: {
                            if (!WWThreadPoolExecutor.getWS().GetHealthyChecks()) {
                                this.command.getResult().setError(1);
                                // The only branch in this group whose message names the operation,
                                // so errorMsg in the handler Bundle reads "get healthy checks
                                // failed" rather than "failed".
                                this.command.getResult().setResults(new String[] { "get healthy checks failed" });
                                break;
                            }
                            break;
                        }
                        case 44: {
                            if (!WWThreadPoolExecutor.getWS().SetFavoriteActivity((ActivityItemEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 45: {
                            if (!WWThreadPoolExecutor.getWS().GetTrackerActivityEntry((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 46: {
                            if (!WWThreadPoolExecutor.getWS().SubscribeNewsletter((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 47: {
                            if (!WWThreadPoolExecutor.getWS().GetImageUrls((WWWebServices.ImageRequestEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 48: {
                            if (!WWThreadPoolExecutor.getWS().UploadImageData((WWWebServices.ImageUpload)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 49: {
                            if (!WWThreadPoolExecutor.getWS().MeetingFinder((WWWebServices.MapEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 50: {
                            if (!WWThreadPoolExecutor.getWS().GetGeoCodeApi((WWWebServices.GeoCodeEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 51: {
                            if (!WWThreadPoolExecutor.getWS().SaveDeviceInfo()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 52: {
                            if (!WWThreadPoolExecutor.getWS().DeleteThreadPhoto((WWWebServices.ThreadPhotoEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 53: {
                            WWThreadPoolExecutor.getWS();
                            // GetCurrentWeights is static and takes no params, so this command
                            // ignores whatever getParams() holds.
                            if (!WWWebServices.GetCurrentWeights()) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 54: {
                            if (!WWThreadPoolExecutor.getWS().MemberFoods((GetFoodEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 56: {
                            if (!WWThreadPoolExecutor.getWS().SetLosingMaintenance((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 57: {
                            if (!WWThreadPoolExecutor.getWS().SetTrackingFilling((WWWebServices.IdEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 58: {
                            if (!WWThreadPoolExecutor.getWS().SetPointsAdjustment((WWWebServices.PointsEntry)this.command.getParams())) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed" });
                                break;
                            }
                            break;
                        }
                        case 59: {
                            // Users without a monthly pass skip the call entirely, and the command
                            // reports success with no data written.
                            if (WWApplication.getUserState().hasMonthlyPass()) {
                                try {
                                    // A null response is treated as "nothing to store" and is not
                                    // an error; only an IOException marks the command as failed.
                                    final MonthlyPassResponse mp_response = new MonthlyPassServiceCall(WWApplication.getInstance()).getDetails();
                                    if (mp_response != null) {
                                        // The response object is persisted under the key
                                        // "monthlyPass", where other code can read it back from
                                        // the database.
                                        WWWebServices.writeUserObjectToDatabase("monthlyPass", mp_response);
                                    }
                                }
                                catch (IOException e) {
                                    this.command.getResult().setError(1);
                                    // The message appends the exception's toString(), so the
                                    // handler's errorMsg carries the exception class and message
                                    // after "failed: ".
                                    this.command.getResult().setResults(new String[] { "failed: " + e });
                                }
                                break;
                            }
                            break;
                        }
                        case 60: {
                            try {
                                // Same pattern as command 59 without the user-state gate: a null
                                // userInfo leaves the member's CMX id untouched and records no
                                // error.
                                final CMXServiceCall.CMXUserInfo userInfo = new CMXServiceCall(WWApplication.getInstance()).getUserInfo();
                                if (userInfo != null) {
                                    WWApplication.getMemberUser().setCMXId(userInfo.getMemberId());
                                }
                            }
                            catch (IOException e2) {
                                this.command.getResult().setError(1);
                                this.command.getResult().setResults(new String[] { "failed: " + e2 });
                            }
                            break;
                        }
                        case 61: {
                            // Delegates entirely to the feature manager; no result is checked, so
                            // this command reports errorCode 0 unless updateConfiguration throws.
                            WWApplication.getFeatureManager().updateConfiguration();
                            break;
                        }
                        default: {
                            // Reaching here means the code passed both the web service and
                            // connectivity checks, so an unknown id is reported distinctly from
                            // network failures.
                            Log.d("WebServiceRequest", "Unknown request id=" + this.command.getCommand());
                            this.command.getResult().setError(1);
                            this.command.getResult().setResults(new String[] { "unknown web service request id=" + this.command.getCommand() });
                            break;
                        }
                    }
                }
                else {
                    this.command.getResult().setError(1);
                    this.command.getResult().setResults(new String[] { "web service null failure" });
                }
            }
            else {
                // Both "no ws" and "no network" outcomes use error 1 and differ only in the
                // message, chosen by whether haveWS was false.
                this.command.getResult().setError(1);
                if (!haveWS) {
                    this.command.getResult().setResults(new String[] { "no ws setup" });
                }
                else {
                    this.command.getResult().setResults(new String[] { "no network connectivity" });
                }
            }
            // A nonzero error code from any path, including a version-check code, is logged here
            // with the resolved request name.
            if (this.command.getResult().getError() != 0) {
                Log.e("WebServiceRequest", this.name + " failed");
            }
            // Called for every outcome that gets this far, before the handler is notified, so a
            // handler that reads the last completed command sees this seq already recorded.
            WWWebServices.setLastCommandCompleted(this.seq);
            // Commands without a handler are fire-and-forget; their result is still filled in on
            // the command object itself.
            if (this.command.getHandler() != null) {
                if (this.command.getResult().getError() != 0) {
                    Log.e("WebServiceRequest", "WS REQUEST FAILED: " + this.name);
                }
                // Message.obtain() takes a message from the platform's pool. It has no target set,
                // and sendMessage on the handler delivers it to that handler's thread.
                final Message message = Message.obtain();
                final Bundle bundle = new Bundle();
                // "instruction" holds the command code, while "command" holds the per-request
                // sequence id, so a receiver can match a reply to the exact request it queued.
                bundle.putInt("instruction", this.command.getCommand());
                bundle.putInt("command", this.seq);
                bundle.putInt("errorCode", this.command.getResult().getError());
                final String[] results = this.command.getResult().getResults();
                // Only the first result string is sent. When results is null or an empty array,
                // errorMsg is the empty string, which a receiver cannot tell apart from a success
                // with no message.
                bundle.putString("errorMsg", (results == null || results.length == 0) ? "" : results[0]);
                message.setData(bundle);
                this.command.getHandler().sendMessage(message);
            }
            Log.d("WebServiceRequest", this.name + " is done!");
        }
        finally {
            // Runs even if run() threw, so the executor always learns the task finished. It is
            // keyed by the command code, not the sequence id.
            WWThreadPoolExecutor.getInstance().taskComplete(this.command.getCommand());
            // 5 is Thread.NORM_PRIORITY, so the pooled thread goes back to normal priority
            // whatever this request raised or lowered it to.
            Thread.currentThread().setPriority(5);
        }
    }

    /**
     * Must be called before the request runs. Otherwise 0 is what run() records as last completed
     * and what it sends as "command".
     */
    public void setId(final int seq) {
        this.seq = seq;
    }

    /**
     * Returns the resolved name, which may be the registered name for the command code instead of
     * the string passed to the constructor.
     */
    public String getName() {
        return this.name;
    }

    public WWCommand getCommand() {
        return this.command;
    }

    /**
     * Accepts only 1, 5 and 10, which are Thread.MIN_PRIORITY, NORM_PRIORITY and MAX_PRIORITY. Any
     * other value, such as 3, is logged and ignored, and the previous priority is kept.
     */
    public void setPriority(final int priority) {
        switch (priority) {
            case 1: {
                this.priority = priority;
                break;
            }
            case 5: {
                this.priority = priority;
                break;
            }
            case 10: {
                this.priority = priority;
                break;
            }
            default: {
                Log.w("WebServiceRequest", "Ignoring invalid setPriority value " + priority);
                break;
            }
        }
    }
}
