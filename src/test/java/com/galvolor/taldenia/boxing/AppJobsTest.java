/*
 * Robolectric tests that drive the app's native plugins the way the web page does, calling
 * "Plugin.method" with JSON arguments through the host set up by JobTest. ok hands back the
 * resolved data and error the rejection, whose code is checked. Native state the bridge does not
 * return, such as the music player, the bottom bar's items or the splash view, is read from
 * private fields by reflection. Simulated time moves only through settle and passTime, so every
 * wait is an explicit step.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedDispatcher;
import androidx.media3.exoplayer.ExoPlayer;

import com.galvolor.taldenia.boxing.stubs.HealthConnectStandIn;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class AppJobsTest extends JobTest {
    @Test
    public void launchHandsTheSplashToAnOverlayThatFadesOnceThePageIsVisible() throws Exception {
        // The splash must still be attached at launch and gone after 700 ms of simulated time.
        View overlay = ReflectionHelpers.getField(host.activity, "launchSplash");
        assertNotNull(overlay.getParent());
        host.passTime(700);
        assertNull(overlay.getParent());
        for (String plugin : new String[] { "BoxingSensor", "NativeTrainingMusic", "NativeTrainingEffects", "AppPlatform" }) {
            assertNotNull(plugin, host.bridge.getPlugin(plugin));
        }
        WebView webView = host.bridge.getWebView();
        assertFalse(webView.getSettings().supportZoom());
        // The long-press listener returns true on an image hit, consuming the press, and false on
        // an edit-text hit, leaving it to the WebView's own handling.
        View.OnLongClickListener longPress = shadowOf(webView).getOnLongClickListener();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "a.png"));
        assertTrue(longPress.onLongClick(webView));
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        assertFalse(longPress.onLongClick(webView));
    }

    @Test
    public void healthRationaleOpensThroughItsIntentFilterAndCloses() {
        // setPackage limits the match to this app, so resolving the action proves the manifest's
        // intent filter points at the rationale screen.
        Intent intent = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(host.activity.getPackageName());
        assertEquals(HealthPermissionsRationaleActivity.class.getName(),
            host.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        HealthPermissionsRationaleActivity screen =
            Robolectric.buildActivity(HealthPermissionsRationaleActivity.class, intent).setup().get();
        // The path runs content root, its first child, then a column holding title, body and close
        // button in that order; moving any of them breaks these indexes.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) content.getChildAt(0);
        assertEquals(screen.getString(R.string.health_rationale_title), ((TextView) column.getChildAt(0)).getText().toString());
        assertEquals(screen.getString(R.string.health_rationale_body), ((TextView) column.getChildAt(1)).getText().toString());
        Button close = (Button) column.getChildAt(2);
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trainingMusicPlaysPausesResumesAndStops() throws Exception {
        // A volume of 2 is sent and 1 is expected back, so the test requires out-of-range volumes
        // to be clamped.
        ok("NativeTrainingMusic.start", "{\"tracks\": [\"audio/music.mp3\"], \"volume\": 2}");
        ExoPlayer player = ReflectionHelpers.getField(host.bridge.getPlugin("NativeTrainingMusic").getInstance(), "player");
        assertTrue(player.getPlayWhenReady());
        assertEquals(1f, player.getVolume(), 0f);
        assertEquals("asset:///public/audio/music.mp3", player.getMediaItemAt(0).localConfiguration.uri.toString());
        ok("NativeTrainingMusic.pause", null);
        assertFalse(player.getPlayWhenReady());
        ok("NativeTrainingMusic.resume", null);
        assertTrue(player.getPlayWhenReady());
        ok("NativeTrainingMusic.stop", null);
        // Stop must drop the player field to null, and a path that climbs out with ".." must fail
        // with the missing-asset code.
        assertNull(ReflectionHelpers.getField(host.bridge.getPlugin("NativeTrainingMusic").getInstance(), "player"));
        assertEquals("training-music-asset-missing",
            error("NativeTrainingMusic.start", "{\"tracks\": [\"../music.mp3\"]}").getString("code"));
    }

    @Test
    public void trainingEffectsLoadAndPlayPreparedSoundsOnly() throws Exception {
        ok("NativeTrainingEffects.prepare", "{\"impacts\": [\"audio/impact.mp3\"], \"cues\": [\"audio/music.mp3\"]}");
        // Sound loading finishes only as simulated time passes; the count of 2 covers the one
        // impact and the one cue.
        host.passTime(100);
        JSONObject diagnostics = ok("NativeTrainingEffects.diagnostics", null);
        assertEquals(2, diagnostics.getInt("loadedSoundCount"));
        // playImpact is posted without waiting on its reply, so its result is read back through
        // lastPlayResult after settling.
        host.post("NativeTrainingEffects", "playImpact", new JSONObject());
        host.settle();
        assertEquals("played:audio/impact.mp3", ok("NativeTrainingEffects.diagnostics", null).getString("lastPlayResult"));
        // Only sounds prepared as cues play as cues: music.mp3 was prepared as a cue and plays,
        // impact.mp3 only as an impact and does not.
        assertTrue(ok("NativeTrainingEffects.playCue", "{\"asset\": \"audio/music.mp3\"}").getBoolean("played"));
        assertFalse(ok("NativeTrainingEffects.playCue", "{\"asset\": \"audio/impact.mp3\"}").getBoolean("played"));
        assertEquals("invalid-training-effect-assets",
            error("NativeTrainingEffects.prepare", "{\"impacts\": [\"a.wav\"], \"cues\": []}").getString("code"));
        ok("NativeTrainingEffects.stop", null);
    }

    @Test
    public void healthProfileAsksForPermissionAndReadsTheLatestRecords() throws Exception {
        // An unavailable service reports "unavailable"; once it is available but nothing is
        // granted yet, the status is "notDetermined".
        HealthConnectStandIn health = HealthConnectStandIn.install().setAvailable(false);
        assertEquals("unavailable", ok("HealthProfile.getStatus", null).getString("authorization"));
        health.setAvailable(true).setScreenGrants(List.of(HealthConnectStandIn.READ_HEIGHT, HealthConnectStandIn.READ_WEIGHT))
            .addHeight(1.8, Instant.now().minusSeconds(3600)).addWeight(75, Instant.now().minusSeconds(60));
        assertEquals("notDetermined", ok("HealthProfile.getStatus", null).getString("authorization"));
        String request = host.post("HealthProfile", "requestAuthorization", new JSONObject());
        for (int round = 0; round < 100 && host.messagesFor(request).isEmpty(); round++) {
            host.settle();
            health.answerPermissionScreen(host);
            host.passTime(10);
        }
        assertEquals("authorized", host.messagesFor(request).get(0).getJSONObject("data").getString("authorization"));
        JSONObject profile = ok("HealthProfile.readProfile", null);
        assertEquals(180, profile.getInt("heightCm"));
        assertEquals(75, profile.getInt("weightKg"));
    }

    @Test
    public void backNavigationReportsPressesGesturesAndEdgeSwipes() throws Exception {
        String requested = host.listen("NativeBackNavigation", "backRequested");
        String started = host.listen("NativeBackNavigation", "backGestureStarted");
        String committed = host.listen("NativeBackNavigation", "backGestureCommitted");
        OnBackPressedDispatcher dispatcher = host.activity.getOnBackPressedDispatcher();
        // In guarded mode a plain back press is reported as backRequested, not as a gesture.
        ok("NativeBackNavigation.setPresentation", "{\"mode\": \"guarded\"}");
        dispatcher.onBackPressed();
        host.settle();
        assertEquals(1, host.messagesFor(requested).size());
        ok("NativeBackNavigation.setPresentation", "{\"mode\": \"interactive\"}");
        // In interactive mode a gesture that starts, progresses to 0.6 and ends in a press counts
        // as one committed gesture.
        dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 100f, 0f, BackEventCompat.EDGE_LEFT));
        dispatcher.dispatchOnBackProgressed(new BackEventCompat(0f, 100f, 0.6f, BackEventCompat.EDGE_LEFT));
        dispatcher.onBackPressed();
        host.settle();
        assertEquals(1, host.messagesFor(committed).size());
        WebView webView = host.bridge.getWebView();
        long down = SystemClock.uptimeMillis();
        // A touch going down at x = 4, at the left edge, and moving to x = 220 is expected to
        // count as a back swipe, raising started and committed to 2 while backRequested stays at
        // 1.
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 4, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 120, 205, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 220, 205, 0));
        host.settle();
        assertEquals(2, host.messagesFor(started).size());
        assertEquals(2, host.messagesFor(committed).size());
        assertEquals(1, host.messagesFor(requested).size());
    }

    @Test
    public void bottomBarShowsTheConfiguredTabsAndReportsTaps() throws Exception {
        String selected = host.listen("NativeBottomBar", "tabSelected");
        // The labels override only the games tab; the reported content height is expected to be 60
        // both here and from getMetrics later.
        JSONObject metrics = ok("NativeBottomBar.setPresentation", "{\"active\": \"training\", \"visible\": true, \"labels\": {\"games\": \"比赛\"}}");
        assertEquals(60, metrics.getInt("contentHeight"));
        Object bar = ReflectionHelpers.getField(host.bridge.getPlugin("NativeBottomBar").getInstance(), "bottomBar");
        Map<String, Object> items = ReflectionHelpers.getField(bar, "items");
        // The items map is expected in display order, so its keys are compared as a list.
        assertEquals(List.of("training", "records", "games", "settings"), List.copyOf(items.keySet()));
        TextView label = ReflectionHelpers.getField(items.get("games"), "label");
        assertEquals("比赛", label.getText().toString());
        View records = ReflectionHelpers.getField(items.get("records"), "root");
        // A tap on the records tab must reach the page as one tabSelected event naming "records".
        assertTrue(records.performClick());
        host.settle();
        assertEquals("records", events(selected).get(0).getString("tab"));
        assertEquals(60, ok("NativeBottomBar.getMetrics", null).getInt("contentHeight"));
        // A custom items list with a single key is expected to be rejected.
        error("NativeBottomBar.setPresentation", "{\"items\": [{\"key\": \"only\"}]}");
    }

    @Test
    public void routeTransitionSlidesThePageInAndCancelPutsItBack() throws Exception {
        WebView webView = host.bridge.getWebView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        ok("NativeRouteTransition.beginForward", null);
        // beginForward is expected to place the WebView one width to the right and add a second
        // view to its parent until the transition ends.
        assertEquals(webView.getWidth(), webView.getTranslationX(), 0f);
        assertEquals(2, parent.getChildCount());
        ok("NativeRouteTransition.commitForward", null);
        assertEquals(0f, webView.getTranslationX(), 0f);
        assertEquals(1, parent.getChildCount());
        ok("NativeRouteTransition.beginForward", null);
        assertNotEquals(0f, webView.getTranslationX(), 0f);
        // Cancel must undo a started transition just as commit does, leaving the WebView at 0 and
        // one child.
        ok("NativeRouteTransition.cancelForward", null);
        assertEquals(0f, webView.getTranslationX(), 0f);
        assertEquals(1, parent.getChildCount());
    }

    @Test
    public void screenOrientationLocksTheActivity() throws Exception {
        ok("NativeScreenOrientation.setOrientation", "{\"orientation\": \"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        // Calling with no orientation is expected to fall back to portrait, and an unknown value
        // to fail with invalid-orientation.
        ok("NativeScreenOrientation.setOrientation", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertEquals("invalid-orientation", error("NativeScreenOrientation.setOrientation", "{\"orientation\": \"up\"}").getString("code"));
    }
}
