/*
 * Stores savedValue as one int in record slot 1, replacing the old store; any failure is silently
 * ignored.
 */
package unnamed;

public final class SettingsSync {
    public static int savedValue;
    public static int savedCount;

    public static void sendSaved() {
        try {
            byte slot = 1;
            Util.deleteRecordStore(slot);
            Util.openRecordOutput(slot).writeInt(savedValue);
            Util.flushRecords();
        } catch (Exception e) {
        }
    }
}
