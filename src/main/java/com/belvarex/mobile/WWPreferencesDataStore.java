/*
 * Builds the Gson instance that the preferences store uses to write objects as JSON and read them
 * back. createGson starts from a builder that skips static, transient and volatile fields. It then
 * registers custom handling for the stored types that need it: bitmaps travel as Base64 text, meal
 * photo queues are rebuilt from a JSON array by a local deserializer, and articles, reminder sets
 * and reminders use adapters supplied by their own model classes. The nested classes hold no
 * state, and Gson calls them whenever it meets their types.
 */
package com.belvarex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dratanex.data.PreferencesDataStore;
import com.google.gson_mod.Gson;
import com.google.gson_mod.GsonBuilder;
import com.google.gson_mod.JsonArray;
import com.google.gson_mod.JsonDeserializationContext;
import com.google.gson_mod.JsonDeserializer;
import com.google.gson_mod.JsonElement;
import com.google.gson_mod.JsonObject;
import com.google.gson_mod.JsonParseException;
import com.google.gson_mod.JsonPrimitive;
import com.google.gson_mod.JsonSerializationContext;
import com.google.gson_mod.JsonSerializer;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.MealPhotoQueue;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.ReminderSet;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * App specific implementation of the PreferencesDataStore.
 */
public class WWPreferencesDataStore extends PreferencesDataStore {
    public static final String TAG = WWPreferencesDataStore.class.getCanonicalName();

    /**
     * Create a new WWPreferencesDataStore.
     *
     * @param context needed to initialize shared preferences.
     */
    public WWPreferencesDataStore(Context context) {
        super(context);
    }

    /**
     * Creates and initializes the gson builder for JSON serialization from the
     * shared prefs.
     */
    @Override
    protected Gson createGson() {
        // Gson's default skips only static and transient fields, so adding VOLATILE also keeps
        // volatile fields out of the stored JSON.
        GsonBuilder builder = new GsonBuilder().excludeFieldsWithModifiers(
                Modifier.STATIC,
                Modifier.TRANSIENT,
                Modifier.VOLATILE);

        //Bitmaps need to be converted to base64
        builder.registerTypeAdapter(Bitmap.class, new BitmapSerializer());

        builder.registerTypeAdapter(DataArticles.class, DataArticles.getDeserializer());
        builder.registerTypeAdapter(MealPhotoQueue.class, new MealPhotoQueueDeserializer());
        builder.registerTypeAdapter(ReminderSet.class, ReminderSet.getDeserializer());
        // Reminder is registered through a factory rather than one adapter, so the factory decides
        // which types it handles.
        builder.registerTypeAdapterFactory(Reminder.getReminderAdapterFactory());
        return builder.create();
    }

    private static class BitmapSerializer implements JsonDeserializer<Bitmap>, JsonSerializer<Bitmap> {
        @Override
        public Bitmap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reverses serialize by decoding the Base64 text to compressed image bytes.
            // BitmapFactory returns null if those bytes are not a decodable image.
            byte[] bitmapBytes = Base64.decode(json.getAsString(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        }

        @Override
        public JsonElement serialize(Bitmap bitmap, Type type, JsonSerializationContext context) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, and the compressed bytes become Base64 text
            // so the image fits in a JSON string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return new JsonPrimitive(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        }
    }


    /**
     * Entries stored without an id get one parsed from their file name: the part
     * before the first '.' is read as a long.
     */
    private static class MealPhotoQueueDeserializer implements JsonDeserializer<MealPhotoQueue> {
        @Override
        public MealPhotoQueue deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            MealPhotoQueue gmpq = new MealPhotoQueue();
            // The stored form must be a JSON array of objects, and any other shape fails these
            // casts with a ClassCastException.
            JsonArray array = (JsonArray) json;
            for (int i = 0; i < array.size(); i++) {
                JsonElement element = array.get(i);
                JsonObject json1 = (JsonObject) element;
                long id;
                JsonElement idElem = json1.get("id");
                if (idElem != null) {
                    id = idElem.getAsLong();
                } else {
                    // A name like 12345.jpg yields the id 12345. A name with no '.' makes indexOf
                    // return -1, so substring throws.
                    String fileName = json1.get("fileName").getAsString();
                    //we want just the numeric value before the first '.'
                    id = Long.parseLong(fileName.substring(0, fileName.indexOf('.')));
                }
                MealPhoto clientMealPhoto = new MealPhoto(
                        MealPhoto.MealPhotoType.valueOf(json1.get("type").getAsString()), id);
                clientMealPhoto.setMealName(json1.get("mealName").getAsString());
                gmpq.add(clientMealPhoto);
            }
            return gmpq;
        }
    }
}
