/*
 * Manages the saved accounts kept in the "cred" preferences, showing them in a table with add,
 * edit and remove buttons. Adding and editing go through AccountEditActivity under request code
 * 11. updateData both saves and loads: it writes the current accs list to preferences, then
 * rebuilds accs and the table from them. The first account uses the keys acname, acr and scr, and
 * later ones add a 0-based index suffix. A separate dialog stores a password under "pass".
 */
package com.calsabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

public class AccountsActivity extends AbstractActivity {
	private com.calsabex.Table accountsTable;
	@Override
	public void onResume()
	{
		super.onResume();
		wireButtons();
		// A fresh table each resume, before updateData adds its rows.
		accountsTable =  new com.calsabex.Table(AccountsActivity.this, R.id.accountsTableLayout);
		// On the first call accs is null, so nothing is written and the list is only loaded.
		updateData();
		// Replays an editor result that arrived while accs was still null.
		if(pendingResult != null)
		{
			onActivityResult(11, RESULT_OK, pendingResult);
			pendingResult = null;
		}
		// With no saved account the editor opens at once, prefilled with "Account" and empty keys.
		if(accs.isEmpty())
		{
			toEdit = new AWSAndroidDemo.Account();
			toEdit.name = "Account";
			toEdit.accessKey = "";
			toEdit.secretKey = "";
			
			Intent i = new Intent(AccountsActivity.this, AccountEditActivity.class);
			i.putExtra("name",toEdit.name);
			i.putExtra("acr", toEdit.accessKey);
			i.putExtra("scr", toEdit.secretKey);
			startActivityForResult(i,11);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.accounts);
	}
	@Override
	protected void updateUI() {
	}
	@Override
	protected void wireButtons()
	{
		findViewById(R.id.main_account_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://aws-portal.amazon.com/gp/aws/developer/account/index.html?ie=UTF8&action=access-key#access_credentials")));
			}});
		
		findViewById(R.id.account_remove_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				// Remove the first checked account that is found in the list
				TableLayout tab = (TableLayout) findViewById(R.id.accountsTableLayout);
				// Starts at child 1, so child 0 is never treated as an account. A row matches an
				// account only when name and both keys are equal.
				for(int i = 1; i < tab.getChildCount(); ++ i)
				{
					TableRow tr = (TableRow) tab.getChildAt(i);
					if(accountsTable.isChecked(tr))
					{
						String selectedname = accountsTable.getChecked(tr,1);
						String selectedak = accountsTable.getChecked(tr,2);
						String selectedsk = accountsTable.getChecked(tr,3);
						for(AWSAndroidDemo.Account a: accs)
							if(a.name.equals(selectedname) && a.accessKey.equals(selectedak) && a.secretKey.equals(selectedsk))
							{
								// Returning right after the removal ends the for-each, so the
								// changed list is not iterated further. updateData then saves the
								// list without that account.
								accs.remove(a);
								updateData();
								return;
							}
					}
				}	
				// No checked match: the table is just reloaded.
				updateData();
				
			}});
		
		findViewById(R.id.account_add_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				toEdit = new AWSAndroidDemo.Account();
				toEdit.name = "Account";
				toEdit.accessKey = "";
				toEdit.secretKey = "";
				
				Intent i = new Intent(AccountsActivity.this, AccountEditActivity.class);
				i.putExtra("name",toEdit.name);
				i.putExtra("acr", toEdit.accessKey);
				i.putExtra("scr", toEdit.secretKey);
				startActivityForResult(i,11);
			}});
		
		findViewById(R.id.account_login_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}});
		
		findViewById(R.id.account_pass_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				showDialog(R.layout.password_set);
			}});

		findViewById(R.id.account_edit_button).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				String selectedname = accountsTable.getChecked(1);
				String selectedak = accountsTable.getChecked(2);
				String selectedsk = accountsTable.getChecked(3);
				for(AWSAndroidDemo.Account a: accs)
					if(a.name.equals(selectedname) && a.accessKey.equals(selectedak) && a.secretKey.equals(selectedsk))
					{
						// Pointing toEdit at the list object lets the editor's result change it in
						// place.
						toEdit = a;
						break;
					}
				
				Intent i = new Intent(AccountsActivity.this, AccountEditActivity.class);
				i.putExtra("name",toEdit.name);
				i.putExtra("acr", toEdit.accessKey);
				i.putExtra("scr", toEdit.secretKey);
				startActivityForResult(i,11);
			}
		});
	}
	
	List<AWSAndroidDemo.Account> accs = null;

	
	AWSAndroidDemo.Account toEdit = null;
	// An editor result that arrives before onResume has loaded the list, as after a recreation.
	Intent pendingResult = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the editor's request with data is handled, so a cancelled edit is ignored.
		if(requestCode==11 && data!=null)
		{
			if(accs == null)
			{
				pendingResult = data;
				return;
			}
			// With no account being edited, as after a recreation, the result is saved as a new
			// account.
			if(toEdit == null)
				toEdit = new AWSAndroidDemo.Account();
			try {
				toEdit.name = data.getStringExtra("name");
				toEdit.accessKey = data.getStringExtra("acr");
				toEdit.secretKey = data.getStringExtra("scr");
			
				// An edited entry is already in the list and is changed in place; a new one is
				// appended.
				if(!accs.contains(toEdit)) accs.add(toEdit);
				toEdit = null;
				updateData();
			} catch(Exception e) {}
		}
	}

	@Override
	protected void updateData() {
		SharedPreferences cred = getSharedPreferences("cred", MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if(accs!=null)
		{
			ed = cred.edit();
			// Clears the unsuffixed keys, then suffixed ones until the first index missing any of
			// the three.
			ed.remove("acr").remove("scr").remove("acname");
			for(int i = 0; cred.contains("acr"+i) && cred.contains("scr"+i) && cred.contains("acname"+i); ++i)
			{
				ed.remove("acr"+i).remove("scr"+i).remove("acname"+i);
			}
			// j starts at -1 so the first account gets no suffix; three accounts are written with
			// suffixes "", 0 and 1.
			int j = -1;
			for(AWSAndroidDemo.Account a:accs)
			{
				ed.putString("acname"+(j>-1?j:""), a.name);
				ed.putString("acr"+(j>-1?j:""), a.accessKey);
				ed.putString("scr"+(j>-1?j:""), a.secretKey);
				++j;
			}
			// commit writes synchronously, so the reload below reads the values just saved.
			ed.commit();
		}
		if(accs==null)
			accs = new LinkedList<AWSAndroidDemo.Account>();
		accs.clear();
		
		// The unsuffixed account needs both keys; its name falls back to "Account 1" when acname
		// is absent.
		if(cred.contains("acr") && cred.contains("scr"))
		{
			AWSAndroidDemo.Account ac = new AWSAndroidDemo.Account();
			ac.name = "Account 1";
			if(cred.contains("acname"))
				ac.name =cred.getString("acname", "");
			ac.accessKey = cred.getString("acr", "");
			ac.secretKey = cred.getString("scr", "");
			accs.add(ac);
		}
		
		// Suffixed accounts are read until the first index missing any of the three keys.
		for(int i = 0; cred.contains("acr"+i) && cred.contains("scr"+i) && cred.contains("acname"+i); ++i)
		{
			AWSAndroidDemo.Account ac = new AWSAndroidDemo.Account();
			ac.name = cred.getString("acname"+i, "");
			ac.accessKey = cred.getString("acr"+i, "");
			ac.secretKey = cred.getString("scr"+i, "");
			accs.add(ac);
		}
	
		com.calsabex.Table.CheckBoxListener tc = new Table.CheckBoxListener();
		for(AWSAndroidDemo.Account a:accs)
			accountsTable.AddRow(a.name,a.accessKey,a.secretKey);
		// Remove and edit are registered with the new listener before initState sets their
		// starting state.
		tc.enableOnOne.add(findViewById(R.id.account_remove_button));
		tc.enableOnOne.add(findViewById(R.id.account_edit_button));
		tc.initState();
		accountsTable.tcheck = tc;
		accountsTable.UpdateUI();
	}
	@Override
	protected Dialog onCreateDialog(int id) 
	{
        AlertDialog dialog = null;
		// Only the password dialog is built here; any other id returns null.
		if(id == R.layout.password_set)
		{
	        AlertDialog.Builder builder =new AlertDialog.Builder(this);
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        final View layout = inflater.inflate(id, 
	                                       null);
	        builder.setView(layout);
	        builder.setCancelable(false);
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	               }
	        });

	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            	   EditText et = (EditText) layout.findViewById(R.id.editPass);
		            	   EditText ete = (EditText) layout.findViewById(R.id.editPassRep);

		            	   // The password is saved only when both fields are equal; otherwise a
		            	   // toast is shown and nothing is stored.
		            	   if(!et.getEditableText().toString().equals(ete.getEditableText().toString()))
		            		   Toast.makeText(AccountsActivity.this, "Passwords do not match", Toast.LENGTH_LONG).show();
		            	   else
		            	   {
		            		   SharedPreferences cred = getSharedPreferences("cred", MODE_PRIVATE);
		            		   SharedPreferences.Editor ed = cred.edit();
		            		   ed.putString("pass", et.getEditableText().toString());
		            		   ed.commit();
		            	   }
		               }
		        });
	        dialog = builder.create();
		}

        return dialog;
	}
}
