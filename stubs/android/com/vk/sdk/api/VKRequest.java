// Stand-in for the VK Android SDK, written for this project: sends an API call to the project's
// stand-in server (setting vkgames.vk.api) on a background thread and answers on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class VKRequest {
    private final String mMethod;
    private final VKParameters mParameters;
    /** Set by VKApi.uploadWallPhotoRequest: the request is then a multipart POST. */
    File mPhoto;

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
        mParameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                final Object result = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof VKResponse)
                            listener.onComplete((VKResponse) result);
                        else
                            listener.onError((VKError) result);
                    }
                });
            }
        }.start();
    }

    /** A VKResponse, or a VKError for an `error` answer or a failed request. */
    private Object execute() {
        try {
            VKParameters parameters = new VKParameters();
            parameters.putAll(mParameters);
            VKAccessToken token = VKSdk.getAccessToken();
            if (token != null)
                parameters.put("access_token", token.accessToken);
            parameters.put("v", "5.21");
            // The VK SDK sends its calls to VK's own API host. Here the base address can be
            // swapped through the system property vkgames.vk.api, with the VK address only as the
            // fallback.
            String url = System.getProperty("vkgames.vk.api", "https://api.vk.com/method") + "/" + mMethod;
            HttpURLConnection connection;
            if (mPhoto == null) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, Object> entry : parameters.entrySet())
                    query.append(query.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            } else {
                connection = upload(url, parameters);
            }
            InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(new String(readAll(input), "UTF-8"));
            connection.disconnect();
            // An error answer goes straight back as a VKError; the VK SDK's captcha and
            // repeat-attempt handling does not run here.
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                return new VKError(error.optInt("error_code"), error.optString("error_msg"));
            }
            return new VKResponse(json);
        } catch (Exception e) {
            return new VKError(-1, String.valueOf(e));
        }
    }

    private HttpURLConnection upload(String url, VKParameters parameters) throws IOException {
        String boundary = "vksdk" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream output = connection.getOutputStream();
        for (Map.Entry<String, Object> entry : parameters.entrySet())
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                + mPhoto.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        FileInputStream file = new FileInputStream(mPhoto);
        output.write(readAll(file));
        file.close();
        output.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        output.close();
        return connection;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        input.close();
        return bytes.toByteArray();
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
