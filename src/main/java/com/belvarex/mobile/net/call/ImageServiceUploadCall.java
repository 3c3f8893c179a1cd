/*
 * Uploads images to the community host in two steps. getUploadUrlAndIds posts the caption and
 * section and parses the reply into one ImageUploadUrls slot per thumbnail, each with its size and
 * its upload and download URLs. getUrlsAndUpload then scales the bitmap for each slot, sends it as
 * a multipart POST, and returns only the slots whose upload got a 2xx status.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.model.ImageUploadUrls;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides services that allow for the uploading of images to main server.
 */
public class ImageServiceUploadCall extends WWServiceCall {
    public static final String TAG = ImageServiceUploadCall.class.getCanonicalName();

    /**
     * toString returns the stored name, e.g. VISUAL_TRACKING gives VisualTracking; the enum itself
     * is put into the request parameters.
     */
    public enum UploadSection {PHOTO_ALBUMS("PhotoAlbums"), VISUAL_TRACKING("VisualTracking");

        private String section;

        private UploadSection(String section) {
            this.section = section;
        }

        @Override
        public String toString() {
            return section;
        }
    }

    public ImageServiceUploadCall(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belvarex.mobile.net.call.WWServiceCall#getHost()
     */
    @Override
    protected Host getHost() {
        // All requests from this class go to the community host, unlike ImageServiceSaveCall,
        // which uses the API host.
        return Host.COMMUNITY;
    }

    /**
     * Requests the upload and download URLs for each thumbnail size of an image.
     *
     * @param caption The image caption.
     * @param section The image upload section.
     * @throws java.io.IOException on communication issue.
     * @throws org.xml.sax.SAXException on XML parsing failure.
     */
    public List<ImageUploadUrls> getUploadUrlAndIds(String caption, UploadSection section) throws IOException, SAXException {
        // A null caption becomes an empty string; any other caption is URL-encoded by the
        // one-argument URLEncoder.encode, which uses the platform default charset.
        final Map<String, Object> params = new MapBuilder<String, Object>().put(new Object[][]{{"caption", caption == null ? "" : URLEncoder.encode(caption)}, {"section", section}})
                .toMap();
        String responseString = call("/Services/ContentServicePage.aspx",
                getRequestContent("templates/getImageUploadUrls.http", params));

        Document doc = XmlUtil.loadXMLFrom(responseString);

        // Each Thumbnail child of ThumbnailCollection becomes one slot, in document order; a
        // non-numeric Height or Width makes parseInt throw NumberFormatException.
        Element el = XmlUtil.getFirstChildElementByTag(doc.getDocumentElement(), "ThumbnailCollection");
        List<Element> thumbs = XmlUtil.getChildElementsByTag(el, "Thumbnail");


        List<ImageUploadUrls> imageUploadUrlAndIds = new LinkedList<ImageUploadUrls>();

        for (Element thumbXml : thumbs) {
            ImageUploadUrls imageUploadUrlAndId = new ImageUploadUrls();
            imageUploadUrlAndId.height = Integer.parseInt(XmlUtil.getElementText(thumbXml, "Height"));
            imageUploadUrlAndId.width = Integer.parseInt(XmlUtil.getElementText(thumbXml, "Width"));
            imageUploadUrlAndId.downloadUrl = XmlUtil.getElementText(thumbXml, "DownloadUrl");
            imageUploadUrlAndId.uploadUrl = XmlUtil.getElementText(thumbXml, "UploadUrl");
            imageUploadUrlAndIds.add(imageUploadUrlAndId);
        }
        return imageUploadUrlAndIds;
    }

    public Pair<HttpResponse, String> uploadImage(Bitmap bitmap, String uploadUrl) throws IOException {
        InputStream bitmapStream = IOUtil.bitmapToInputStream(bitmap);
        return uploadImage(bitmapStream, uploadUrl);
    }

    /* Helper to upload images. */
    public Pair<HttpResponse, String> uploadImage(InputStream inputStream, String uploadUrl) throws IOException {
        try {
            HttpPost postRequest = new HttpPost(uploadUrl);
            // The whole stream is read into memory and sent as a single JPEG part.
            ByteArrayBody bab = new ByteArrayBody(IOUtil.read(inputStream), "image/jpeg; charset=UTF-8", "untitled.jpg");
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "WWMobileFormBoundary", Charset.forName("UTF-8"));
            reqEntity.addPart("untitled.jpg", bab);
            postRequest.setEntity(reqEntity);
            configure(postRequest);
            // This header is set after configure and names the same boundary as the entity, so the
            // two boundary strings must be changed together.
            postRequest.setHeader("Content-Type", "multipart/form-data; boundary=WWMobileFormBoundary");

            HttpResponse response = execute(postRequest);
            String status = getResponseString(response);
            return new Pair<HttpResponse, String>(response, status);

        } catch (Exception exp) {
            // Any failure, not only an IOException, is logged and turned into a null result, so
            // callers must check for null.
            LogIt.e(this, exp);
        }

        return null;
    }


    public List<ImageUploadUrls> getUrlsAndUpload(Bitmap origBitmap, UploadSection section) throws IOException, SAXException {
        // Uses the default caption from the string resources.
        return getUrlsAndUpload(origBitmap, getContext().getString(R.string.default_image_caption), section);
    }

    public List<ImageUploadUrls> getUrlsAndUpload(Bitmap origBitmap, String caption, UploadSection section) throws IOException, SAXException {
        List<ImageUploadUrls> imageUploadUrlAndIds = getUploadUrlAndIds(caption, section);
        List<ImageUploadUrls> uploaded = new LinkedList<ImageUploadUrls>();
        for (ImageUploadUrls uploadUrlAndId : imageUploadUrlAndIds) {
            // thumbnails are scaled to 216x216 unless the slot is the 800 pixel one
            int width = 216;
            int height = 216;
            if (uploadUrlAndId.height == 800 || uploadUrlAndId.width == 800) {
                width = uploadUrlAndId.width;
                height = uploadUrlAndId.height;
            }
            Bitmap bitmap = UIUtil.scaleBitmap(origBitmap, width, height);
            // A failed slot is left out of the returned list, so it is not saved against the meal.
            Pair<HttpResponse, String> result = uploadImage(bitmap, uploadUrlAndId.uploadUrl);
            // A null result counts as code 0; only 2xx codes keep the slot, e.g. 201 is kept and
            // 304 is dropped.
            int code = result == null ? 0 : result.first.getStatusLine().getStatusCode();
            if (code >= 200 && code < 300) {
                uploaded.add(uploadUrlAndId);
            }
        }

        return uploaded;
    }

}
