package app.mobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.studio.b8word.ebooker.AppTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MobiConverterTest {

    /**
     * Renames the book and returns what ebook-meta reads of the result; checks that the header's full
     * name and the records after the first are found where the header says.
     */
    private static String rename(File dir, byte[] book, String title) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new MobiConverter(new ByteArrayInputStream(book), output).convert(title);
        byte[] bytes = output.toByteArray();
        ByteBuffer renamed = ByteBuffer.wrap(bytes);
        int record0 = renamed.getInt(78);
        assertEquals("Middle Title", new String(bytes,
                record0 + renamed.getInt(record0 + 84), renamed.getInt(record0 + 88), StandardCharsets.UTF_8));
        assertArrayEquals(Arrays.copyOfRange(book, ByteBuffer.wrap(book).getInt(86), book.length),
                Arrays.copyOfRange(bytes, renamed.getInt(86), bytes.length));
        File file = new File(dir, "renamed.mobi");
        Files.write(file.toPath(), bytes);
        return AppTest.run("ebook-meta", file.getPath());
    }

    @Test
    public void theTitleRecordTakesTheSameAShorterOrALongerTitle() throws Exception {
        File dir = Files.createTempDirectory("mobi").toFile();
        File text = new File(dir, "book.txt");
        Files.write(text.toPath(), "Once upon a time there was a small book.\n".getBytes());
        File book = new File(dir, "book.mobi");
        AppTest.run("ebook-convert", text.getPath(), book.getPath(), "--title", "Middle Title");
        byte[] bytes = Files.readAllBytes(book.toPath());

        for (String title : new String[] {"Middle Title", "Short", "A title much longer than the one it had"}) {
            String meta = rename(dir, bytes, title);
            assertTrue(meta, meta.contains(": " + title + "\n"));
        }

        // A book without a title record (503) gets one
        String records = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[records.indexOf("\0\0\u0001\u00f7\0\0\0\u0014") + 2] = 0x7f;
        String meta = rename(dir, bytes, "Short");
        assertTrue(meta, meta.contains(": Short\n"));

        // A book without an EXTH header is refused as such
        bytes[records.indexOf("EXTH")] = 'X';
        try {
            new MobiConverter(new ByteArrayInputStream(bytes), new ByteArrayOutputStream()).convert("Short");
            fail();
        } catch (IOException expected) {
            assertEquals("The book has no EXTH header", expected.getMessage());
        }
    }
}
