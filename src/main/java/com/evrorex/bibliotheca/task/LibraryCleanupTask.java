/*
 * Removes library downloads more than five days old, both the files on disk and their state in the
 * database. setDatabase must be called before the task is executed, because doInBackground uses
 * the field with no null check. For each expired entry the edition folder is first renamed, then
 * deleted depth-first, and the row is marked as not downloaded and deleted.
 */
package com.evrorex.bibliotheca.task;

import android.os.AsyncTask;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.LibraryDownload;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import java.io.File;
import java.util.ArrayList;

public class LibraryCleanupTask extends AsyncTask<Void, Void, Void>{

    private DatabaseHelper database;

    public void setDatabase(DatabaseHelper db) {
        this.database = db;
    }

    // Renames the folder first so a new download into the same path is not affected while deleting
    private void renameAndDelete(File from){
        // The current time is appended to the path to make the new name unique. The result of
        // renameTo is ignored; if the rename fails, `to` does not exist and deleteRecursively
        // returns at once, so the folder stays.
        File to = new File(from.getAbsolutePath() + System.currentTimeMillis());
        from.renameTo(to);
        deleteRecursively(to);
    }

    private void deleteRecursively (File source)
    {

        // Children are deleted before their folder because File.delete removes only empty
        // directories. A plain file passed as source gets null from listFiles and is returned
        // without being deleted.
        if (!source.exists())
            return;
        File[] files =source.listFiles();
        if (files==null)
            return;
        for (int index=0; index<files.length; index++) {
            if (files[index].isDirectory()) {
                deleteRecursively(files[index]);
            } else {
                files[index].delete();
            }
        }
        source.delete();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<LibraryDownload> libraryList = database.getLibraryDownloads();
        if(libraryList!=null && libraryList.size()>0) {
            for (int i = 0; i < libraryList.size(); i++) {
                // The stored time must be a numeric string; anything else throws
                // NumberFormatException and ends the whole pass.
                long downloadedTime = Long.parseLong(libraryList.get(i).getCurrentMilliTime());
                long curTime = System.currentTimeMillis();

                // Example: an entry saved six days ago gives a diff of 518400000, which is above
                // the limit, so it is removed; one saved four days ago gives 345600000 and is
                // kept.
                long diff = curTime - downloadedTime;

                // downloads older than five days are removed
                if (diff > 432000000L) {
                    {
                        // The magazine id appears twice in the path:
                        // storagePath/Library/<magazineId>/<magazineId>/<editionId>. Only the
                        // edition folder is removed.
                        String evrorexFolderPath = EvrorexApp.storagePath + "/Library/" + libraryList.get(i).getMagazineId()+"/"+libraryList.get(i).getMagazineId() + "/" + libraryList.get(i).getEditionId();
                        File evrorexFolder = new File(evrorexFolderPath);
                        renameAndDelete(evrorexFolder);
                        // Both status updates run whether or not the files were actually deleted.
                        database.updateDownloadStatus(libraryList.get(i).getMagazineId(), libraryList.get(i).getEditionId(), "0");
                        database.updateDeletedStatus(libraryList.get(i).getMagazineId(),libraryList.get(i).getEditionId(),"1");
                    }
                }
            }
        }
        return null;
    }
}
