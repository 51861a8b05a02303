/*
 * Starts the app as its host does and runs the calls file named by -Dcalls through it:
 *   mvn -q test -Dtest=HostExample -Dcalls=example/calls.txt
 */
package cx.paopao.paopao;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) host.handle(line);
    }
}
