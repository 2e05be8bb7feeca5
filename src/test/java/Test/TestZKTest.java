/*
 * Runs TestZK.main with System.out captured in a UTF-8 buffer and expects exactly the text 3 after
 * trimming. The saved stream is put back in finally, so a throwing main cannot leave later tests
 * printing into the buffer.
 */
package Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestZKTest {
    @Test
    public void mainPrintsThreeDistinctServices() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TestZK.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("3", printed.toString("UTF-8").trim());
    }
}
