package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.calsabex.R;
import com.lamerman.FileDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyPairTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    EC2Activity ec2;
    File dir;

    @Before
    public void setUp() throws Exception {
        resetStub();
        ec2 = connect("us-east-1", "Amazon EC2");
        click(ec2, R.id.ec2_key_button);
        dir = folder.newFolder("keys");
    }

    /** Creates a key pair through its dialog, then saves it through the file dialog as `name` in dir. */
    private void createAndSave(String key, String name) throws Exception {
        click(ec2, R.id.ec2_key_create_button);
        typeInDialog(R.id.editName, key);
        ok();
        FileDialog files = next(ec2);
        assertEquals("/sdcard", files.getIntent().getStringExtra("START_PATH"));
        ViewGroup layout = (ViewGroup) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        TextView path = (TextView) layout.getChildAt(0);
        ListView list = (ListView) layout.getChildAt(3);
        // Up to the root (".." heads the list), then down folder by folder, as a user browses.
        while (!path.getText().toString().equals("/"))
            list.performItemClick(null, 0, 0);
        for (String part : dir.getPath().substring(1).split("/"))
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i).equals(part + "/")) {
                    list.performItemClick(null, i, i);
                    break;
                }
        assertEquals(dir.getPath(), path.getText().toString());
        ((EditText) layout.getChildAt(1)).setText(name);
        click(layout.getChildAt(2));
        returnTo(ec2, files);
    }

    @Test
    public void createSaveAndDelete() throws Exception {
        createAndSave("k1", "k1.pem");
        assertEquals("Keyfile was successfully saved.", toast());
        String saved = new String(Files.readAllBytes(new File(dir, "k1.pem").toPath()), "UTF-8");
        assertTrue(saved, saved.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        String fingerprint = ec2().describeKeyPairs().getKeyPairs().get(0).getKeyFingerprint();
        assertTrue(row(ec2, R.id.keysTableLayout, "k1").startsWith("k1|Fingerprint: " + fingerprint + "\n"));

        ec2().createKeyPair(new CreateKeyPairRequest("k2"));
        reload(ec2);
        check(ec2, R.id.keysTableLayout, "k1");
        check(ec2, R.id.keysTableLayout, "k2");
        click(ec2, R.id.ec2_key_delete_button);
        ok();
        assertEquals(0, rows(ec2, R.id.keysTableLayout).size());
        assertTrue(ec2().describeKeyPairs().getKeyPairs().isEmpty());
    }

    @Test
    public void savingIntoAMissingFolderTellsTheError() throws Exception {
        createAndSave("k1", "gone/k1.pem");
        assertEquals("Error saving key. " + dir + "/gone/k1.pem (No such file or directory)", toast());
        assertEquals(1, rows(ec2, R.id.keysTableLayout).size());
    }
}
