import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Talks to the ranking server named by the ranking-url application property. A request is an
 * HTTP POST of key=value lines; the answer is one row a line with tab between the cells: row 0
 * the status ("true" on success) and a message, row 1 the rank of the sent score and how many
 * scores are ranked, then the ranked names and scores, best first.
 */
public final class ServerClient {
    private MIDlet               midlet;

    public ServerClient(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Sends a score without a name and fetches the best count entries. */
    public final String[][] request(int score, int count) throws Exception {
        return post("score=" + score + "\ntop=" + count + "\n");
    }

    /** Sends a score under a name. */
    public final String[][] request(int score, String name) throws Exception {
        return post("score=" + score + "\nname=" + name + "\n");
    }

    private String[][] post(String body) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("ranking-url"));
        try {
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(("gid=" + midlet.getAppProperty("gid") + "\nuid=" + midlet.getAppProperty("uid")
                       + "\n" + body).getBytes("UTF-8"));
            out.close();
            String text = new String(ImageLoader.readAll(connection.openInputStream()), "UTF-8");
            Vector rows = new Vector();
            int start = 0;
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
                String line = text.substring(start, end);
                int tab = line.indexOf('\t');
                rows.addElement(new String[] { line.substring(0, tab), line.substring(tab + 1) });
                start = end + 1;
            }
            String[][] table = new String[rows.size()][];
            rows.copyInto(table);
            return table;
        } finally {
            connection.close();
        }
    }
}
