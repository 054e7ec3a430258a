/*
 * Prepares a cover image and text for sharing an issue and hands them to the context as a
 * ShareListener. The constructor casts the context to ShareListener and creates a Glide request
 * manager for it. doInBackground loads the image from params[0], first through Glide and then
 * through a plain URL stream if Glide fails, and writes it as a JPEG under a hidden folder on
 * external storage. The share text joins params[1] and params[3] with a space, and params[2] is
 * parsed as an int for setShareBy.
 */
package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.evrorex.bibliotheca.models.IssueSharingProperty;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShareImageTask extends AsyncTask<String, Void, IssueSharingProperty> {

    public interface ShareListener{
        void onShareReady(IssueSharingProperty sharingProperty);
    }

    private ShareListener listener;
    private RequestManager requestManager;
    private Context context;

    public ShareImageTask(Context context){
        this.listener = (ShareListener) context;
        this.context = context;
        this.requestManager = Glide.with(context);
    }

    @Override
    protected IssueSharingProperty doInBackground(String... params) {
        Bitmap bitmap = null;
        try{
            // submit().get() blocks until Glide has the bitmap, which works only because this runs
            // on the worker thread.
            RequestBuilder<Bitmap> request = requestManager.asBitmap();
            request.load(params[0]);
            FutureTarget<Bitmap> target = request.submit();
            bitmap = target.get();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(bitmap ==null){
            try {
                URL url = new URL(params[0]);
                InputStream in = (InputStream) url.getContent();
                // decodeStream returns null for data it cannot decode, so bitmap can still be null
                // after this step.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.Evrorex/.EvrorexShare");
        myDir.mkdirs();

        // The file name is the current time in milliseconds; an existing file with the same name
        // is deleted first.
        String name = String.valueOf(System.currentTimeMillis());
        name+=".jpg";
        File file = new File (myDir, name);
        if (file.exists()) {
            file.delete ();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80. A null bitmap throws here and is caught, and the share data
            // then has no image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        IssueSharingProperty issueSharingProperty = new IssueSharingProperty();
            if (bitmap != null) {
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared by the app, or getUriForFile throws.
                issueSharingProperty.setScreenShotUri(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));
            }
            issueSharingProperty.setShareUrl(params[1] + ' ' + params[3]);
                // parseInt is outside any try, so a non-numeric params[2] throws out of
                // doInBackground.
                issueSharingProperty.setShareBy(Integer.parseInt(params[2]));

        return issueSharingProperty;
    }

    @Override
    protected void onPostExecute(IssueSharingProperty data) {
        super.onPostExecute(data);
        if(listener!=null){
            listener.onShareReady(data);
        }
    }
}
