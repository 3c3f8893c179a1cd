/*
 * Uploads a shared image to the photo albums section. It loads the bitmap named by the intent's
 * stream URI, takes the shared text as the comment, and passes both to the image upload call.
 */
package com.belvarex.mobile.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.net.call.ImageServiceUploadCall;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ShareService extends WWIntentService {

  private static final String TAG = ShareService.class.getSimpleName();

  public ShareService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    try {
      Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
        (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
      String comment = intent.getStringExtra(Intent.EXTRA_TEXT);

      new ImageServiceUploadCall(this).getUrlsAndUpload(
        image,
        comment,
        ImageServiceUploadCall.UploadSection.PHOTO_ALBUMS);

    } catch (IOException e) {
      LogIt.e(this, e);
    } catch (SAXException e) {
      LogIt.e(this, e);
    }
  }
}
