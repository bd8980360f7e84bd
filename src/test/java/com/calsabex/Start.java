package com.calsabex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the activity that the manifest names as launcher under
 * Robolectric, against the AWS stand-in. With no account stored the app opens its account editor,
 * where an account is added as a user does; then the main screen is drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppDriver.resetStub();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calsabex");
        Activity main = AppDriver.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        if (main.findViewById(R.id.awsaccount).isEnabled() == false) {
            AccountsActivity accounts = AppDriver.next(main);
            AccountEditActivity editor = AppDriver.next(accounts);
            AppDriver.type(editor, R.id.createAccountAKey, AppDriver.KEY);
            AppDriver.type(editor, R.id.createAccountSKey, AppDriver.SECRET);
            AppDriver.click(editor, R.id.buttonOk);
            AppDriver.returnTo(accounts, editor);
            AppDriver.click(accounts, R.id.account_login_button);
            AppDriver.returnTo(main, accounts);
        }
        for (int id : new int[] {R.id.awsaccount, R.id.awsregion, R.id.awsservice})
            assertTrue(((Spinner) main.findViewById(id)).getSelectedItem() != null);
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen drawn to target/start.png");
    }
}
