package no.dalletro.mobileticket.toolbox;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the app's shared preferences file through the Android backup framework.
 */
public class BackupManager extends BackupAgentHelper {

    // Name of the shared preferences file that is backed up
    static final String sharedPrefsName = "no.dalletro.mobileticket.AKT.config.sharedprefs";

    // A key to uniquely identify the set of backup data
    static final String backupKey = "no.dalletro.mobileticket.AKT" + "mobileticket.backup.agent";

    // Singleton instance
    private static BackupManager instance;

    /**
     * Registers the shared preferences backup helper.
     */
    public BackupManager() {
        super();

        // The helper key and prefs file name must stay stable, or earlier backups will not be
        // matched on restore.
        addHelper(backupKey, new SharedPreferencesBackupHelper(this, sharedPrefsName));
    }

    /**
     * Keep BackupManager as singleton class.
     *
     * @return the shared instance
     */
    public static BackupManager getInstance() {
        // Lazy creation is not synchronized, so concurrent first calls can build two instances.
        if (BackupManager.instance == null) {
            BackupManager.instance = new BackupManager();
        }

        return BackupManager.instance;
    }

    public static void init() {
        getInstance();
    }
}
