/*
 * Limits a directory to the newest maxFiles (10) voice files by deleting the oldest. setPath must
 * be called first, and it creates the directory when absent. trimCache and addFile queue their
 * work on one single-thread executor, so cachedFiles is touched only by that thread and tasks run
 * in the order submitted. trim fills the list from the directory's .amr files, oldest first, and
 * addFile appends a new path and evicts from the front.
 */
package com.quadatra.voice.lib.common;

import com.quadatra.voice.lib.interfaces.FileCache;
import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceFileCache implements FileCache {

    /**
     * Paths, oldest first; null until the first trim, which addFile runs if needed. Every task
     * leaves it with maxFiles entries or fewer.
     */
    private List<String> cachedFiles;

    private String path;

    private int maxFiles = 10;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void setPath(String path) {
        this.path = path;

        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last directory level, so the parent directory must already
            // exist.
            file.mkdir();
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void trimCache() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("trim error " + e);
                }
            }
        });
    }

    private void trim() {
        if (path == null) {
            MLog.i("please run setPath");
            return;
        }

        if (cachedFiles == null) {
            cachedFiles = new ArrayList<>();
        }

        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            String[] voiceFiles = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // Only names ending in .amr are listed; trim never counts other files in the
                    // directory.
                    if (name.endsWith(".amr")) {
                        return true;
                    }
                    return false;
                }
            });
            if (voiceFiles != null && voiceFiles.length > 0) {
                // Oldest first, so the files deleted below are the oldest.
                Arrays.sort(voiceFiles, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        // lastModified returns 0 for a file removed since the listing, so such a
                        // name sorts first.
                        return Long.compare(new File(file, a).lastModified(), new File(file, b).lastModified());
                    }
                });
                // A path already listed (by an earlier trim or addFile) counts once.
                for (String voiceFile :
                        voiceFiles) {
                    String voicePath = new File(file, voiceFile).getAbsolutePath();
                    if (!cachedFiles.contains(voicePath)) {
                        cachedFiles.add(voicePath);
                    }
                }

                // The oldest are deleted until maxFiles are left.
                while (cachedFiles.size() > maxFiles) {
                    // For example, with 13 .amr files and an empty list, all 13 are added, then
                    // the three oldest are removed from the list and deleted, leaving 10.
                    String deleteFileName = cachedFiles.remove(0);
                    deleteFile(deleteFileName);
                }
            }
        } else {
            MLog.i(path + " is not exists");
        }
    }

    @Override
    public void addFile(final String filePath) {
        if (filePath == null) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the new file is already in the directory, trim lists it and the contains
                    // check below skips it.
                    if (cachedFiles == null) {
                        trim();
                    }
                    if (!cachedFiles.contains(filePath)) {
                        cachedFiles.add(filePath);
                    }
                    // One eviction per add is enough, since the list held at most maxFiles entries
                    // before this add.
                    if (cachedFiles.size() > maxFiles) {
                        String deleteFileName = cachedFiles.remove(0);
                        deleteFile(deleteFileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("addFile error " + e);
                }
            }
        });
    }

    private void deleteFile(String filePath) {
        File deleteFile = new File(filePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
            MLog.i("voice file cache delete " + deleteFile.getAbsolutePath());
        }
    }
}
