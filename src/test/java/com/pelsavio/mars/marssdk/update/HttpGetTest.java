package com.pelsavio.mars.marssdk.update;

import com.pelsavio.tmmssuite.CoreTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.PatternServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The download helper that the engine's update calls: pattern files from the update server, directly or through a proxy. */
@RunWith(CoreTestRunner.class)
public class HttpGetTest {
    @Test
    public void updateFilesAreFetchedIntoTheFolderOrThroughTheProxy() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        try (PatternServer server = new PatternServer()) {
            HttpResponse ini = HttpGet.httpGet("http://127.0.0.1:" + PatternServer.PORT + PatternServer.PATH + "/pattern.ini",
                    null, "", "", 30, 3, folder);
            assertEquals(200, ini.responseCode);
            assertEquals("file=msdkaosl.101\n", new String(Files.readAllBytes(Paths.get(ini.contentFile)), UTF_8));

            // the proxy (the same server here) is asked for the whole address, which it alone resolves
            HttpResponse pattern = HttpGet.httpGet("http://update.invalid" + PatternServer.PATH + "/msdkaosl.101",
                    "http://127.0.0.1:" + PatternServer.PORT, "user", "pwd", 30, 3, null);
            assertEquals(HttpResponse.NO_ERROR, pattern.errorCode);
            assertTrue(new String(pattern.content, UTF_8).contains("ANDROIDOS_TESTSPY.A"));
        }
    }

    @Test
    public void aDownloadFromAServerThatIsDownIsReportedAsFailed() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HttpResponse ini = HttpGet.httpGet("http://127.0.0.1:" + port + PatternServer.PATH + "/pattern.ini",
                null, "", "", 30, 3, null);
        assertEquals(HttpResponse.ERROT_OTHERS, ini.errorCode);
    }
}
