/*
 * Runs the app's content install, offline restart, update, on-demand fetch, MD5 error report,
 * segment restore and delete, and link handling end to end through AppHost, against a local
 * ContentServer that serves a per-test copy of stubs/content. ContentManagerQS, LiveSegments and
 * TerminalError keep their state in static fields, so setUp resets them before each test. The
 * install and restart helpers start the activity and wait for the content thread found in
 * ContentManagerQS.thisContentManagerThread to end. waitFor pumps AppHost frames while it polls,
 * so dialogs and main-thread work keep moving during a wait.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LiveSegments;
import com.brivorio.android.lepton.TerminalError;
import com.brivorio.android.lepton.UI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

// Content download and storage through ContentManagerQS as the app starts it, against the stand-in server
@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentTest
{
    /**
     * Files expected after a first install, as paths relative to both the served folder and
     * APP_DIR. gallery is absent because the manifest lists it as an optional segment, which the
     * install leaves out.
     */
    private static final String[] INSTALLED = {"index.html", "page2.html", "css/style.css", "img/logo.png", "extras/info.html"};

    /**
     * Each test gets its own writable copy of the content, so tests that rewrite or delete served
     * files leave stubs/content as it is.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File content;
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        // The manager and its thread are static, so whatever an earlier test left is cleared and
        // AppHost.start builds fresh ones.
        ContentManagerQS.thisContentManager = null;
        ContentManagerQS.thisContentManagerThread = null;
        LiveSegments.cleanUp(new HashSet<String>());
        // gallery's secure flag is set back to false, because
        // secureLineMarksTheOptionalSegmentAfterIt turns it on through the manifest.
        LiveSegments.setSegmentSecure("gallery", false);
        // Static flag that failing runs such as the manifest fallback test set, so it starts false
        // here.
        TerminalError.TERMINAL_ERROR = false;
        content = tmp.newFolder("content");
        // Copies only regular files and creates each parent folder as it goes. For example,
        // stubs/content/css/style.css relativizes to css/style.css and lands at
        // content/css/style.css.
        try (Stream<Path> files = Files.walk(new File("stubs/content").toPath()))
        {
            // A Stream cannot be used in a for-each, so its iterator method reference is cast to
            // Iterable.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path to = content.toPath().resolve(new File("stubs/content").toPath().relativize(p).toString());
                if (!Files.isDirectory(p))
                {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        // Port 0 lets the system pick a free port. server.url() reports that port, and the URL is
        // published for AppHost as the CONTENT_URL system property.
        server = ContentServer.start(0, content);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        AppHost.setOnline(true);
    }

    @After
    public void tearDown()
    {
        // The content threads are stopped before the server, so none is still running when the
        // server goes away.
        ContentManagerQS.stopThreads();
        server.stop();
    }

    @Test
    public void firstInstallDownloadsAndChecksTheRequiredFilesThenShowsIndexHtml() throws Exception
    {
        install();

        // APP_DIR is a numbered root folder: a first install lands in Root1 and the update test
        // expects Root2.
        File app = new File(ContentManagerQS.APP_DIR);
        assertEquals("manifest.phone.dds.txt", ContentManagerQS.MANIFEST);
        assertEquals("Root1", app.getName());
        for (String name : INSTALLED)
        {
            byte[] served = Files.readAllBytes(new File(content, name).toPath());
            assertArrayEquals(name, served, Files.readAllBytes(new File(app, name).toPath()));
            // Each file also needs a companion entry named by md5name from the file name and the
            // MD5 of the served bytes. The md5 helper formats the digest with the app's own
            // digestString, so the expected name matches.
            assertTrue(name, new File(app, ContentManagerQS.md5name(name, md5(served))).exists());
        }
        assertFalse(new File(app, "gallery/photo.png").exists());
        // Install progress must read exactly 100 once the thread has ended.
        assertEquals(100, (int) ContentManagerQS.instartPercent);
        pageLoaded("index.html");
    }

    @Test
    public void secondStartOfflineShowsTheInstalledPageWithoutTheServer() throws Exception
    {
        // Closes the first activity fully and takes away the server and the network, so the second
        // start can only use what the first left in APP_DIR.
        install().pause().stop().destroy();
        server.stop();
        AppHost.setOnline(false);

        restart();

        pageLoaded("index.html");
        assertTrue(ContentManagerQS.isAllDownloaded());
        assertFalse(TerminalError.TERMINAL_ERROR);
    }

    @Test
    public void warningComesBackAfterHomeAndOnceAnsweredIsNotRebuilt()
    {
        ActivityController<VCE3D> controller = AppHost.start();
        Thread thread = ContentManagerQS.thisContentManagerThread;
        // The dialog appears when the first install finishes. Pausing and stopping before it is
        // answered is like pressing Home.
        waitFor(() -> ShadowDialog.getLatestDialog() != null); // "Now Ready for Offline Use"
        controller.pause().stop();
        controller.restart().resume();
        // After resume the warning must be shown again so that OK can be pressed. rebuild and a
        // frame then check that the answered dialog is not shown again.
        waitFor(() -> AppHost.press("OK"));
        waitFor(() -> !thread.isAlive());
        TerminalError.rebuild();
        AppHost.frame();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateFetchesWhatChangedAndErasesWhatIsGone() throws Exception
    {
        install().pause().stop().destroy();
        File logo = new File(ContentManagerQS.APP_DIR, "img/logo.png");
        // Gives the installed logo a known old time. Root2 keeping that same time shows the
        // unchanged logo was carried over rather than fetched again.
        logo.setLastModified(1000000L);
        Files.write(new File(content, "css/style.css").toPath(), "body { color: red; }\n".getBytes());
        new File(content, "page2.html").delete();
        // Regenerates the manifests from the changed content and dates the served phone manifest
        // 10 s ahead.
        manifests();

        restart();
        // Sent as the page would send it. The update runs on a new content thread, so the thread
        // is read after this call.
        UI.thisJSInterface.exec("initiateUpdate"); // as the page does on updateAvailable
        Thread update = ContentManagerQS.thisContentManagerThread;
        waitFor(() -> AppHost.press("OK"));
        waitFor(() -> !update.isAlive());

        File app = new File(ContentManagerQS.APP_DIR);
        assertEquals("Root2", app.getName());
        assertEquals("body { color: red; }\n", new String(Files.readAllBytes(new File(app, "css/style.css").toPath())));
        assertEquals(1000000L, new File(app, "img/logo.png").lastModified());
        assertFalse(new File(app, "page2.html").exists());
        pageLoaded("index.html");
    }

    @Test
    public void updateFallsBackToThePrimaryManifestWhenTheInstalledOneDoesNotLoad() throws Exception
    {
        install().pause().stop().destroy();
        File installed = new File(content, ContentManagerQS.MANIFEST);
        // The future date makes the empty manifest look newer. The test expects MANIFEST to have
        // switched to manifest.txt by the time the terminal error is raised.
        Files.write(installed.toPath(), new byte[0]); // sent without a length, so it loads as nothing
        installed.setLastModified(System.currentTimeMillis() + 10000);

        restart();
        UI.thisJSInterface.exec("initiateUpdate");
        waitFor(() -> TerminalError.TERMINAL_ERROR); // "Can't load manifest file"
        // Threads are stopped before the check so MANIFEST cannot change under it.
        ContentManagerQS.stopThreads();

        assertEquals("manifest.txt", ContentManagerQS.MANIFEST);
    }

    @Test
    public void fileOutsideTheManifestIsFetchedWholeOnDemand() throws Exception
    {
        install();
        // 5 * 1024 * 1024 = 5242880 bytes, which is 1048576 past a 4 MB buffer. The whole-array
        // comparison fails if the read stops at the first buffer.
        byte[] big = new byte[5 * 1024 * 1024]; // more than the first buffer of 4 MB
        Arrays.fill(big, (byte) 7);
        Files.write(new File(content, "big.bin").toPath(), big);

        Lepton.INSTART_MODE = true; // as while the first install runs, when files come from the server
        try
        {
            assertArrayEquals(big, ContentManagerQS.loadFileBytes("big.bin", true));
        }
        finally
        {
            // INSTART_MODE is static, so the finally block resets it even when the assertion
            // fails.
            Lepton.INSTART_MODE = false;
        }
    }

    @Test
    public void fileWhoseMD5DoesNotMatchIsReported() throws Exception
    {
        // The served style.css no longer matches the MD5 in the unchanged manifest, so the first
        // install meets a checksum error before offering "Try Again Later".
        Files.write(new File(content, "css/style.css").toPath(), "body { color: red; }\n".getBytes());
        AppHost.start();
        Thread thread = ContentManagerQS.thisContentManagerThread;
        waitFor(() -> AppHost.press("OK"));
        waitFor(() -> AppHost.press("Try Again Later"));
        waitFor(() -> !thread.isAlive());

        // The report must name the full URL, the 200 status and the mismatch. It must not name
        // index.html, whose MD5 still matches.
        assertTrue(ContentManagerQS.ERROR_MAIL_TEXT, ContentManagerQS.ERROR_MAIL_TEXT.contains(
                "File Name: " + server.url() + "/css/style.css\nHTTP Status Code: 200\nActual MD5 is inconsistent with MD5 in manifest"));
        assertFalse(ContentManagerQS.ERROR_MAIL_TEXT.contains("index.html"));
    }

    @Test
    public void segmentsAreRestoredAndDeleted() throws Exception
    {
        install();
        File app = new File(ContentManagerQS.APP_DIR);

        LiveSegments.liveRestore("gallery");
        // Status 1.0f means the segment is fully restored; waitFor keeps running frames while it
        // downloads.
        waitFor(() -> LiveSegments.getSegmentStatus("gallery") == 1.0f);
        assertArrayEquals(Files.readAllBytes(new File(content, "gallery/photo.png").toPath()),
                Files.readAllBytes(new File(app, "gallery/photo.png").toPath()));

        LiveSegments.liveDelete("extras");
        // After liveDelete the status reads -1.0f, and the extras folder is still there but empty.
        assertEquals(-1.0f, LiveSegments.getSegmentStatus("extras"), 0);
        assertEquals(0, new File(app, "extras").list().length);
    }

    @Test
    public void secureLineMarksTheOptionalSegmentAfterIt() throws Exception
    {
        // Every manifest variant (manifest.*) gets a secure line before "optional gallery", so
        // whichever one the app loads carries it.
        for (String name : content.list((dir, name) -> name.startsWith("manifest.")))
        {
            Path manifest = new File(content, name).toPath();
            Files.write(manifest, new String(Files.readAllBytes(manifest)).replace("optional gallery\n", "secure\noptional gallery\n").getBytes());
        }
        install();

        assertTrue(LiveSegments.isSegmentSecure("gallery"));
        // A secure segment is still not downloaded by the install.
        assertFalse(new File(ContentManagerQS.APP_DIR, "gallery/photo.png").exists());
    }

    @Test
    public void livePriorityPassesOverARequiredFileThatFailed() throws Exception
    {
        new File(content, "page2.html").delete(); // listed, but no longer served
        AppHost.start();
        waitFor(ContentManagerQS::isDownloading);

        // The test passes if livePriority returns without throwing while a required download has
        // failed.
        ContentManagerQS.thisContentManager.livePriority("extras");
    }

    @Test
    public void pageLinkOpensItsPageAndPreviewLinkSwitchesTheContentURLUntilTheReleasedOneIsChosen() throws Exception
    {
        install().pause().stop().destroy();

        // The link names a page with a fragment, and that page of the installed content is loaded
        // instead of index.html.
        restart(new Intent(Intent.ACTION_VIEW, Uri.parse("vce3d://page2.html#top")));
        pageLoaded("page2.html#top");

        String released = server.url();
        // A second server over HTTPS serving the same content. Its URL, with the scheme changed to
        // vce3dqa and /preview appended, forms the preview link.
        ContentServer https = ContentServer.startHttps(0, content);
        try
        {
            ContentManagerQS.thisContentManager = null;
            ActivityController<VCE3D> controller = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(https.url().replace("https", "vce3dqa") + "/preview")));
            // BASE_URL moves to the preview folder, while BASE_CLOUD_URL keeps the released URL to
            // return to.
            assertEquals(https.url() + "/preview", ContentManagerQS.BASE_URL);
            assertEquals(released, ContentManagerQS.BASE_CLOUD_URL);
            waitFor(() -> AppHost.press("Use Preview version"));
            waitFor(() -> AppHost.press("OK"));
            indexLoaded(new File(content, "preview/index.html"));

            // back from the background, the app offers the released content again
            controller.pause().stop().restart().resume();
            waitFor(() -> AppHost.press("Use Released Version"));
            waitFor(() -> AppHost.press("OK"));
            indexLoaded(new File(content, "index.html"));
            assertEquals(released, ContentManagerQS.BASE_URL);
            // The released URL is also stored in LEPTONQA_URL_FILE, which is read back here
            // through loadFileBytes.
            assertEquals(released, new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));
        }
        finally
        {
            https.stop();
        }
    }

    // The first start: installs the content and answers "Now Ready for Offline Use"
    private ActivityController<VCE3D> install()
    {
        ActivityController<VCE3D> controller = AppHost.start();
        // Read right after start, so the waits below follow this start's thread even if a later
        // one replaces the field.
        Thread thread = ContentManagerQS.thisContentManagerThread;
        waitFor(() -> AppHost.press("OK"));
        waitFor(() -> !thread.isAlive());
        return controller;
    }

    // A later start of the app in a new process, by a link when intent has one
    private ActivityController<VCE3D> restart()
    {
        return restart(null);
    }

    private ActivityController<VCE3D> restart(Intent intent)
    {
        // Nulling both statics makes the next start build a new manager and thread, as in a new
        // process.
        ContentManagerQS.thisContentManager = null;
        ContentManagerQS.thisContentManagerThread = null;
        ActivityController<VCE3D> controller = AppHost.start(intent);
        Thread thread = ContentManagerQS.thisContentManagerThread;
        // Unlike install, this presses nothing; it only waits for the content thread to end.
        waitFor(() -> !thread.isAlive());
        return controller;
    }

    private void manifests() throws Exception
    {
        // Runs stubs/manifests.py on the content folder and shares its output. A nonzero exit
        // fails the test.
        Process p = new ProcessBuilder("python3", "stubs/manifests.py", content.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        new File(content, ContentManagerQS.MANIFEST).setLastModified(System.currentTimeMillis() + 10000);
    }

    private static String md5(byte[] data) throws Exception
    {
        return ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(data));
    }

    // The web view has been given the page of the installed content
    private static void pageLoaded(String page)
    {
        waitFor(() -> ("file://" + ContentManagerQS.APP_DIR + "/" + page).equals(shadowOf(UI.webView).getLastLoadedUrl()));
    }

    // The web view has been given index.html, installed from the served file
    private static void indexLoaded(File served) throws Exception
    {
        byte[] bytes = Files.readAllBytes(served.toPath());
        waitFor(() -> {
            File index = new File(ContentManagerQS.APP_DIR, "index.html");
            try
            {
                return index.exists() && Arrays.equals(bytes, Files.readAllBytes(index.toPath()));
            }
            catch (IOException e)
            {
                // A read error counts as not ready yet, so the wait keeps polling instead of
                // failing.
                return false;
            }
        });
        pageLoaded("index.html");
    }

    // Runs frames until the condition holds (at most 30 s)
    private static void waitFor(BooleanSupplier condition)
    {
        // The condition is checked before each frame, so if it already holds no frame runs. After
        // 30000 ms, fail throws.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); )
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            AppHost.frame();
        }
    }
}
