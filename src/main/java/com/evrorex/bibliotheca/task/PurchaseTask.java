package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Moves the downloaded magazines folder to another storage location: every file is copied, then
 * the source is deleted. Progress is reported per magazine as the percentage of bytes copied so
 * far; the result is the new folder, or a failure when the copy cannot be made.
 */
public class PurchaseTask extends AsyncTask<String, String, String> {

    public interface StorageMoveListener {
        void onMoveProgress(String name, int percent);

        void onMoveComplete(String newPath);

        void onMoveFailed();
    }

    private StorageMoveListener listener;
    private DatabaseHelper database;
    private HashMap<String, String> magazineNames = new HashMap<>();
    private ArrayList<File> copiedFiles = new ArrayList<>();

    /**
     * The task starts itself here, so callers must not execute it again. A listener that is a
     * Context also lets progress show magazine names instead of ids.
     */
    public PurchaseTask(StorageMoveListener listener, String fromPath, String toPath) {
        super();
        this.listener = listener;
        if (listener instanceof Context) {
            database = new DatabaseHelper((Context) listener);
        }
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromPath, toPath);
    }

    @Override
    protected String doInBackground(String... params) {
        File from = new File(params[0]);
        File to = new File(params[1]);
        try {
            String fromCanonical = from.getCanonicalPath();
            String toCanonical = to.getCanonicalPath();
            if (fromCanonical.equals(toCanonical)) {
                return to.getAbsolutePath();
            }
            // A destination inside the source would be copied into itself.
            if (toCanonical.startsWith(fromCanonical + File.separator)) {
                return null;
            }

            ArrayList<File> files = new ArrayList<>();
            listFiles(from, files);
            long totalBytes = 0;
            for (File file : files) {
                totalBytes += file.length();
            }

            if (!to.isDirectory() && !to.mkdirs()) {
                return null;
            }
            // Too little free space fails the move before anything is copied.
            if (to.getUsableSpace() < totalBytes) {
                return null;
            }

            if (database != null && !database.getDatabase().isOpen()) {
                database.open();
            }

            long copiedBytes = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            for (File file : files) {
                String relativePath = file.getAbsolutePath().substring(from.getAbsolutePath().length() + 1);
                File target = new File(to, relativePath);
                target.getParentFile().mkdirs();
                String name = ownerName(relativePath);

                InputStream in = new FileInputStream(file);
                try {
                    OutputStream out = new FileOutputStream(target);
                    copiedFiles.add(target);
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            copiedBytes += count;
                            int percent = (int) (copiedBytes * 100 / totalBytes);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                publishProgress(name, String.valueOf(percent));
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }

            deleteRecursively(from);
            return to.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is removed, so the old folder stays the only one.
            for (File copied : copiedFiles) {
                copied.delete();
            }
            return null;
        }
    }

    private void listFiles(File directory, ArrayList<File> files) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * Editions live in Library/<mid>/<mid>/<eid>, so a file there belongs to magazine <mid>. Any
     * other file is named by its top folder.
     */
    private String ownerName(String relativePath) {
        String[] parts = relativePath.split(Pattern.quote(File.separator));
        if (parts.length < 3 || !parts[0].equals("Library")) {
            return parts[0];
        }
        String magazineId = parts[1];
        if (!magazineNames.containsKey(magazineId)) {
            String name = database != null ? database.getMagazineName(magazineId) : null;
            magazineNames.put(magazineId, name != null && !name.isEmpty() ? name : magazineId);
        }
        return magazineNames.get(magazineId);
    }

    private void deleteRecursively(File source) {
        File[] children = source.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        source.delete();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onMoveProgress(values[0], Integer.parseInt(values[1]));
        }
    }

    @Override
    protected void onPostExecute(String newPath) {
        super.onPostExecute(newPath);
        if (listener != null) {
            if (newPath != null) {
                listener.onMoveComplete(newPath);
            } else {
                listener.onMoveFailed();
            }
        }
    }
}
