/*
 * The example: starts the app's MainActivity under Robolectric, as Android would, then reads a
 * script of channel calls (the file named by the system property "script") and, as the Dart side
 * would, sends each one and prints the answer and the events of the streams it listens to.
 *
 *   call <channel> <method> [json arguments]   a string "@path" in the arguments reads that file
 *   listen <channel> [json arguments]          prints each event as it arrives
 *   cancel <channel>
 *   wait <milliseconds>
 */
import com.lantatra.sing_box.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Map<String, List<Host.Reply>> streams = new HashMap<>();
    private final Map<String, Integer> printed = new HashMap<>();

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("started " + host.activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "call":
                    Object arguments = words.length > 3 ? value(new JSONTokener(words[3]).nextValue()) : null;
                    System.out.println("< " + host.call(words[1], words[2], arguments));
                    break;
                case "listen":
                    String[] parts = line.trim().split("\\s+", 3);
                    streams.put(words[1], host.listen(words[1], parts.length > 2 ? value(new JSONTokener(parts[2]).nextValue()) : null));
                    printed.put(words[1], 0);
                    break;
                case "cancel":
                    host.messenger.cancel(words[1], null);
                    break;
                case "wait":
                    host.pump(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            printEvents();
        }
    }

    private void printEvents() {
        for (Map.Entry<String, List<Host.Reply>> stream : streams.entrySet()) {
            List<Host.Reply> events = stream.getValue();
            synchronized (events) {
                for (int i = printed.get(stream.getKey()); i < events.size(); i++) {
                    System.out.println("  event " + stream.getKey() + ": " + events.get(i));
                }
                printed.put(stream.getKey(), events.size());
            }
        }
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) {
            return new String(Files.readAllBytes(Paths.get(((String) json).substring(1))));
        }
        return json == JSONObject.NULL ? null : json;
    }
}
