/*
 * Picks files of different names, sizes and reachability and checks where each one lands. It
 * checks the main button's state (ADD, CONVERT or SEND), the shown name, the native-format prompt
 * and its don't-ask-again box, and the web page setting. It also checks the toasts and dialogs for
 * unsupported, missing or large files. Stored preferences carry over between picks, so each
 * start() begins a fresh screen, and ShadowDialog.reset() clears older dialogs before a check that
 * no dialog came.
 */
package com.studio.b8word.ebooker;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoutingTest extends AppTest {

    /**
     * setLength gives the file the asked size without writing any content, so the 30,000,000 and
     * 60,000,000 byte books below take no time to build.
     */
    private File sizedFile(String name, long size) throws IOException {
        File file = file(name, "");
        try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
            content.setLength(size);
        }
        return file;
    }

    /** The mail's subject when the book in the SEND state is sent. */
    private String sentSubject() {
        setPreference("com.studio.b8word.key_preference_email", "reader@example.com");
        install(new Intent(Intent.ACTION_SEND).setType("message/*"));
        pressFab();
        // Returns the subject of the started mail intent. Below it is the file name when the
        // original is kept, and "convert" after the prompt is declined for a PDF.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void aPickedEpubWaitsForConversion() throws IOException {
        pick(file("book.epub", "a book"));

        assertEquals("CONVERT", fabState());
        assertEquals("book.epub", shownName());
    }

    @Test
    public void theNativeFormatPromptSendsTheOriginalOrConverts() throws IOException {
        pick(file("book.pdf", "a book"));
        answer(0, BUTTON_POSITIVE);
        assertEquals("SEND", fabState());
        assertEquals("book.pdf", sentSubject());

        start();
        pick(file("book.pdf", "a book"));
        // Declining the prompt for a PDF still leaves the button at SEND, while declining it for a
        // DOCX leaves it at CONVERT.
        answer(0, BUTTON_NEGATIVE);
        assertEquals("SEND", fabState());
        assertEquals("convert", sentSubject());

        start();
        pick(file("book.docx", "a book"));
        answer(0, BUTTON_NEGATIVE);
        assertEquals("CONVERT", fabState());
    }

    @Test
    public void dontAskAgainRemembersEachChoice() throws IOException {
        pick(file("book.txt", "a book"));
        // Ticking the checkbox before confirming stores the choice, so the DOCX picked next shows
        // no prompt and goes straight to SEND.
        answer(R.id.id_prompt_checkbox, BUTTON_POSITIVE);
        start();
        ShadowDialog.reset();
        pick(file("book.docx", "a book"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("SEND", fabState());

        // Turning the prompt back on makes the MOBI ask again. Declining with the box ticked
        // stores the opposite choice, which the next TXT shows as CONVERT.
        setPreference("com.studio.bit8word.prompt_native_format_conversion", true);
        start();
        pick(file("book.mobi", "a book"));
        answer(R.id.id_prompt_checkbox, BUTTON_NEGATIVE);
        start();
        pick(file("book.txt", "a book"));
        assertEquals("CONVERT", fabState());
    }

    @Test
    public void aWebPageIsSentOrConvertedAsTheSettingSays() throws IOException {
        // With the web page setting off, an HTML file goes straight to SEND; with it on, the file
        // waits for conversion.
        pick(file("page.html", "<p>a page</p>"));
        assertEquals("SEND", fabState());

        setPreference("com.studio.bit8word.key_preferences_is_convert_web_pages", true);
        start();
        pick(file("page.html", "<p>a page</p>"));
        assertEquals("CONVERT", fabState());
    }

    @Test
    public void unsupportedAndUnreachableFilesGiveToasts() throws IOException {
        pick(file("archive.zip", "PK"));
        assertEquals(activity.getString(R.string.toast_unsupported_format), ShadowToast.getTextOfLatestToast());

        File gone = file("gone.epub", "");
        // Deleting the file right after creating it leaves a path that cannot be read, and the
        // button stays at ADD.
        gone.delete();
        pick(gone);
        assertEquals(activity.getString(R.string.toast_file_not_reachable), ShadowToast.getTextOfLatestToast());
        assertEquals("ADD", fabState());
    }

    @Test
    public void bigFilesAreWarnedAboutOrRefused() throws IOException {
        pick(sizedFile("big.epub", 30000000));
        TextView warning = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_dont_show_again);
        assertEquals(activity.getString(R.string.dont_show_again), warning.getText().toString());
        // Confirming the warning with its don't-show-again box checked keeps the book at CONVERT
        // and suppresses the warning for the next big file.
        answer(R.id.id_dont_show_again, BUTTON_POSITIVE);
        assertEquals("CONVERT", fabState());

        start();
        ShadowDialog.reset();
        pick(sizedFile("big.epub", 30000000));
        assertNull(ShadowDialog.getLatestDialog());

        start();
        pick(sizedFile("huge.epub", 60000000));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A 60,000,000-byte file is refused with a message carrying "60", its size in millions of
        // bytes, and the button stays at ADD.
        assertEquals(String.format(activity.getString(R.string.dialog_too_big_file), "60"), message.getText().toString());
        assertEquals("ADD", fabState());
    }
}
