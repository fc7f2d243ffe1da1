import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The scores kept on the phone: values[0] the highest score, values[1] the player's last total,
 * lastScore the total not yet sent to the online ranking and table the last ranking fetched.
 * All of it is one record of a record store named after the game and the user.
 */
public final class HighScoreStore {
    public int[]                 values = new int[2];
    public int                   lastScore;
    public int                   playerCount = 5;
    public String[][]            table;
    private String               storeName;

    public HighScoreStore(String gameId, String userId) {
        storeName = "scores" + gameId + "_" + userId;
        table = new String[playerCount + 2][];
        table[0] = new String[] { "false", "" };
        table[1] = new String[] { "0", "0" };
        for (int i = 2; i < table.length; ++i) {
            table[i] = new String[] { "-", "0" };
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                values[0] = in.readInt();
                values[1] = in.readInt();
                lastScore = in.readInt();
                for (int i = 0; i < table.length; ++i) {
                    table[i] = new String[] { in.readUTF(), in.readUTF() };
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Records the player's total, raises the highest score to it or to the best score of a
     * ranking fetched with success, keeps that ranking and saves.
     */
    public final void submit(int score, String[][] rankings) {
        values[1] = score;
        if (score > values[0]) {
            values[0] = score;
        }
        if (rankings != null && "true".equals(rankings[0][0])) {
            for (int i = 2; i < rankings.length; ++i) {
                values[0] = Math.max(values[0], Integer.parseInt(rankings[i][1]));
            }
            table = rankings;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values[0]);
            out.writeInt(values[1]);
            out.writeInt(lastScore);
            for (int i = 0; i < table.length; ++i) {
                out.writeUTF(table[i][0]);
                out.writeUTF(table[i][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
