/*
 * Holds one FileCache reference that one facade can export and another import, so both use the
 * same cache. It stays null until setFileCache is called.
 */
package org.wellarel.melvatro;

import com.melvatro.cache.FileCache;

/**
 * Hands the resource cache of one facade to another (MELVATRO.getCache/setCache).
 */
public class PD4Cache {
    private FileCache fileCache;

    public FileCache getFileCache() {
        return fileCache;
    }

    public void setFileCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }
}
