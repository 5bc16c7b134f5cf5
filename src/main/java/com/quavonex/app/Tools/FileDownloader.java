package com.quavonex.app.Tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.quavonex.app.Engine.WebEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileDownloader {

    private static final String TAG = "FileDownloader";


    public void downloadAndUploadFile(Activity context, String fileUrl,
                                      String uploadUrl, String token, String id) {
        // AsyncTask.execute must be called from the main thread.
        new DownloadAndUploadTask(context, fileUrl, uploadUrl, token, id).execute();
    }

    /**
     * Downloads fileUrl fully into memory off the UI thread, then hands the bytes to UploadTask.
     */
    private class DownloadAndUploadTask extends AsyncTask<Void, Void, byte[]> {
        private Activity context;
        private String fileUrl;
        private String uploadUrl;
        private String token;
        private String id;


        public DownloadAndUploadTask(Activity context, String fileUrl, String uploadUrl, String token, String id) {
            this.context = context;
            this.fileUrl = fileUrl;
            this.uploadUrl = uploadUrl;
            this.token = token;
            this.id = id;

            Log.d(TAG, "DownloadAndUploadTask: init");
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            try {
                Log.d(TAG, "doInBackground: started");

                Log.d(TAG, "doInBackground: " + fileUrl);
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // Only a 200 status counts as a download; any other code, including redirects left
                // unfollowed, falls through to return null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int count;
                    long total = 0;
                    // available() only reports bytes readable without blocking, not the full body
                    // length, so the logged total can exceed this value or it can be 0.
                    long fileLength = inputStream.available();
                    while ((count = inputStream.read(data)) != -1) {
                        buffer.write(data, 0, count);
                        total += count;
                        Log.d(TAG, "doInBackground: "+total+" from "+fileLength);
                    }

                    Log.d(TAG, "doInBackground: finished"+buffer.size());
                    return buffer.toByteArray(); // Return file data
                } else {
                    Log.e(TAG, "Error response code: " + connection.getResponseCode());
                }
            } catch (IOException e) {
                Log.e(TAG, "Error downloading file: " + e.getMessage());
            }
            // null tells onPostExecute to skip the upload.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] fileData) {
            if (fileData != null) {
                Map<String, String> formData = new HashMap<>();
                formData.put("token", token);
                formData.put("id", id);
                new UploadTask(uploadUrl, fileData, formData, context).execute();
            } else {
                Log.e(TAG, "File data is null, unable to upload.");
            }
        }
    }

    /**
     * execute() writes the temp file on the calling thread, which is the UI thread when started
     * from onPostExecute; only the HTTP call runs asynchronously.
     */
    public class UploadTask {

        private static final String TAG = "UploadTask";
        private final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");

        File tempFile = null;

        private String uploadUrl;
        private byte[] fileData;
        private Map<String, String> formData;
        private Activity context;


        public UploadTask(String uploadUrl, byte[] fileData, Map<String, String> formData, Activity context) {
            this.uploadUrl = uploadUrl;
            this.fileData = fileData;
            this.formData = formData;
            this.context = context;
        }


        public void execute() {
            try {


                // The prefix is id plus ".m3u", at least four characters, which satisfies
                // createTempFile's three-character minimum even for an empty id. The null suffix
                // adds ".tmp", so id "42" gives a name like "42.m3u" + random digits + ".tmp",
                // which is also sent as the file name of the "data" part.
                tempFile  = File.createTempFile(formData.get("id")+".m3u", null);
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(fileData);
                fos.close();
                // Create OkHttpClient
                OkHttpClient client = new OkHttpClient();

                // Create MultipartBody
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                // Add form data fields
                for (Map.Entry<String, String> entry : formData.entrySet()) {
                    // token and id each go in as a form field; token is also the Authorization
                    // header, where requireNonNull throws NullPointerException if it is null.
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }

                // Add file data
                builder.addFormDataPart("data", tempFile.getName(), RequestBody.create(MEDIA_TYPE, tempFile));

                // Build MultipartBody
                RequestBody requestBody = builder.build();

                // Create Request
                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .addHeader("Authorization", Objects.requireNonNull(formData.get("token")))
                        .post(requestBody)
                        .build();

                // Execute Request
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp runs callbacks on its own background threads, so WebEngine is
                        // only touched via runOnUiThread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new WebEngine(context).sendCallback( false);
                            }
                        });

                        // The temp file backs the request body, so it is deleted only once the
                        // call has ended: here, in onResponse, or in the synchronous IOException
                        // handler.
                        try {
                            if (tempFile != null && tempFile.exists()) {
                                tempFile.delete(); // Delete the temporary file
                            }
                        } catch (Exception e1) {
                            // Log any exception while deleting the file
                            Log.d(TAG, "run: Cannot delete");
                        }

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i(TAG, "Upload successful");
                        // onResponse fires for any completed exchange, whatever its status code;
                        // string() reads the whole body and closes it.
                        Log.d(TAG, "execute: "+response.body().string());

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new WebEngine(context).sendCallback( true);
                            }
                        });

                        try {
                            if (tempFile != null && tempFile.exists()) {
                                tempFile.delete(); // Delete the temporary file
                            }
                        } catch (Exception e) {
                            // Log any exception while deleting the file
                            Log.d(TAG, "run: Cannot delete");
                        }
                    }
                });

            } catch (IOException e) {
                Log.e(TAG, "Error uploading file: " + e.getMessage());
                try {
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete(); // Delete the temporary file
                    }
                } catch (Exception e1) {
                    // Log any exception while deleting the file
                    Log.d(TAG, "run: Cannot delete");
                }
            }
        }
    }
}
