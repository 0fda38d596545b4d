/*
 * Checks that choosing menu group 1, 2 or 3 from a row's context menu on each screen sets the
 * default ringtone, notification sound or alarm sound, and that permission prompts, refusals and
 * failed copies set nothing. setUp installs MediaStand as the provider for the MediaStore
 * authority, mounts external storage and grants storage write permission. It also registers a
 * local broadcast receiver that appends each action's suffix after PREFIX to results. Each action
 * goes through choose, which clears results, selects the menu item and calls host.pump before any
 * assertion reads results. assertSet then checks the broadcast, the MediaStand row and the copied
 * file behind the default sound URI of the group's type.
 */
package com.norvovex.kumpulanlaguultraman;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone, notification sound or alarm sound from the row menu of each screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Actions heard here are PREFIX plus RINGTONE_SET or ERROR; the receiver strips PREFIX, so
     * results hold only those suffixes.
     */
    private static final String PREFIX = "com.norvovex.kumpulanlaguultraman.SetRingtoneService.";
    /**
     * Indexed by group - 1: group 1 is the ringtone, group 2 the notification sound and group 3
     * the alarm sound. FOLDERS uses the same index for the RELATIVE_PATH a set sound must get.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {"Ringtones/", "Notifications/", "Alarms/"};
    /**
     * Granted in setUp, then denied or granted again step by step; it is also the exact name list
     * the permission prompt must carry.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AppHost host;
    /**
     * Filled by the receiver registered in setUp; choose clears it so each check sees only the
     * broadcasts of one selection.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Creating the provider runs MediaStand.onCreate, which empties the static ROWS and clears
        // readOnly, so every test starts with no media rows and writable files.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.shadowApp.grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter also holds the default category, so a broadcast that carries CATEGORY_DEFAULT
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** Builds the row's context menu as a long press does; returns its entries' group ids. */
    private static List<Integer> groups(Activity screen, int row, ContextMenuBuilder menu) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView
                .createContextMenu(menu);
        // The row must already be bound in the RecyclerView, else findViewHolderForAdapterPosition
        // gives null and this throws; each entry's group id tells which action it runs.
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Selects the first entry of the given group in the row's real context menu and fails if the
     * menu lacks that group. With entries of groups [1, 2, 3], group 2 gives index 1, and that
     * MenuItem goes to onContextItemSelected.
     */
    private void choose(Activity screen, int row, int group) {
        results.clear();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        int index = groups(screen, row, menu).indexOf(group);
        assertTrue("menu group " + group, index >= 0);
        screen.onContextItemSelected(menu.getItem(index));
        host.pump();
    }

    /**
     * The URI RingtoneManager holds as the current default for type; null while none has been set,
     * which the failed-copy test relies on.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * Reads the first entry File.listFiles returns for src/main/assets/<screen simple name>,
     * relative to the working directory. listFiles gives no order, so the check presumes that
     * folder holds just the track row 0 uses.
     */
    private static byte[] asset(Class<?> screen) throws IOException {
        return Files.readAllBytes(new File("src/main/assets/" + screen.getSimpleName()).listFiles()[0].toPath());
    }

    /**
     * Passes only when exactly one RINGTONE_SET and no ERROR was broadcast, and the group's
     * default URI names a row in FOLDERS[group - 1] flagged for that type alone. For group 3 the
     * row needs is_ringtone false, is_notification false and is_alarm true. getAsBoolean gives
     * null for a missing flag, which also fails. Last, the stored file must equal track byte for
     * byte.
     */
    private void assertSet(String label, int group, byte[] track) throws IOException {
        label += " group " + group;
        assertEquals(label, Arrays.asList("RINGTONE_SET"), results);
        // A null default makes row() throw, so a success broadcast without a stored default still
        // fails here.
        Uri uri = sound(TYPES[group - 1]);
        ContentValues row = MediaStand.row(uri);
        assertEquals(label, FOLDERS[group - 1], row.getAsString(MediaColumns.RELATIVE_PATH));
        assertEquals(label, Arrays.asList(group == 1, group == 2, group == 3), Arrays.asList(row.getAsBoolean(
                "is_ringtone"), row.getAsBoolean("is_notification"), row.getAsBoolean("is_alarm")));
        assertArrayEquals(label, track, Files.readAllBytes(MediaStand.file(uri).toPath()));
    }

    @Test
    public void eachScreenSetsEachTypeFromItsAssetTrackOnlyWithStoragePermission() throws Exception {
        ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
        for (Class<?> screen : LauncherTest.SCREENS) {
            Activity activity = host.open(screen.asSubclass(Activity.class));
            String label = screen.getSimpleName();
            // Each group runs three rounds on row 0: with storage granted, after a denial without
            // rationale, and after a rationale dialog followed by a grant.
            for (int group = 1; group <= 3; group++) {
                choose(activity, 0, group);
                assertSet(label, group, asset(screen));
                Uri set = sound(TYPES[group - 1]);

                // With rationale off, the selection goes straight to the permission prompt; a
                // denied answer must broadcast nothing.
                host.shadowApp.denyPermissions(STORAGE);
                packages.setShouldShowRequestPermissionRationale(STORAGE[0], false);
                choose(activity, 0, group);
                answer(activity, group, PackageManager.PERMISSION_DENIED);
                assertEquals(label, 0, results.size());

                // With rationale on, a dialog comes first, and its positive button leads on to the
                // prompt. Permission is granted before the answer so the retried set can write.
                packages.setShouldShowRequestPermissionRationale(STORAGE[0], true);
                choose(activity, 0, group);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.pump();
                host.shadowApp.grantPermissions(STORAGE);
                answer(activity, group, PackageManager.PERMISSION_GRANTED);
                assertSet(label, group, asset(screen));
                // The retried set must leave the same default URI as the first set of this type.
                assertEquals(label, set, sound(TYPES[group - 1]));
            }
        }
    }

    /** Answers the system's permission prompt, which must ask for storage with requestCode. */
    private void answer(Activity activity, int requestCode, int result) {
        // Activity.requestPermissions starts the system prompt as an activity for result, so the
        // prompt is taken from the started-for-result queue; its request code must equal the menu
        // group, 1 to 3.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, prompt.requestCode);
        assertArrayEquals(STORAGE, prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The returned extras mirror the system prompt's answer: the names array and a results
        // array with one entry for the single storage permission.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.pump();
    }

    @Test
    public void writeSettingsIsAskedBeforeAnythingElse() throws Exception {
        for (Class<?> screen : LauncherTest.SCREENS) {
            Activity activity = host.open(screen.asSubclass(Activity.class));
            // Both answers are tried on each screen, refused first; before is read every round, so
            // the refused round compares with whatever default the previous screen left.
            for (boolean allow : new boolean[]{false, true}) {
                Uri before = sound(RingtoneManager.TYPE_NOTIFICATION);
                // With write-settings refused, choosing the notification sound must first show a
                // dialog whose positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
                canWrite(false);
                choose(activity, 0, 2);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.pump();
                ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                // Access changes while the settings screen is open, and RESULT_CANCELED comes back
                // either way, so the outcome depends only on the app checking write access again
                // on return.
                canWrite(allow);
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                host.pump();
                if (allow) {
                    assertSet(screen.getSimpleName(), 2, asset(screen));
                } else {
                    assertEquals(before, sound(RingtoneManager.TYPE_NOTIFICATION));
                    assertEquals(0, results.size());
                }
            }
        }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package to allowed or errored; the test
     * relies on the app's write-settings check reading this mode.
     */
    private void canWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Class<?> screen : LauncherTest.SCREENS) {
            Activity activity = host.open(screen.asSubclass(Activity.class));
            String label = screen.getSimpleName();
            // Row 2 of each screen is a live stream; choosing group 1 on it must only show a
            // toast.
            choose(activity, 2, 1);
            assertEquals(label, "A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

            // A group 2 item built outside the row's menu, with item id 99 instead of a row's, so
            // the screen finds no track for it.
            activity.onContextItemSelected(new ContextMenuBuilder(activity).add(2, 99, 0, "stale"));
            host.pump();
            assertEquals(label, "Could not get the selected track", ShadowToast.getTextOfLatestToast());

            // Storage is mounted again right after the check, so later steps and screens start
            // mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, 0, 3);
            assertEquals(label, "No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without phone hardware the menu must drop the ringtone entry, group 1, and keep
            // groups 2 and 3; GSM is put back for the next screen.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            List<Integer> groups = groups(activity, 0, new ContextMenuBuilder(activity));
            assertTrue(label, !groups.contains(1) && groups.contains(2) && groups.contains(3));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // None of the refusals on any screen may have left a MediaStand row.
        assertEquals(0, MediaStand.ROWS.size());
    }

    @Test
    public void remoteTrackIsCopiedFromTheCacheOrTheServer() throws Exception {
        Audio620768 activity = host.open(Audio620768.class);
        // Row 1 of this screen is a remote track, and its stored copy must equal
        // stubs/media/calm_tone.ogg.
        choose(activity, 1, 1);
        assertSet("remote", 1, Files.readAllBytes(new File("stubs/media/calm_tone.ogg").toPath()));

        // Group 12 on the same row must lead the cache map to report this URL downloaded; await
        // polls until it does.
        final String uri = "http://localhost:8765/audio/calm_tone.ogg";
        choose(activity, 1, 12);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
                return map != null && map.isDownloaded(uri);
            }
        });
        // The cached file is overwritten with bytes no server sends, so a match after setting
        // group 2 shows the copy was read from the cache.
        byte[] cached = "cached copy".getBytes("UTF-8");
        Files.write(new File(AudioCacheService.findMap("audio_cache.dat").getLocalPath(uri)).toPath(), cached);
        choose(activity, 1, 2);
        assertSet("cached", 2, cached);
    }

    @Test
    public void aCopyThatFailsReportsErrorAndSetsNothing() throws Exception {
        // Set after setUp because the provider's onCreate clears it; from here every openFile
        // throws FileNotFoundException.
        MediaStand.readOnly = true;
        choose(host.open(Audio620768.class), 0, 3);
        // The failed copy must broadcast ERROR alone, leave no default alarm sound and leave no
        // row behind.
        assertEquals(Arrays.asList("ERROR"), results);
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertEquals(0, MediaStand.ROWS.size());
    }

    /** The MediaStore's part: lists sounds and keeps their files under external storage. */
    public static class MediaStand extends ContentProvider {
        /**
         * Rows keep insertion order, and a row's id is its list position plus one, since insert
         * returns ROWS.size() after adding. A delete shifts every later row down one place, so
         * their old ids then name other rows.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();
        /**
         * While true, openFile always throws, so any copy into a sound fails; onCreate resets it.
         */
        static boolean readOnly;

        /**
         * An id of 3 gives ROWS.get(2); an id of 0 or past the list end throws
         * IndexOutOfBoundsException.
         */
        static ContentValues row(Uri uri) {
            return ROWS.get((int) ContentUris.parseId(uri) - 1);
        }

        /**
         * Joins RELATIVE_PATH and DISPLAY_NAME with no separator, so RELATIVE_PATH must end in a
         * slash. Alarms/ and a.ogg give <external storage>/Alarms/a.ogg.
         */
        static File file(Uri uri) {
            ContentValues row = row(uri);
            return new File(Environment.getExternalStorageDirectory(),
                    row.getAsString(MediaColumns.RELATIVE_PATH) + row.getAsString(MediaColumns.DISPLAY_NAME));
        }

        @Override
        public boolean onCreate() {
            ROWS.clear();
            readOnly = false;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order. A row matches only when the arguments
            // are exactly its DISPLAY_NAME then its RELATIVE_PATH, and only _ID comes back; null
            // args make Arrays.asList throw.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaColumns._ID});
            for (int i = 0; i < ROWS.size(); i++) {
                if (Arrays.asList(args).equals(Arrays.asList(ROWS.get(i).getAsString(MediaColumns.DISPLAY_NAME),
                        ROWS.get(i).getAsString(MediaColumns.RELATIVE_PATH)))) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values do not reach the row; the
            // table uri only serves as the base of the returned id uri.
            ROWS.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, ROWS.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges values into the row the uri's id names, ignoring selection, and always
            // reports one row changed.
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // List.remove matches by ContentValues equality, so if an earlier row holds identical
            // values, that earlier row is the one removed.
            return ROWS.remove(row(uri)) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The parent folder is made on demand; with readOnly set, mkdirs is never tried
            // because the || stops at its first true operand.
            File file = file(uri);
            if (readOnly || !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new FileNotFoundException();
            }
            // A mode such as w or rw is turned into ParcelFileDescriptor flags, which decide
            // whether the file is created or truncated.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
