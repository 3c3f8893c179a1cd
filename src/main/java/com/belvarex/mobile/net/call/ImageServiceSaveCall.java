/*
 * Talks to the image API host with a JSON content type and a FormAuth header built from the auth
 * cookie. saveImages posts uploaded image slots for a meal as a JSON array. getUrls fetches the
 * image list for a meal item. setMealImage takes a URL from the image manager's cache or fetches
 * it in a background task, then shows it through Universal Image Loader; it uses the view's tag so
 * that only the item still bound to the view is drawn.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dratanex.net.CoreServiceResponse;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.google.gson_mod.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.exception.PhotoNotSavedException;
import com.belvarex.mobile.model.ImageUploadUrls;
import com.belvarex.mobile.model.MealImageResponse;
import com.belvarex.mobile.net.WWWebServices;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ImageServiceSaveCall extends WWServiceCall {

    /**
     * Used by getUrls to map the JSON image list onto MealImageResponse.
     */
    protected final Gson gson = new Gson();

    /**
     * These ids are sent in the save body and in the lookup URL path; getUrl picks EXPRESS_MEAL or
     * REGULAR_MEAL from its isExpress flag.
     */
    public enum ContentType {
        REGULAR_MEAL(19),
        EXPRESS_MEAL(5050);

        private int contentTypeId;

        private ContentType(int contentTypeId){
            this.contentTypeId = contentTypeId;
        }

        public int getContentTypeId(){
            return contentTypeId;
        }
    }

    public ImageServiceSaveCall(Context context) {
        super(context);
    }

    /**
     * This method saves the uploaded images against the given meal
     *
     * @param imageUploadUrlAndIds
     * @param mealId
     * @param contentType
     * @return the service response
     * @throws java.io.IOException
     */
    public CoreServiceResponse saveImages(List<ImageUploadUrls> imageUploadUrlAndIds, long mealId, ContentType contentType) throws IOException {
        // Positions start at 1 and follow list order, e.g. three slots get 1, 2 and 3; an empty
        // list posts [].
        int i=1;
        StringBuilder postBody = new StringBuilder();
        postBody.append("[");
        List<String> uploadJsonObjs = new LinkedList<String>();
        for (ImageUploadUrls imageUploadUrlAndId : imageUploadUrlAndIds) {
            uploadJsonObjs.add(imageUploadUrlAndId.toJSON(mealId, i++, contentType.getContentTypeId()));
        }
        postBody.append(StringUtil.join(uploadJsonObjs, ","));
        postBody.append("]");
        // Only an HTTP status failure becomes PhotoNotSavedException; other IOExceptions reach the
        // caller unchanged.
        try {
            return callAndResponse("image/12/6/json/images", postBody.toString());
        } catch (HttpResponseException e){
            LogIt.e(ImageServiceSaveCall.class, e);
            throw new PhotoNotSavedException();
        }
    }

    @Override
    protected void addHeaders(HttpMessage message) {
        // The base headers are added first, so setHeader then replaces any Content-Type they set.
        super.addHeaders(message);
        message.setHeader("Content-Type", "application/json");
    }

    @Override
    protected Host getHost() {
        return Host.API_SVCS;
    }

    @Override
    protected void addAuthorizationHeader(HttpMessage message) {
        // Replaces the inherited authorization, without calling super, with a FormAuth header
        // built from the current auth cookie.
        message.addHeader("Authorization", "FormAuth " + WWWebServices.getAuthCookie());
    }

    public MealImageResponse getUrls(boolean isExpress, long itemId) throws IOException {
        // Sends no body; Gson parses the JSON text into a MealImageResponse.
        HttpResponse response = makeRequestWithResponse(getUrl(isExpress, itemId), null);
        String rawResponseContent = getResponseString(response);
        return gson.fromJson(rawResponseContent, MealImageResponse.class);
    }

    protected String getUrl(boolean isExpress, long itemId) {
        String contentTypeId = String.valueOf(isExpress ? ContentType.EXPRESS_MEAL.getContentTypeId() : ContentType.REGULAR_MEAL.getContentTypeId());
        // The ids are made into strings first because MessageFormat would format a number with
        // grouping, e.g. 12345 as 12,345; express item 42 gives image/12/6/json/images/5050/42.
        String url = MessageFormat.format("image/12/6/json/images/{0}/{1}", contentTypeId, String.valueOf(itemId));
        return getHost().getUrl(url);
    }

    public void setMealImage(final boolean isExpress, final long itemId, final int height, final int width, final ImageView imageView) {
        setMealImage(isExpress, itemId, height, width, imageView, null);
    }

    public void setMealImage(final boolean isExpress, final long itemId, final int height, final int width, final ImageView imageView, final Runnable onFinished) {

        if (imageView != null) {
            // The tag records which item the view is meant to show; both display paths check it
            // first, so a view reused for another item in the meantime is left alone.
            imageView.setTag(itemId);
            // A URL already cached for this item and size skips the network lookup.
            String imageUrl = WWApplication.getImageManager().getUrl(itemId, width, height);

            if (StringUtil.isEmpty(imageUrl)) {
                new BackgroundTask() {

                    private MealImageResponse mealImageResponse;
                    private MealImageResponse.MealImage mealImage = null;

                    public void work() {
                        try {
                            mealImageResponse = getUrls(isExpress, itemId);

                            // Every returned size is cached, not only the requested one, so later
                            // calls for other sizes find their URL in the cache.
                            for (MealImageResponse.MealImage image : mealImageResponse.getGetImagesResult()) {
                                if (!image.getImageUrlText().startsWith("http:") && !image.getImageUrlText().startsWith("https:")) {
                                    image.setImageUrlText("http:" + image.getImageUrlText());
                                }
                                WWApplication.getImageManager().putUrl(itemId, image.getPixelWide(), image.getPixelHeight(), image.getImageUrlText());
                                // The first image that matches both the requested height and width
                                // is kept; with no exact match the task fails and nothing is
                                // shown.
                                if (null == mealImage && image.getPixelHeight() == height && image.getPixelWide() == width) {
                                    mealImage = image;
                                }
                            }

                            if (null == mealImage) {
                                fail("could not find image for " + width + "x" + height);
                            }
                        } catch (IOException e) {
                            fail(e);
                        }
                    }

                    public void done() {
                        // failed() protects the read of mealImage, which is null on every failure
                        // path.
                        if (!failed() && imageView.getTag().equals(itemId)) {
                            String imageUrl = mealImage.getImageUrlText();
                            setImage(imageUrl, imageView, onFinished);
                        }
                    }
                };
            } else {
                if (imageView.getTag().equals(itemId)) {
                    setImage(imageUrl, imageView, onFinished);
                }
            }
        }
    }

    private void setImage(String imageUrl, final ImageView imageView, final Runnable onFinished) {
        ImageLoader imageLoader = WWApplication.getImageManager().getImageLoader();
        imageLoader.displayImage(imageUrl, imageView, WWApplication.getImageManager().getDisplayImageOptions(), new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {

            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a completed load makes the view visible and runs onFinished; a failed or
                // cancelled load leaves the view as it was.
                imageView.setVisibility(View.VISIBLE);
                if(onFinished != null){
                    onFinished.run();
                }
            }

            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

}
