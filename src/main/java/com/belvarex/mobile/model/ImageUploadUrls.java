/*
 * Holds the download and upload URLs and the pixel size of an image. toJSON builds a JSON object
 * by string concatenation: the ids are passed in, the name fields are fixed to "Untitled",
 * IsObsolete is "N", and the width goes out under the key PixelWide.
 */
package com.belvarex.mobile.model;

public class ImageUploadUrls {
    public String downloadUrl;
    public int height;
    public int width;
    public String uploadUrl;

    @Override
    public String toString() {
        return "ImageUploadUrls{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", uploadUrl='" + uploadUrl + '\'' +
                '}';
    }

    /**
     * For example, contentId 5, sequenceId 1 and contentTypeId 2 give
     * {"ContentId":5,"ContentTypeId":2,...,"ImageSeqId":1,...}; the download URL is placed inside
     * quotes as given.
     */
    public String toJSON(long contentId, int sequenceId, int contentTypeId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        buffer.append("\"ContentId\":").append(contentId).append(",");
        buffer.append("\"ContentTypeId\":").append(contentTypeId).append(",");
        buffer.append("\"ImageAltName\":\"Untitled\",").append("\"ImageName\":\"Untitled\",");
        buffer.append("\"IsObsolete\":\"N\",");
        buffer.append("\"ImageSeqId\":").append(sequenceId).append(",");
        buffer.append("\"ImageUrlText\":\"").append(downloadUrl).append("\",");
        buffer.append("\"PixelHeight\":").append(height).append(",");
        buffer.append("\"PixelWide\":").append(width);
        buffer.append("}");
        return buffer.toString();
    }
}
