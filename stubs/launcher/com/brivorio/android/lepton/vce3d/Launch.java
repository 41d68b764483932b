// The start: hosts VCE3D under Robolectric outside a test run (the host's part only, see AppHost).
package com.brivorio.android.lepton.vce3d;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launch
{
    public static void main(String[] args) throws Exception
    {
        ContentServer server = null;
        ContentServer preview = null;
        if (System.getProperty(AppHost.CONTENT_URL) == null && Boolean.getBoolean("vce3d.offline"))
        {
            // the server the installed content came from, not reachable now
            System.setProperty(AppHost.CONTENT_URL, "http://localhost:" + Integer.getInteger("vce3d.content.port", 0));
        }
        else if (System.getProperty(AppHost.CONTENT_URL) == null)
        {
            server = ContentServer.start(Integer.getInteger("vce3d.content.port", 0));
            System.setProperty(AppHost.CONTENT_URL, server.url());
            System.out.println("Launch: content server " + server.url() + " serving " + server.root());
            // for preview links, which the app fetches over https
            preview = ContentServer.startHttps(Integer.getInteger("vce3d.content.httpsport", 0));
            System.out.println("Launch: content server " + preview.url() + " serving " + preview.root());
        }
        Result r = new JUnitCore().run(AppHost.class);
        for (Failure f : r.getFailures())
        {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.out.println("Launch: ended, success=" + r.wasSuccessful());
        if (server != null)
        {
            server.stop();
            preview.stop();
        }
        // Robolectric's main thread is not a daemon
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
