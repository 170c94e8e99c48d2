/*
 * Runs under Robolectric against a local ApiServer and a content provider defined here, and calls
 * the page's UTS modules as plain Java, checking what they report. setUp must run first: it gives
 * UTSAndroid the application context, starts the server with a secret and one account, writes a
 * small clip into the files folder and registers Files1. tearDown cancels any stream that is still
 * open and then stops the server. The stream tests record every callback as a named string in got
 * and keep pumping the main looper until an expected record shows up. The file and screenshot
 * tests read the code, msg, path and mediaId fields of the returned UTSJSONObject.
 */
package uts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;
import kotlin.Unit;
import localapi.ApiServer;
import uts.sdk.modules.luckAi.AIStreamRequest;
import uts.sdk.modules.luckFile.FileUtil;
import uts.sdk.modules.luckPicker.ScreenshotUtil;

/** The page's UTS calls: AIStreamRequest, FileUtil and ScreenshotUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtsTest {
    ApiServer api;
    Application app;
    /**
     * Callback records in arrival order, each prefixed by the name given to stream(). A test
     * clears it between phases so that later assertions see only the records of the next request.
     */
    final List<String> got = new ArrayList<>();

    /** A picker or gallery provider: row 1 is a file on disk, row 2 has no file. */
    public static class Files1 extends ContentProvider {
        /**
         * Set in setUp before the provider is registered. Both query and openFile read it for row
         * 1.
         */
        static File file;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH});
            // A row is added only when the last segment is "1", with the file's path in DATA. Any
            // other id, such as "2", gives an empty cursor, and the test expects
            // getRealPathFromContentUri to return such a URI unchanged.
            if (uri.getLastPathSegment().equals("1")) c.addRow(new Object[]{file.getPath(), file.getName(), null});
            return c;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!uri.getLastPathSegment().equals("1")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every URI reports video/mp4, whatever row it names.
         */
        public String getType(Uri uri) { return "video/mp4"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UTSAndroid.INSTANCE.setAppContext(app);
        // The signed requests in stream() send the token "t8" and build their key from the secret
        // "s8" given here.
        api = ApiServer.start(0, "s8").addAccount("t8", 5);
        Files1.file = new File(app.getFilesDir(), "clip.mp4");
        // The clip holds the five bytes of "movie". The copy tests read these bytes back to prove
        // that the content itself was copied.
        Files.write(Files1.file.toPath(), "movie".getBytes());
        Robolectric.setupContentProvider(Files1.class, "test.files");
    }

    @After
    public void tearDown() {
        // Cancels any stream still in flight before its server goes away.
        AIStreamRequest.INSTANCE.cancelStream();
        api.stop();
    }

    static String q(String s) {
        // Percent-encodes a query value as UTF-8 so that Chinese content survives in the URL; a
        // space would become "+".
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    static void idle() {
        // Advances the paused main looper by 50 ms and runs the tasks due by then. This is how
        // callbacks posted to the main thread get delivered in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Records "<name> chunk <text>" when a chunk callback runs on the main thread and "<name>
     * off-main <text>" otherwise, plus "<name> done" or "<name> error <message>". A signed request
     * sends the token, the Unix time in seconds and the MD5 of that time followed by the secret.
     * For example, at time 100 the key is md5("100s8").
     */
    void stream(String name, String url, boolean signed) {
        HashMap<String, Object> header = new HashMap<>();
        if (signed) {
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            header.put("token", "t8");
            header.put("time", time);
            header.put("key", ApiServer.md5(time + "s8"));
        }
        AIStreamRequest.INSTANCE.requestStream(url, header,
                c -> { got.add(name + (Looper.myLooper() == Looper.getMainLooper() ? " chunk " : " off-main ") + c); return Unit.INSTANCE; },
                d -> { got.add(name + " done"); return Unit.INSTANCE; },
                e -> { got.add(name + " error " + e); return Unit.INSTANCE; });
    }

    void waitFor(String last) throws InterruptedException {
        // Tries up to 100 rounds of a 20 ms sleep plus a looper idle, so it gives up after about 2
        // s of sleep without failing. The assertions that follow then report the miss.
        for (int i = 0; i < 100 && !got.contains(last); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void streamDeliversPiecesOnTheMainThreadThenCompletes() throws Exception {
        stream("a", api.base() + "/ai/stream?size=2&content=" + q("你好"), true);
        waitFor("a done");
        // The done record must come last, so no chunk may arrive after completion.
        assertEquals("a done", got.get(got.size() - 1));
        StringBuilder all = new StringBuilder();
        // Every record before done must be a main-thread chunk. Dropping the 8-character "a chunk
        // " prefix and joining the texts in order must rebuild the whole event stream, from its
        // first data line to the [DONE] line.
        for (String g : got.subList(0, got.size() - 1)) {
            assertTrue(g, g.startsWith("a chunk "));
            all.append(g.substring(8));
        }
        assertTrue(all.toString().startsWith("data: {\"content\":\"关于\"}\n\ndata: {\"content\":\"「你\"}"));
        assertTrue(all.toString().endsWith("data: [DONE]\n\n"));
    }

    @Test
    public void refusedOrUnreachableAddressesEndInError() throws Exception {
        // The request is unsigned, so the server is expected to refuse it. That refusal must show
        // up as exactly one error record carrying status 519, with no chunk and no done.
        stream("a", api.base() + "/ai/stream?content=x", false);
        waitFor("a error HTTP错误: 519");
        assertEquals(List.of("a error HTTP错误: 519"), got);
        got.clear();
        // A server that is started and stopped at once gives an address where the request must
        // fail before any HTTP status comes back.
        ApiServer gone = ApiServer.start(0, "s8");
        gone.stop();
        stream("b", gone.base() + "/none", true);
        // Waits only for the first record, because a failed connection must produce exactly one
        // error record.
        for (int i = 0; i < 100 && got.isEmpty(); i++) { Thread.sleep(20); idle(); }
        assertTrue(got.toString(), got.size() == 1 && got.get(0).startsWith("b error 请求失败"));
    }

    @Test
    public void cancelOrASecondRequestSilencesTheFirst() throws Exception {
        stream("a", api.base() + "/ai/stream?size=1&content=" + q("很长的一段问题"), true);
        // Starting b while a is still streaming must silence a: once b is done, no record may
        // carry a's name.
        stream("b", api.base() + "/ai/stream?size=50&content=" + q("短"), true);
        waitFor("b done");
        assertTrue(got.toString(), got.stream().allMatch(g -> g.startsWith("b chunk ") || g.equals("b done")));
        got.clear();
        stream("c", api.base() + "/ai/stream?size=1&content=" + q("一个很长很长很长很长很长很长很长很长很长的问题"), true);
        // Waits until c has delivered at least one record, then lets it run 50 ms more before
        // cancelling.
        for (int i = 0; i < 100 && got.isEmpty(); i++) { Thread.sleep(5); idle(); }
        Thread.sleep(50);
        AIStreamRequest.INSTANCE.cancelStream();
        // Counted right after the cancel. Anything delivered later, including a chunk already
        // posted to the looper, makes the equality below fail.
        int delivered = got.size();
        Thread.sleep(300);
        idle();
        assertTrue(delivered > 0);
        assertEquals(delivered, got.size());
        assertTrue(got.stream().noneMatch(g -> g.equals("c done")));
    }

    @Test
    public void saveMediaFileStoresImagesAndVideosInTheMediaStore() throws Exception {
        File image = new File(app.getFilesDir(), "a.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The given name "photo" must become the start of the stored file's name.
        UTSJSONObject saved = FileUtil.saveMediaFile(app, image.getPath(), "image", "photo");
        assertEquals(0, saved.get("code"));
        assertTrue(new File((String) saved.get("path")).getName().startsWith("photo"));
        // With a null name, the path must still end in .mp4, the extension of the source clip.
        UTSJSONObject video = FileUtil.saveMediaFile(app, Files1.file.getPath(), "video", null);
        assertEquals(0, video.get("code"));
        assertTrue(((String) video.get("path")).endsWith(".mp4"));
        File doc = new File(app.getFilesDir(), "report.docx");
        Files.write(doc.toPath(), new byte[]{4});
        assertEquals(0, FileUtil.saveMediaFile(app, doc.getPath(), "file", null).get("code"));
        // Looks the document up in MediaStore Downloads by its original display name. The expected
        // MIME type for a .docx can only have come from the extension, since the file holds a
        // single byte.
        try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"report.docx"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", c.getString(0));
        }
        // A missing source gives code -1, the missing-path message and an empty path rather than
        // null.
        UTSJSONObject missing = FileUtil.saveMediaFile(app, "/nope.png", "image", null);
        assertEquals(-1, missing.get("code"));
        assertEquals("文件路径不存在", missing.get("msg"));
        assertEquals("", missing.get("path"));
    }

    @Test
    public void contentUrisResolveOrCopyIntoTheCache() throws Exception {
        assertEquals(Files1.file.getPath(), FileUtil.getRealPathFromContentUri("content://test.files/1"));
        assertEquals("content://test.files/2", FileUtil.getRealPathFromContentUri("content://test.files/2"));
        String cache = app.getCacheDir().getPath();
        UTSJSONObject video = FileUtil.copyVideoToSandbox(app, "content://test.files/1", cache, "v.mp4");
        assertEquals(0, video.get("code"));
        assertEquals("movie", new String(Files.readAllBytes(new File((String) video.get("path")).toPath())));
        UTSJSONObject picked = FileUtil.copyPickerToSandbox(app, "content://test.files/1", cache, "p.mp4");
        assertEquals(0, picked.get("code"));
        assertEquals("movie", new String(Files.readAllBytes(new File((String) picked.get("path")).toPath())));
        assertEquals(-1, FileUtil.copyPickerToSandbox(app, "/no/file.mp4", cache, null).get("code"));
        assertEquals(-1, FileUtil.copyVideoToSandbox(app, "content://test.files/2", cache, null).get("code"));
        assertEquals(35, FileUtil.getBuildSdkInt());
        assertEquals(34, FileUtil.getTargetSdkVersion());
    }

    @Test
    public void latestScreenshotComesFromTheWindowAndNeedsPermission() throws Exception {
        String cache = app.getCacheDir().getPath();
        // No permission has been granted and no screenshot exists yet, so the expected answer is
        // code -3 with an empty path.
        UTSJSONObject none = ScreenshotUtil.getLatestScreenshot(app, 15, cache);
        assertEquals(-3, none.get("code"));
        assertEquals("", none.get("path"));

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        File old = new File(dir, "old.png");
        Files.write(old.toPath(), new byte[]{9});
        // The file is 20 minutes old. It must fall outside a window of 15 (code -3) but inside one
        // of 30 (code 0), so the second argument acts as minutes. Without the permission, this
        // folder on disk is what gets searched.
        old.setLastModified(System.currentTimeMillis() - 20 * 60_000L);
        assertEquals(-3, ScreenshotUtil.getLatestScreenshot(app, 15, cache).get("code"));
        assertEquals(0, ScreenshotUtil.getLatestScreenshot(app, 30, cache).get("code"));
        old.delete();

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With READ_MEDIA_IMAGES granted and the folder file deleted, finding nothing now gives -2
        // instead of -3.
        assertEquals(-2, ScreenshotUtil.getLatestScreenshot(app, 15, cache).get("code"));
        File shot = new File(app.getFilesDir(), "Screenshot_1.png");
        Files.write(shot.toPath(), new byte[]{7, 7});
        // Saving through FileUtil puts the shot into the MediaStore images, where the permitted
        // search finds it. The result must be a copy under <cache>/auto_screenshots/ that carries
        // a numeric media id.
        FileUtil.saveMediaFile(app, shot.getPath(), "image", null);
        UTSJSONObject found = ScreenshotUtil.getLatestScreenshot(app, 15, cache);
        assertEquals(0, found.get("code"));
        assertTrue(((String) found.get("path")).startsWith(cache + "/auto_screenshots/"));
        assertTrue(((String) found.get("mediaId")).matches("\\d+"));
    }
}
