/*
 * Edits one account's name, access key and secret key. On first resume it loads the layout and
 * fills the fields from the intent extras "name", "acr" and "scr". OK tries the keys with a
 * describeRegions call and, only if that succeeds, returns the edited values in the same intent
 * with RESULT_OK.
 */
package com.calsabex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AccountEditActivity extends Activity {
	
	Intent i = null;
	@Override
	public void onResume()
	{
		super.onResume();
		// onResume runs on every return to the foreground, and buttonOk exists only after
		// setContentView, so later resumes keep the user's edits.
		if(findViewById(R.id.buttonOk)!=null)
			return; // already wired.
		
		setContentView(R.layout.account_create);
		this.i = getIntent();
		Bundle b = i.getExtras();
		((EditText) findViewById(R.id.createAccountName)).setText(b.getString("name"));
		((EditText) findViewById(R.id.createAccountAKey)).setText(b.getString("acr"));
		((EditText) findViewById(R.id.createAccountSKey)).setText(b.getString("scr"));
		
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			Intent in = i;
			public void onClick(View v) 
			{
				String akey = ((EditText) findViewById(R.id.createAccountAKey)).getEditableText().toString();
				String skey = ((EditText) findViewById(R.id.createAccountSKey)).getEditableText().toString();

				try{
					AmazonClientManager clientManager = new AmazonClientManager(akey,skey);
					// Serves as the credential check: any exception keeps the screen open with a
					// toast and returns nothing.
					clientManager.ec2().describeRegions();
					
					// Writes the values back into the caller's own intent so the keys match what
					// the caller reads.
					Bundle b = in.getExtras();
					b.putString("name",((EditText) findViewById(R.id.createAccountName)).getEditableText().toString());
					b.putString("acr", akey);
					b.putString("scr", skey);
					in.putExtras(b);
					setResult(RESULT_OK, in);
					finish();
				} catch(Exception e)
				{
					Toast.makeText(AccountEditActivity.this, "Failed to connect to AWS using provided credentials: "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		Button buttonView = (Button) findViewById(R.id.buttonView);
		buttonView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://aws-portal.amazon.com/gp/aws/developer/account/index.html?ie=UTF8&action=access-key#access_credentials")));
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED with null data.
				finish();
			}
		});

	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
