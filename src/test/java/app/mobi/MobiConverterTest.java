package app.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.studio.b8word.ebooker.AppTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class MobiConverterTest {

    @Test
    public void theTitleRecordTakesTheSameAShorterOrALongerTitle() throws Exception {
        File dir = Files.createTempDirectory("mobi").toFile();
        File text = new File(dir, "book.txt");
        Files.write(text.toPath(), "Once upon a time there was a small book.\n".getBytes());
        File book = new File(dir, "book.mobi");
        AppTest.run("ebook-convert", text.getPath(), book.getPath(), "--title", "Middle Title");

        for (String title : new String[] {"Middle Title", "Short", "A title much longer than the one it had"}) {
            File renamed = new File(dir, "renamed.mobi");
            try (FileInputStream input = new FileInputStream(book);
                 FileOutputStream output = new FileOutputStream(renamed)) {
                new MobiConverter(input, output).convert(title);
            }
            String meta = AppTest.run("ebook-meta", renamed.getPath());
            assertTrue(meta, meta.contains(": " + title + "\n"));
            assertEquals(book.length(), renamed.length());
        }
    }
}
