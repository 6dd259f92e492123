/*
 * The constructor fixes the type, path and field values; doInBackground ignores its execute
 * arguments and builds the request from those fields. The type string picks the field names and
 * the address, and any type other than the profile or video one gets the public-photo names and
 * address. The body is business_id, then each name paired with the value at the same position,
 * then the file part, then the closing boundary. The HTTP status becomes the Boolean that
 * onPostExecute turns into one callback.
 */
package com.dorvidex.library;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvidex.customclass.DatabaseConnector;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Posts an image file with its fields as multipart/form-data to the upload address in
 * DatabaseConnector that fits its type, then calls back uploadSuccess or uploadFail on the UI thread.
 * Callers pass the file path first, then the fields named for the type below.
 */
public class ImageUploader extends AsyncTask<String, Void, Boolean> {

    /**
     * onPostExecute calls exactly one of these, or neither when the callback is null.
     */
    public interface ImageUpload {
        void uploadSuccess();
        void uploadFail();
    }

    /**
     * These are compared with equals in fieldNames and uploadURL; any other string acts as
     * uploadPublicPhoto.
     */
    public static final String uploadPublicPhoto = "uploadPublicPhoto";
    public static final String uploadProfilePhoto = "uploadProfilePhoto";
    public static final String uploadVideoPhoto = "uploadVideoPhoto";

    /**
     * This must match the boundary in the Content-Type header: each part opens with "--" plus it,
     * and the end adds a trailing "--".
     */
    private static final String BOUNDARY = "----ImageUploaderBoundary";

    Activity activity;
    ImageUpload callBackClass;
    String type, filePath;
    /**
     * Matched by position to fieldNames(); values past the name count are dropped, and names past
     * the value count are not sent.
     */
    String[] fields;

    public ImageUploader(Activity currentActivity, ImageUpload passedCallback, String uploadType, String passedFilePath, String... passedFields) {
        activity = currentActivity;
        callBackClass = passedCallback;
        type = uploadType;
        filePath = passedFilePath;
        fields = passedFields;
    }

    private String[] fieldNames() {
        if (type.equals(uploadProfilePhoto)) {
            return new String[]{"people_id"};
        }
        else if (type.equals(uploadVideoPhoto)) {
            // With six names, a video upload needs six values in this order; for example, passing
            // only four sends ownerId through data_size.
            return new String[]{"ownerId", "venueName", "data_size", "height", "width", "peopleId"};
        }
        return new String[]{"title", "description"};
    }

    private String uploadURL() {
        if (type.equals(uploadProfilePhoto)) {
            return DatabaseConnector.UNCIMAGE_URL;
        }
        else if (type.equals(uploadVideoPhoto)) {
            return DatabaseConnector.UNCIMAGEVIDEO_URL;
        }
        return DatabaseConnector.PUBLICIMAGEUPLOAD_URL;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uploadURL()).openConnection();
            // Both timeouts are 150000 ms, that is 150 seconds.
            conn.setReadTimeout(150000);
            conn.setConnectTimeout(150000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // business_id always goes first, read from the static DatabaseConnector.BusinessId at
            // send time.
            writeField(out, "business_id", DatabaseConnector.BusinessId);
            String[] names = fieldNames();
            // For a profile upload given two values, only people_id is sent, with fields[0].
            for (int i = 0; i < names.length && i < fields.length; i++) {
                writeField(out, names[i], fields[i]);
            }
            File file = new File(filePath);
            // The filename is File.getName(), the last path segment, not the full path.
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            try (InputStream in = new FileInputStream(file)) {
                // The try-with-resources closes the file stream even when the copy throws.
                IOUtils.copy(in, out);
            }
            // The leading CRLF ends the file bytes before the closing delimiter.
            out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            out.flush();
            // The body is complete and closed before getResponseCode reads the reply.
            out.close();

            int status = conn.getResponseCode();
            Timber.d("Upload %s answered %d", type, status);
            // Any 2xx counts as success; for example, 201 gives true and 404 gives false.
            return status >= 200 && status < 300;
        }
        catch (IOException e) {
            // A failed connection, write or read ends in uploadFail through the false result.
            Timber.e(e, "Upload failed");
            return false;
        }
        finally {
            // conn stays null when building the URL or opening the connection threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void writeField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // A null value is sent as an empty field. Values go out as UTF-8 bytes, while writeBytes
        // emits one byte per char.
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no callback, the result is dropped.
        if (callBackClass == null) {
            return;
        }
        // Unboxing is sound here because doInBackground returns only true or false.
        if (success) {
            callBackClass.uploadSuccess();
        }
        else {
            callBackClass.uploadFail();
        }
    }
}
