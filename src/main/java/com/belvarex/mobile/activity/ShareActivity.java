package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.ShareService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Forwards its launch intent, with all its extras, to ShareService and closes at once, so this
 * activity never shows any UI.
 */
public class ShareActivity extends Activity
{
    // Packages of Twitter apps, which get their own share text
    private static final String[] TWITTER_PACKAGES = {
        "com.twitter.android",
        "com.twidroid",
        "com.handmark.tweetcaster",
        "com.thedeck.android"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Retargets the same intent instead of building a new one, so every extra reaches the
        // service.
        intent.setClass(this, ShareService.class);
        startService(intent);
        finish();
    }
    
    
    /**
     * Display the system share dialog.  We will create a chooser dialog that has
     * multiple activities that can handle the Share Intent, leaving out the
     * Facebook app option.
     *
     * @param context   Activity context in which we will display the dialog.
     * @param photoId   The photo's ID.
     * @param photo     The content of the photo so it can be stored for sharing.
     */
    public static void shareImage(Context context, long photoId, Bitmap photo)
    {
        String shareSubject = context.getString(R.string.photo_meal_share_subject);
        String shareText = context.getString(R.string.photo_meal_share_text);
        String shareTextTwitter = context.getString(R.string.photo_meal_share_text_twitter);
        
        // Get the content image data so others can load the image
        String imageUrl = WWApplication.getImageManager().getUrl(photoId, 800, 800);
        
        // Add the image to the Gallery
        Uri imageUri = Uri.EMPTY;
        // With no bitmap, EXTRA_STREAM carries Uri.EMPTY.
        if (photo != null)
        {
            // insertImage saves the bitmap in the device media store and returns its content URI
            // as a string. Targets read the image through that URI.
            String bitmapPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), photo, shareSubject, "");
            if (bitmapPath != null)
            {
                imageUri = Uri.parse(bitmapPath);
            }
        }
        
        // Create the Share Intent for images
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        
        // We will manually build the list dialog with Intents
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        List<Intent> targetedShareIntents = new ArrayList<Intent>(resInfo.size());
        for (ResolveInfo resolveInfo : resInfo)
        {
            String packageName = resolveInfo.activityInfo.packageName;
            boolean enabled = true;
            
            // Filter out the Facebook app
            if (packageName.startsWith("com.facebook.katana"))
            {
                enabled = false;
            }
            
            // Add to the intent list if it wasn't filtered
            if (enabled)
            {
                Intent targetedShareIntent = new Intent(sendIntent);
                targetedShareIntent.setPackage(packageName);
                // Pins the exact activity, so a package with several share activities gets one
                // intent for each.
                targetedShareIntent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                targetedShareIntent.putExtra("extra_url", imageUrl);
                
                // Twitter apps get their own share text
                for (String element : TWITTER_PACKAGES)
                {
                    // This is a prefix match, so packages whose names start with a listed one also
                    // get the short text.
                    if (packageName.startsWith(element))
                    {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareTextTwitter);
                        break;
                    }
                }
                targetedShareIntents.add(targetedShareIntent);
            }
        }
        
        if (targetedShareIntents.isEmpty())
        {
            return;
        }

        // Take the last intent out of the list, it is set as the chooser's main intent
        Intent last = targetedShareIntents.remove(targetedShareIntents.size() - 1);

        // Remove the other intents of the same package as the last one
        Iterator<Intent> iterator = targetedShareIntents.iterator();
        // The chooser already lists the base intent's package, so earlier intents for that same
        // package would appear twice.
        while (iterator.hasNext())
        {
            Intent intent = iterator.next();
            if (intent.getPackage().equals(last.getPackage()))
            {
                iterator.remove();
            }
        }
        
        // Place the last item on the chooser, and the rest as options that we created
        Intent chooserIntent = Intent.createChooser(last, context.getString(R.string.photo_meal_share_meal));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        
        context.startActivity(chooserIntent);
    }
}
