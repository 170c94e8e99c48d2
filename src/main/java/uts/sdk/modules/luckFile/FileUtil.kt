package uts.sdk.modules.luckFile

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.InputStream

object FileUtil {
    
    /**
     * 获取 Android 系统 SDK 版本号
     */
    @JvmStatic
    fun getBuildSdkInt(): Int {
        // This is the runtime API level of the device, not the level the app targets.
        return Build.VERSION.SDK_INT
    }
    
    /**
     * 获取 targetSdkVersion（从 ApplicationInfo 获取），获取失败返回 -1
     */
    @JvmStatic
    fun getTargetSdkVersion(): Int {
        try {
            // appContext is nullable, so a missing context also falls through to -1.
            val applicationInfo = UTSAndroid.appContext?.applicationInfo
            return applicationInfo?.targetSdkVersion ?: -1
        } catch (e: Exception) {
            return -1
        }
    }
    
    /**
     * 保存文件到系统公共目录 (Android 10+)
     * 根据文件扩展名自动识别媒体类型
     * 
     * @param context Android Context
     * @param sandboxPath 应用沙盒内的文件路径
     * @param fileType 文件类型 ("image", "video", "audio")，仅在文件名和源文件都没有扩展名时用于确定默认扩展名
     * @param fileName 目标文件名，为空则使用原文件名
     * @return UTSJSONObject 包含 code、msg 和 path (字符串路径)
     */
    @JvmStatic
    fun saveMediaFile(context: Context, sandboxPath: String, fileType: String, fileName: String? = null): UTSJSONObject {
        // Android 版本检查
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // RELATIVE_PATH and IS_PENDING, used below, exist only from API 29 (Q), so older
            // devices get code -2 without touching shared storage.
            return UTSJSONObject().apply {
                set("code", -2)
                set("msg", "Android 10 以下请使用系统相册保存接口")
                set("path", "")
            }
        }
        
        val sourceFile = File(sandboxPath)
        
        // Checked before any MediaStore row exists, so a missing source never leaves an empty
        // entry behind.
        if (!sourceFile.exists()) {
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "文件路径不存在")
                set("path", "")
            }
        }
        
        // 已插入的记录，出错时用于清理
        var insertedUri: Uri? = null
        
        // insertedUri is declared outside this block so the catch can delete a row that was
        // inserted before the failure.
        try {
            val resolver = context.contentResolver
            
            // 确定文件名
            var finalFileName = fileName?.takeIf { it.isNotBlank() } ?: sourceFile.name
            
            // 优先使用目标文件名的扩展名，没有则使用源文件的扩展名
            var finalExt = File(finalFileName).extension.lowercase()
            // Example: fileName "clip" with source "a.MOV" takes "mov" from the source, but the
            // display name stays "clip" with nothing appended.
            if (finalExt.isEmpty()) {
                finalExt = sourceFile.extension.lowercase()
            }
            
            // Only reached when neither name has an extension. For example, source "recording"
            // with fileType "Video" becomes "recording.mp4". An unknown fileType leaves the
            // extension empty and falls to the octet-stream default below.
            if (finalExt.isEmpty()) {
                // 如果两个都没有扩展名，根据 fileType 参数设置默认扩展名
                finalExt = when (fileType.lowercase()) {
                    "video" -> "mp4"
                    "image" -> "jpg"
                    "audio" -> "mp3"
                    else -> ""
                }
                // A name ending in a dot such as "clip." has an empty extension but contains ".",
                // so it is kept as is while the MIME type still follows the default extension.
                if (finalExt.isNotEmpty() && !finalFileName.contains(".")) {
                    finalFileName = "$finalFileName.$finalExt"
                }
            }
            
            // 定义支持的文件类型映射表
            // 图片类型
            val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
            // 视频类型
            val videoExtensions = setOf("mp4", "m4v", "mov", "avi", "mkv", "flv", "wmv")
            // 音频类型（音频文件保存到 Downloads 目录）
            val audioExtensions = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "wma")
            // 文档类型（统一保存到 Downloads 目录）
            val docExtensions = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "xml", "json", "html", "htm", "md", "log")
            // 压缩文件类型
            val archiveExtensions = setOf("zip", "rar", "7z", "tar", "gz", "bz2")
            // APK类型
            val apkExtensions = setOf("apk", "xapk")
            
            // 根据扩展名确定 MIME 类型、存储集合和目录
            val (mimeType, collection, directory) = when {
                // 图片文件
                finalExt in imageExtensions -> {
                    // Each branch yields MIME type, collection URI and relative folder in that
                    // order, matching the destructuring above. Only "jpg" is renamed (to
                    // image/jpeg); "png" becomes "image/png".
                    Triple(
                        when (finalExt) {
                            "jpg" -> "image/jpeg"
                            else -> "image/${finalExt}"
                        },
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_PICTURES
                    )
                }
                // 视频文件
                finalExt in videoExtensions -> {
                    // Extensions whose type is not "video/" plus the extension get their
                    // registered type, so "mkv" becomes "video/x-matroska"; "mp4" stays "video/mp4".
                    Triple(
                        when (finalExt) {
                            "mov" -> "video/quicktime"
                            "mkv" -> "video/x-matroska"
                            "avi" -> "video/x-msvideo"
                            "flv" -> "video/x-flv"
                            "wmv" -> "video/x-ms-wmv"
                            "m4v" -> "video/x-m4v"
                            else -> "video/${finalExt}"
                        },
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_MOVIES
                    )
                }
                // 音频文件：保存到 Downloads 目录
                finalExt in audioExtensions -> {
                    // Audio goes into the Downloads collection and folder rather than an audio
                    // collection.
                    Triple(
                        when (finalExt) {
                            "mp3" -> "audio/mpeg"
                            "m4a" -> "audio/mp4"
                            "wma" -> "audio/x-ms-wma"
                            else -> "audio/${finalExt}"
                        },
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
                // 文档文件：保存到 Downloads 目录
                finalExt in docExtensions -> {
                    // Text-like extensions share text/plain; office formats get their registered
                    // types, so "docx" becomes the OpenXML word-processing type.
                    Triple(
                        when (finalExt) {
                            "pdf" -> "application/pdf"
                            "json" -> "application/json"
                            "txt", "md", "log", "csv", "xml", "html", "htm" -> "text/plain"
                            "doc" -> "application/msword"
                            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            "xls" -> "application/vnd.ms-excel"
                            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            "ppt" -> "application/vnd.ms-powerpoint"
                            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                            else -> "application/${finalExt}"
                        },
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
                // 压缩文件：保存到 Downloads 目录
                finalExt in archiveExtensions -> {
                    // Each archive gets its registered type, so "7z" gives
                    // "application/x-7z-compressed".
                    Triple(
                        when (finalExt) {
                            "zip" -> "application/zip"
                            "rar" -> "application/vnd.rar"
                            "7z" -> "application/x-7z-compressed"
                            "tar" -> "application/x-tar"
                            "gz" -> "application/gzip"
                            else -> "application/x-bzip2" // bz2
                        },
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
                // APK文件：保存到 Downloads 目录
                finalExt in apkExtensions -> {
                    // Both "apk" and "xapk" get the package-archive MIME type.
                    Triple(
                        "application/vnd.android.package-archive",
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
                // 默认：保存到 Downloads 目录
                else -> {
                    // Catches unrecognised extensions and the empty extension left by an unknown
                    // fileType.
                    Triple(
                        "application/octet-stream",
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
            }
            
            // 创建 ContentValues
            val now = System.currentTimeMillis()
            // These columns tell MediaStore the display name, type and target folder of the new
            // entry.
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // RELATIVE_PATH is a top-level public folder such as Pictures, Movies or Download.
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
                // 图片和视频额外设置 datetaken
                if (finalExt in imageExtensions || finalExt in videoExtensions) {
                    // DATE_TAKEN is stored in milliseconds, unlike the two seconds-based columns
                    // below.
                    put(MediaStore.MediaColumns.DATE_TAKEN, now)
                }
                // 所有类型都设置 date_added 和 date_modified
                put(MediaStore.MediaColumns.DATE_ADDED, now / 1000)
                // Seconds are whole milliseconds divided by 1000, so now = 5_000_123 stores 5000.
                put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000)
            }
            
            // 标记为待处理状态（Android 10+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // While IS_PENDING is 1 the entry is not shown to other apps. It stays that way
                // until the flag is cleared after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            
            // 插入记录
            val uri = resolver.insert(collection, values)
                ?: return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "创建文件失败")
                    set("path", "")
                }
            // Recorded straight after the insert so any later exception, including the null output
            // stream turned into IllegalStateException, deletes this row.
            insertedUri = uri
            
            // 写入文件内容
            resolver.openOutputStream(uri, "w")?.use { outputStream ->
                sourceFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: throw IllegalStateException("无法打开目标文件")
            
            // 清除待处理标记
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val updateValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Setting IS_PENDING back to 0 makes the finished file visible; the returned row
                // count is not checked.
                resolver.update(uri, updateValues, null, null)
            }
            
            // 尝试从 ContentUri 获取实际文件路径
            val savedPath = getPathFromUri(context, uri)
            
            // path is the DATA column when MediaStore supplies one, otherwise the content URI
            // string.
            return UTSJSONObject().apply {
                set("code", 0)
                set("msg", "保存成功")
                set("path", savedPath)
            }
            
        } catch (e: Exception) {
            // The stack trace goes to the log; the caller only sees code -1 and the message.
            e.printStackTrace()
            // 清理可能创建的空文件记录
            insertedUri?.let {
                try {
                    // A failing delete is swallowed so the original error is what gets reported.
                    context.contentResolver.delete(it, null, null)
                } catch (ignored: Exception) {}
            }
            
            // If the exception has no message, the text reads "保存失败：null".
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "保存失败：${e.message}")
                set("path", "")
            }
        }
    }
    
    /**
     * 只保留名称的最后一段，去掉其中的目录部分
     */
    private fun fileNameOnly(name: String): String = File(name).name
    
    /**
     * 尝试从 ContentUri 获取实际文件路径，获取不到时返回 URI 字符串
     */
    private fun getPathFromUri(context: Context, uri: Uri): String {
        // Unlike getPathFromMediaStore, this accepts the DATA value without checking that the file
        // exists, and it never throws.
        return try {
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DATA),
                null,
                null,
                null
            )
            
            cursor?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    // A null or empty DATA value falls back to the URI string.
                    it.getString(columnIndex).takeUnless { path -> path.isNullOrEmpty() } ?: uri.toString()
                } else {
                    uri.toString()
                }
            } ?: uri.toString()
        } catch (e: Exception) {
            uri.toString()
        }
    }
    
    /**
     * 根据 content:// URI 获取实际文件路径
     * 尝试从 MediaStore 获取实际路径
     * 
     * @param contentUri content:// 格式的 URI 或文件路径
     * @return 实际文件路径，如果无法转换则返回原值
     */
    @JvmStatic
    fun getRealPathFromContentUri(contentUri: String): String {
        // Without an application context the input is returned unchanged.
        val context = UTSAndroid.appContext ?: return contentUri
        
        try {
            val uri = Uri.parse(contentUri)
            
            // 处理 content://media/picker/ 格式的 URI，同样从 MediaStore 查询
            if (contentUri.startsWith("content://media/picker/")) {
                // Picker URIs get the same MediaStore lookup and fallback as other URIs, just
                // returned earlier.
                return getPathFromMediaStore(context, uri) ?: contentUri
            }
            
            // 尝试从 MediaStore 获取路径
            val path = getPathFromMediaStore(context, uri)
            // A non-null result from either MediaStore pass wins; otherwise the caller gets its
            // own string back.
            if (path != null) {
                return path
            }
            
            // 无法转换，返回原值
            return contentUri
        } catch (e: Exception) {
            e.printStackTrace()
            // 发生异常时返回原值
            return contentUri
        }
    }
    
    /**
     * Tries two queries in order and returns null if neither gives a path. Each failure, such as
     * getColumnIndexOrThrow on a provider without the column, is printed and ends only that pass.
     */
    private fun getPathFromMediaStore(context: Context, uri: Uri): String? {
        // 尝试多种方式获取文件路径
        // 方式1: 直接使用 MediaStore.MediaColumns.DATA
        try {
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DATA),
                null,
                null,
                null
            )
            
            cursor?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    val path = it.getString(columnIndex)
                    // The first pass accepts DATA only when the file is really on disk; otherwise
                    // the second pass runs.
                    if (!path.isNullOrEmpty() && File(path).exists()) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // 方式2: 通过 DISPLAY_NAME 和 RELATIVE_PATH 构建路径（优先使用）
        try {
            // DATA is fetched again here only as a fallback for rows without a relative path or
            // name.
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATA
            )
            val cursor = context.contentResolver.query(uri, projection, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val relativePath = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    val displayName = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    val dataPath = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    
                    // This path is built without checking that it exists, and it is preferred over
                    // DATA in this pass.
                    if (!relativePath.isNullOrEmpty() && !displayName.isNullOrEmpty()) {
                        // An empty name gives the root of shared external storage.
                        val externalStorage = Environment.getExternalStoragePublicDirectory("")
                        // Plain concatenation, so RELATIVE_PATH "Pictures/" and name "a.jpg" give
                        // "<root>/Pictures/a.jpg".
                        val file = File(externalStorage, "$relativePath$displayName")
                        return file.absolutePath
                    }
                    
                    // 如果 DATA 字段有值，直接使用
                    if (!dataPath.isNullOrEmpty()) {
                        return dataPath
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return null
    }
    
    /**
     * 复制视频文件到应用沙盒
     * 如果 sourcePath 为 content:// 格式，会先从相册/文件选择器读取，使用系统文件选择器选择的名称创建临时文件并复制内容
     * 复制到 doc 目录时总会在文件名后加上时间戳避免冲突
     * 
     * @param context Android Context
     * @param sourcePath 源文件路径，支持文件路径或 content:// 格式
     * @param appCachePath 应用 cache 目录路径
     * @param fileName 文件名，如果为空会使用源文件名
     * @return UTSJSONObject 包含 code、msg 和 path (字符串路径)
     */
    @JvmStatic
    fun copyVideoToSandbox(context: Context, sourcePath: String, appCachePath: String, fileName: String? = null): UTSJSONObject {
        try {
            val sourceFile: File
            // The chosen name: the caller's, else for a content URI the picker's.
            var sourceName = fileName
            
            // 处理 content:// 格式的情况
            if (sourcePath.startsWith("content://")) {
                // For content URIs the bytes are first copied into a temp file in appCachePath,
                // then copied again like a plain path.
                val uri = Uri.parse(sourcePath)
                
                // 读取流
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: return UTSJSONObject().apply {
                        set("code", -1)
                        set("msg", "无法打开源文件")
                        set("path", "")
                    }
                
                // 如果没有传入 fileName，尝试从 ContentResolver 获取系统文件选择器选择的名称
                // A failing query closes the opened stream before the error is reported.
                val finalFileName = try { fileName ?: run {
                    // A null cursor, an empty result or a null name in the row all fall back to
                    // "video_<ms>.mp4".
                    val cursor = context.contentResolver.query(
                        uri,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )
                    cursor?.use {
                        if (it.moveToFirst()) {
                            it.getString(0)
                        } else {
                            null
                        }
                    } ?: "video_${System.currentTimeMillis()}.mp4"
                } } catch (e: Exception) { inputStream.close(); throw e }
                sourceName = finalFileName
                
                // 写入临时文件
                val tempFile = File(appCachePath, "temp_${System.currentTimeMillis()}_${fileNameOnly(finalFileName)}")
                // fileNameOnly keeps only the last segment, so a name like "a/b.mp4" is written as
                // "temp_<ms>_b.mp4" inside appCachePath.
                inputStream.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // From here the temp copy is handled exactly like a caller-supplied path.
                sourceFile = tempFile
            } else {
                // 处理直接文件路径的情况
                sourceFile = File(sourcePath)
            }
            
            // For content URIs the temp file was just written, so this mainly rejects missing
            // plain paths.
            if (!sourceFile.exists()) {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "源文件不存在")
                    set("path", "")
                }
            }
            
            // 确定目标文件名
            val targetFileName = fileNameOnly(sourceName ?: sourceFile.name)
            // "clip.mov" gives extension "mov" and base "clip"; "clip" has no dot, so the
            // extension defaults to "mp4" and the base stays "clip".
            val fileExt = targetFileName.substringAfterLast(".", "mp4")
            val fileNameWithoutExt = targetFileName.substringBeforeLast(".")
            
            // 构建 doc 目录路径（appCachePath 的同级 doc 目录）
            val docDir = File(File(appCachePath).parentFile, "doc")
            // doc sits under the parent of appCachePath, so "/x/cache" maps to "/x/doc". It is
            // created with any missing parents on first use.
            if (!docDir.exists()) {
                docDir.mkdirs()
            }
            
            // 总是使用原始文件名 + 时间戳，避免冲突
            val timestamp = System.currentTimeMillis()
            // The millisecond suffix is added even when no file with that name exists, e.g.
            // "clip_<ms>.mp4".
            val actualTargetFileName = "${fileNameWithoutExt}_${timestamp}.${fileExt}"
            
            val targetFile = File(docDir, actualTargetFileName)
            
            // 复制文件
            sourceFile.inputStream().use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            // 清理临时文件
            if (sourcePath.startsWith("content://") && sourceFile.absolutePath.contains("temp_")) {
                // Only the temp copy made for a content URI is deleted; a caller's source file is
                // left alone.
                sourceFile.delete()
            }
            
            // The path points into the doc folder, not the cache folder.
            return UTSJSONObject().apply {
                set("code", 0)
                set("msg", "复制成功")
                set("path", targetFile.absolutePath)
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            // All failures, including I/O errors while copying, come back as code -1 with the
            // exception message.
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "复制失败：${e.message}")
                set("path", "")
            }
        }
    }
    
    /**
     * 复制 content:// URI 或文件路径指向的文件到沙盒
     * 
     * @param context Android Context
     * @param contentUri content:// 格式的 URI，或文件路径（可带 file:// 前缀）
     * @param appCachePath 应用 cache 目录路径
     * @param fileName 目标文件名（可选），为空则使用源文件名
     * @return UTSJSONObject 包含 code、msg 和 path (字符串路径)
     */
    @JvmStatic
    fun copyPickerToSandbox(context: Context, contentUri: String, appCachePath: String, fileName: String? = null): UTSJSONObject {
        try {
            // 解析源 URI
            val sourceUri: Uri? = if (contentUri.startsWith("content://")) {
                Uri.parse(contentUri)
            } else {
                null
            }
            
            // 处理 file:// 或直接文件路径的情况
            val sourceFile = if (sourceUri == null) {
                val filePath = contentUri.removePrefix("file://")
                File(filePath)
            } else {
                null
            }
            
            // Only file paths are checked here; a bad URI shows up as a null stream or an
            // exception from openInputStream.
            if (sourceFile != null && !sourceFile.exists()) {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "源文件不存在")
                    set("path", "")
                }
            }
            
            // 打开输入流
            val inputStream: InputStream? = if (sourceUri != null) {
                // Exactly one of sourceUri and sourceFile is non-null, so one branch always
                // supplies the stream.
                context.contentResolver.openInputStream(sourceUri)
            } else {
                sourceFile?.inputStream()
            }
            
            // A null stream returns code -1 before any name lookup or directory creation.
            if (inputStream == null) {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "无法打开源文件")
                    set("path", "")
                }
            }
            
            // 确定目标文件名
            // A failing query closes the opened stream before the error is reported.
            val finalFileName = try { fileName ?: run {
                // A caller-supplied fileName skips the DISPLAY_NAME query entirely.
                if (sourceUri != null) {
                    val cursor = context.contentResolver.query(
                        sourceUri,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )
                    cursor?.use {
                        if (it.moveToFirst()) {
                            // A null name in the row also ends at the "file_<ms>" fallback through
                            // the elvis after use.
                            it.getString(0)
                        } else {
                            "file_${System.currentTimeMillis()}"
                        }
                    } ?: "file_${System.currentTimeMillis()}"
                } else {
                    // For file paths the source's own name is used.
                    sourceFile?.name ?: "file_${System.currentTimeMillis()}"
                }
            } } catch (e: Exception) { inputStream.close(); throw e }
            
            // 构建 doc 目录路径（appCachePath 的同级 doc 目录）
            val docDir = File(File(appCachePath).parentFile, "doc")
            // Same doc folder as in copyVideoToSandbox, beside appCachePath under its parent.
            if (!docDir.exists()) {
                docDir.mkdirs()
            }
            
            // 生成带时间戳的文件名
            val targetName = fileNameOnly(finalFileName)
            // Names without a dot, like the "file_<ms>" fallback, get extension "bin". Only the
            // last dot splits, so "report.tar.gz" becomes "report.tar_<ms>.gz".
            val fileExt = targetName.substringAfterLast(".", "bin")
            val fileNameWithoutExt = targetName.substringBeforeLast(".")
            val timestamp = System.currentTimeMillis()
            // The timestamp goes between base name and extension, so repeated copies of one file
            // get distinct names.
            val actualTargetFileName = "${fileNameWithoutExt}_${timestamp}.${fileExt}"
            
            val targetFile = File(docDir, actualTargetFileName)
            
            // 复制文件内容
            inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            // The stream is closed by use before this returns the new file's absolute path.
            return UTSJSONObject().apply {
                set("code", 0)
                set("msg", "复制成功")
                set("path", targetFile.absolutePath)
            }
            
        } catch (e: Exception) {
            // Failures are printed and returned as code -1 with the exception message instead of
            // being thrown.
            e.printStackTrace()
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "复制失败：${e.message}")
                set("path", "")
            }
        }
    }
}
