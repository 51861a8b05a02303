package unnamed;

import java.util.ArrayDeque;
import java.util.Iterator;

/** The service's rolling log: lines in insertion order, with their count in size. */
public final class DequeBuffer implements Iterable<String> {
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    public int size;

    public void addLast(String line) {
        lines.addLast(line);
        size = lines.size();
    }

    public String removeFirst() {
        String line = lines.removeFirst();
        size = lines.size();
        return line;
    }

    @Override
    public Iterator<String> iterator() { return lines.iterator(); }
}
