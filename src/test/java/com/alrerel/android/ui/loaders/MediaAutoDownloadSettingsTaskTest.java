/*
 * Runs each of the three auto-download settings against three network states and compares
 * shouldWaitForDownload with a truth table, then checks a key whose setting was never stored. The
 * network helper swaps the active NetworkInfo of Robolectric's shadow ConnectivityManager, so each
 * call sees the network that was set just before it.
 */
package com.alrerel.android.ui.loaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrerel.android.utils.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The auto-download rules: whether a received attachment waits for a tap, by its setting and the network. */
@RunWith(RobolectricTestRunner.class)
public class MediaAutoDownloadSettingsTaskTest {

    @Test
    public void neverWaitsAlways_wiFiWaitsOffWiFi_wiFiAndCellularWaitsOnlyOffline_unsetMeansWiFi() {
        Application app = RuntimeEnvironment.getApplication();
        // rows: Never, Wi-Fi, Wi-Fi and Cellular; columns: offline, mobile data, Wi-Fi
        boolean[][] waits = {{true, true, true}, {true, true, false}, {true, false, false}};
        for (int setting = 0; setting < 3; setting++) {
            // Settings 0, 1 and 2 follow the rows of waits (Never, Wi-Fi, Wi-Fi and Cellular), and
            // the same key is rewritten on each pass.
            PrefHelper.setAutoDownloadSetting("video_pref_key", setting);
            for (int network = 0; network < 3; network++) {
                network(app, network);
                // The message names a failing case as setting/network; for example, 1/2 is the
                // Wi-Fi setting while on Wi-Fi.
                assertEquals(setting + "/" + network, waits[setting][network],
                        MediaAutoDownloadSettingsTask.shouldWaitForDownload(app, "video_pref_key"));
            }
        }
        // audio_pref_key is never stored, and waiting on mobile data but not on Wi-Fi matches row
        // 1, so an unset key acts as the Wi-Fi setting.
        network(app, 1);
        assertEquals(true, MediaAutoDownloadSettingsTask.shouldWaitForDownload(app, "audio_pref_key"));
        network(app, 2);
        assertEquals(false, MediaAutoDownloadSettingsTask.shouldWaitForDownload(app, "audio_pref_key"));
    }

    /** 0 offline, 1 mobile data, 2 Wi-Fi. */
    private static void network(Application app, int network) {
        // A null active network stands for offline; otherwise a connected NetworkInfo of the
        // mobile or Wi-Fi type is set.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network == 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network == 1 ? ConnectivityManager.TYPE_MOBILE
                : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
