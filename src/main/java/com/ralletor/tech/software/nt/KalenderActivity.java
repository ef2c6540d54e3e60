/*
 * Downloads an HTML calendar page, extracts two JSON calendars from it and shows their opening
 * days in two switchable calendar tabs. onCreate sets the static URL and cache paths, which the
 * download task and the fragments read, so it must run before either does. CalendarDownloadTask
 * saves the page to htmlFilePath, copies the data attribute of two tagged elements into the ns and
 * gp JSON cache files, and then calls onDownloadFinished. That method builds fresh fragments. Each
 * CalendarFragment loads one JSON file chosen by its "type" argument, keeps the days whose status
 * is "opened", marks them with a dot, and describes the selected day and the visible month. When
 * the cache files are missing, a fragment starts the download itself.
 */
package com.ralletor.tech.software.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralletor.tech.software.nno.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class KalenderActivity extends AppCompatActivity {

    /**
     * Key and values read from each day's "exclusion" object in the JSON. Only STATUS_OPENED days
     * are kept as race days.
     */
    private static final String TAG_STATUS = "status";
    private static final String STATUS_OPENED = "opened";
    private static final String STATUS_CLOSED = "closed";
    /**
     * Managed-dialog id for the download progress bar. Ids 1 to 4 are used as literals in
     * showDialog and onCreateDialog.
     */
    private final static int DLG_PROGRESS = 0;

    /**
     * The static paths and URL are filled in by onCreate and read by the static task class and the
     * fragments. They stay null until an activity has been created.
     */
    private static String nsJsonPath;
    private static String htmlFilePath;
    private static String gpJsonPath;

    private static String calendarUrl;

    /**
     * Parses the "yyyy-MM-dd" keys of the JSON. This one instance is shared by RaceDay.compareTo,
     * the fragments and formatRaceDay.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Race dates are days in Berlin, so every parse and format reads them in that zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    }

    /**
     * Holds whichever progress dialog onCreateDialog built last (id 0 or 4). onProgressUpdate and
     * the error paths reach it through this field.
     */
    private ProgressDialog progressDialog;

    /**
     * firstFragment is built with type 1 (ns file) and secondFragment with type 0 (gp file). Both
     * are replaced by new instances after each successful download.
     */
    private CalendarFragment firstFragment;
    private CalendarFragment secondFragment;

    private AdView adView;

    /**
     * Static nested class holding only a WeakReference, so a running download does not keep a
     * finished activity in memory. Each UI callback first checks that the activity still exists
     * and is not finishing. Progress is published as 25, 80, 90 and 100 and drives the horizontal
     * dialog created for DLG_PROGRESS.
     */
    static class CalendarDownloadTask extends AsyncTask<String, Integer, Boolean> {

        private final WeakReference<Activity> activityRef;

        CalendarDownloadTask(Activity context) {
            this.activityRef = new WeakReference<>(context);
        }

        /**
         * args[0] is the calendar URL. The result is true only when the download and the JSON
         * extraction both finish without an exception. Any exception, including a missing element
         * during extraction, is caught here and returns false, which leads to error dialog 1.
         */
        protected Boolean doInBackground(String... args) {
            Log.d("DownloadFilesTask", "doInBackground URL:" + args[0]);
            boolean success = false;
            try {
                URL url = new URL(args[0]);
                // The body is read below through url.openStream(), a stream separate from this
                // connection. The connection is used only for the connect step and is disconnected
                // afterwards.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                publishProgress(25);

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                publishProgress(80);
                // Overwrites any earlier HTML file at the same cache path.
                OutputStream output = new FileOutputStream(htmlFilePath);

                // Copies in 1024-byte chunks until read returns -1 at end of stream. Only count
                // bytes are written because the last chunk is usually shorter than the buffer.
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                // The file must be flushed and closed before extraction, because
                // extractJsonFromHtml reopens it from disk by path.
                output.flush();
                output.close();
                input.close();

                connection.disconnect();

                publishProgress(90);
                // Runs on the background thread, so an IOException from extraction goes to the
                // catch below and the method returns false.
                extractJsonFromHtml();
                publishProgress(100);

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;

        }

        /**
         * Reads back the saved page and writes the raw attribute text of two elements to the cache
         * files that nsJsonPath and gpJsonPath point to. When the activity is gone it returns
         * without writing anything, because it needs the activity for resource strings and the
         * cache directory.
         */
        void extractJsonFromHtml() throws IOException {
            Activity activity = activityRef.get();
            // check activity is valid
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            File f = new File(htmlFilePath);

            if (!f.exists()) return;
            Log.d("DownloadFilesTask", "start getJsonFromHtml");
            try {
                // A null charset lets Jsoup take the encoding from the page's meta tag, falling
                // back to UTF-8.
                Document doc = Jsoup.parse(f, null);
                // The selector "[name]" matches the first element that carries an attribute with
                // that name, whatever its value. If no element matches, selectFirst returns null
                // and the attr call below throws.
                Element nsDiv = doc.selectFirst("[" + activity.getString(R.string.htm_calendar_ns_div_tag) + "]");
                Element gpDiv = doc.selectFirst("[" + activity.getString(R.string.htm_calendar_gp_div_tag) + "]");

                String ns = nsDiv.attr(activity.getString(R.string.htm_calendar_data_attr));
                String gp = gpDiv.attr(activity.getString(R.string.htm_calendar_data_attr));
                // Builds the same path that onCreate stored in nsJsonPath. The write is verbatim,
                // with no JSON validation; invalid JSON is only found later in loadCalendarData.
                PrintStream writer = new PrintStream(new FileOutputStream(activity.getCacheDir() + "/" + activity.getString(R.string.calendar_ns_json)));
                try {
                    writer.print(ns);
                    writer.flush();
                } finally {
                    // Close errors are swallowed so that a failing close does not hide an earlier
                    // exception or stop the second file from being written.
                    try {
                        writer.close();
                    } catch (Throwable ignore) {
                    }
                }

                writer = new PrintStream(new FileOutputStream(activity.getCacheDir() + "/" + activity.getString(R.string.calendar_gp_json)));
                try {
                    writer.print(gp);
                    writer.flush();
                } finally {
                    try {
                        writer.close();
                    } catch (Throwable ignore) {
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

        /**
         * Runs on the UI thread. The cast assumes the task was started with a KalenderActivity, as
         * both call sites do.
         */
        protected void onProgressUpdate(Integer... progress) {
            Activity activity = activityRef.get();
            // check activity is valid
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            ((KalenderActivity) activity).progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityRef.get();
            // check activity is valid
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // The first showDialog(0) builds the dialog through onCreateDialog. Later calls would
            // reuse the cached one until removeDialog drops it.
            activity.showDialog(DLG_PROGRESS);
        }

        protected void onPostExecute(Boolean success) {
            Activity activity = this.activityRef.get();
            // check activity is valid
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // removeDialog, rather than dismiss, discards the cached dialog, so the next download
            // starts with a new bar at 0.
            activity.removeDialog(DLG_PROGRESS);
            ((KalenderActivity) activity).onDownloadFinished(success);
        }

    }



    /**
     * On success, builds two new fragments and shows the one matching the checked nav button. New
     * instances are needed because the old ones keep their loaded calendarData and openDays and
     * would never reread the files. On failure, shows dialog 1.
     */
    private void onDownloadFinished(Boolean success) {
        Log.d("DownloadFilesTask", "success: " + success);
        if (success) {

            final RadioButton navButton1 = findViewById(R.id.btn_nav1);

            firstFragment = CalendarFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);  // open days, ns calendar
            firstFragment.setArguments(bundle);

            secondFragment = CalendarFragment.newInstance();
            Bundle bundle1 = new Bundle();
            bundle1.putInt("type", 0);  // open days, gp calendar
            secondFragment.setArguments(bundle1);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Button 1 maps to firstFragment (type 1), matching the click handlers in onCreate.
            transaction.replace(R.id.lyt_container, navButton1.isChecked() ? firstFragment : secondFragment);
            // Committing after onSaveInstanceState would throw IllegalStateException. In that case
            // the new fragment is simply not shown.
            if (!getSupportFragmentManager().isStateSaved()) {
                Log.d("asyncTaskFinished", "isStateSaved ==false, commiting transactions");
                transaction.commit();
            } else
                Log.d("asyncTaskFinished", "isStateSaved ==true, not commiting transactions");


        } else {
            // Dialog 1 is shown from inside onCreateDialog. That method returns null, so nothing
            // is cached and each call shows a new alert.
            showDialog(1);   //error dialog
            //clean up


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Looks up the ad view on every call and does nothing if the layout has none. Hiding destroys
     * the view's ad as well as removing it from the layout.
     */
    private void setAdVisible(boolean visible) {
        Log.d("ads", "showAds:" + visible);
        adView = findViewById(R.id.adView);
        if (adView == null) return;
        if (visible) {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("3F8DF4D158457D9C4900D7CD8EBBD8EA");
            AdRequest request = builder.build();
            adView.loadAd(request);
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy, as the ads library expects when the
        // activity ends.
        if (adView != null) {
            adView.destroy();
            Log.d("onDestroy", "onDestroy  + mAdView");
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("onPause", "onPause");
        if (adView != null) {
            // Ad refresh is paused and resumed together with the activity.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kalender);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.app_title_short);


        // Plain concatenation of four resources, so each string must already carry its own
        // separators.
        calendarUrl =
                getResources().getString(R.string.server_protocol) +
                getResources().getString(R.string.server_ip) +
                getResources().getString(R.string.path_to_calendar) +
                getResources().getString(R.string.htm_calendar_name);

        // These names must match the ones extractJsonFromHtml writes under the same cache
        // directory.
        htmlFilePath = this.getCacheDir() + "/" + getResources().getString(R.string.htm_calendar_name);
        nsJsonPath = this.getCacheDir() + "/" + getResources().getString(R.string.calendar_ns_json);
        gpJsonPath = this.getCacheDir() + "/" + getResources().getString(R.string.calendar_gp_json);


        // Fragment transactions run after onCreate returns, so the static paths above are already
        // set when a fragment's onCreateView reads them.
        firstFragment = CalendarFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);  // open days NS
        firstFragment.setArguments(bundle);

        secondFragment = CalendarFragment.newInstance();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", 0);  // open days gp
        secondFragment.setArguments(bundle1);

        Button navButton1 = findViewById(R.id.btn_nav1);
        Button navButton2 = findViewById(R.id.btn_nav2);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first tab is always shown at start, whatever the button state.
        transaction.replace(R.id.lyt_container, firstFragment);
        transaction.commit();
        // Replacing with the same instance recreates its view but keeps its fields, so switching
        // tabs does not reload the JSON.
        navButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.lyt_container, firstFragment);
                transaction.commit();
            }
        });
        navButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.lyt_container, secondFragment);
                transaction.commit();
            }
        });

        setAdVisible(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kalender, menu);
        return true;
    }

    /**
     * Appends the time the first fragment's CalendarData was built, which is when its file was
     * loaded rather than when it was downloaded. firstFragment is never null here because onCreate
     * sets it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show the time of the last sync in the update entry
        if (firstFragment.getCalendarData() != null) {
            String title = getResources().getString(R.string.update_btn_text) + " (" + firstFragment.getCalendarData().lastSyncText + ")";
            menu.findItem(R.id.update_btn_text).setTitle(title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.update_btn_text) {
            // Offline is detected before starting, so the task runs only when a network is active.
            // A connection that fails later still ends in dialog 1.
            if (isOnline()) {
                new CalendarDownloadTask(this).execute(calendarUrl);
            } else {
                showDialog(2);   // failed
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For ids 0 and 4, returns a ProgressDialog that Activity caches and reuses. Ids 1, 2 and 3
     * build and show an AlertDialog directly, close any progress dialog and return null, so each
     * later request shows a new alert.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        switch (dialogId) {
            // A 0 to 100 bar that matches the percentages the task publishes. Being cancelable, it
            // can be dismissed while the download continues, since no cancel listener stops the
            // task.
            case DLG_PROGRESS:   //file download
                progressDialog = new ProgressDialog(KalenderActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.dlg_update_txt));
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                return progressDialog;

            case 1:   //download error
                // The Material alert theme exists only from API 21. Older devices use the
                // builder's default theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(getResources().getString(R.string.dlg_error_title))
                            .setMessage(getResources().getString(R.string.dlg_error_download))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                else
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.dlg_error_title))
                            .setMessage(getResources().getString(R.string.dlg_error_download))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                // Closes the progress dialog so it does not stay open alongside the error.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return null;

            case 2:   //no internet error

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(getResources().getString(R.string.err_title_offline))
                            .setMessage(getResources().getString(R.string.err_text_offline))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                else
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.err_title_offline))
                            .setMessage(getResources().getString(R.string.err_text_offline))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return null;

            case 3:  //   json parsing error

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(getResources().getString(R.string.err_title_json_corrupt))
                            .setMessage(getResources().getString(R.string.err_text_json_corrupt))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                else
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.err_title_json_corrupt))
                            .setMessage(getResources().getString(R.string.err_text_json_corrupt))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return null;

            // Indeterminate spinner that the user cannot cancel. It stays until something
            // dismisses progressDialog.
            case 4:   //rebuild calendar
                progressDialog = new ProgressDialog(KalenderActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.dlg_rebuild_cal));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return progressDialog;
        }
        return null;

    }


    /**
     * A network that is still connecting counts as online. A missing ConnectivityManager or no
     * active network gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        return false;
    }


    /**
     * Static, so the framework can recreate it without an outer instance. It reads the activity's
     * static paths and URL directly. Its data fields survive view recreation when tabs switch.
     */
    public static class CalendarFragment extends Fragment {

        TextView dayText;
        TextView monthText;
        /**
         * Holds the CalendarDay of every opened race. It is built once and then copied into the
         * dot decorator.
         */
        Collection<CalendarDay> openDays;
        CalendarData calendarData;
        View rootView;

        /**
         * One dated entry from the JSON. Its date string is the JSON key in yyyy-MM-dd form, and
         * the times are "HH:mm" strings.
         */
        static class RaceDay implements Comparable<RaceDay> {
            final String date;
            String status;
            String startTime;
            String endTime;
            String title;

            RaceDay(String date) {
                this.date = date;
            }

            /**
             * Orders by parsed date. A TreeSet treats a result of 0 as a duplicate, so a second
             * entry with the same date is not added.
             */
            @Override
            public int compareTo(RaceDay other) {
                Date thisDate = null;
                Date otherDate = null;
                try {
                    thisDate = DATE_FORMAT.parse(this.date);
                    otherDate = DATE_FORMAT.parse(other.date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // When either date fails to parse, the result is -1, so that entry sorts before
                // the other.
                if (thisDate != null && otherDate != null)
                    return thisDate.compareTo(otherDate);
                else
                    return -1;
            }
        }

        static CalendarFragment newInstance() {
            return new CalendarFragment();
        }

        /**
         * Sorted set of race days for one file. lastSyncText records when this object was
         * constructed, as a SHORT date and time.
         */
        static class CalendarData {
            long timestampMillis;
            final TreeSet<RaceDay> races;
            final String lastSyncText;

            CalendarData() {
                this.races = new TreeSet<>();
                this.timestampMillis = 0;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
                // Only the instant is passed to the formatter, which uses the device's default
                // zone, so the Berlin calendar does not change the text.
                this.lastSyncText = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(cal.getTime());
                Log.d("cal", "timestamp cal last sync: " + lastSyncText);
            }
        }

        /**
         * Reads the whole ns file for type 1 or the gp file for any other type, then keeps each
         * top-level key whose "exclusion" object has status "opened". For example, {"key":
         * {"exclusion": {"status": "opened", "periods": [{"start": "09:00", "end": "17:00"}]}}}
         * gives one RaceDay from 09:00 to 17:00. If either JSON file is missing, it shows dialog 3
         * and returns null. If reading fails, the result is null. If the JSON is invalid, the
         * result is an empty CalendarData.
         */
        private CalendarData loadCalendarData(int type) {

            File f = new File(htmlFilePath);
            File nsJson = new File(nsJsonPath);
            File gpJson = new File(gpJsonPath);

            if (!gpJson.exists() || !nsJson.exists()) {
                Activity activity = getActivity();
                activity.showDialog(3);  // calendar dialog-->err
                return null;
            }

            CalendarData data=null;

            try {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                BufferedReader in;
                // type comes from the fragment's "type" argument. Only 1 selects the ns file.
                if (type == 1)
                    in = new BufferedReader(new FileReader(nsJson));
                else in = new BufferedReader(new FileReader(gpJson));
                while ((line = in.readLine()) != null) {
                    Log.d("KalenderFragment", line);
                    stringBuilder.append(line).append('\n');
                }
                in.close();
                // Created before parsing, so a JSONException still returns an object whose race
                // set may be empty or partly filled.
                data = new CalendarData();
                JSONObject jsoParent = new JSONObject(stringBuilder.toString());

                Iterator<String> keys = jsoParent.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getJSONObject throws when a value is not an object, which ends the whole
                    // load in the JSONException branch.
                    if (jsoParent.getJSONObject(key).has("exclusion")) {
                        JSONObject jsoExcl = jsoParent.getJSONObject(key).getJSONObject("exclusion");

                        if (jsoExcl.has(TAG_STATUS) && jsoExcl.get(TAG_STATUS).equals(STATUS_OPENED)) {
                            RaceDay race = new RaceDay(key);
                            race.status = jsoExcl.getString(TAG_STATUS);
                            // Only the first period of a day is used. Later periods are ignored.
                            race.startTime = jsoExcl.getJSONArray("periods").getJSONObject(0).getString("start");
                            race.endTime = jsoExcl.getJSONArray("periods").getJSONObject(0).getString("end");
                            data.races.add(race);
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                // Removing all three cache files makes hasCalendarFiles false, so the next
                // onCreateView downloads fresh data instead of failing on the same files again.
                f.delete();
                nsJson.delete();
                gpJson.delete();
            }

            return data;
        }

        /**
         * Rebuilds the JSON key from the CalendarDay and compares strings. The month is 0-based
         * here, hence +1: year 7, month index 2 and day 9 give "0007-03-09". The scan continues
         * after a match, so the last match would win, although the set holds at most one entry per
         * date.
         */
        RaceDay findRaceDay(CalendarDay day) {
            RaceDay raceDay = null;
            Log.d("getRaceDay", "CalendarDay: " + day.getDate().toString());

            if (calendarData == null) return null;

            for (RaceDay race : calendarData.races) {
                if (race.date.equals(String.format(Locale.US, "%04d-%02d-%02d", day.getYear(), day.getMonth() + 1, day.getDay()))) {
                    raceDay = race;
                }
            }

            return raceDay;

        }

        /**
         * Returns the non-closed races whose Berlin month and year equal the shown month. Both
         * month values are 0-based, so no +1 is applied. It returns null when no data is loaded,
         * and an empty list when the month has no match.
         */
        List<RaceDay> getRaceDaysInMonth(CalendarDay month) {
            List<RaceDay> races = new ArrayList<>();

            Calendar cal;
            Locale fixedLocale = Locale.US;
            TimeZone berlinTimeZone = TimeZone.getTimeZone("Europe/Berlin");
            cal = Calendar.getInstance(berlinTimeZone, fixedLocale);

            if (calendarData == null) {
                return null;
            }

            for (RaceDay race : calendarData.races) {
                if (race.status == null || race.status.equals(STATUS_CLOSED)) {
                    continue;
                }
                Date calDate;
                try {
                    calDate = DATE_FORMAT.parse(race.date);
                    cal.setTime(calDate);
                    if ((cal.get(Calendar.MONTH) == month.getMonth()) && (cal.get(Calendar.YEAR) == month.getYear())) {
                        races.add(race);
                        Log.d("getRaceDaysMonth", "match found: " + race.date);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return races;
        }

        /**
         * Called only for days in openDays. Those days come from opened races, so findRaceDay
         * finds a match there.
         */
        String getDayDescription(CalendarDay day) {
            Log.d("getreadableEvent", "CalendarDay: " + day.getDate().toString());

            return formatRaceDay(findRaceDay(day));
        }

        /**
         * For an opened day, builds "<long date> - <open label> <start> - <end>", adding the "Uhr"
         * word after each time only when the default locale is exactly Locale.GERMANY. Any other
         * status, or a date that fails to parse, gives null.
         */
        String formatRaceDay(RaceDay raceDay) {

            Locale defaultLocale;
            TimeZone berlinTimeZone;
            Calendar cal;

            StringBuilder stringBuilder = null;
            if (raceDay.status == null) return null;
            if (raceDay.status.equals(STATUS_OPENED)) {
                java.text.DateFormat timeFormat;
                java.text.DateFormat dateFormat;
                stringBuilder = new StringBuilder();


                defaultLocale = Locale.getDefault();
                berlinTimeZone = TimeZone.getTimeZone("Europe/Berlin");
                cal = Calendar.getInstance(berlinTimeZone, defaultLocale);

                String uhr = "";
                if (defaultLocale.equals(Locale.GERMANY)) {
                    uhr = " " + this.getResources().getString(R.string.global_uhr);
                }


                // DATE_FORMAT is static and shared by every fragment and by RaceDay.compareTo. Its
                // zone is Berlin from the start, so setting it here changes nothing.
                DATE_FORMAT.setTimeZone(berlinTimeZone);
                try {
                    Date calDate = DATE_FORMAT.parse(raceDay.date);
                    cal.setTime(calDate);


                    String skeleton;
                    // The skeleton follows the device's 12/24-hour setting, and
                    // getBestDateTimePattern turns it into the locale's own hour and minute order.
                    if (DateFormat.is24HourFormat(this.getContext()))
                        skeleton = "Hm";
                    else
                        skeleton = "hm";

                    String pattern = DateFormat.getBestDateTimePattern(defaultLocale, skeleton);
                    timeFormat = new SimpleDateFormat(pattern, defaultLocale);
                    dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, defaultLocale);


                    dateFormat.setTimeZone(berlinTimeZone);
                    timeFormat.setTimeZone(berlinTimeZone);

                    // Times are read by position from "HH:mm": "09:30" gives hour 9 (characters 0
                    // to 2) and minute 30 (characters 3 to 5). The calendar and both formatters
                    // use Berlin, so the printed time equals the stored time whatever the device's
                    // zone.
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(raceDay.startTime.substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.parseInt(raceDay.startTime.substring(3, 5)));

                    stringBuilder.append(dateFormat.format(cal.getTime()));

                    stringBuilder.append(" - " + this.getResources().getString(R.string.global_open) + " ").append(timeFormat.format(cal.getTime())).append(uhr);

                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(raceDay.endTime.substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.parseInt(raceDay.endTime.substring(3, 5)));

                    stringBuilder.append(" - ").append(timeFormat.format(cal.getTime())).append(uhr);

                } catch (ParseException e) {
                    e.printStackTrace();
                    stringBuilder = null;
                }
            }
            if (stringBuilder != null) return stringBuilder.toString();
            else return null;
        }

        CalendarData getCalendarData() {
            return calendarData;
        }

        /**
         * Rebuilds the month panel with one formatted line per matching race, each ending in a
         * newline. A month without races clears the panel.
         */
        void onMonthChanged(CalendarDay date) {
            Log.d("funcs", "myOnMonthChanged called");
            if (calendarData == null) return;
            List<RaceDay> races = getRaceDaysInMonth(date);

            String monthDescription = "";
            for (RaceDay race : races) {
                monthDescription = monthDescription.concat(formatRaceDay(race) + "\n");
            }
            if (!monthDescription.equals("")) {
                if (monthText != null) monthText.setText(monthDescription);
            } else {
                if (monthText != null) monthText.setText("");
            }
        }

        /**
         * For an open day, shows its description and scrolls to the month panel. For any other
         * day, shows the "no rides" text, adding the race title in quotes when one is set.
         */
        private void onDateSelected(CalendarDay date) {
            Log.d("funcs", "myOnDateSelected called:" + date.getDate().toString());

            if (openDays != null && openDays.contains(date)) {
                if (dayText != null)
                    dayText.setText(getDayDescription(date));

                ScrollView scrollView = rootView.findViewById(R.id.scrollView);
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, (int) monthText.getY());
                }
            } else {

                String dayDescription = this.getString(R.string.global_norides);
                RaceDay raceDay;
                raceDay = findRaceDay(date);
                if (raceDay != null && raceDay.title != null && !raceDay.title.equals(""))
                    dayDescription = dayDescription + " \"" + raceDay.title + "\"";

                dayText.setText(dayDescription);

            }
        }


        /**
         * Selects today in Berlin and limits the selectable range. The minimum is the first day of
         * the current month, and weeks start on Monday.
         */
        @SuppressWarnings("deprecation")
        private void configureCalendarView(MaterialCalendarView calendarView) {
            // Get min and max date
            // by using the calendar
            Calendar minDateCal;
            Calendar maxDateCal;
            Calendar curDateCal;
            TimeZone dateTimeZone = TimeZone.getTimeZone("Europe/Berlin");
            curDateCal = Calendar.getInstance(dateTimeZone);
            minDateCal = Calendar.getInstance(dateTimeZone);
            maxDateCal = Calendar.getInstance(dateTimeZone);

            minDateCal.set(Calendar.MONTH, curDateCal.get(Calendar.MONTH));
            minDateCal.set(Calendar.DAY_OF_MONTH, 1);

            maxDateCal.set(Calendar.MONTH, 12);
            maxDateCal.set(Calendar.DAY_OF_MONTH, 31);

            // Set the minimum and maximum
            // selectable Date
            if (calendarView != null) {
                calendarView.setSelectedDate(curDateCal.getTime());

                calendarView.state()
                        .edit()
                        .setFirstDayOfWeek(Calendar.MONDAY)
                        .setMinimumDate(CalendarDay.from(minDateCal))
                        .setMaximumDate(CalendarDay.from(maxDateCal))
                        .commit();
            }
        }


        /**
         * True only when the HTML file and both JSON files are all in the cache directory.
         */
        private boolean hasCalendarFiles() {

            File f = new File(htmlFilePath);
            if (f.exists()) {
                File gpJson = new File(gpJsonPath);
                if (gpJson.exists()) {
                    File nsJson = new File(nsJsonPath);
                    if (nsJson.exists()) {
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * Wires the listeners, then either shows cached data or starts a download. With data, it
         * marks open days and fills the month and day panels for today. Without files, it
         * downloads when online, otherwise it shows dialog 2. When the download finishes, the
         * activity replaces this fragment with a new one.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            MaterialCalendarView calendarView;

            rootView = inflater.inflate(R.layout.fragment_kalender, container, false);
            calendarView = rootView.findViewById(R.id.calendarView);
            Bundle args = this.getArguments();

            dayText = rootView.findViewById(R.id.txt_day_content);
            monthText = rootView.findViewById(R.id.txt_month_content);

            if (calendarView != null) {
                calendarView.setSelectionColor(ContextCompat.getColor(this.getContext(), R.color.selection_hlt));
                calendarView.setAllowClickDaysOutsideCurrentMonth(false);

                calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                    @Override
                    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                        CalendarFragment.this.onMonthChanged(date);
                    }
                });

                calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                        CalendarFragment.this.onDateSelected(date);
                    }
                });

                if (hasCalendarFiles()) {
                    // Loaded only once per fragment instance. Later view recreations from tab
                    // switches reuse it.
                    if (calendarData == null) {
                        calendarData = loadCalendarData(args.getInt("type"));
                    }

                    if (calendarData != null) {
                        configureCalendarView(calendarView);

                        //valid calendar>
                        if (openDays == null) {
                            Calendar cal;
                            TimeZone berlinTimeZone;

                            berlinTimeZone = TimeZone.getTimeZone("Europe/Berlin");

                            openDays = new HashSet<>();

                            for (RaceDay race : calendarData.races) {
                                try {
                                    if (race.status != null && race.status.equals(STATUS_OPENED)) {
                                        cal = Calendar.getInstance(berlinTimeZone);
                                        cal.setTime(DATE_FORMAT.parse(race.date));
                                        openDays.add(new CalendarDay(cal));
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        calendarView.addDecorator(new OpenDaysDecorator(openDays));
                        // Today in Berlin is the same day configureCalendarView selects, so the
                        // panels match the highlighted date.
                        onMonthChanged(new CalendarDay(Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.US)));
                        onDateSelected(new CalendarDay(Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.US)));


                    } else
                        getActivity().showDialog(3);  // json file corrupt (calendar dialog-->err)
                } else {
                    // Cleared so a stale set from earlier data is not shown while the new download
                    // runs.
                    calendarData = null;
                    openDays = null;
                    // The cast requires the host to be KalenderActivity. The task reports back to
                    // the activity, not to this fragment.
                    if (((KalenderActivity) getActivity()).isOnline())
                        new CalendarDownloadTask(getActivity()).execute(calendarUrl);
                    else
                        getActivity().showDialog(2);   // failed
                }

            }
            return rootView;
        }

        /**
         * Copies the given days into its own set, so later changes to openDays do not change which
         * days carry a dot. Matching uses CalendarDay equality.
         */
        class OpenDaysDecorator implements DayViewDecorator {
            final private HashSet<CalendarDay> days;

            OpenDaysDecorator(Collection<CalendarDay> days) {
                this.days = new HashSet<>(days);
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return days.contains(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
                // Draws a dot of radius 15 in the accent colour under each matched day.
                view.addSpan(new DotSpan(15, getResources().getColor(R.color.accent)));
            }
        }
    }
}
