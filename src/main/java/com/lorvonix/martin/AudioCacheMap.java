package com.lorvonix.martin;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/*******************************************************************************
 * The audio cache: URL -> CacheItem, least recently used first. Entries pushed
 * out past the capacity have their files deleted.
 ******************************************************************************/
public class AudioCacheMap
{
    // Told when an evicted entry's file has been deleted (or could not be)
    public interface EntryDeleteListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The folder cached files are written to; AudioCacheService sets it
    public static String cacheDirectory;

    EntryDeleteListener deleteListener;
    AudioCacheApi.StateListener stateListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    // Delete an evicted entry's file and report it
    private void deleteFile(String key, String path) {
        if (path.length() > 0) {
            File file = new File(path);
            boolean success = file.delete() || !file.exists();
            if (this.deleteListener != null)
                this.deleteListener.onEntryDeleted(key, path, success);
        }
    }

    // Returns the item for the URL, adding a new one if there is none
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private void notifyState(String url, CacheItem.CacheState state) {
        if (this.stateListener != null)
            this.stateListener.onStateChanged(url, state);
    }

    public synchronized void setState(String url, CacheItem.CacheState state) {
        item(url).state = state;
        notifyState(url, state);
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressState(String url, int progress, CacheItem.CacheState state) {
        CacheItem item = item(url);
        item.progress = progress;
        item.state = state;
        notifyState(url, state);
    }

    public synchronized void setMerged(String url, boolean merged) {
        item(url).merged = merged;
    }

    public synchronized void setFilePath(String url, String path) {
        item(url).fileName = path;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return this.items.containsKey(url);
    }

    // True if the URL has a file that was downloaded or merged into the cache
    public synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        return item != null && isCached(item);
    }

    private static boolean isCached(CacheItem item) {
        return (item.merged || item.state == CacheItem.CacheState.DOWNLOADED) && item.fileName.length() > 0;
    }

    // The file name part of the URL's cached file path
    public String getItemName(String url) {
        return new File(getFilePath(url)).getName();
    }

    public String getDirectory() {
        return cacheDirectory;
    }

    // A new file path in the cache folder, with the URL's file extension
    public String generateTempPath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.randomUUID().toString();
        if (extension.length() > 0)
            name += "." + extension;
        return new File(getDirectory(), name).getPath();
    }

    // Take in the entries of another map. For a URL in both, the other map's entry is taken
    // when this one is not cached and the other is, or when this one has no state.
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = this.items.get(entry.getKey());
                if (mine == null || (!isCached(mine) && (isCached(theirs) || mine.state == CacheItem.CacheState.NONE)))
                    this.items.put(entry.getKey(), copy(theirs));
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.fileName = item.fileName;
        result.state = item.state;
        result.merged = item.merged;
        result.progress = item.progress;
        return result;
    }

    // Save to a file of internal storage, one line per entry, least recently used first:
    // url, state, merged, progress and file name, separated by tabs
    public synchronized void save(Context context, String fileName) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.merged + "\t"
                    + item.progress + "\t" + item.fileName + "\n");
        }
        writer.close();
    }

    // Load a map saved by save; FileNotFoundException when there is none
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(fields[1]);
            item.merged = Boolean.parseBoolean(fields[2]);
            item.progress = Integer.parseInt(fields[3]);
            item.fileName = fields[4];
            map.items.put(fields[0], item);
        }
        reader.close();
        return map;
    }
}
