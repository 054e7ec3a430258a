/*
 * Shows one magazine: an IssueListFragment with its issues, a horizontal row of related magazines,
 * a share button, and the download and opening of an issue's PDF. The fragment reports taps
 * through the IssueListener callbacks; onIssueOpened and onReadIssue check ownership or the stored
 * file and then start an EditionDownloadTask, whose progress and end go back to the fragment
 * through reportProgress and its onDownload methods. downloadingIds and the database download rows
 * are the shared state that stops this screen from starting an edition twice at once and tells the
 * list which rows are busy. The database is opened in onCreate, and the fragment is attached with
 * commitNow before any download can report to it.
 */
package com.evrorex.bibliotheca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.fragment.AutologinDialogFragment;
import com.evrorex.bibliotheca.fragment.IssueListFragment;
import com.evrorex.bibliotheca.listeners.IssueListener;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.GetDetailedArticles;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.IssueSharingProperty;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.Magazines;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.task.AdCampaignTask;
import com.evrorex.bibliotheca.task.IssuesLoadTask;
import com.evrorex.bibliotheca.task.RelatedMagazinesTask;
import com.evrorex.bibliotheca.task.ShareImageTask;
import com.evrorex.bibliotheca.utils.AppConfig;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;
import com.evrorex.bibliotheca.utils.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

/**
 * One magazine: its issues (IssueListFragment), the download and reading of an issue, related
 * magazines and sharing. Extras: magazine_id, libraryId, and issueId to open that issue at once,
 * at page pNo.
 */
public class IssueActivityNew extends AppCompatActivity implements IssueListener,
        AutologinDialogFragment.AutologinListener, RelatedMagazinesTask.MagazinesListener,
        ShareImageTask.ShareListener {

    /**
     * onActivityResult also expects the login screen to answer with this same number as its result
     * code.
     */
    private static final int LOGIN_REQUEST_CODE = 111;

    private String magazineId;
    private String libraryId;
    /**
     * Stays empty until loadMagazineDetails finds stored data, so a share, a shortcut or the
     * direct open in onCreate before then carries an empty name.
     */
    private String magazineName = "";
    private IssueListFragment issueFragment;
    private DatabaseHelper database;
    private ProgressBar progressBar;
    private TextView titleText, relatedTitle;
    private RecyclerView relatedList;
    private ImageLoader imageLoader;
    /**
     * Set once the related query has started, so onPageLoaded does not start a second one.
     */
    private boolean relatedLoaded;
    // Edition ids whose download runs in this screen.
    private ArrayList<String> downloadingIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_new);

        // Both extras are kept for the screen's lifetime; libraryId is also passed on to related
        // magazines.
        magazineId = getIntent().getStringExtra("magazine_id");
        libraryId = getIntent().getStringExtra("libraryId");

        // This one helper serves the screen and the download task's background thread.
        database = new DatabaseHelper(this);
        database.open();
        imageLoader = new ImageLoader(this);

        titleText = findViewById(R.id.issue_title);
        progressBar = findViewById(R.id.issue_progress);
        relatedTitle = findViewById(R.id.issue_related_title);
        relatedList = findViewById(R.id.issue_related_list);
        relatedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The magazine name is read at tap time, not when the listener is set.
        findViewById(R.id.issue_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShareImageTask fetches the cover itself, so the server setting is applied here.
                new ShareImageTask(IssueActivityNew.this).execute(
                        AppConfig.apiUrl("https://images.example/static/mag/" + magazineId), magazineName, "0",
                        getString(R.string.issue_share_text));
            }
        });

        // On first creation the fragment is added. After a recreation the fragment manager has
        // restored it, so only the reference is fetched again from the container.
        if (savedInstanceState == null) {
            showIssueList();
        } else {
            issueFragment = (IssueListFragment) getSupportFragmentManager().findFragmentById(R.id.issue_container);
        }

        // On a first visit this may find no stored data; onPageLoaded tries again once the list
        // has loaded.
        loadMagazineDetails();

        // The "Last read" shortcut and the discover pages open one issue directly.
        String issueId = getIntent().getStringExtra("issueId");
        // Checking for a saved state keeps a rotation from opening the issue again. Its page comes
        // from pageOf, which reads pNo.
        if (savedInstanceState == null && issueId != null && !issueId.isEmpty()) {
            onReadIssue(magazineName, issueId, "1");
        }
    }

    /**
     * Also used after a sign-in to replace the old fragment with a new one for the new user.
     */
    private void showIssueList() {
        issueFragment = IssueListFragment.newInstance(magazineId, libraryId);
        // Now, not later: downloads report to the fragment, which needs its onCreate first.
        getSupportFragmentManager().beginTransaction().replace(R.id.issue_container, issueFragment).commitNow();
    }

    /**
     * The magazine's stored data appears once the issue list has loaded it; it names the screen
     * and gives the category for the related magazines.
     */
    private void loadMagazineDetails() {
        // A null or empty result leaves the title blank and relatedLoaded false.
        ArrayList<GetMagazineData> data = database.getMagazineData(magazineId);
        if (data != null && data.size() > 0) {
            magazineName = data.get(0).getMag_Name();
            titleText.setText(magazineName);

            // Set before the task runs, so a retry from onPageLoaded cannot start a second query.
            relatedLoaded = true;
            RelatedMagazinesTask relatedTask = new RelatedMagazinesTask();
            // This activity receives the result through onMagazinesLoaded.
            relatedTask.initialize(null, this);
            relatedTask.setMagazineId(magazineId);
            // The stored category of the magazine is the task's argument.
            relatedTask.execute(data.get(0).getPcat());
        }
    }

    /**
     * For example, storagePath "/s", magazine "12" and edition "345" give
     * /s/Library/12/12/345/345.pdf.
     */
    private File editionFile(String editionId) {
        // The folder is the one LibraryCleanupTask removes: storagePath/Library/<mid>/<mid>/<eid>.
        File folder = new File(EvrorexApp.storagePath + "/Library/" + magazineId + "/" + magazineId + "/" + editionId);
        return new File(folder, editionId + ".pdf");
    }

    /**
     * The order matters: the id is marked as running and the row is stored with status "1" before
     * the fragment is told, so the fragment sees a busy edition. Then the task runs on the thread
     * pool beside other AsyncTasks.
     */
    private void startDownload(String editionId, boolean openWhenDone) {
        downloadingIds.add(editionId);
        database.insertLibraryDownload(magazineId, editionId, "1");
        if (issueFragment != null) {
            issueFragment.onDownloadStarted(editionId, magazineId);
        }
        new EditionDownloadTask(editionId, openWhenDone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The fragment reads the percent as the string extra "download" of an Intent; nothing is sent
     * while no fragment is attached.
     */
    private void reportProgress(String editionId, String percent) {
        if (issueFragment != null) {
            Intent intent = new Intent();
            intent.putExtra("download", percent);
            issueFragment.onDownloadProgress(intent, getPackageName(), editionId);
        }
    }

    /** The page that the extras open this edition at; any other edition opens at "1". */
    private String pageOf(String editionId) {
        // For example, with the extras issueId "345" and pNo "7", pageOf("345") gives "7" and
        // pageOf("346") gives "1"; a missing or empty pNo also gives "1".
        String page = getIntent().getStringExtra("pNo");
        return editionId.equals(getIntent().getStringExtra("issueId")) && page != null && !page.isEmpty() ? page : "1";
    }

    /** The page goes to the viewer as the PDF open parameter. */
    private void openEdition(File file, String page) {
        // The file is exposed through the FileProvider with the authority packageName +
        // ".provider", and "#page=7" is added for page 7. The read grant lets an outside PDF
        // viewer open it, and if no app handles PDFs a toast is shown instead.
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file)
                    .buildUpon().encodedFragment("page=" + page).build();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.issue_no_reader, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The issue's download control was tapped. isHidden is IssueListFragment's code: "1" to "4"
     * own the issue (gold, full or single purchase); "5" owns neither, so nothing is downloaded
     * unless the edition is free (free issues count as purchased, as in IssueReadAdapter).
     */
    @Override
    public void onIssueOpened(Issues issueData, String isHidden, String isPurchased, boolean isFlashSale, boolean isNl) {
        // A null price is treated as an empty one before the free check.
        String price = issueData.getEditionPrice() != null ? issueData.getEditionPrice() : "";
        // Only isHidden "5" is checked here; any other code, or a free edition, goes on to the
        // download.
        if ("5".equals(isHidden) && !IssuesLoadTask.isFree(price)) {
            Toast.makeText(this, R.string.issue_not_owned, Toast.LENGTH_LONG).show();
            return;
        }
        String editionId = issueData.getEditionId();
        // A tap only downloads and never opens: nothing starts while this screen is already
        // downloading the edition or its file exists, and the task gets openWhenDone false.
        if (!downloadingIds.contains(editionId) && !editionFile(editionId).exists()) {
            startDownload(editionId, false);
        }
    }

    /**
     * An issue is to be read: it opens from its downloaded file, downloading it first if needed.
     */
    @Override
    public void onReadIssue(String magazineTitle, String editionId, String isExpired) {
        // A stored file opens at once at pageOf's page. If no file exists, a download starts that
        // opens the file when it ends. If the edition is already downloading, the running task
        // keeps its own openWhenDone flag and this call does not change it.
        File file = editionFile(editionId);
        if (file.exists()) {
            openEdition(file, pageOf(editionId));
        } else if (!downloadingIds.contains(editionId)) {
            startDownload(editionId, true);
        }

        // SplashActivity builds its "Last read" shortcut from these.
        AppPreferences prefs = AppPreferences.getInstance(this);
        // The shortcut values are written on every call, even when the file is still downloading.
        prefs.putString("shortcut_mag_id", magazineId);
        prefs.putString("shortcut_mag_name", magazineName);
        prefs.putString("shortcut_issue_id", editionId);
        prefs.putString("shortcut_page_no", pageOf(editionId));

        // Started on every read request, whether the file opened or a download began.
        new AdCampaignTask(this).execute(magazineId, editionId, magazineName);
    }

    /**
     * By now the list has stored the magazine data, so details that were missing in onCreate can
     * load.
     */
    @Override
    public void onPageLoaded() {
        progressBar.setVisibility(View.GONE);
        if (!relatedLoaded) {
            loadMagazineDetails();
        }
    }

    @Override
    public void onMoreIssuesLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowDescription(String id, String order, String name, String description) {
        // The fragment passes the issue's name and description as the last two arguments.
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(description)
                .setPositiveButton(R.string.issue_description_close, null)
                .show();
    }

    /**
     * The issue needs a signed-in user.
     */
    @Override
    public void onLoginRequired() {
        // Shows the same dialog, with the same tag, as onNewUser.
        AutologinDialogFragment.newInstance().show(getSupportFragmentManager(), "autologin");
    }

    /**
     * A new user must sign in with the library card first.
     */
    @Override
    public void onNewUser() {
        AutologinDialogFragment.newInstance().show(getSupportFragmentManager(), "autologin");
    }

    @Override
    public void onAutologinAction() {
        // The dialog's action starts the login screen for a result, and onActivityResult handles
        // what comes back.
        startActivityForResult(new Intent(this, LoginNewActivity.class), LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a sign-in the list is built again for the new user.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == 111) {
            // The progress bar stays visible until the new fragment calls onPageLoaded.
            progressBar.setVisibility(View.VISIBLE);
            // A new fragment replaces the old one at once, so later download reports reach the new
            // instance.
            showIssueList();
        }
    }

    @Override
    public void onMagazinesLoaded(final ArrayList<Magazines> magazines) {
        // An empty result leaves the related title and list as they are.
        if (magazines.size() == 0) {
            return;
        }
        relatedTitle.setVisibility(View.VISIBLE);
        relatedList.setVisibility(View.VISIBLE);
        // The adapter binds the list it was given; a later call replaces the whole adapter.
        relatedList.setAdapter(new RecyclerView.Adapter<RelatedViewHolder>() {
            @Override
            public RelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RelatedViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_related_magazine, parent, false));
            }

            @Override
            public void onBindViewHolder(RelatedViewHolder holder, int position) {
                // Declared final so the click listener can read it.
                final Magazines magazine = magazines.get(position);
                holder.nameText.setText(magazine.getMn());
                imageLoader.load("https://cdn.publisher.example/" + magazine.getAn_lmi(), holder.coverImage);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each related magazine opens a new instance of this screen on top of this
                        // one and keeps the same library id.
                        Intent intent = new Intent(IssueActivityNew.this, IssueActivityNew.class);
                        intent.putExtra("magazine_id", magazine.getMid());
                        intent.putExtra("libraryId", libraryId);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return magazines.size();
            }
        });
    }

    @Override
    public void onShareReady(IssueSharingProperty sharingProperty) {
        // The share URL goes as the text and the screenshot as the stream; the read grant lets the
        // chosen app open that URI.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharingProperty.getShareUrl());
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharingProperty.getScreenShotUri());
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.issue_share_via)));
    }

    /**
     * This and the callbacks below it have no effect on this screen.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onIssueSelected(String sectionTitle, Issues issue, boolean isTrial) {
    }

    @Override
    public void onHeaderHidden() {
    }

    @Override
    public void onItemMoved(String firstSectionId, int prevFromPos) {
    }

    @Override
    public void onArticlesLoaded(int id, ArrayList<GetDetailedArticles.Articles> articlesList) {
    }

    @Override
    public void onEmptyState() {
    }

    @Override
    public void onTitleChanged(String title) {
    }

    @Override
    public void onUserDataLoaded(UserDetails userDetailsData, ForexPrice forexAmount, GetMagazineData magazineData, String shareUrl) {
    }

    /**
     * Holds the name and cover views of one related magazine card.
     */
    static class RelatedViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView coverImage;

        RelatedViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.related_name);
            coverImage = view.findViewById(R.id.related_cover);
        }
    }

    /**
     * Writes the edition to a ".part" file first, so a broken download never looks complete.
     * The download row stays at status "1" until it ends; "0" then means not downloading.
     */
    private class EditionDownloadTask extends AsyncTask<Void, Integer, File> {

        /**
         * Both fields are set once by the constructor and read on both threads.
         */
        private String editionId;
        private boolean openWhenDone;

        EditionDownloadTask(String editionId, boolean openWhenDone) {
            this.editionId = editionId;
            this.openWhenDone = openWhenDone;
        }

        @Override
        protected File doInBackground(Void... params) {
            // The final path matches editionFile. The temporary file sits beside it, for example
            // 345.pdf.part next to 345.pdf.
            File file = editionFile(editionId);
            File partFile = new File(file.getPath() + ".part");
            try {
                // The call runs synchronously, since this is the background thread. A null body
                // skips the write and falls through to the cleanup.
                ResponseBody body = ApiServiceFactory.maglistsService().getEditionFile(magazineId, editionId,
                        database.getUserDetails().getUserID()).execute().body();
                if (body != null) {
                    // Creates the edition folder, together with any missing parent folders, before
                    // the .part file is opened in it.
                    file.getParentFile().mkdirs();
                    // If the length is unknown or 0, total is not positive, so percent stays 0 and
                    // no progress is published.
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = 0;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // For example, done 1,000,000 of total 2,000,000 gives 50; the product
                            // is taken as a long, so large files do not overflow.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // "100" is only reported once the file is in place.
                            if (percent > lastPercent && percent < 100) {
                                // Only rising values are published, so there are at most 99
                                // updates, from 1 to 99.
                                lastPercent = percent;
                                publishProgress(percent);
                            }
                        }
                    } finally {
                        // Both streams close even when a write throws; the exception then reaches
                        // the catch block.
                        out.close();
                        in.close();
                    }
                    // A failed rename falls through to the cleanup and gives null, like a failed
                    // download.
                    if (partFile.renameTo(file)) {
                        return file;
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, storage or a missing user, ends in the same
                // cleanup.
                e.printStackTrace();
            }
            // The .part file and the edition folder are removed together.
            partFile.delete();
            // An edition folder left behind would count as downloaded (IssuesLoadTask).
            file.getParentFile().delete();
            // null tells onPostExecute that the download failed.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with each percent from 1 to 99.
            reportProgress(editionId, String.valueOf(values[0]));
        }

        @Override
        protected void onPostExecute(File file) {
            // The id is removed and the row reset before the fragment hears of the end. On failure
            // the row is also marked deleted and a toast is shown.
            downloadingIds.remove(editionId);
            database.updateDownloadStatus(magazineId, editionId, "0");
            if (file == null) {
                database.updateDeletedStatus(magazineId, editionId, "1");
                Toast.makeText(IssueActivityNew.this, R.string.issue_download_failed, Toast.LENGTH_LONG).show();
            }
            // The final value is "100" on success and "0" on failure, so the row never ends on a
            // partial percent.
            reportProgress(editionId, file != null ? "100" : "0");
            if (issueFragment != null) {
                // Reloads the downloading ids, so the row's pause icon goes.
                issueFragment.onDownloadEnded(editionId, magazineId);
            }
            // Only a download started by onReadIssue opens the file; one started by onIssueOpened
            // does not.
            if (file != null && openWhenDone) {
                openEdition(file, pageOf(editionId));
            }
        }
    }
}
