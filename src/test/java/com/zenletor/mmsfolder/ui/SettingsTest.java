/*
 * Covers the settings paths from the folder list: the preferences screen and its defaults, and
 * forwarding to ConversationList when folder mode is off. It also covers the first-start check of
 * the SMS_MESSAGE_LIMIT per conversation. That check either starts WarnOfStorageLimitsActivity or
 * turns auto-delete on, and then sets checked_message_limits so it is not run again. Preferences
 * go to the default SharedPreferences, which setUp fetches for direct reads and writes.
 */
package com.zenletor.mmsfolder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.box.ui.FolderListActivity;
import com.zenletor.mmsfolder.device.Device;
import com.zenletor.mmsfolder.util.Recycler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Messages.setUpDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static FolderListActivity startFolderList() {
        return Robolectric.buildActivity(FolderListActivity.class).setup().get();
    }

    private static MessagingPreferenceActivity openPreferences(Intent intent) {
        assertEquals(MessagingPreferenceActivity.class.getName(),
                intent.getComponent().getClassName());
        return Robolectric.buildActivity(MessagingPreferenceActivity.class, intent).setup().get();
    }

    private static CheckBoxPreference setting(MessagingPreferenceActivity settings, String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    /** What the folder list started next, once its first-start check has had two seconds. */
    private static Intent startedAfterTheCheck(FolderListActivity activity) {
        Device.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean("checked_message_limits", false);
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * All messages share sender 5550101 and are read, so they form one conversation of count
     * messages.
     */
    private static void addSmsInOneConversation(int count) {
        for (int i = 0; i < count; i++) {
            Messages.addSms(1, "5550101", "message " + i, 1, 0);
        }
    }

    @Test
    public void preferencesShowsFolderModeAndAutoDelete() {
        FolderListActivity folders = startFolderList();

        shadowOf(folders).clickMenuItem(FolderListActivity.MENU_PREFERENCES);
        MessagingPreferenceActivity settings =
                openPreferences(shadowOf(folders).getNextStartedActivity());

        // Folder mode defaults to on.
        assertTrue(setting(settings, "pref_key_folder_mode").isChecked());
        assertEquals("Delete old messages",
                setting(settings, "pref_key_auto_delete").getTitle().toString());
    }

    @Test
    public void withFolderModeOffTheConversationListOpensAndSettingsTurnItBackOn() {
        // commit writes synchronously, so the folder list sees folder mode off when it starts.
        prefs.edit().putBoolean("pref_key_folder_mode", false).commit();
        Messages.addContact("Alice", "5550101");
        Messages.addSms(1, "5550101", "Hi", 1, 0);
        Messages.addSms(2, "5550101", "Hello Alice", 1, 0);
        Messages.addSms(1, "5550102", "Who is this?", 0, 0);
        FolderListActivity folders = startFolderList();

        Intent next = shadowOf(folders).getNextStartedActivity();
        // With folder mode off, the folder list hands over to the conversation list and finishes.
        assertTrue(folders.isFinishing());
        ConversationList conversations =
                Robolectric.buildActivity(ConversationList.class, next).setup().get();
        // Alice's two messages form one conversation showing its latest body; the unknown number
        // forms a second.
        assertTrue(Device.waitFor(() -> Messages.rows(conversations).size() == 2));
        assertTrue(Messages.rows(conversations).containsAll(
                List.of("Alice Hello Alice", "5550102 Who is this?")));

        // Menu item 4 opens the preferences; re-enabling folder mode keeps the next folder list
        // open.
        shadowOf(conversations).clickMenuItem(4);
        MessagingPreferenceActivity settings =
                openPreferences(shadowOf(conversations).getNextStartedActivity());
        setting(settings, "pref_key_folder_mode").setChecked(true);
        FolderListActivity again = startFolderList();
        assertFalse(again.isFinishing());
    }

    @Test
    public void aConversationOverTheLimitWarnsOnFirstStart() {
        // One message over the limit is enough to start the warning on first start.
        addSmsInOneConversation(Recycler.SMS_MESSAGE_LIMIT + 1);

        Intent warning = startedAfterTheCheck(startFolderList());

        assertEquals(WarnOfStorageLimitsActivity.class.getName(),
                warning.getComponent().getClassName());
        WarnOfStorageLimitsActivity activity =
                Robolectric.buildActivity(WarnOfStorageLimitsActivity.class, warning).setup().get();
        // Its positive button leads on to the preferences screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openPreferences(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoneOverTheLimitAutoDeleteIsTurnedOnAndTheCheckIsNotRunAgain() {
        // Exactly at the limit nothing starts and auto-delete is turned on.
        addSmsInOneConversation(Recycler.SMS_MESSAGE_LIMIT);

        assertNull(startedAfterTheCheck(startFolderList()));
        assertTrue(prefs.getBoolean("pref_key_auto_delete", false));
        // Even with auto-delete off and the limit now exceeded, no warning starts, because the
        // check already ran.
        prefs.edit().putBoolean("pref_key_auto_delete", false).commit();
        addSmsInOneConversation(1);
        assertNull(startedAfterTheCheck(startFolderList()));
    }
}
