/*
 * Shows one ad inside a layout view, taken from a cached JSON reply under ten minutes old or
 * fetched fresh from a server whose base URL comes from shared preferences. initialize inflates
 * the layout, reads the stored id and server, then passes JSON text to loadAd, either directly
 * from the cache file or later through AsyncTaskAd's onPostExecute. loadAd uses the numeric type
 * to choose a card, shows a cached image or starts AsyncTaskImage, attaches one click listener to
 * both buttons, and saves replies that came from the network. The background tasks read and write
 * this view's fields, so loadAd must set mImageFilePath before it starts the image download.
 */
package com.quavatec.philosopher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends LinearLayout {
    TextView txtTitle, txtAppTitle, txtAppDetails;
    Button btnAction, btnAppAction;
    ImageView imageView;
    CardView basic_layout, app_layout;
    /**
     * Working state for AsyncTaskImage, kept in fields so its catch block can close whichever
     * stream was opened before the failure.
     */
    URL ImageUrl = null;
    InputStream imgis = null;
    InputStream is = null;
    FileOutputStream mFileOutputStream = null;
    Bitmap bmImg = null;
    /**
     * Selects the card: 1 shows the basic card and opens mUrl, 2 shows the app card and opens the
     * store page, 3 shows the app card and opens mUrl; any other value leaves both cards and the
     * listeners untouched.
     */
    int mType = 0;
    /**
     * Filled by loadAd; the click listener reads them when tapped, so it uses the latest loaded
     * ad.
     */
    String mName = "", mSummary = "", mImage = "", mUrl = "", mActionName = "", mActionPackageName = "";
    Context context;
    /**
     * The id starts from preferences, is replaced by the reply's "uid" and stored back, so every
     * later request sends it.
     */
    String mPackageName, mUniqueID="";
    SharedPreferences sharedpreferences;
    String mImageFilePath, mDataFilePath;
    /**
     * Endpoint names such as "getad.php" are appended directly, so this base is expected to end
     * with a slash.
     */
    String mServer;
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Runs from both constructors, so the ad request starts as soon as the view is created.
     */
    private void initialize(Context context) {
        inflate(context, R.layout.adview_layout, this);
        this.context = context;
        mPackageName = context.getPackageName();
        txtTitle = findViewById(R.id.txtTitle);
        txtAppTitle = findViewById(R.id.txtAppTitle);
        txtAppDetails = findViewById(R.id.txtAppDetails);
        btnAction = findViewById(R.id.btnAction);
        btnAppAction = findViewById(R.id.btnAppAction);
        imageView = findViewById(R.id.imageView);
        basic_layout = findViewById(R.id.basic_layout);
        app_layout = findViewById(R.id.app_layout);

        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mUniqueID = sharedpreferences.getString("_philosopher_id", "");
        mServer = sharedpreferences.getString("_philosopher_server", "https://adserver.example/1.0/");

        // Built from mActionPackageName as it stands before loadAd has run; loadAd later saves to
        // this same path without recomputing it.
        mDataFilePath = context.getCacheDir() + "/philosopher/" + mActionPackageName + ".json";
        // Stays 0 when there is no cache file, which fails the age > 0 test below and triggers a
        // fetch.
        int age = 0;
        File dataFile = new File(mDataFilePath);
        if (dataFile.exists()) {
            // Age in whole seconds: a file written 90,500 ms ago gives 90 and is reused, while one
            // written under a second ago gives 0 and is fetched again.
            age = (int) ((System.currentTimeMillis() - dataFile.lastModified()) / 1000);
        }

        // reuse the cached ad if it is younger than ten minutes
        if (age > 0 && age < 600) {
            // The array is sized from the file length and filled with a single read call.
            int length = (int) dataFile.length();

            byte[] bytes = new byte[length];

            FileInputStream in = null;
            try {
                in = new FileInputStream(dataFile);
                in.read(bytes);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e1) {
                }
            }
            // false keeps the cached text from being rewritten, so its modification time, and with
            // it the ten-minute window, still counts from the network fetch.
            loadAd(new String(bytes), false);
        } else {
            // The request runs off the UI thread; its onPostExecute calls loadAd with newData set
            // to true.
            new AsyncTaskAd().execute(mServer + "getad.php?os=android&origin_name=" + mPackageName + "&uid=" + mUniqueID);
        }
    }

    /**
     * Parses the reply and applies it only when "code" is 200; a JSON error or missing key stops
     * at the first failing getter and leaves the fields read before it changed.
     */
    private void loadAd(String res, boolean newData) {
        if (res == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(res);
            if (jo.getInt("code") == 200) {
                mType = jo.getInt("type");
                mName = jo.getString("name");
                mSummary = jo.getString("summary");
                mImage = jo.getString("image");
                mUrl = jo.getString("url");
                mActionName = jo.getString("action_name");
                mActionPackageName = jo.getString("package_name");
                mUniqueID = jo.getString("uid");

                // commit writes synchronously, so the new id is stored before the method
                // continues.
                SharedPreferences.Editor sharededitor = sharedpreferences.edit();
                sharededitor.putString("_philosopher_id", mUniqueID);
                sharededitor.commit();

                if (mType == 1) {
                    basic_layout.setVisibility(View.VISIBLE);
                    app_layout.setVisibility(View.GONE);
                    txtTitle.setText(mName);
                    btnAction.setText(mActionName);
                }
                if (mType == 2 || mType == 3) {
                    basic_layout.setVisibility(View.GONE);
                    app_layout.setVisibility(View.VISIBLE);
                    txtAppTitle.setText(mName);
                    txtAppDetails.setText(mSummary);
                    btnAppAction.setText(mActionName);

                    // The folder is created before the containment check because canonical paths
                    // are resolved against the file system.
                    File folder = new File(context.getCacheDir() + "/philosopher");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    mImageFilePath = context.getCacheDir() + "/philosopher/" + mActionPackageName + ".tmp";
                    File imagefile = new File(mImageFilePath);
                    // The file name comes from the server's package name; if it resolves outside
                    // the cache subfolder, for example through "../", the placeholder is shown and
                    // nothing is downloaded.
                    if (!isInsideFolder(folder, imagefile)) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.poster_sqaure));
                    } else if (imagefile.exists()) {
                        try {
                            // A cached file that does not decode gives null, and the placeholder
                            // is shown instead.
                            Bitmap bitmap = BitmapFactory.decodeFile(imagefile.getAbsolutePath());
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.poster_sqaure));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The placeholder shows while the download runs; AsyncTaskImage replaces
                        // it only when a bitmap arrives.
                        new AsyncTaskImage().execute(mImage);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.poster_sqaure));
                    }
                }
                if (mType == 1 || mType == 2 || mType == 3) {
                    // One listener serves both buttons; it sends the click report first, then
                    // opens the target.
                    OnClickListener onClick = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AsyncTaskClicked().execute(mServer + "clicked.php?os=android&uid=" + mUniqueID + "&origin_name=" + mPackageName + "&package_name=" + mActionPackageName + "&type=" + mType);

                            if (mType == 2) {
                                try {
                                    // The market scheme is tried first; if no app handles it,
                                    // ActivityNotFoundException falls through to the web store
                                    // URL.
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActionPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActionPackageName)));
                                }
                            }
                            if (mType == 1 || mType == 3) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
                            }
                        }
                    };
                    btnAction.setOnClickListener(onClick);
                    btnAppAction.setOnClickListener(onClick);

                    // Only network replies are saved, which refreshes the file's modification time
                    // for the age check.
                    if (newData) {
                        //save data
                        File dataFile = new File(mDataFilePath);
                        // mkdir creates only the last directory level; the cache directory above
                        // it already exists.
                        dataFile.getParentFile().mkdir();
                        FileOutputStream stream = null;
                        try {
                            stream = new FileOutputStream(dataFile, false);
                            stream.write(res.getBytes());
                            stream.flush();
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e1) {
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the appended separator
     * stops a sibling such as "philosopher2" from matching. An IOException counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the ad JSON and hands it to loadAd on the UI thread.
     */
    private class AsyncTaskAd extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String res = null;
            try {
                URL apiurl = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) apiurl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                BufferedReader br = null;
                // Codes 100 to 399 read the normal body; other codes read the error body, whose
                // JSON loadAd ignores unless its "code" is 200.
                if (100 <= conn.getResponseCode() && conn.getResponseCode() <= 399) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else if (conn.getErrorStream() != null) {
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                } else {
                    return null;
                }
                String output;
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks; this does not change how the JSON parses.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                res = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null after an IOException, which loadAd treats as nothing to show.
            return res;
        }

        @Override
        protected void onPostExecute(String obj) {
            super.onPostExecute(obj);
            loadAd(obj, true);
        }
    }

    /**
     * Sends the click report with the same read logic as AsyncTaskAd; the view does not change
     * based on the reply.
     */
    private class AsyncTaskClicked extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String res = null;
            try {
                URL apiurl = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) apiurl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                BufferedReader br = null;
                if (100 <= conn.getResponseCode() && conn.getResponseCode() <= 399) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else if (conn.getErrorStream() != null) {
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                } else {
                    return null;
                }
                String output;
                StringBuilder sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                res = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String obj) {
            super.onPostExecute(obj);
            if (obj == null) {
                return;
            }
            try {
                JSONObject jo = new JSONObject(obj);
                if (jo.getInt("code") == 200) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the ad image, caches it as a PNG at mImageFilePath and shows it on the UI thread.
     */
    private class AsyncTaskImage extends AsyncTask<String, String, Bitmap> {
        @SuppressWarnings("deprecation")
        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                ImageUrl = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) ImageUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                imgis = conn.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel and has no alpha, halving memory compared with
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bmImg = BitmapFactory.decodeStream(imgis, null, options);

                // Only a decoded bitmap is written, so a failed decode leaves no file and the next
                // loadAd tries the download again.
                if (bmImg != null) {
                    File file = new File(mImageFilePath);
                    mFileOutputStream = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bmImg.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                }
                imgis.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (imgis != null) {
                        imgis.close();
                    }
                } catch (IOException e1) {
                }
                try {
                    if (mFileOutputStream != null) {
                        mFileOutputStream.close();
                    }
                } catch (IOException e1) {
                }
            }
            return bmImg;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves the placeholder in place.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
