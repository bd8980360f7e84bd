/*
 * Shows the launcher screen where the user picks a stored AWS account, a region and a service,
 * then opens that service's activity. onResume rebuilds the layout each time, fills the three
 * spinners and restores their saved positions from the "cred" preferences, while
 * updateCredentialsList reloads the accounts after AccountsActivity returns. The service and
 * accounts buttons either act directly or first ask for the stored password through the
 * password_req dialog; the action field tells that dialog which of the two to continue with.
 * doLogin builds a new static clientManager from the selected keys, stores the region endpoint in
 * Util, saves the spinner positions and starts the chosen service activity. A separate main method
 * lists servers from an OpenStack compute service.
 */
package com.calsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.services.ec2.model.Region;
import com.calsabex.cfront.CFActivity;
import com.calsabex.ec2.EC2Activity;
import com.calsabex.r53.R53Activity;
import com.calsabex.rds.RDSActivity;
import com.calsabex.s3.S3Activity;
import com.calsabex.sns.SNSActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.openstack.keystone.KeystoneClient;
import org.openstack.keystone.api.Authenticate;
import org.openstack.keystone.api.ListTenants;
import org.openstack.keystone.model.Access;
import org.openstack.keystone.model.Authentication;
import org.openstack.keystone.model.Tenants;
import org.openstack.keystone.utils.KeystoneUtils;
import org.openstack.nova.NovaClient;
import org.openstack.nova.api.ServersCore;
import org.openstack.nova.model.Server;
import org.openstack.nova.model.Servers;

public class AWSAndroidDemo extends Activity {
    class ActivitySelect implements View.OnClickListener {
        Class cl = null;

        ActivitySelect(Class _cl) {
            cl = _cl;
        }
        /**
         * Runs doLogin straight away when no password is stored; otherwise it sets action to 0 so
         * that the password dialog's Ok button goes on to doLogin.
         */
        public void onClick(View v) {
        	if(password == null || password.length() == 0) {
        	    doLogin();
        	} else {
        		action = 0;
        		showDialog(R.layout.password_req);
        	}
        }
    }

    protected Button accButton;
    protected Button ec2Button;

    /**
     * Static so other classes can reach it; it starts with empty keys, and doLogin replaces it
     * with the selected account's keys just before starting a service activity.
     */
    public static AmazonClientManager clientManager = new AmazonClientManager("","");

    /**
     * Flat pairs of region code and display name: even indexes hold codes and each odd index holds
     * the name for the code before it, so names.length/2 gives the eight regions.
     */
    static final String[] names = {"us-east-1", "Virginia","us-west-2","Oregon","us-west-1","California","eu-west-1","Ireland","ap-southeast-1", "Singapore","ap-northeast-1","Tokyo","ap-southeast-2","Sydney","sa-east-1","Sao Paulo"};
    /**
     * Entries have the form endpoint|regionName; onResume fills them with an empty endpoint part
     * and doLogin refills them with the endpoints the region request returns.
     */
    private Set<String> regiondata = null;
    List<Account> accs = new LinkedList<Account>(); 
    /**
     * Keys of the account currently chosen; set by the account spinner listener and by
     * updateCredentialsList for the account stored under the unsuffixed keys.
     */
    String awsaccesskey = null;
    String awssecretkey = null;
    
    /**
     * A non-empty value makes both the service and the accounts buttons go through the password
     * dialog; it is loaded from the "pass" preference in onResume.
     */
    String password = null;
    
    /**
     * 0 makes a matching password continue with doLogin; any other value continues with
     * doEditAccounts.
     */
    int action = 0;
    
    /**
     * Rebuilds accs from the "cred" preferences and rebinds the account spinner. An account under
     * the unsuffixed keys acr and scr comes first, named "Account 1" unless acname exists;
     * numbered accounts follow from index 0.
     */
    private void updateCredentialsList()
	{
    	accs.clear();
    	SharedPreferences cred = getSharedPreferences("cred", MODE_PRIVATE);
    	if(cred.contains("acr") && cred.contains("scr"))
    	{
			this.awsaccesskey = cred.getString("acr","");
			this.awssecretkey = cred.getString("scr","");
			
			Account ac = new Account();
			ac.name = "Account 1";
			if(cred.contains("acname"))
				ac.name = cred.getString("acname","");
			ac.accessKey = cred.getString("acr","");
			ac.secretKey = cred.getString("scr","");
			
			accs.add(ac);
    	}
    	int i = 0;
    	// Stops at the first index missing any of the three keys, so with acr0 to acr2 present but
    	// acname1 missing, only account 0 is loaded.
    	while(cred.contains("acr"+i) && cred.contains("scr"+i) && cred.contains("acname"+i))
		{			
    		Account ac = new Account();
    		ac.name = cred.getString("acname"+i,"");
    		ac.accessKey = cred.getString("acr"+i,"");
    		ac.secretKey = cred.getString("scr"+i,"");
    		
    		accs.add(ac);
    		
    		i++;
		}
    	
    	Spinner accsp = (Spinner)findViewById(R.id.awsaccount);
    	// The null check covers calls made while the main layout is not set, in which case only
    	// accs is refreshed.
    	if(accsp != null)
    	{
    		// With no accounts both the spinner and the service button are disabled, so the
    		// service button can't start a login without keys.
    		accsp.setEnabled(!accs.isEmpty());
    		findViewById(R.id.main_ec2_button).setEnabled(!accs.isEmpty());
    		if(!accs.isEmpty())
    			accsp.setSelection(0);
    		ArrayAdapter<Account> accadapter = new ArrayAdapter<Account>(AWSAndroidDemo.this, R.layout.spinner_item,  accs);
    		accadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		accsp.setAdapter(accadapter);    	
    		// curacc is the index saved by doLogin; an index outside the reloaded list, such as 3
    		// after the list shrank to three accounts, is ignored.
    		if(cred.contains("curacc"))
    		{
    			int pos = cred.getInt("curacc",-1);
    			if(pos >= 0 && pos < accs.size())
    				accsp.setSelection(pos);
    		}
    	}
	}

	@Override
    protected void onRestart() {
    	// Returning from another activity reloads the accounts, since they may have been edited
    	// there.
    	super.onRestart();
    	updateCredentialsList();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The whole view tree is recreated on every resume, so the button fields, adapters and
        // listeners below are set again each time.
        setContentView(R.layout.main);
        
        ec2Button = (Button) findViewById(R.id.main_ec2_button); 
        accButton = (Button) findViewById(R.id.main_account_button); 

        // Each entry is "|code"; because regiondata is a HashSet, its iteration order and not the
        // order of names decides the spinner order, and the saved curreg index refers to that
        // order.
        regiondata = new HashSet<String>();
        int i = 0;
        while(i < names.length/2)
        {
        	regiondata.add("|"+names[i * 2]);
        	i++;
        }
        
        updateCredentialsList();
        
        Spinner regionSpinner = (Spinner) findViewById(R.id.awsregion);
        List<String> regionNames = new ArrayList<String>();
        for(String s : regiondata)
        {
        	// Drops the part up to the '|' and turns the code into a display name, e.g.
        	// "|us-west-2" becomes "Oregon (us-west-2)".
        	int pos = s.indexOf('|');
        	String name = s.substring(pos + 1, s.length());
        	name = BeatifulName(name);
        	regionNames.add(name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AWSAndroidDemo.this, R.layout.spinner_item,  regionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(adapter);
        regionSpinner.setClickable(true);
        
        Spinner serviceSpinner = (Spinner) findViewById(R.id.awsservice);
        // These strings must equal the keys of serviceClasses in doLogin, since the selected text
        // picks the activity class; curservice stores an index into this array.
        String[] services = { "Amazon EC2", "Amazon S3", "Amazon SNS", "Amazon RDS", "Amazon R53", "Amazon CF" };
        ArrayAdapter<String> servadapter = new ArrayAdapter<String>(AWSAndroidDemo.this, R.layout.spinner_item,  services);
        servadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(servadapter);   
        serviceSpinner.setClickable(true);
        
        SharedPreferences cred = getSharedPreferences("cred", MODE_PRIVATE);
        
        Spinner accountSpinner = (Spinner) findViewById(R.id.awsaccount);
        ArrayAdapter<Account> accadapter = new ArrayAdapter<Account>(AWSAndroidDemo.this, R.layout.spinner_item,  accs);
        accadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accadapter);
        accountSpinner.setClickable(true);
        // Copies the chosen account's keys into the activity fields that doLogin passes to the new
        // client manager.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	List<Account> acs = accs;	
        	
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner accsp = (Spinner)findViewById(R.id.awsaccount);
                Object selected = accsp.getSelectedItem();
                
                for(Account a : acs)
                {
                	// The spinner holds the Account objects themselves, so accounts that share a
                	// display name are told apart.
                	if(a == selected)
                	{
                		AWSAndroidDemo.this.awsaccesskey = a.accessKey;
                		AWSAndroidDemo.this.awssecretkey = a.secretKey;
                		break;
                	}
                }                                   
              }
        	
        	public void onNothingSelected(AdapterView<?> parent) { 
            }
        });
        
        // Restores the account chosen at the last login, which also fires the listener that loads
        // its keys.
        if(cred.contains("curacc"))
        {
        	int pos = cred.getInt("curacc",-1);
    		if(pos >= 0 && pos < accs.size())
    		   accountSpinner.setSelection(pos);
        }
        // Without a saved region the default is the last entry whose name contains "us-east-1",
        // which BeatifulName renders as "Virginia (us-east-1)".
        if(!cred.contains("curreg"))
        {
        	int pos = -1;
        	i = 0;
        	while(i < regionNames.size())
            {
            	if(regionNames.get(i).contains("us-east-1"))
            		pos = i;
            	i++;
            }
    		if(pos >= 0 && pos < regionNames.size())
    			regionSpinner.setSelection(pos);
        }
        else
        {
        	int pos = cred.getInt("curreg",-1);
    		if(pos >= 0 && pos < regionNames.size())
    		   regionSpinner.setSelection(pos);
        } 
        
        if(cred.contains("curservice"))
        {
        	int pos = cred.getInt("curservice",-1);
    		if(pos >= 0 && pos < services.length)
    		   serviceSpinner.setSelection(pos);
        }
        
        if(cred.contains("pass"))
        {
        	this.password = cred.getString("pass","");
        }
               
        wireButtons();
        
        // With no stored account the accounts screen opens at once; when it returns,
        // onActivityResult reloads the list.
        if(this.accs.isEmpty())
        {
        	Intent intent = new Intent(this, AccountsActivity.class);
        	startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing else is done here because onResume builds the whole screen on each resume.
        super.onCreate(savedInstanceState);        
    }
    
    /**
     * Looks the code up among the even entries of names and returns "Name (code)", e.g.
     * "sa-east-1" gives "Sao Paulo (sa-east-1)"; a code not in the table comes back unchanged.
     */
    private String BeatifulName(String name)
    {
    	int i = 0;
        while(i < names.length/2)
        {
        	if(name.equals(names[i * 2]))
        	{
        		name = names[i * 2 + 1] + " ("+name+")";
        		break;
        	}
        	i++;
        }
        return name;
    }
    
    /**
     * Builds a new client for the selected keys, asks EC2 for the region list and matches the code
     * inside the parentheses of the selected region to find its endpoint. It then saves the
     * spinner positions and starts the activity mapped to the service text. An exception from the
     * region request skips both steps and ends in the "Failed to connect" toast.
     */
    private void doLogin() 
    {
    	SharedPreferences cred = getSharedPreferences("cred", MODE_PRIVATE);
    	Spinner regionSpinner = (Spinner) findViewById(R.id.awsregion);
        int regionPos = regionSpinner.getSelectedItemPosition();
        Spinner accountSpinner = (Spinner) findViewById(R.id.awsaccount);
        int accountPos = accountSpinner.getSelectedItemPosition();
        Spinner serviceSpinner = (Spinner) findViewById(R.id.awsservice);
        int servicePos = serviceSpinner.getSelectedItemPosition();
        
        try {
            String selected = null;
            if(regionPos != -1)
            {
            	selected = regionSpinner.getSelectedItem().toString();
            }
            // Only text with both parentheses is trimmed, e.g. "Tokyo (ap-northeast-1)" gives
            // "ap-northeast-1"; a plain code passes through as it is.
            if(selected != null && selected.contains("(") && selected.contains(")"))
            	selected = selected.substring(selected.indexOf('(')+1,selected.indexOf(')'));
            clientManager = new AmazonClientManager(awsaccesskey, awssecretkey);
            
            // The region request runs on the UI thread that handled the click.
            List<Region> regions = clientManager.ec2().describeRegions().getRegions();
            // From here regiondata holds endpoint|name pairs from the service; the next onResume
            // rebuilds it from names.
            regiondata.clear();
            String endpoint = null;
            for(Region r : regions)
            {
            	if(selected != null && selected.equals(r.getRegionName()))
            	{
            		endpoint = r.getEndpoint();
            		Util.globalregionname = r.getRegionName();
            	}
            	regiondata.add(r.getEndpoint()+"|"+r.getRegionName());
            }
            
            SharedPreferences.Editor editor = cred.edit();
            // A position of -1, meaning nothing selected, is saved as 0 so onResume restores the
            // first entry.
            editor.putInt("curreg",regionPos == -1 ? 0 : regionPos);
            editor.putInt("curacc",accountPos == -1 ? 0 : accountPos);
            if(servicePos != -1)
            {
            	editor.putInt("curservice",servicePos);
            }
            editor.commit();
            
            // If the chosen code is not among the returned regions, Util.globalendpoint keeps its
            // previous value; only a toast warns, and the service activity still starts.
            if(endpoint != null)
            {
                Util.globalendpoint = endpoint;
            }
            else
            {
            	Toast.makeText(this, "Unable to select region " + selected, Toast.LENGTH_LONG).show();
            }
            
            
            // The keys equal the strings of the services array in onResume, so the spinner text
            // selects the activity class.
            Map<String, Class> serviceClasses = new TreeMap<String, Class>();
            serviceClasses.put("Amazon EC2", EC2Activity.class);
            serviceClasses.put("Amazon S3", S3Activity.class);
            serviceClasses.put("Amazon SNS", SNSActivity.class);
            serviceClasses.put("Amazon RDS", RDSActivity.class);
            serviceClasses.put("Amazon R53", R53Activity.class);
            serviceClasses.put("Amazon CF", CFActivity.class);
            
            Intent i = new Intent(this, serviceClasses.get(((Spinner) findViewById(R.id.awsservice)).getSelectedItem().toString()));
            startActivity(i);
        } catch(Exception ex)
        {
        	Toast.makeText(this, "Failed to connect. "+ ex.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
    
    private void doEditAccounts()
    {
    	// Request code 0 is not checked; onActivityResult reloads the accounts for any code.
    	Intent intent = new Intent(this, AccountsActivity.class);
    	startActivityForResult(intent, 0);
    }

    private void wireButtons() {
        ec2Button.setOnClickListener(new ActivitySelect(EC2Activity.class));
        
        // The accounts button is found here by its own id and gets the same password gate as the
        // service button.
        Button accButton = (Button) findViewById(R.id.main_accounts_button);
        
        accButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	   if(password == null || password.length() == 0) {
              	       doEditAccounts();
            	   } else {
            		   // Action 1 makes a matching password continue with doEditAccounts instead
            		   // of doLogin.
            		   action = 1;
            	       showDialog(R.layout.password_req);
            	   }
              }
        });
    }
    
    protected void onActivityResult(int requestCode, int resultCode,  Intent data)
    {
    	// Reloads for every request code and result, including when AccountsActivity is closed
    	// without changes.
    	super.onActivityResult(requestCode, resultCode, data); 
    	updateCredentialsList();
    }
    
    /**
     * Tells the user the credentials are not set up and leaves the activity.
     */
    protected void displayCredentialsIssueAndExit() {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle( "Credential Problem!" );
        confirm.setMessage( "AWS Credentials not configured correctly.  Please review the README file.");
        confirm.setNegativeButton( "OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   AWSAndroidDemo.this.finish();
           }
        });
        AlertDialog alert = confirm.show();
        alert.show();
    }
    
    /**
     * Builds the non-cancelable password prompt for R.layout.password_req and returns null for any
     * other id. Android keeps a dialog created this way and shows the same one again on later
     * showDialog calls.
     */
    protected Dialog onCreateDialog( int id )
    {
    	Dialog dialog = null;
    	if(R.layout.password_req == id)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	final View layout  = inflater.inflate(id,null);
        	builder.setView(layout);
        	builder.setCancelable(false);
        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});
        	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        		    EditText et = (EditText)layout.findViewById(R.id.editName);
        		    String pw = et.getEditableText().toString();
        		    // The dialog is only shown when password is non-empty, so it is set here; the
        		    // typed text must match it exactly.
        		    if(password.equals(pw))
        		    {
        		    	dialog.dismiss();
        		    	// Clearing the field matters because the kept dialog is reused, and the
        		    	// old entry would otherwise show on the next prompt.
        		    	et.setText("");
        		    	if(action == 0)
        		    		doLogin();
        		    	else
        		    		doEditAccounts();
        		    }
        		    else
        		    {
        		    	Toast.makeText(AWSAndroidDemo.this, "Authentication failed", Toast.LENGTH_LONG).show();
        		    }
        		}
        	});
        	dialog = builder.create();
    	}
    	return dialog;
    }
    
    static class Account
    {
    	public String name;
    	public String accessKey;
    	public String secretKey;
    	
    	/**
    	 * ArrayAdapter displays toString.
    	 */
    	public String toString() { 
           return name; 
        } 
    }
    
    /**
     * Command-line entry point apart from the activity: it authenticates to a Keystone identity
     * service with a user name and password, lists the tenants, authenticates again scoped to the
     * first tenant, finds that tenant's public compute endpoint in the service catalog and prints
     * each server Nova returns.
     */
    public static void main(String[] args) 
    {
    	// The identity URL may be given as the first argument.
    	KeystoneClient keystone = new KeystoneClient(args.length > 0 ? args[0] : "https://identity.api.rackspacecloud.com/v2.0/");
    	Authentication authentication = new Authentication();
    	Authentication.PasswordCredentials passwordCredentials = new Authentication.PasswordCredentials();
    	passwordCredentials.setUsername("example-user");
    	passwordCredentials.setPassword("YOUR_PASSWORD");
    	authentication.setPasswordCredentials(passwordCredentials);
    	Access access = keystone.execute(new Authenticate(authentication));
   	
    	// The unscoped token from the first authentication authorizes the tenant listing.
    	keystone.setToken(access.getToken().getId());
    	Tenants tenants = keystone.execute(new ListTenants());
    	if (tenants.getList().size() > 0) { 
           Authentication tenantAuthentication = new Authentication();
           Authentication.Token token = new Authentication.Token();
            token.setId(access.getToken().getId());
            tenantAuthentication.setToken(token);
            tenantAuthentication.setTenantId(tenants.getList().get(0).getId());
            // The second authentication combines the token with the tenant id, giving an access
            // whose service catalog lists that tenant's endpoints.
            Access tenantAccess = keystone.execute(new Authenticate(tenantAuthentication));

            NovaClient novaClient = new NovaClient(
                KeystoneUtils.findEndpointURL(tenantAccess.getServiceCatalog(),
                        "compute", null, "public"), tenantAccess.getToken().getId());
            Servers servers = novaClient.execute(ServersCore.listServers());
            for (Server server : servers) {
                System.out.println(server);
            }
        } else {
           System.out.println("No tenants found!");
        }
        
    }
}
