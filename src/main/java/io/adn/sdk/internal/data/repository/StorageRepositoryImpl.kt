/*
 * Caches downloaded assets in the app-private "adn_assets" directory, where each URL maps to a
 * file named by its MD5 hash, and prunes a separate "adn_exoplayer_cache" folder under the app
 * cache directory by age. cleanup sweeps both trees through the recursive cleanDirectory helper,
 * using isExpired as the age test. getCachedFile falls back to a bundled asset copied into the
 * same directory. Errors from cleanup and from building paths are logged, not thrown.
 */
package io.adn.sdk.internal.data.repository

import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.common.utils.toMD5
import io.adn.sdk.internal.domain.repository.StorageRepository
import java.io.File
import java.io.FileNotFoundException

internal class StorageRepositoryImpl(
    private val context: Context,
) : StorageRepository {

    override fun cleanup() {
        // 604800000 ms is seven days, and both caches use this same TTL.
        cleanupExpiredAssetCache(604800000L)
        cleanupExpiredExoPlayerCache(604800000L)
    }

    private fun cleanupExpiredAssetCache(ttlMillis: Long) {
        try {
            val cacheDir = getCacheDir()
            if (cacheDir != null && cacheDir.isDirectory) {
                val now = System.currentTimeMillis()
                cacheDir.cleanDirectory { file ->
                    file.isTempAsset() || file.isExpired(ttlMillis, now)
                }
                // When the device is nearly out of space, drop every cached file.
                val freeSpace = cacheDir.freeSpace
                // 80 * 1024 * 1024 is 83,886,080 bytes; a reported freeSpace of 0 falls outside
                // the range and leaves the files in place.
                if (freeSpace in 1..<80 * 1024 * 1024) {
                    cacheDir.cleanDirectory { it.isFile }
                }
            }
        } catch (t: Throwable) {
            Logger.e("FileCache", t)
        }
    }

    private fun cleanupExpiredExoPlayerCache(ttlMillis: Long) {
        try {
            context.cacheDir.resolve("adn_exoplayer_cache")
                .takeIf { it.isDirectory }
                ?.let { exoDir ->
                    val now = System.currentTimeMillis()
                    exoDir.cleanDirectory { file ->
                        file.isExpired(ttlMillis, now)
                    }
                }
        } catch (t: Throwable) {
            Logger.e("FileCache", t)
        }
    }

    override fun createFileFromUrl(url: String): File? {
        return try {
            // Only builds the path and creates nothing on disk; the same URL always yields the
            // same hashed name.
            File(getCacheDir(), url.toMD5())
        } catch (t: Throwable) {
            Logger.e("FileCache", t)
            null
        }
    }

    override fun createTempFile(): File? {
        return try {
            File(getCacheDir(), "TEMP${randomUUID()}")
        } catch (t: Throwable) {
            Logger.e("FileCache", t)
            null
        }
    }

    private fun getCacheDir() = context.getDir("adn_assets", Context.MODE_PRIVATE)

    /**
     * An empty or missing cached file is replaced by a copy of the bundled asset, kept under the
     * asset's own name so the URL still counts as not cached; the result is never empty unless
     * the asset is.
     */
    override fun getCachedFile(url: String, fallbackAssetName: String): File {
        // Throws only when createFileFromUrl returns null; an IOException from opening or copying
        // the asset passes to the caller.
        return createFileFromUrl(url)?.takeIf { it.length() > 0L }
            ?: createFileFromUrl(fallbackAssetName)
                ?.apply { if (length() == 0L) copyAssetToFile(fallbackAssetName, this) }
            ?: throw FileNotFoundException("Cached file not found for url: $url")
    }

    private fun copyAssetToFile(assetName: String, file: File) {
        // use closes both streams even when the copy fails, and any existing content of the file
        // is overwritten.
        context.assets.open(assetName).use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    override fun isCachedFileAvailable(url: String, ttlMillis: Long): Boolean {
        val cached = File(getCacheDir(), url.toMD5())
        // isExpired compares strictly, so with ttlMillis 1000 a file aged exactly 1000 ms still
        // counts as available.
        return cached.exists() && !cached.isExpired(ttlMillis)
    }

    // Deletes matching files and removes subdirectories left empty.
    private fun File.cleanDirectory(predicate: (File) -> Boolean) {
        this.listFiles()?.forEach { file ->
            if (file.isFile) {
                if (predicate(file)) file.delete()
            } else if (file.isDirectory) {
                file.cleanDirectory(predicate)
                // A subdirectory is removed only once cleaning leaves it empty; the predicate is
                // applied to files, never to directories.
                if (file.listFiles().isNullOrEmpty()) file.delete()
            }
        }
    }
}

internal fun File.isTempAsset(): Boolean {
    return this.name.contains("TEMP")
}

internal fun File.isExpired(ttlMillis: Long, now: Long = System.currentTimeMillis()): Boolean {
    // With lastModified 1000, now 5000 and ttlMillis 3000, the file is 4000 ms old and so expired.
    return (now - this.lastModified()) > ttlMillis
}
