/*
 * Runs the EC2 key pair pane, which lists each key's name and fingerprint in a table. Checked keys
 * are deleted one request per row after the shared confirm dialog. A creation dialog asks EC2 for
 * a new key pair and hands its private key material only through an intent extra to a file picker
 * started for result with EC2Activity.SAVEKEY. Saving the file happens after that result comes
 * back.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreateKeyPairResult;
import com.amazonaws.services.ec2.model.DeleteKeyPairRequest;
import com.amazonaws.services.ec2.model.KeyPair;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;
import com.lamerman.FileDialog;


/**
 * Key pane inside EC2Activity, sharing its client and confirm-dialog state with the other panes.
 */
final class KeyFragment extends EC2Activity.EC2Fragment {
private EC2Activity act;
private Table keysTable;
KeyFragment(EC2Activity activity) {
	activity.super(R.id.ec2_key_pane);
	act=activity;
	keysTable = new Table(act, R.id.keysTableLayout);
	ToggleButton keyButton = (ToggleButton) act.findViewById(R.id.ec2_key_button);
	keyButton.setOnClickListener(act.new OnPaneSelectListener(keyButton,R.id.ec2_key_pane));

}

/**
 * Adds one row per key with the name in column 1 and the fingerprint in column 2.
 */
public void UpdateModel(){
	for(KeyPairInfo kp : client.describeKeyPairs().getKeyPairs())  //get all keys
		keysTable.AddRow(kp.getKeyName(), kp.getKeyFingerprint());
}
/**
 * The delete button is the only control tied to the checkboxes and goes in enableOnCheck.
 */
public void UpdateUI(){
	Table.CheckBoxListener tc=new Table.CheckBoxListener();
	tc.enableOnCheck.add(act.findViewById(R.id.ec2_key_delete_button));

	tc.initState(); //make sure everything has correct enabled status
	keysTable.tcheck = tc;
	keysTable.UpdateUI();
}
public void InitUI(){
	Button createkey = (Button) act.findViewById(R.id.ec2_key_create_button);
	createkey.setOnClickListener(new Util.OnClickDialogAction(act,R.layout.ec2_key_create));

    Button deletekeys = (Button) act.findViewById(R.id.ec2_key_delete_button);
    deletekeys.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		act.unconfirmedDescr="delete keys";
			// Each checked row yields its own deleteKeyPair call, named by column 1.
			act.unconfirmed = act.new onOkTableAction(R.id.keysTableLayout){
				void elAction(TableRow tr) {		
					errorDescription="Error deleting key pair";
					String name = keysTable.getChecked(tr,1);					
					DeleteKeyPairRequest req = new DeleteKeyPairRequest();
					req.setKeyName(name);
					client.deleteKeyPair(req); }};
					act.showDialog(R.layout.confirm);    	} 
    		});
    
}
/**
 * Builds the key creation dialog only for R.layout.ec2_key_create and returns null for any other
 * id.
 */
public Dialog onCreateDialog(int id) {
	AlertDialog alertDialog = null;
	if(id == R.layout.ec2_key_create) {
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(id, null); //get the key creation view
	    AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  		   public void onClick(DialogInterface dialog, int whichButton) {
			        dialog.dismiss();
			   }
	    });

	    builder.setView(layout);
	    
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	  		   public void onClick(DialogInterface dialog, int whichButton) {
	  			   	CreateKeyPairRequest req = new CreateKeyPairRequest();
		  			EditText ed = (EditText) layout.findViewById(R.id.editName);
		  			req.setKeyName(ed.getText().toString());			
					try{
				  		// Any exception from the request, or from the steps after it, shows a
				  		// toast with its message, and no file picker starts.
				  		CreateKeyPairResult res = client.createKeyPair(req);		
				  		KeyPair kp = res.getKeyPair();
				  		String material = kp.getKeyMaterial();
				  		Intent intent = new Intent(act.getBaseContext(), FileDialog.class);
				  		intent.putExtra("START_PATH", "/sdcard");
				  		intent.putExtra("DESCRIPTION", "Select file to save key");
				  		intent.putExtra("SELECTION_MODE", 0);
				  		// EC2 returns the private key material only here, so it rides in the
				  		// intent and is saved by the SAVEKEY result handler.
				  		intent.putExtra("Material",material); //material is put into intent
				  		act.startActivityForResult(intent, EC2Activity.SAVEKEY);
				  		// Refreshes right after the picker is launched, not after it returns,
				  		// since startActivityForResult does not wait.
				  		act.updateDataInstances();
				  		dialog.dismiss();
					}
					catch(Exception e){
						Toast.makeText(act,"Error creating key "+e.getMessage(),Toast.LENGTH_LONG).show(); }
		    }
	    });
	    alertDialog = builder.create();
	}
return alertDialog;
}

}
