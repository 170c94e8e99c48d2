/*
 * Finds the most recent screenshot on the device, copies it into an app cache directory and
 * reports the result as a UTSJSONObject with code, path, message and, on success, mediaId.
 * getLatestScreenshot first scans well-known screenshot folders directly on disk. If that yields
 * no copy, it queries MediaStore newest-first and accepts images whose path or name contains a
 * screenshot marker or whose size matches a screen dimension. Failing that, it falls back to the
 * newest recent image. Both copy routes write under cachePath/auto_screenshots and reuse an
 * existing non-empty file of the same name.
 */
package uts.sdk.modules.luckPicker

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.dcloud.uts.UTSJSONObject
import java.io.File

object ScreenshotUtil {
  /**
   * Every row read counts, including rows skipped for a missing id or age, so the 201st row ends
   * the scan.
   */
  private const val MAX_SCAN_COUNT = 200

  /**
   * Matched as substrings against the lowercased "relativePath/displayName", so entries must stay
   * lowercase; for example "Pictures/Screenshots/Screenshot_1.png" matches "screenshot".
   */
  private val SCREENSHOT_MARKERS = listOf(
    "screenshot",
    "screen_shot",
    "screen-shot",
    "screen capture",
    "screen_capture",
    "screencap",
    "截屏",
    "截图",
    "截圖"
  )

  /**
   * Any other extension becomes "jpg" in cache file names, and the directory scan ignores files
   * outside this set.
   */
  private val ALLOWED_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "heic")

  private data class ScreenshotCandidate(
    val uri: Uri,
    val mediaId: Long,
    val extension: String
  )

  @JvmStatic
  fun getLatestScreenshot(
    context: Context,
    minutes: Int,
    cachePath: String
  ): UTSJSONObject {
    // A non-positive minutes value falls back to 15, giving a window of 15 * 60 * 1000 = 900000 ms
    // before now.
    val normalizedMaxAgeMinutes = if (minutes > 0) minutes else 15
    val sinceMillis = System.currentTimeMillis() - normalizedMaxAgeMinutes.toLong() * 60L * 1000L
    // If this file is found but its copy fails, the code continues with the MediaStore route.
    val directFile = findLatestScreenshotFile(sinceMillis)

    if (directFile != null) {
      val directCachedPath = copyFileToCache(directFile, cachePath)
      if (directCachedPath != null) {
        // There is no MediaStore id here, so the reported mediaId is "file:" plus the absolute
        // path's hash.
        return success(
          directCachedPath,
          "file:${directFile.absolutePath.hashCode()}",
          "success: screenshot directory"
        )
      }
    }

    // Permission is read only after the directory route fails, and it decides only which failure
    // code is reported.
    val permissionStatus = getPhotoPermissionStatus(context)
    val permissionText = permissionStatus.description
    val fullMediaAccess = permissionStatus.hasFullAccess

    val projectionList = mutableListOf(
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.DISPLAY_NAME,
      MediaStore.Images.Media.WIDTH,
      MediaStore.Images.Media.HEIGHT,
      MediaStore.Images.Media.DATE_ADDED,
      MediaStore.Images.Media.DATE_TAKEN,
      MediaStore.Images.Media.DATE_MODIFIED
    )

    // RELATIVE_PATH exists from Android Q onward; older versions use the full DATA path instead.
    // Either one feeds relativePath for marker matching.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      projectionList.add(MediaStore.Images.Media.RELATIVE_PATH)
    } else {
      @Suppress("DEPRECATION")
      projectionList.add(MediaStore.Images.Media.DATA)
    }

    val projection = projectionList.toTypedArray()
    // With newest first, the first recent row becomes the fallback, and the earliest matching row
    // wins.
    val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

    return try {
      // A null cursor is reported as code -1.
      val cursor = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        null,
        null,
        sortOrder
      ) ?: return failure(-1, "无法读取系统媒体库")

      cursor.use {
        val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
        val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        val widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
        val heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
        val dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
        val dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
        val dateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
        val pathIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
        } else {
          @Suppress("DEPRECATION")
          cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        }
        // Screen pixels are compared in both orientations at the size check below.
        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        // 第一张最近的图片，未匹配到截图时作为兜底
        var fallback: ScreenshotCandidate? = null
        var scanned = 0
        var recentCount = 0
        // Filled from the first row read, even if that row is too old, so the -2 message shows
        // what the newest entry looked like.
        var checkedName = ""

        while (cursor.moveToNext()) {
          scanned += 1
          if (scanned > MAX_SCAN_COUNT) {
            break
          }

          // Without an id no content URI can be built, but the row still counts toward
          // MAX_SCAN_COUNT.
          if (idIndex < 0) {
            continue
          }

          val mediaId = cursor.getLong(idIndex)
          val displayName = if (nameIndex >= 0) cursor.getString(nameIndex) ?: "" else ""
          val relativePath = if (pathIndex >= 0) cursor.getString(pathIndex) ?: "" else ""
          val width = if (widthIndex >= 0) cursor.getInt(widthIndex) else 0
          val height = if (heightIndex >= 0) cursor.getInt(heightIndex) else 0
          val dateAdded = if (dateAddedIndex >= 0) normalizeMediaTime(cursor.getLong(dateAddedIndex)) else 0L
          val dateTaken = if (dateTakenIndex >= 0) normalizeMediaTime(cursor.getLong(dateTakenIndex)) else 0L
          val dateModified = if (dateModifiedIndex >= 0) normalizeMediaTime(cursor.getLong(dateModifiedIndex)) else 0L
          // The newest of the three normalized times is used; a missing column contributes 0.
          val newestTs = sequenceOf(dateAdded, dateTaken, dateModified).max()

          if (checkedName.isEmpty()) {
            checkedName = "$displayName, ${width}x${height}, time=$newestTs"
          }

          // For example, a DATE_ADDED of 1700000000 seconds becomes 1700000000000 ms before it is
          // compared with sinceMillis.
          if (newestTs <= 0L || newestTs < sinceMillis) {
            continue
          }

          recentCount += 1

          val normalizedPath = "$relativePath/$displayName".lowercase()
          val matchesMarker = SCREENSHOT_MARKERS.any { marker ->
            normalizedPath.contains(marker)
          }
          // With a 1080x2400 screen, a landscape capture of 2400x1080 matches through width ==
          // screenHeight.
          val matchesSize = width == screenWidth || height == screenHeight ||
            width == screenHeight || height == screenWidth
          val mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
          // A name without a dot yields "jpg"; "IMG.HEIC" yields "heic".
          val rawExtension = displayName.substringAfterLast('.', "jpg").lowercase()
          val extension = if (ALLOWED_EXTENSIONS.contains(rawExtension)) rawExtension else "jpg"
          val candidate = ScreenshotCandidate(mediaUri, mediaId, extension)

          // Taken before the match filter, so the fallback is the newest recent image whether or
          // not it looks like a screenshot.
          if (fallback == null) {
            fallback = candidate
          }

          if (!matchesMarker && !matchesSize) {
            continue
          }

          // A failed copy does not stop the loop; the next row is tried.
          val cachedPath = copyToCache(context, candidate, cachePath)
          if (cachedPath != null) {
            return success(cachedPath, mediaId.toString(), "success: screenshot matched")
          }
        }

        if (fallback != null) {
          val fallbackPath = copyToCache(context, fallback, cachePath)
          if (fallbackPath != null) {
            return success(fallbackPath, fallback.mediaId.toString(), "success: latest image fallback")
          }
        }

        // Code -3 reports missing full photo access; otherwise -2 carries the scan counters for
        // diagnosis.
        if (!fullMediaAccess) {
          failure(
            -3,
            "自动检测需要允许访问所有照片，权限状态: $permissionText"
          )
        } else {
          failure(-2, "未找到最近图片: scanned=$scanned, recent=$recentCount, permission=$permissionText, latest=$checkedName")
        }
      }
    } catch (error: Exception) {
      // Any exception, from the query or the copy, is turned into code -1 with its message.
      error.printStackTrace()
      failure(-1, "读取最近截图失败: ${error.message ?: ""}")
    }
  }

  private fun copyToCache(
    context: Context,
    candidate: ScreenshotCandidate,
    cachePath: String
  ): String? {
    val cacheDir = File(cachePath, "auto_screenshots")
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      return null
    }

    // The name is keyed by media id, so a non-empty earlier copy is returned without reading the
    // source again.
    val target = File(cacheDir, "screenshot_${candidate.mediaId}.${candidate.extension}")
    if (target.exists() && target.length() > 0L) {
      return target.absolutePath
    }

    return try {
      // A null stream returns null before the output file is opened.
      context.contentResolver.openInputStream(candidate.uri)?.use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      } ?: return null
      target.absolutePath
    } catch (_: Exception) {
      // Deleting the partial file keeps a truncated copy from being reused by the length check
      // above.
      target.delete()
      null
    }
  }

  private fun findLatestScreenshotFile(sinceMillis: Long): File? {
    @Suppress("DEPRECATION")
    val externalRoot = Environment.getExternalStorageDirectory()
    val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    // Listing several spellings covers case-sensitive storage; duplicate hits from one directory
    // do not change the maximum.
    val directories = listOf(
      File(pictures, "Screenshots"),
      File(pictures, "ScreenShots"),
      File(pictures, "Screenshot"),
      File(pictures, "截屏"),
      File(pictures, "截图"),
      File(dcim, "Screenshots"),
      File(dcim, "ScreenShots"),
      File(dcim, "Screenshot"),
      File(dcim, "截屏"),
      File(dcim, "截图"),
      File(externalRoot, "Screenshots")
    )

    // An unreadable directory (listFiles returning null) contributes nothing. The result is the
    // newest allowed file inside the window, or null.
    return directories
      .asSequence()
      .filter { it.isDirectory }
      .flatMap { directory -> directory.listFiles()?.asSequence() ?: emptySequence() }
      .filter { file ->
        file.isFile &&
          file.lastModified() >= sinceMillis &&
          ALLOWED_EXTENSIONS.contains(file.extension.lowercase())
      }
      .maxByOrNull { it.lastModified() }
  }

  private fun copyFileToCache(source: File, cachePath: String): String? {
    val cacheDir = File(cachePath, "auto_screenshots")
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      return null
    }

    val rawExtension = source.extension.lowercase()
    val extension = if (ALLOWED_EXTENSIONS.contains(rawExtension)) rawExtension else "jpg"
    // Including lastModified in the name means a changed source gets a new cache entry instead of
    // the stale copy.
    val target = File(cacheDir, "screenshot_file_${source.absolutePath.hashCode()}_${source.lastModified()}.$extension")

    if (target.exists() && target.length() > 0L) {
      return target.absolutePath
    }

    return try {
      source.inputStream().use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      }
      target.absolutePath
    } catch (_: Exception) {
      target.delete()
      null
    }
  }

  private data class PhotoPermissionStatus(
    val hasFullAccess: Boolean,
    val description: String
  )

  private fun getPhotoPermissionStatus(context: Context): PhotoPermissionStatus {
    // targetSdk only appears in the description text.
    val targetSdk = context.applicationInfo.targetSdkVersion
    val sdkInt = Build.VERSION.SDK_INT
    val hasExternalStorage = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED
    val hasReadImages = sdkInt >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
      PackageManager.PERMISSION_GRANTED
    // On Android 13 and later only READ_MEDIA_IMAGES counts; below it, READ_EXTERNAL_STORAGE
    // decides.
    val fullAccess = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) hasReadImages else hasExternalStorage

    return PhotoPermissionStatus(
      hasFullAccess = fullAccess,
      description = "target=$targetSdk, image=$hasReadImages, external=$hasExternalStorage"
    )
  }

  private fun success(path: String, mediaId: String, message: String): UTSJSONObject {
    return UTSJSONObject().apply {
      // Code 0 marks success; failures use negative codes.
      this["code"] = 0
      this["path"] = path
      this["message"] = message
      this["mediaId"] = mediaId
    }
  }

  private fun failure(code: Int, message: String): UTSJSONObject {
    return UTSJSONObject().apply {
      this["code"] = code
      // Failures return an empty path and carry no mediaId key.
      this["path"] = ""
      this["message"] = message
    }
  }

  // 以秒为单位的时间戳转换为毫秒
  private fun normalizeMediaTime(value: Long): Long {
    if (value <= 0) {
      return 0L
    }
    // Values below 10^10 are treated as seconds: 1700000000 becomes 1700000000000, while a
    // millisecond value such as 1700000000000 passes unchanged.
    return if (value < 10_000_000_000L) value * 1000L else value
  }
}
