/*
 * Holds a response that lists meal images. The field names keep the response's capitalized form,
 * and the list starts as an empty LinkedList, so the getter returns an empty list rather than null
 * when nothing is filled in.
 */
package com.belvarex.mobile.model;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class MealImageResponse {

    public static final String TAG = MealImageResponse.class.getCanonicalName();

    List<MealImage> GetImagesResult = new LinkedList<MealImage>();

    public List<MealImage> getGetImagesResult() {
        return GetImagesResult;
    }

    // One image entry. Only the URL, height and width have accessors, and the URL alone can be
    // set; the other fields appear only in toString.
    public static class MealImage {
        private long ContentId;
        private int ContentTypeId;
        private String ImageAltName;
        private String ImageName;
        private long ImageSeqId;
        private String ImageUrlText;
        private String IsObsolete;
        private int PixelHeight;
        private int PixelWide;

        public String getImageUrlText() {
            return ImageUrlText;
        }

        public void setImageUrlText(String imageUrlText) {
            ImageUrlText = imageUrlText;
        }

        public int getPixelHeight() {
            return PixelHeight;
        }

        public int getPixelWide() {
            return PixelWide;
        }

        @Override
        public String toString() {
            return "MealImage{" +
                    "ContentId=" + ContentId +
                    ", ContentTypeId=" + ContentTypeId +
                    ", ImageAltName='" + ImageAltName + '\'' +
                    ", ImageName='" + ImageName + '\'' +
                    ", ImageSeqId=" + ImageSeqId +
                    ", ImageUrlText='" + ImageUrlText + '\'' +
                    ", IsObsolete='" + IsObsolete + '\'' +
                    ", PixelHeight=" + PixelHeight +
                    ", PixelWide=" + PixelWide +
                    '}';
        }
    }
}
