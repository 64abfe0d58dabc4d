package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the player screens: the bound and started AudioService, the playlist
 * managers the screens start, media info and tags, external storage, and the main thread idled.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /** The services the screens started that the host does not run itself. */
    final List<Intent> started = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Intent start = new Intent("com.fennorex.anachidhamasiya.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(start));
    }

    /**
     * Gives an asset track the tags its file would hold, opens its track info from the row's
     * context menu and checks that the dialog shows the title and the tags.
     */
    void checkTrackInfoTags(Activity screen, int row, String asset, String title) throws IOException {
        AssetFileDescriptor file = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        contextItem(screen, 6, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2017", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Taps a row, checks that its track plays with its title shown, then pauses it. */
    void checkPlaysAndPauses(Activity screen, int row, String title) {
        tap(screen, row);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Pauses the track of a row and stops the screen: the time stops blinking. Started again and
     * stopped before the player service connects, the screen leaves no binding behind.
     */
    void checkStopEndsBlinkAndBinding(Activity screen, int row) {
        tap(screen, row);
        screen.findViewById(R.id.pause).performClick();
        settle();
        View time = screen.findViewById(R.id.time_current);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        int bound = shadowOf(app).getBoundServiceConnections().size();
        instrumentation.callActivityOnStart(screen);
        instrumentation.callActivityOnStop(screen);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Runs what the screens started and delivers what was posted, until nothing is left. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                handle(name, next);
            } else {
                started.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void handle(String name, Intent intent) {
        try {
            IntentService manager = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the home screen and taps the screen listed at position under its title. */
    <T extends Activity> T openFromHome(int position, String title, Class<T> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        if (!title.equals(list.getAdapter().getItem(position))) {
            throw new AssertionError("home lists " + list.getAdapter().getItem(position));
        }
        shadowOf(list).performItemClick(position);
        return open(home, screen);
    }

    /** The screen's rows, laid out. */
    static RecyclerView rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Taps a row of the screen. */
    void tap(Activity screen, int row) {
        rows(screen).getChildAt(row).performClick();
        settle();
    }

    /** Chooses an item of a row's context menu: the group is the action, the item id the row. */
    void contextItem(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the screen that the activity started. */
    <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }
}
