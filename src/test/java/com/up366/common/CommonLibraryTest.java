/*
 * Runs the shared library's managers end to end under Robolectric. Each test starts the app's
 * local server through AppHarness, works through the managers' public static calls, and then pumps
 * the main looper with await until a callback, a field or a posted event shows the outcome.
 * onEvent gathers everything the library posts into events; download events are flattened to "key
 * state current" strings so that later changes to the same info do not alter what was recorded.
 * Fault replies come from a second loopback HttpServer that serve creates on first use. route
 * registers its URLs as "lib/..." service names in HttpMgrUtils' private map, and tearDown removes
 * those names, restores the network and stops the servers.
 */
package com.up366.common;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.up366.common.bitmap.BitmapMgr;
import com.up366.common.bitmap.MyBitmapUtils;
import com.up366.common.bus.DownloadEvent;
import com.up366.common.bus.ImageEvent;
import com.up366.common.bus.NetStatusChangeEvent;
import com.up366.common.bus.UploadEvent;
import com.up366.common.db.model.UploadDisplayInfo;
import com.up366.common.db.model.UploadInfo;
import com.up366.common.download.DownloadInfo;
import com.up366.common.download.DownloadMgr;
import com.up366.common.exception.NetException;
import com.up366.common.file.FileUplaodMgr;
import com.up366.common.file.FileUploadRequestFaceBack;
import com.up366.common.file.StorageObject;
import com.up366.common.global.GB;
import com.up366.common.http.DataCache;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.RequestParameters;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.task.DbTask;
import com.up366.common.task.TaskUtils;
import com.up366.common.upload.UploadMgr;
import com.up366.common.utils.DeviceUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.judicial.AppHarness;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.Backend;
import localserver.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25 of issue 10: the library jobs of com.up366.common through their public calls (HttpMgr,
 * BitmapMgr, DownloadMgr, UploadMgr, FileUplaodMgr, DbTask, NetworkStatus), against the local
 * server; then HttpMgr's error codes and the rules the jobs rest on. Replies the local server never
 * gives (server error codes, gzip, broken zips, a failing upload) come from a loopback server of
 * this class, reached through a service name added to the app's service map.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

    /**
     * The local server's default port; COVER is a real PNG from its seed data, used by the image,
     * download and upload tests.
     */
    private static final String BASE = "http://127.0.0.1:" + LocalServer.DEFAULT_PORT;
    private static final String COVER = BASE + "/files/cover/101.png";
    private static final String PHONE = "13800000000"; // the seed account (stubs/data/accounts.json)

    /**
     * Written by onEvent, possibly off the test thread, while tests iterate it; this is why it is
     * copy-on-write.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Path to reply body for the own server; a path with no entry is answered with 500.
     */
    private final Map<String, byte[]> replies = new ConcurrentHashMap<String, byte[]>();
    /**
     * One line per request to the own server, in arrival order: method, URI, securityKey header
     * and body.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private Application app;
    private Backend backend;
    /**
     * The network active at setUp; tearDown puts it back when a test changed it.
     */
    private NetworkInfo network;
    /**
     * Stays null until the first serve call, so tests that never use it start no extra server.
     */
    private HttpServer own;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Taken before any test changes connectivity, so it is the network to restore.
        network = connectivity().getActiveNetworkInfo();
        backend = AppHarness.startServer().backend();
        // Makes the emulated device report external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before any request so onEvent misses no post.
        EventBusUtils.register(this);
        // Waits until the service list has been loaded, which setUp detects from the login service
        // having an address.
        await(() -> HttpMgrUtils.getServiceAddress(HttpMgrUtils.login) != null);
    }

    @After
    public void tearDown() throws Exception {
        EventBusUtils.unregister(this);
        // Compares by reference; the network is restored only when a test swapped it.
        if (network != connectivity().getActiveNetworkInfo()) {
            AppHarness.setNetwork(network);
        }
        // Drops every name that route added; all of them start with "lib/".
        services().keySet().removeIf(name -> name.startsWith("lib/"));
        if (own != null) {
            own.stop(0);
        }
        // Also called when a test has already stopped the server.
        LocalServer.stop();
    }

    /** Every event the library posts; a download's state as it is when posted. */
    public void onEvent(Object event) {
        if (event instanceof DownloadEvent) {
            DownloadInfo info = ((DownloadEvent) event).getDownloadInfo();
            // For example, "lib-job 2 4096": key, state and bytes received so far at posting time.
            events.add(info.getKey() + " " + info.getState() + " " + info.getCurrent());
        } else {
            events.add(event);
        }
    }

    // ---- HttpMgr ----

    @Test
    public void httpGetAndPostReachTheServerParsedInTheBackgroundAnsweredOnTheMainThread() throws Exception {
        // No query parameters beyond what the library adds itself.
        Call get = new Call();
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, get);
        await(get::done);
        assertNull(get.error);
        // parsedOnMain starts true, so false proves that hanleResponse ran off the main thread.
        assertFalse(get.parsedOnMain);
        assertTrue(get.answeredOnMain);
        // The first book in the seed catalogue.
        assertEquals("民法精讲", JSON.parseArray(get.response).getJSONObject(0).getString("book_name"));

        Call post = new Call("type", "4");
        post.post.put("ext", "lib-post");
        HttpMgr.postString(HttpMgrUtils.enterMobileLog, post);
        await(post::done);
        // The latest statistics record is this post; it must carry the query parameter, the body
        // field and the student_uuid the library adds.
        Map<String, String> sent = backend.statistics().get(backend.statistics().size() - 1);
        assertEquals("lib-post", sent.get("ext"));
        assertEquals("4", sent.get("type"));
        assertEquals(GB.getCallBack().getUUID(), sent.get("student_uuid"));
    }

    @Test
    public void offlineRepeatedUnknownAndFailedRequestsGetTheirCodes() throws Exception {
        // Checked without await: offline, the -202 error arrives before getString returns.
        AppHarness.setNetwork(null);
        Call offline = new Call();
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, offline);
        assertEquals(-202, offline.error.getIntValue("code"));
        AppHarness.setNetwork(network);

        // The code arrives as the string "-7" and is still read back as the number -7.
        String failing = route("/e-7", "{\"result\":{\"code\":\"-7\"}}");
        // This keeps the two identical requests below inside one cache period.
        while (System.currentTimeMillis() % 1000 > 100) { // the cache period ends with the second
            Thread.sleep(10);
        }
        // The n parameter keeps this request distinct from the others, so only the repeat below
        // matches it.
        Call first = new Call("n", "203");
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, first);
        // Waits only until parsing has begun, then repeats at once, while the first is still
        // fresh.
        assertTrue(first.parsed.await(30, TimeUnit.SECONDS));
        Call again = new Call("n", "203");
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, again);
        // The identical repeat gets -203 synchronously.
        assertEquals(-203, again.error.getIntValue("code"));
        // Both calls reach the server; if the first error had been cached, the second would get
        // -203 instead of -7.
        for (Call call : new Call[] {new Call(), new Call()}) { // an error answer is not kept as fresh
            HttpMgr.getString(failing, call);
            await(call::done);
            assertEquals(-7, call.error.getIntValue("code"));
        }

        // an unknown service is parked, the service list is loaded, and the request sent then
        services().remove(HttpMgrUtils.getJudicialbookOfAll);
        DataCache.clearCache(); // setUp may have loaded the list within the cache period
        Call parked = new Call();
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, parked);
        // -204 comes at once; the real response reaches the same Call later, once the list has
        // been reloaded.
        assertEquals(-204, parked.error.getIntValue("code"));
        await(() -> parked.response != null);
        assertTrue(parked.response.contains("民法精讲"));
        services().remove(HttpMgrUtils.enterMobileLog); // a parked post is sent again as a post
        DataCache.clearCache();
        Call parkedPost = new Call("type", "4");
        parkedPost.post.put("ext", "lib-parked");
        HttpMgr.postString(HttpMgrUtils.enterMobileLog, parkedPost);
        await(() -> parkedPost.response != null);
        // The last statistics record carries "lib-parked", which shows that the parked request
        // went out with its body.
        assertEquals("lib-parked", backend.statistics().get(backend.statistics().size() - 1).get("ext"));

        // With the server down, the request fails at the network level.
        LocalServer.stop();
        Call down = new Call("n", "201");
        HttpMgr.getString(HttpMgrUtils.getJudicialbookOfAll, down);
        await(down::done);
        assertEquals(-201, down.error.getIntValue("code"));
        assertTrue(down.error.getString("info").startsWith("网络错误"));
    }

    @Test
    public void serverErrorCodesGetTheirTextsAndMinus9LogsInAgainSilently() throws Exception {
        // Logs in first so that there is a token for the -9 case to replace.
        IAuthMgr auth = login();
        String token = auth.getAuthInfo().getAccessToken();
        // Indexed by -7 - code: code -7 gives index 0 and code -10 gives index 3.
        String[] texts = {"缺少参数student_uuid", "header中未找到securitykey", "accessToken失效，请重新获取", "securitykey值不正确"};
        for (int code = -7; code >= -10; code--) {
            Call call = new Call();
            HttpMgr.getString(route("/e" + code, "{\"result\":{\"code\":\"" + code + "\"}}"), call);
            await(call::done);
            assertEquals(code, call.error.getIntValue("code"));
            assertEquals(texts[-7 - code], call.error.getString("info"));
        }
        // Two login events: one from login() and one from the silent re-login after -9.
        await(() -> events(LoginSuccessEvent.class).size() == 2);
        assertFalse(token.equals(auth.getAuthInfo().getAccessToken()));
    }

    @Test
    public void gzipRepliesAreUnpackedAndRequestsSignedOverQueryAndBody() throws Exception {
        // The reply body is gzip-compressed; call.response must be the unpacked text.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("{\"list\":\"压缩\"}".getBytes(StandardCharsets.UTF_8));
        gzip.close();
        // Parameters are given out of order as b, a; the signature and the query are sorted by
        // name.
        Call call = new Call("b", "2", "a", "1");
        call.post.put("c", "3");
        HttpMgr.postString(route("/gz", zipped.toByteArray()), call);
        await(call::done);
        assertEquals("{\"list\":\"压缩\"}", call.response);
        String uuid = GB.getCallBack().getUUID();
        // All parameters, query and body together, are sorted and joined with &, with student_uuid
        // last, and the access token is appended directly; for example
        // "a=1&b=2&c=3&student_uuid=U" followed by the token.
        String signed = "a=1&b=2&c=3&student_uuid=" + uuid + GB.getCallBack().getAccessToken();
        // The expected request line: sorted query, the SHA-1 hex of the signed string as the
        // securityKey header, and the form body c=3.
        String sent = "POST /gz?a=1&b=2&student_uuid=" + uuid + " " + hex("SHA-1", signed.getBytes("UTF-8")) + " c=3";
        assertTrue(received.get(0), received.get(0).startsWith(sent));
    }

    // ---- BitmapMgr ----

    @Test
    public void bitmapMgrShowsAServerImageAndKeepsItInTheDiskCache() throws Exception {
        // A fresh instance has an empty memory cache, so the first image must come from the
        // server.
        freshBitmapMgr();
        ImageView view = new ImageView(app);
        BitmapMgr.display(view, COVER);
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        assertNotNull(BitmapMgr.getBitmapFileFromDiskCache(COVER));

        // With the server stopped, the second display can only be served from the disk cache, here
        // through a 50×50 size-limited manager.
        LocalServer.stop();
        ImageView again = new ImageView(app);
        BitmapMgr.getBitmapMgrWithMaxSize(50, 50).display(again, COVER);
        await(() -> again.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void loadImageQueuesDownloadsKeepsPicturesAndDropsOtherFiles() throws Exception {
        freshBitmapMgr();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode only real images, as a device does
        String zip = BASE + "/files/book/101.zip";
        // Queued one after the other; the events below arrive in this order.
        BitmapMgr.loadImage(COVER);
        BitmapMgr.loadImage(zip);
        await(() -> events(ImageEvent.class).size() == 2);
        assertEquals(COVER, events(ImageEvent.class).get(0).getUri());
        // Code 0 for the picture and -1 for the zip, which does not decode as an image.
        assertEquals(0, events(ImageEvent.class).get(0).getCode());
        assertEquals(-1, events(ImageEvent.class).get(1).getCode());
        assertNotNull(BitmapMgr.getBitmapFileFromDiskCache(COVER));
        // A file that is not a picture is not kept in the disk cache.
        assertNull(BitmapMgr.getBitmapFileFromDiskCache(zip));
    }

    // ---- DownloadMgr ----

    @Test
    public void downloadMgrFetchesAndUnzipsAChapter() throws Exception {
        DownloadInfo info = download("lib-job", BASE + "/files/chapter/1012.zip", true);
        // True right after adding; it turns false once the job has ended.
        assertTrue(DownloadMgr.checkWaitingDownload("lib-job"));
        await(() -> !DownloadMgr.checkWaitingDownload("lib-job"));
        // Collapses runs of the same state; for example, "lib-job 2 100" followed by "lib-job 2
        // 200" yields one "2".
        List<String> states = new ArrayList<String>();
        for (Object event : events) {
            String state = event.toString().split(" ")[1];
            if (event.toString().startsWith("lib-job ") && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        assertEquals(Arrays.asList("1", "2", "3", "4"), states);
        // The directory is the file path with ".zip" removed.
        File dir = new File(info.getFilePath().replace(".zip", ""));
        assertTrue(new File(dir, "info.xml").isFile());
        assertTrue(new File(dir, "checkfile").isFile());
        // The zip itself is deleted once it is unpacked.
        assertFalse(new File(info.getFilePath()).exists());
    }

    @Test
    public void downloadResumesAPartialFileAndRefusesAWrongMd5() throws Exception {
        // Fetched outside the library to learn the full bytes and their MD5.
        byte[] png = fetch(COVER);
        File part = new File(app.getFilesDir(), "lib/cover.png");
        part.getParentFile().mkdirs();
        // Leaves the first half on disk as a partial download.
        Files.write(part.toPath(), Arrays.copyOf(png, png.length / 2));
        // Uppercase MD5 here and lowercase below both succeed, so the comparison ignores case.
        DownloadInfo whole = check(download("lib-resume", COVER, part, png.length, hex("MD5", png).toUpperCase()));
        assertEquals(DownloadInfo.STAT_SUCCESS, whole.getState());
        assertArrayEquals(png, Files.readAllBytes(part.toPath()));
        // A state-2 event whose received count equals half the length shows that the transfer
        // resumed from the existing bytes.
        assertTrue(events.contains("lib-resume 2 " + png.length / 2));
        assertFalse(DownloadMgr.checkWaitingDownload("lib-resume"));
        // Added again once complete: the server answers 416 and the file is checked and kept.
        DownloadInfo again = check(download("lib-resume", COVER, part, png.length, hex("MD5", png)));
        assertEquals(DownloadInfo.STAT_SUCCESS, again.getState());
        assertArrayEquals(png, Files.readAllBytes(part.toPath()));
        // The stored record for the key is removed after success.
        assertNull(GB.getCallBack().getDbUtils().findById(DownloadInfo.class, "lib-resume"));

        File other = new File(part.getParentFile(), "other.png");
        // The MD5 of a one-byte array, which cannot match the PNG.
        DownloadInfo wrong = check(download("lib-md5", COVER, other, png.length, hex("MD5", new byte[1])));
        assertEquals(DownloadInfo.STAT_FAILED, wrong.getState());
        assertEquals("下载失败!文件MD5校验错误.", wrong.getInfo());
        // The file that failed the check is deleted.
        assertFalse(other.exists());
        assertFalse(DownloadMgr.checkWaitingDownload("lib-md5"));
    }

    @Test
    public void unzipRefusesBrokenZipsAndEntriesOutsideAndOpensWithAPassword() throws Exception {
        DownloadInfo notZip = download("lib-notzip", serve("/bad.zip", "not a zip".getBytes()), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream slip = new ZipOutputStream(bytes);
        // The entry name tries to escape the unpack directory through "..".
        slip.putNextEntry(new ZipEntry("../lib-outside.txt"));
        slip.write(1);
        slip.close();
        DownloadInfo outside = download("lib-slip", serve("/slip.zip", bytes.toByteArray()), true);

        File locked = new File(app.getCacheDir(), "locked.zip");
        ZipParameters zip = new ZipParameters();
        zip.setEncryptFiles(true);
        zip.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        zip.setPassword("pw");
        // Lets zip4j take the entry from a stream under the given file name.
        zip.setSourceExternalStream(true);
        zip.setFileNameInZip("secret.txt");
        new ZipFile(locked).addStream(new ByteArrayInputStream("open".getBytes()), zip);
        // The password is registered for the key before the job is added.
        DownloadMgr.updateUnzipPwdBykey("lib-pwd", "pw");
        DownloadInfo withPwd = download("lib-pwd", serve("/locked.zip", Files.readAllBytes(locked.toPath())), true);
        DownloadMgr.updateUnzipPwdBykey("lib-badpwd", "no");
        // A null reply keeps the bytes that serve already stored for /locked.zip.
        DownloadInfo badPwd = download("lib-badpwd", serve("/locked.zip", null), true);

        for (DownloadInfo info : Arrays.asList(notZip, outside, withPwd, badPwd)) {
            await(() -> !DownloadMgr.checkWaitingDownload(info.getKey()));
        }
        assertEquals(DownloadInfo.STAT_FAILED, notZip.getState());
        assertEquals("解压失败", notZip.getInfo());
        assertEquals(DownloadInfo.STAT_FAILED, outside.getState());
        // Nothing was written next to the target directory.
        assertFalse(new File(new File(outside.getFilePath()).getParentFile(), "lib-outside.txt").exists());
        assertEquals(DownloadInfo.STAT_SUCCESS, withPwd.getState());
        File dir = new File(withPwd.getFilePath().replace(".zip", ""));
        assertEquals("open", new String(Files.readAllBytes(new File(dir, "secret.txt").toPath())));
        assertEquals(DownloadInfo.STAT_FAILED, badPwd.getState());
        // checkfile, which exists after a successful unzip in the chapter test, is absent here.
        assertFalse(new File(badPwd.getFilePath().replace(".zip", ""), "checkfile").exists());
    }

    // ---- UploadMgr ----

    @Test
    public void uploadMgrSendsQueuedMultipartPostsOneAfterTheOther() throws Exception {
        // Logs in so the upload carries a student and a token.
        login();
        UploadMgr.addMultiPartPost(photo(), display(HttpMgrUtils.uploadPhoto));
        UploadMgr.addMultiPartPost(photo(), display(HttpMgrUtils.uploadPhoto)); // waits for the first
        await(() -> events(UploadEvent.class).size() == 2);
        for (UploadEvent done : events(UploadEvent.class)) {
            assertEquals(0, done.getCode());
            // The event message is the server's JSON reply, whose result 0 means the server
            // accepted the file.
            assertEquals(0, JSON.parseObject(done.getMsg()).getIntValue("result")); // the server got the file
            assertEquals(HttpMgrUtils.uploadPhoto, done.getDisplayInfo().getConfigUrl());
        }
    }

    /** A failure goes on to the next pending upload, trying each once; the network's return sends them again. */
    @Test
    public void failedUploadsStayQueuedAndAreSentAgainWhenTheNetworkIsBack() throws Exception {
        // A null reply leaves /up unset, so the own server answers every request with 500.
        String name = route("/up", null);
        UploadMgr.addMultiPartPost(photo(), display(name));
        UploadMgr.addMultiPartPost(photo(), display(name));
        await(() -> events(UploadEvent.class).size() == 2);
        // After further pumping there are still only two requests, so nothing is retried until the
        // network changes.
        AppHarness.pump(500);
        assertEquals(2, received.size());
        assertEquals(-1, events(UploadEvent.class).get(1).getCode());

        // From now on /up answers with success.
        replies.put("/up", "{\"result\":{\"code\":0}}".getBytes());
        AppHarness.setNetwork(null);
        // Dropping and restoring the network makes the library send the pending uploads again.
        AppHarness.setNetwork(network);
        // Lets delayed main-thread work from the connectivity change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> events(UploadEvent.class).size() == 4);
        assertEquals(0, events(UploadEvent.class).get(3).getCode());
        // Four requests in all: each of the two uploads was sent exactly once more.
        assertEquals(4, received.size());
        // The multipart part keeps the file name given in photo().
        assertTrue(received.get(3).contains("filename=\"me.png\""));
        for (UploadInfo info : GB.getCallBack().getDbUtils().findAll(UploadInfo.class)) {
            // Every stored upload row ends as done.
            assertEquals(UploadInfo.STATUS_DONE, info.getStatus());
        }
    }

    // ---- FileUplaodMgr ----

    @Test
    public void fileUploadMgrVerifiesThenUploadsToTheFileServer() throws Exception {
        File note = file("note.txt", "hello".getBytes());
        // The server URL and the bucket must both be set before uploadFile.
        FileUplaodMgr.initServerUrl(BASE + "/fileserver");
        FileUplaodMgr.initBucket("lib-key", "lib-secret", "lib");
        Upload upload = new Upload();
        FileUplaodMgr.uploadFile("lib", note, upload);
        // Waits for either outcome, so a failure is reported instead of ending in a timeout.
        await(() -> upload.stored != null || upload.failure != null);
        assertNull(upload.failure);
        assertEquals("note.txt", upload.stored.getObjectName());
        assertEquals(5, upload.stored.getObjectSize());
        // The returned download URL serves the uploaded bytes.
        assertArrayEquals("hello".getBytes(), fetch(upload.stored.getDownloadUrl()));
    }

    @Test
    public void fileUploadMgrReusesAStoredObjectAndRefusesCallsItCannotSend() throws Exception {
        File note = file("same.txt", "same".getBytes());
        // The trailing slash form of the server URL works as well.
        FileUplaodMgr.initServerUrl(BASE + "/fileserver/");
        FileUplaodMgr.initBucket("lib-key", "lib-secret", "lib");
        Upload first = new Upload();
        Upload second = new Upload();
        FileUplaodMgr.uploadFile("lib", note, first);
        await(() -> first.stored != null);
        FileUplaodMgr.uploadFile("lib", note, second);
        await(() -> second.stored != null);
        // The second upload of the same file returns the object already stored.
        assertEquals(first.stored.getObjectId(), second.stored.getObjectId());

        Upload noBucket = new Upload();
        FileUplaodMgr.uploadFile("lib-none", note, noBucket);
        // These refusals arrive synchronously, which is why they are checked without await.
        assertEquals("haven't this bucket:lib-none", noBucket.failure);
        Upload noFile = new Upload();
        FileUplaodMgr.uploadFile("lib", new File(app.getCacheDir(), "missing.txt"), noFile);
        assertEquals("file not exists", noFile.failure);
        // An empty server URL counts as not initialised.
        FileUplaodMgr.initServerUrl("");
        Upload noServer = new Upload();
        FileUplaodMgr.uploadFile("lib", note, noServer);
        assertEquals("haven't initialization fileMgr", noServer.failure);
    }

    // ---- DbTask, NetworkStatus, DeviceUtils ----

    @Test
    public void dbTaskRunsInTheBackgroundAnswersOnTheMainThreadAndCancelsByName() throws Exception {
        List<String> results = new CopyOnWriteArrayList<String>();
        // Saves one row, so the background query counts 1.
        GB.getCallBack().getDbUtils().saveOrUpdate(new UploadInfo());
        DbTask.handle(new DbTask.DBNoParamHandler<String>("lib-load") {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The first word is "false" when the handler runs off the main thread.
                    return TaskUtils.isMainThread() + " " + GB.getCallBack().getDbUtils().findAll(UploadInfo.class).size();
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Adds the main-thread flag, which gives "false 1 true".
                results.add(result + " " + TaskUtils.isMainThread());
            }
        });
        await(() -> !results.isEmpty());
        assertEquals("false 1 true", results.get(0));

        // Ensures the handler is already sleeping when the cancel arrives.
        CountDownLatch started = new CountDownLatch(1);
        DbTask.DBNoParamHandler<String> slow = new DbTask.DBNoParamHandler<String>("lib-slow") {
            @Override
            protected String doInBackground(Void... params) {
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    results.add("interrupted");
                }
                return "slept";
            }

            @Override
            protected void onPostExecute(String result) {
                results.add(result);
            }
        };
        DbTask.handle(slow);
        assertTrue(started.await(30, TimeUnit.SECONDS));
        // Cancelling by name interrupts the running handler.
        DbTask.cancleDBHandleByName("lib-slow");
        await(() -> results.contains("interrupted"));
        // Gives a late onPostExecute time to run; none may, so "slept" must not appear.
        AppHarness.pump(100);
        assertTrue(slow.isCancelled());
        assertEquals(Arrays.asList("false 1 true", "interrupted"), results); // no onPostExecute
    }

    @Test
    public void networkStatusFollowsConnectivityChangesAndTellsSubscribers() throws Exception {
        // A connected Wi-Fi network.
        AppHarness.setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkStatus.isConnected());
        assertEquals(NetworkStatus.NETTYPE_WIFI, NetworkStatus.getType());
        AppHarness.setNetwork(null);
        assertFalse(NetworkStatus.isConnected());
        assertEquals(NetworkStatus.NO_CONNET, NetworkStatus.getType());
        // One change event for each setNetwork call.
        assertEquals(2, events(NetStatusChangeEvent.class).size());
    }

    @Test
    public void deviceMacIsTheSameOnTheFirstAndLaterCalls() {
        // Clears the stored MAC, so the first call has to create one.
        app.getSharedPreferences("sysMac", Context.MODE_PRIVATE).edit().clear().commit(); // as on a fresh install
        String first = DeviceUtils.getMac(app);
        assertEquals(first, DeviceUtils.getMac(app));
    }

    // ---- helpers ----

    /** A request that records where it was parsed and answered, and what came back. */
    private static class Call extends RequestCommon<String> {
        /**
         * params go into the query and post into the form body.
         */
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, String> post = new HashMap<String, String>();
        final CountDownLatch parsed = new CountDownLatch(1);
        /**
         * Starts true, so only parsing off the main thread can flip it to false.
         */
        volatile boolean parsedOnMain = true;
        volatile boolean answeredOnMain;
        volatile String response;
        volatile JSONObject error;

        /**
         * Takes name/value pairs; for example, Call("n", "203") gives {n=203}. An odd count throws
         * on the last index.
         */
        Call(String... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }

        @Override
        public void initParams(Map<String, String> map) {
            map.putAll(params);
        }

        @Override
        public void initPostParams(Map<String, String> map) {
            map.putAll(post);
        }

        @Override
        public String hanleResponse(String text) {
            // Records the thread and returns the text unchanged as the parsed result.
            parsedOnMain = TaskUtils.isMainThread();
            parsed.countDown();
            return text;
        }

        @Override
        public void onResponse(String text) {
            answeredOnMain = TaskUtils.isMainThread();
            response = text;
        }

        @Override
        public void onErrorResponse(JSONObject errorObj) {
            error = errorObj;
        }

        /**
         * True once either callback has fired.
         */
        boolean done() {
            return response != null || error != null;
        }
    }

    private static class Upload extends FileUploadRequestFaceBack {
        volatile StorageObject stored;
        volatile String failure;

        @Override
        public void onSuccess(StorageObject object) {
            stored = object;
        }

        @Override
        public void onFailure(NetException error, String msg) {
            failure = msg;
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Pumps the main looper until the condition holds, and fails the test after 30 seconds.
        assertTrue(AppHarness.pumpUntil(condition, 30000));
    }

    /**
     * Keeps the events of one type, in posting order.
     */
    private <T> List<T> events(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    private IAuthMgr login() throws Exception {
        IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
        auth.login(PHONE, "123456", true);
        // Expects this to be the first login event of the test.
        await(() -> events(LoginSuccessEvent.class).size() == 1);
        return auth;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> services() throws Exception {
        // Reads the private static map; the live map is returned, so put and remove change where
        // service names resolve.
        Field map = HttpMgrUtils.class.getDeclaredField("gServicesMap");
        map.setAccessible(true);
        return (Map<String, String>) map.get(null);
    }

    /** The image manager as a new process builds it, on this test's storage. */
    private void freshBitmapMgr() throws Exception {
        // The private constructor takes the context and the image cache directory.
        Constructor<MyBitmapUtils> create = MyBitmapUtils.class.getDeclaredConstructor(Context.class, String.class);
        create.setAccessible(true);
        MyBitmapUtils fresh = create.newInstance(app, GB.getCallBack().getImgCacheDir());
        // Sets both static fields, so calls through either class use the fresh instance.
        for (Field field : Arrays.asList(MyBitmapUtils.class.getDeclaredField("bitmapMgr"),
                BitmapMgr.class.getDeclaredField("bitmapUtils"))) {
            field.setAccessible(true);
            field.set(null, fresh);
        }
    }

    /** This class's loopback server answering path with reply (500 while none); gives its URL. */
    private String serve(String path, byte[] reply) throws Exception {
        if (own == null) {
            // Port 0 picks any free port, bound to loopback only.
            own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            own.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("securityKey") + " " + body);
                byte[] out = replies.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(out == null ? 500 : 200, out == null ? -1 : out.length);
                if (out != null) {
                    exchange.getResponseBody().write(out);
                }
                exchange.close();
            });
            own.start();
        }
        // A null reply leaves the path's current reply, or the 500, in place.
        if (reply != null) {
            replies.put(path, reply);
        }
        return "http://127.0.0.1:" + own.getAddress().getPort() + path;
    }

    /** A service name the app's IGlobal maps to serve(path, reply). */
    private String route(String path, Object reply) throws Exception {
        // A String becomes its UTF-8 bytes, a byte[] is passed as it is, and null stays null.
        String url = serve(path, reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : (byte[]) reply);
        // For example, path "/e-7" becomes the service name "lib/e-7".
        services().put("lib" + path, url);
        return "lib" + path;
    }

    private DownloadInfo download(String key, String url, boolean unzip) {
        DownloadInfo info = new DownloadInfo();
        info.setKey(key);
        info.setDownloadUrl(url);
        info.setNeedUnzip(unzip);
        // Each job writes under files/lib/ with the key as its file name.
        info.setFilePath(new File(app.getFilesDir(), "lib/" + key).getPath());
        // Put before every add, so progress arrives as DownloadEvents that onEvent records.
        DownloadMgr.onEventBusMode();
        DownloadMgr.addNewDownload(info);
        return info;
    }

    private DownloadInfo download(String key, String url, File target, long size, String md5) {
        DownloadInfo info = new DownloadInfo();
        info.setKey(key);
        info.setDownloadUrl(url);
        info.setFilePath(target.getPath());
        // Asks for the size and MD5 given here to be checked after download.
        info.setNeedCheck(true);
        info.setFilesize(size);
        info.setFileMD5(md5);
        DownloadMgr.onEventBusMode();
        DownloadMgr.addNewDownload(info);
        return info;
    }

    private DownloadInfo check(DownloadInfo info) throws Exception {
        // Waits until the info reaches success or failure.
        await(() -> info.getState() == DownloadInfo.STAT_SUCCESS || info.getState() == DownloadInfo.STAT_FAILED);
        return info;
    }

    private RequestParameters photo() throws Exception {
        RequestParameters parameters = new RequestParameters();
        // Sends a real PNG as the "uploadfile" part, saved as me.png.
        parameters.getParametersOfFile().put("uploadfile", file("me.png", fetch(COVER)).getPath());
        return parameters;
    }

    private static UploadDisplayInfo display(String configUrl) {
        UploadDisplayInfo info = new UploadDisplayInfo();
        // The service name the upload is sent to; the upload events carry it back.
        info.setConfigUrl(configUrl);
        return info;
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        // Fetches outside the library, so the expected bytes do not depend on the code under test.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            // Two lowercase hex digits per byte; for example, byte 0x0a becomes "0a".
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
