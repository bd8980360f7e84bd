/*
 * Tests the files screen of one bucket, which start() creates and each test opens from the buckets
 * screen. It covers folders, uploads, downloads and deletes. A folder is a key ending in '/'. The
 * table shows names relative to the current prefix, and the caption appends that prefix to the
 * bucket caption. Helpers read the names from the table, the keys straight from the client, and
 * the caption, so each test can compare the screen with storage. Upload and download finish on a
 * worker thread, so those tests take the toast count before choosing a file and then wait for a
 * newer toast.
 */
package com.calsabex.s3;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The files screen of a bucket (S3FilesActivity), opened from the buckets screen. */
@RunWith(RobolectricTestRunner.class)
public class S3FilesTest {
    /**
     * CAPTION is the caption at the bucket root; inside a folder, ", prefix " and the full prefix
     * are added to it, such as ", prefix docs/img/".
     */
    static final String BUCKET = "files-box", CAPTION = "S3 bucket 'files-box' contents";

    /**
     * JUnit makes a new folder for every test and removes it afterwards; it holds upload sources
     * and download targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    S3Activity s3;

    @Before
    public void start() throws Exception {
        AppDriver.resetStub();
        s3 = AppDriver.connect("us-east-1", "Amazon S3");
        S3Steps.createBucket(s3, BUCKET);
    }

    static AmazonS3Client stub() {
        return AWSAndroidDemo.clientManager.s3();
    }

    static void put(String key, String content) {
        // Writes an object directly, bypassing the screen, with null metadata; an empty content
        // under a key ending in '/' is what the tests use as a folder.
        stub().putObject(BUCKET, key, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), null);
    }

    static List<String> keys() {
        // Reads a single listing page, which is enough for the small buckets compared here. S3
        // returns keys in lexicographic order, and the list comparisons depend on that order.
        List<String> keys = new ArrayList<String>();
        for (S3ObjectSummary s : stub().listObjects(BUCKET).getObjectSummaries())
            keys.add(s.getKey());
        return keys;
    }

    /** The names the table shows (each row's check box text). */
    static List<String> names(S3FilesActivity files) {
        List<String> names = new ArrayList<String>();
        for (String row : AppDriver.rows(files, R.id.objectsTableLayout))
            names.add(row.substring(0, row.indexOf('|')));
        return names;
    }

    static String caption(S3FilesActivity files) {
        return ((TextView) files.findViewById(R.id.s3PanelCaption)).getText().toString();
    }

    static void open(S3FilesActivity files, String folder) {
        // A folder is entered by checking its row and then pressing the files button.
        AppDriver.check(files, R.id.objectsTableLayout, folder);
        AppDriver.click(files, R.id.s3_object_files_button);
    }

    static void newFolder(S3FilesActivity files, String name) {
        AppDriver.click(files, R.id.s3_object_folder_button);
        S3Steps.type(AppDriver.dialog(), R.id.editName, name);
        AppDriver.ok();
    }

    @Test
    public void foldersAreCreatedOpenedAndLeft() throws Exception {
        S3FilesActivity files = S3Steps.openFiles(s3, BUCKET);
        assertEquals(CAPTION, caption(files));
        // At the root there is no parent prefix, so the parent button starts disabled.
        assertFalse(files.findViewById(R.id.s3_object_parent_button).isEnabled());
        newFolder(files, "docs");
        assertEquals(List.of("docs/"), names(files));

        AppDriver.check(files, R.id.objectsTableLayout, "docs/");
        // With a folder checked, download is disabled.
        assertFalse(files.findViewById(R.id.s3_object_download_button).isEnabled());
        AppDriver.click(files, R.id.s3_object_files_button);
        assertEquals(CAPTION + ", prefix docs/", caption(files));
        assertEquals(List.of(), names(files));
        newFolder(files, "img");
        open(files, "img/");
        assertEquals(CAPTION + ", prefix docs/img/", caption(files));
        // Both folders exist as keys ending in '/'; entering img/ adds no key of its own.
        assertEquals(List.of("docs/", "docs/img/"), keys());

        AppDriver.click(files, R.id.s3_object_parent_button);
        assertEquals(CAPTION + ", prefix docs/", caption(files));
        // Back in docs/, the subfolder is shown relative to the prefix as img/.
        assertEquals(List.of("img/"), names(files));
        AppDriver.click(files, R.id.s3_object_parent_button);
        assertEquals(CAPTION, caption(files));
        assertEquals(List.of("docs/"), names(files));
        assertFalse(files.findViewById(R.id.s3_object_parent_button).isEnabled());
    }

    @Test
    public void aChosenFileIsUploaded() throws Exception {
        File notes = tmp.newFile("notes.txt");
        Files.write(notes.toPath(), "hello from the phone".getBytes(StandardCharsets.UTF_8));
        S3FilesActivity files = S3Steps.openFiles(s3, BUCKET);
        AppDriver.click(files, R.id.s3_object_upload_button);
        // The count is taken before choose so that awaitToast waits for a toast that appears after
        // the upload has started.
        int toasts = ShadowToast.shownToastCount();
        S3Steps.choose(files, notes, false);
        assertEquals("Upload complete", S3Steps.awaitToast(toasts));
        // Size 20 is the UTF-8 byte length of "hello from the phone": 5+1+4+1+3+1+5.
        assertTrue(AppDriver.rows(files, R.id.objectsTableLayout).get(0).startsWith("notes.txt|Size: 20\nLast modified: "));
        assertEquals("hello from the phone", new String(stub().getObject(BUCKET, "notes.txt").getObjectContent().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileIsDownloadedIntoAChosenDirectory() throws Exception {
        // The folder marker and the file under it are put straight into the bucket before the
        // screen opens.
        put("docs/", "");
        put("docs/report.txt", "quarterly figures");
        File dir = tmp.newFolder("downloads");
        S3FilesActivity files = S3Steps.openFiles(s3, BUCKET);
        open(files, "docs/");
        AppDriver.check(files, R.id.objectsTableLayout, "report.txt");
        // With a file checked, the button that opens folders is disabled.
        assertFalse(files.findViewById(R.id.s3_object_files_button).isEnabled());
        AppDriver.click(files, R.id.s3_object_download_button);
        int toasts = ShadowToast.shownToastCount();
        S3Steps.choose(files, dir, true);
        assertEquals("Download complete", S3Steps.awaitToast(toasts));
        // The download is saved in the chosen directory under the name without its docs/ prefix.
        assertEquals("quarterly figures", new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileAndAFolderWithItsContentsAreDeleted() throws Exception {
        put("keep.txt", "k");
        put("old.txt", "o");
        put("dir/", "");
        put("dir/a.txt", "a");
        put("dir/sub/b.txt", "b");
        S3FilesActivity files = S3Steps.openFiles(s3, BUCKET);
        // Only root entries are listed: dir/ stands for all three dir keys and sorts before the
        // .txt names.
        assertEquals(List.of("dir/", "keep.txt", "old.txt"), names(files));
        AppDriver.check(files, R.id.objectsTableLayout, "old.txt");
        AppDriver.check(files, R.id.objectsTableLayout, "dir/");
        AppDriver.click(files, R.id.s3_object_delete_button);
        AppDriver.ok();
        assertEquals(List.of("keep.txt"), names(files));
        // Deleting the folder also removes the nested dir/sub/b.txt, which has no marker of its
        // own, so keep.txt is the only key left.
        assertEquals(List.of("keep.txt"), keys());
    }

    /** A folder of more objects than one listing page (1000): all are listed when it is opened, and all deleted. */
    @Test
    public void aFolderBeyondOneListingPageIsListedAndDeletedWhole() throws Exception {
        // i runs from 0 to 1000 inclusive, giving 1001 keys, one more than a listing page. %04d
        // padding makes text order match numeric order, so big/0999 sorts before big/1000.
        for (int i = 0; i <= 1000; i++)
            put(String.format("big/%04d", i), "");
        S3FilesActivity files = S3Steps.openFiles(s3, BUCKET);
        open(files, "big/");
        // The next-page control is located only by position, as the third child of the table's
        // grandparent view.
        View next = ((ViewGroup) files.findViewById(R.id.objectsTableLayout).getParent().getParent()).getChildAt(2);
        // Ten clicks reach a page holding just big/1000, the 1001st key, which could only have
        // come from a second listing page.
        for (int page = 0; page < 10; page++)
            AppDriver.click(next);
        assertEquals(List.of("1000"), names(files));
        AppDriver.click(files, R.id.s3_object_parent_button);
        AppDriver.check(files, R.id.objectsTableLayout, "big/");
        AppDriver.click(files, R.id.s3_object_delete_button);
        AppDriver.ok();
        // Deleting big/ from the root must remove all 1001 keys, across listing pages.
        assertEquals(List.of(), keys());
    }
}
