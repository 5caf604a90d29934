package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void theFormatsDecideWhatIsTakenAndWhatIsSentAsItIs() {
        for (String name : new String[] {"a.pdf", "a.html", "a.docx", "a.txt", "a.mobi"}) {
            assertTrue(name, FileUtils.isReadableBook(name));
            assertTrue(name, FileUtils.isViewableBook(name));
        }
        for (String name : new String[] {"a.epub", "a.fb2"}) {
            assertTrue(name, FileUtils.isReadableBook(name));
            assertFalse(name, FileUtils.isViewableBook(name));
        }
        for (String name : new String[] {"a.zip", "pdf", "a.pdf.zip", "epub"}) {
            assertFalse(name, FileUtils.isReadableBook(name));
        }
        assertTrue(FileUtils.isPdf("a.pdf"));
        assertFalse(FileUtils.isPdf("pdf.txt"));
    }

    @Test
    public void aNewNameKeepsTheOldExtension() {
        assertEquals("New Title.mobi", FileUtils.ensureExtension("New Title", "book.mobi"));
        assertEquals("New Title.mobi", FileUtils.ensureExtension("New Title.mobi", "book.mobi"));
        assertEquals("v1.2.pdf", FileUtils.ensureExtension("v1.2", "old.v1.pdf"));
    }
}
