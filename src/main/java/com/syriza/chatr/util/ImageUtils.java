package com.syriza.chatr.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.helper.Message;
import com.syriza.chatr.helper.MessageAdapter;
import com.syriza.chatr.listener.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ImageUtils {

    private static ImageUtils instance;

    public static synchronized ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    public void deleteFilesAsync(final String dirPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = new File(dirPath).listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * False once today's gallery sends reached the configured daily limit. When allowed and count
     * is true, one more send is counted.
     */
    public boolean checkGalleryShareLimit(Context context, boolean count) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int shared = today.equals(AppUtils.getPref(context, "gallery_share_date", ""))
                ? Integer.parseInt(AppUtils.getPref(context, "gallery_share_count", "0")) : 0;
        if (shared >= Integer.parseInt(AppUtils.getConfigValue(context, "gallery_daily_limit", "5"))) {
            return false;
        }
        if (count) {
            AppUtils.setPref(context, "gallery_share_date", today);
            AppUtils.setPref(context, "gallery_share_count", "" + (shared + 1));
        }
        return true;
    }

    /**
     * Shows the picture at once as an own row keyed by its time, then uploads it.
     */
    public void sendImage(final Activity activity, final File file, boolean fromCamera, final MessageAdapter adapter, final String chatId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Message message = adapter.addOrUpdateMessage(-1, null, "" + time, "**FILE_PATH**" + file.getPath(), time, 3);
                upload(message, file, activity, adapter, chatId);
            }
        });
    }

    /** The retry of a failed or cancelled upload. */
    public void resendFileMessage(Message message, Activity activity, MessageAdapter adapter, String chatId) {
        upload(message, new File(message.getText().replace("**FILE_PATH**", "")), activity, adapter, chatId);
    }

    /**
     * Uploads the picture (tagged with the message time, which the row's cancel uses) and sends
     * its URL, thumbnail and size. The row stays at status -1 until "Csent" marks it.
     */
    private void upload(final Message message, final File file, final Activity activity, final MessageAdapter adapter, final String chatId) {
        final long time = message.getTime();
        message.setStatus(-1);
        message.setUploadState(1);
        ChatApi.uploadFile(activity, file, Long.valueOf(time), new RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    message.setUploadState(2);
                    JSONObject body = new JSONObject();
                    body.put("url", response.getString("url"));
                    body.put("thumbnail", compressDrawable(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(file.getPath()))));
                    body.put("size", file.length());
                    JSONObject data = new JSONObject();
                    data.put("chatId", chatId);
                    data.put("messageId", "" + time);
                    data.put("body", body.toString());
                    data.put("type", 3);
                    ChatrApplication.getInstance().getSocket(activity).emit("send", data);
                } catch (Exception e) {
                    onError(new VolleyError(e), e);
                }
            }

            /** Runs on the main thread (Volley delivery, or the cancel click). */
            @Override
            public void onError(VolleyError error, Exception ex) {
                // Status 0 ends the progress; upload state 3 makes the row offer retry.
                message.setUploadState(3);
                message.setStatus(0);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The drawable drawn small (longest side at most 32 px) as a Base64 JPEG; null for no
     * drawable.
     */
    public String compressDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        float scale = Math.min(1f, 32f / Math.max(width, height));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        // The drawable may be on screen, so its bounds are put back afterwards.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public void setCompressedImage(ImageView view, String text) {
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
