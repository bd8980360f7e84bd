/*
 * Lists the account's CloudFront streaming and download distributions in a checkable table and
 * lets the user create, edit, delete, enable, disable or inspect them. updateData fetches both
 * kinds of summary lists and keeps them in fields, and every button handler later finds the
 * selected row's distribution by matching its domain name against those lists. Changes to an
 * existing distribution fetch its current config and ETag first, then send the modified config
 * back with that ETag. A single dialog, created once in onCreateDialog and refilled in
 * onPrepareDialog, serves both create and edit; the edit flag picks the mode. After each change
 * the data is reloaded through updateDataInstances.
 */
package com.calsabex.cfront;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.CreateDistributionRequest;
import com.amazonaws.services.cloudfront.model.CreateStreamingDistributionRequest;
import com.amazonaws.services.cloudfront.model.CustomOrigin;
import com.amazonaws.services.cloudfront.model.DeleteDistributionRequest;
import com.amazonaws.services.cloudfront.model.DeleteStreamingDistributionRequest;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.DistributionSummary;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigResult;
import com.amazonaws.services.cloudfront.model.GetStreamingDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.GetStreamingDistributionConfigResult;
import com.amazonaws.services.cloudfront.model.ListDistributionsRequest;
import com.amazonaws.services.cloudfront.model.ListStreamingDistributionsRequest;
import com.amazonaws.services.cloudfront.model.S3Origin;
import com.amazonaws.services.cloudfront.model.StreamingDistributionConfig;
import com.amazonaws.services.cloudfront.model.StreamingDistributionSummary;
import com.amazonaws.services.cloudfront.model.UpdateDistributionRequest;
import com.amazonaws.services.cloudfront.model.UpdateStreamingDistributionRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CFActivity extends AbstractPaneActivity {
	/**
	 * Mode flag shared by the edit button, onPrepareDialog and the dialog's Ok, Cancel and cancel
	 * handlers; true means the dialog acts on the selected row instead of creating a new
	 * distribution.
	 */
	boolean edit=false;
	/**
	 * Column numbers used with this table count from 1 in AddRow order: 1 type, 2 domain name, 3
	 * comment, 4 origin, 5 status, 6 enabled state, 7 last-modified time.
	 */
	Table deliveriesTable;
	/**
	 * Both lists are replaced on each updateData call and are the only source the handlers search
	 * to turn a selected domain name back into a distribution id.
	 */
	private List<DistributionSummary> downloadDistributions;
	private List<StreamingDistributionSummary> streamingDistributions ;

	@Override
	public void onResume(){
		super.onResume();
		wireButtons();
		// The table is rebuilt on every resume before data is loaded, sorted on column 7 (the
		// last-modified string) as a date.
		deliveriesTable=new Table(this, R.id.deliveriesTableLayout,new Pair<Integer, Table.SortingType>(7,Table.SortingType.DATE));
		updateDataInstances();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.cfrontactivity);
        


    }
	@Override
	protected void updateData() {
		// Streaming rows are added before download rows; the table's own sort on column 7 decides
		// the final order.
		AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();


		streamingDistributions = client.listStreamingDistributions(new ListStreamingDistributionsRequest()).getStreamingDistributionList().getStreamingDistributionSummaries();

		for(StreamingDistributionSummary z:streamingDistributions){
			deliveriesTable.AddRow("Streaming",
					z.getDomainName(),
					Util.NullWrapper(z.getComment()),
					z.getS3Origin().getDNSName(),
					z.getStatus(),
					z.isEnabled()?"Enabled":"Disabled",
							z.getLastModifiedTime().toGMTString());

		}
		// Download distributions may have either an S3 or a custom origin, so the origin column is
		// worked out per row below.
		downloadDistributions = client.listDistributions(new ListDistributionsRequest()).getDistributionList().getDistributionSummaries();
		for(DistributionSummary z:downloadDistributions){
			// Stays empty when neither origin is set; if both are present the custom origin's DNS
			// name wins because it is assigned last.
			String origin="";
			if (z.getS3Origin()!=null)
				origin=z.getS3Origin().getDNSName();
			if (z.getCustomOrigin()!=null)
				origin=z.getCustomOrigin().getDNSName();
			deliveriesTable.AddRow("Download",
					z.getDomainName(),
					Util.NullWrapper(z.getComment()),
					origin,
					z.getStatus(),
					z.isEnabled()?"Enabled":"Disabled",
							z.getLastModifiedTime().toGMTString());

		}

	}


	/**
	 * Confirm-button action that walks every row of a table layout and runs elAction on each
	 * checked one, then reloads the data once at the end. Subclasses set errorDescription inside
	 * elAction so a failure can be reported with a prefix.
	 */
	abstract class onOkTableAction implements Util.onOkAction{
		AmazonCloudFrontClient client=null;
		int id=0;
		String errorDescription=null;
		onOkTableAction(int _id){
			id=_id;
		}

		/**
		 * The client is fetched here, at confirm time, and kept in the field so elAction
		 * implementations can use it.
		 */
		public void Action() {
			client = AWSAndroidDemo.clientManager.cfront();
			TableLayout tab=(TableLayout)findViewById(id);

			// Starting at 1 leaves the layout's first child out of the loop; only later children
			// are treated as data rows.
			for(int i=1;i<tab.getChildCount();i++)
			{
				TableRow tr = (TableRow)tab.getChildAt(i);

				if (deliveriesTable.isChecked(tr))
					try{
						elAction(tr);
					}

				catch (Exception e) {
					if (errorDescription!=null)
						Toast.makeText(CFActivity.this, errorDescription+": "+e.getMessage(), Toast.LENGTH_LONG).show();
				}  
			}
			// Runs once after the loop, whether or not any row failed.
			updateDataInstances();
		}
		abstract void elAction(TableRow tr);

	}
	@Override
	protected void wireButtons() {

		// The create button opens the shared distribution dialog with edit still false, so
		// onPrepareDialog sets it up as a blank create form.
		findViewById(R.id.cf_create_button).setOnClickListener(new Util.OnClickDialogAction(this,R.layout.cf_dist_create));

		findViewById(R.id.cf_edit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag has to be set before showDialog, because onPrepareDialog reads it to
				// choose between loading the selected distribution and offering a blank create
				// form. It is cleared on Cancel or the back key, after a successful edit, and on
				// any error.
				edit=true;
				showDialog(R.layout.cf_dist_create);

			}
		});

		// Delete needs the distribution's current ETag, so each matching row first fetches its
		// config only to read the ETag, then passes it to the delete request.
		findViewById(R.id.cf_delete_button).setOnClickListener(new OnClickConfirmAction("delete distribution",new onOkTableAction(R.id.deliveriesTableLayout) {
			@Override
			void elAction(TableRow tr) {
				errorDescription="Error deleting distribution";
				// Column 2 holds the domain name and column 1 the type label written by
				// updateData; a domain name with no match in the cached list causes no request at
				// all.
				String domainName=deliveriesTable.getChecked(tr,2);
				boolean streaming=deliveriesTable.getChecked(tr, 1).equals("Streaming");

				if (streaming){
					for(StreamingDistributionSummary z:streamingDistributions){
						if (z.getDomainName().equals(domainName)){
							GetStreamingDistributionConfigResult rr=client.getStreamingDistributionConfig(new GetStreamingDistributionConfigRequest(z.getId()));
							client.deleteStreamingDistribution(new DeleteStreamingDistributionRequest(z.getId(),rr.getETag()));
						}
					}
				}
				else
				{
					for(DistributionSummary z:downloadDistributions){
						if (z.getDomainName().equals(domainName)){
							GetDistributionConfigResult rr=client.getDistributionConfig(new GetDistributionConfigRequest(z.getId()));
							client.deleteDistribution(new DeleteDistributionRequest(z.getId(), rr.getETag()));
						}
					}
				}


			}
		}));
		// Enable works by reading the full current config, setting only the enabled flag, and
		// writing the whole config back with the ETag from the same read.
		findViewById(R.id.cf_enable_button).setOnClickListener(new OnClickConfirmAction("enable distribution",new onOkTableAction(R.id.deliveriesTableLayout) {
			@Override
			void elAction(TableRow tr) {
				errorDescription="Error enabling distribution";
				String domainName=deliveriesTable.getChecked(tr,2);
				boolean streaming=deliveriesTable.getChecked(tr, 1).equals("Streaming");

				if (streaming){
					for(StreamingDistributionSummary z:streamingDistributions){
						if (z.getDomainName().equals(domainName)){
							GetStreamingDistributionConfigResult rr=client.getStreamingDistributionConfig(new GetStreamingDistributionConfigRequest(z.getId()));
							StreamingDistributionConfig conf = rr.getStreamingDistributionConfig();
							conf.setEnabled(true);

							UpdateStreamingDistributionRequest req = new UpdateStreamingDistributionRequest(conf,z.getId(),rr.getETag());
							client.updateStreamingDistribution(req);
						}
					}
				}
				else
				{
					for(DistributionSummary z:downloadDistributions){
						if (z.getDomainName().equals(domainName)){
							GetDistributionConfigResult rr=client.getDistributionConfig(new GetDistributionConfigRequest(z.getId()));

							DistributionConfig conf = rr.getDistributionConfig();
							conf.setEnabled(true);

							UpdateDistributionRequest req = new UpdateDistributionRequest(conf,z.getId(),rr.getETag());
							client.updateDistribution(req);
						}
					}
				}
			}

		}));
		// Mirror of the enable action with the flag set to false; the rest of the config is sent
		// back unchanged.
		findViewById(R.id.cf_disable_button).setOnClickListener(new OnClickConfirmAction("disable distribution",new onOkTableAction(R.id.deliveriesTableLayout) {
			@Override
			void elAction(TableRow tr) {
				errorDescription="Error disabling distribution";
				String domainName=deliveriesTable.getChecked(tr,2);
				boolean streaming=deliveriesTable.getChecked(tr, 1).equals("Streaming");

				if (streaming){
					for(StreamingDistributionSummary z:streamingDistributions){
						if (z.getDomainName().equals(domainName)){
							GetStreamingDistributionConfigResult rr=client.getStreamingDistributionConfig(new GetStreamingDistributionConfigRequest(z.getId()));
							StreamingDistributionConfig conf = rr.getStreamingDistributionConfig();
							conf.setEnabled(false);

							UpdateStreamingDistributionRequest req = new UpdateStreamingDistributionRequest(conf,z.getId(),rr.getETag());
							client.updateStreamingDistribution(req);
						}
					}
				}
				else
				{
					for(DistributionSummary z:downloadDistributions){
						if (z.getDomainName().equals(domainName)){
							GetDistributionConfigResult rr=client.getDistributionConfig(new GetDistributionConfigRequest(z.getId()));

							DistributionConfig conf = rr.getDistributionConfig();
							conf.setEnabled(false);

							UpdateDistributionRequest req = new UpdateDistributionRequest(conf,z.getId(),rr.getETag());
							client.updateDistribution(req);
						}
					}
				}

			}
		}));
		// Opens InfoActivity for the single selected row; the distribution id goes into the extras
		// under a key that depends on the type.
		findViewById(R.id.cf_details_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a row argument these getChecked calls read the selected row itself,
				// unlike the per-row form used in the confirm actions.
				String domainName=deliveriesTable.getChecked(2);
				boolean streaming=deliveriesTable.getChecked(1).equals("Streaming");

				if (streaming){
					for(StreamingDistributionSummary z:streamingDistributions){
						if (z.getDomainName().equals(domainName)){
							Bundle b = new Bundle();
							// Streaming distributions are passed under "strid", download ones
							// under "id" below.
							b.putString("strid", z.getId()); 
							Intent intent=new Intent(CFActivity.this,InfoActivity.class);
							intent.putExtras(b);
							startActivity(intent);
						}
					}
				}
				else
				{
					for(DistributionSummary z:downloadDistributions){
						if (z.getDomainName().equals(domainName)){
							Bundle b = new Bundle();
							b.putString("id", z.getId()); 
							Intent intent=new Intent(CFActivity.this,InfoActivity.class);
							intent.putExtras(b);
							startActivity(intent);
						}
					}
				}
			}
		});
		wireUI(0, "Amazon CF");

	}

	/**
	 * Called before each showing of the managed dialog, so all per-opening state (bucket list,
	 * visible rows, field values) is set here rather than in onCreateDialog.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id){
		case R.layout.cf_dist_create:

			List<String> buckets = new ArrayList<String>();
			// "-" is the placeholder entry; the Ok handler treats it as "use the typed bucket name
			// instead".
			buckets.add("-");

			// Buckets are listed only in create mode; in edit mode the spinner holds just the
			// placeholder.
			if (!edit)
				try{
					AmazonS3Client s3client = AWSAndroidDemo.clientManager.s3();
					List<Bucket> bl = s3client.listBuckets();
					for (Bucket b:bl){
						// The suffix turns a bucket name into the S3 origin DNS name that is
						// stored directly into S3Origin on Ok.
						buckets.add(b.getName()+".s3.amazonaws.com");

					}
				} 
			catch (Exception e) {
				edit=false;
				Toast.makeText(this, "Connection error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// A new adapter is attached on every opening so the spinner never shows a bucket list
			// from an earlier one.
			Spinner spinnerS3Bucket=(Spinner)((AlertDialog)dialog).findViewById(R.id.spinnerS3Bucket);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,buckets);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerS3Bucket.setAdapter(adapter);

			// In edit mode the rows for type, origin and creation-only settings are hidden; rows 5
			// and 10 are not in this list.
			dialog.findViewById(R.id.tableRow0).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow1).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow2).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow3).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow4).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow6).setVisibility(edit?View.GONE:View.VISIBLE);
			dialog.findViewById(R.id.tableRow7).setVisibility(edit?View.GONE:View.VISIBLE);

			ToggleButton toggleOrigin=(ToggleButton)dialog.findViewById(R.id.toggleOrigin);
			ToggleButton toggleDownload=(ToggleButton)dialog.findViewById(R.id.toggleDownload);
			ToggleButton toggleEnabled = (ToggleButton)dialog.findViewById(R.id.toggleEnabled);
			ToggleButton toggleProtPolicy = (ToggleButton)dialog.findViewById(R.id.toggleProtPolicy);

			// Create mode defaults to a download distribution with an S3 origin and HTTP-only
			// policy. The row visibility is set explicitly as well, since setChecked does not call
			// the change listeners when a toggle is already checked.
			if (!edit){
				toggleOrigin.setChecked(true);
				toggleDownload.setChecked(true);
				toggleProtPolicy.setChecked(true);
				dialog.findViewById(R.id.tableRow1).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.tableRow4).setVisibility(View.GONE);
				dialog.findViewById(R.id.tableRow5).setVisibility(View.GONE);
				dialog.findViewById(R.id.tableRow6).setVisibility(View.GONE);
				dialog.findViewById(R.id.tableRow7).setVisibility(View.GONE);
				dialog.findViewById(R.id.tableRow10).setVisibility(View.VISIBLE);
			}
			// Edit mode fills the form from the live config of the selected distribution, not from
			// the cached summary.
			if (edit){
				AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();
				EditText editCNames = (EditText)dialog.findViewById(R.id.editCNames);
				EditText editComments = (EditText)dialog.findViewById(R.id.editComments);
				EditText editRoot = (EditText)dialog.findViewById(R.id.editRoot);

				String domainName=deliveriesTable.getChecked(2);
				boolean streaming=deliveriesTable.getChecked(1).equals("Streaming");
				// A streaming row unchecks the download toggle, which also runs that toggle's
				// listener if the state actually changes.
				toggleDownload.setChecked(!streaming);
				try{
					if (streaming){
						for(StreamingDistributionSummary z:streamingDistributions){
							if (z.getDomainName().equals(domainName)){
								GetStreamingDistributionConfigResult rr=client.getStreamingDistributionConfig(new GetStreamingDistributionConfigRequest(z.getId()));

								StreamingDistributionConfig conf = rr.getStreamingDistributionConfig();
								editComments.setText(conf.getComment());
								toggleEnabled.setChecked(conf.isEnabled());
								// Each CNAME is followed by a newline; the Ok handler's split
								// drops the trailing empty piece, so loading and saving
								// round-trips the list.
								String cnames="";
								for (String cn:conf.getCNAME())
									cnames+=cn+"\n";
								editCNames.setText(cnames);			

							}
						}
					}
					else
					{
						for(DistributionSummary z:downloadDistributions){
							if (z.getDomainName().equals(domainName)){
								GetDistributionConfigResult rr=client.getDistributionConfig(new GetDistributionConfigRequest(z.getId()));

								DistributionConfig conf = rr.getDistributionConfig();
								editComments.setText(conf.getComment());
								toggleEnabled.setChecked(conf.isEnabled());
								String cnames="";
								// Only download configs carry a default root object, so the
								// streaming branch above leaves editRoot untouched.
								editRoot.setText(conf.getDefaultRootObject());
								for (String cn:conf.getCNAME())
									cnames+=cn+"\n";
								editCNames.setText(cnames);			

							}
						}
					}
				} 
				catch (Exception e) {
					edit=false;
					Toast.makeText(this, "Connection error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	/**
	 * With the showDialog API this runs once per id; listeners and view lookups set up here are
	 * reused for later openings, while onPrepareDialog refreshes the contents.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {


		Dialog dialog =null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Clearing the flag on Cancel, or when the dialog is cancelled with the back key, makes the
		// next opening of the dialog default to create mode.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				edit=false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				edit=false;
			}
		});

		// The Cancel button and cancel listener set above apply to every dialog built here; the
		// confirm case later replaces the Cancel button.
		LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		switch(id)
		{
		case R.layout.cf_dist_create:
		{
			// The layout is inflated with no parent because AlertDialog.Builder.setView attaches
			// it.
			final View layout = inflater.inflate(id, null);

			final ToggleButton toggleOrigin=(ToggleButton)layout.findViewById(R.id.toggleOrigin);
			// S3 origin (checked) shows rows 2 and 3; custom origin (unchecked) shows rows 4 to 7
			// instead.
			toggleOrigin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					layout.findViewById(R.id.tableRow2).setVisibility(isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow3).setVisibility(isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow4).setVisibility(!isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow5).setVisibility(!isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow6).setVisibility(!isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow7).setVisibility(isChecked?View.GONE:View.VISIBLE);
				}
			});

			final ToggleButton toggleDownload=(ToggleButton)layout.findViewById(R.id.toggleDownload);
			toggleDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Streaming distributions here only take an S3 origin, so switching to
					// download forces the origin toggle on, which in turn runs its listener.
					if (isChecked)
						toggleOrigin.setChecked(true);

					layout.findViewById(R.id.tableRow1).setVisibility(isChecked?View.VISIBLE:View.GONE);
					layout.findViewById(R.id.tableRow10).setVisibility(isChecked?View.VISIBLE:View.GONE);

				}
			});


			final ToggleButton toggleEnabled = (ToggleButton)layout.findViewById(R.id.toggleEnabled);
			final EditText editCNames = (EditText)layout.findViewById(R.id.editCNames);
			final EditText editComments = (EditText)layout.findViewById(R.id.editComments);

			final EditText editS3Bucket = (EditText)layout.findViewById(R.id.editS3Bucket);

			final EditText editRoot = (EditText)layout.findViewById(R.id.editRoot);

			final EditText editOriginDNS = (EditText)layout.findViewById(R.id.editOriginDNS);
			final ToggleButton toggleProtPolicy = (ToggleButton)layout.findViewById(R.id.toggleProtPolicy);
			final EditText editHTTPPort = (EditText)layout.findViewById(R.id.editHTTPPort);
			final EditText editHTTPSPort = (EditText)layout.findViewById(R.id.editHTTPSPort);

			// The EditTexts and toggles above are final so the Ok handler can read them when the
			// dialog is confirmed.
			builder.setView(layout);

			// One handler covers both modes: edit updates the selected distribution, create builds
			// a new download or streaming config from the form.
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					try {
						AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();

						List<String> cnames = new ArrayList<String>();
						// The pattern collapses runs of newlines, so blank lines add no entries
						// and a trailing newline adds none: "a.example.com\n\nb.example.com\n"
						// gives two CNAMEs. The empty string that split gives for an empty field
						// (or before a leading newline) is skipped, so no empty CNAME is sent.
						for (String cn:editCNames.getEditableText().toString().split("[\\n]+"))
							if (cn.length()>0) cnames.add(cn);

						// The S3 origin is built in both modes but only used when creating; edits
						// leave the stored origin as it is.
						S3Origin s3o = new S3Origin();
						Spinner spinnerS3Bucket=(Spinner)((AlertDialog)dialog).findViewById(R.id.spinnerS3Bucket);

						// A picked bucket takes priority; with "-" selected the free-text bucket
						// field is used, as happens every time in edit mode because the spinner
						// then holds only "-".
						if (!spinnerS3Bucket.getSelectedItem().toString().equals("-"))
							s3o.setDNSName(spinnerS3Bucket.getSelectedItem().toString());
						else
							s3o.setDNSName(editS3Bucket.getEditableText().toString());


						// The config is re-read at Ok time so the ETag sent with the update
						// matches the distribution's current version.
						if (edit){
							String domainName=deliveriesTable.getChecked(2);
							boolean streaming=deliveriesTable.getChecked(1).equals("Streaming");

							if (streaming){
								for(StreamingDistributionSummary z:streamingDistributions){
									if (z.getDomainName().equals(domainName)){

										GetStreamingDistributionConfigResult rr=client.getStreamingDistributionConfig(new GetStreamingDistributionConfigRequest(z.getId()));

										StreamingDistributionConfig conf = rr.getStreamingDistributionConfig();
										// Only enabled state, CNAMEs and comment are changed for
										// streaming distributions; the rest of the fetched config
										// is sent back as it was read.
										conf.setEnabled(toggleEnabled.isChecked());
										conf.setCNAME(cnames);
										conf.setComment(editComments.getEditableText().toString());

										UpdateStreamingDistributionRequest req = new UpdateStreamingDistributionRequest(conf,z.getId(),rr.getETag());

										client.updateStreamingDistribution(req);
									}
								}
							}
							else
							{
								for(DistributionSummary z:downloadDistributions){
									if (z.getDomainName().equals(domainName)){
										GetDistributionConfigResult rr=client.getDistributionConfig(new GetDistributionConfigRequest(z.getId()));

										DistributionConfig conf = rr.getDistributionConfig();
										conf.setEnabled(toggleEnabled.isChecked());
										conf.setCNAME(cnames);
										conf.setComment(editComments.getEditableText().toString());
										// Download edits also write the default root object; an
										// empty field sends an empty string.
										conf.setDefaultRootObject(editRoot.getEditableText().toString());

										UpdateDistributionRequest req = new UpdateDistributionRequest(conf,z.getId(),rr.getETag());
										client.updateDistribution(req);
									}
								}
							}
							// Reached only if no update threw; on failure the catch below clears
							// the flag instead.
							edit=false;
						}
						else
						{
							if (toggleDownload.isChecked()){
								// The current time as a GMT string is used as the caller
								// reference, which CloudFront requires to differ between creation
								// requests.
								DistributionConfig conf = new DistributionConfig(Calendar.getInstance().getTime().toGMTString(),toggleEnabled.isChecked());

								if (toggleOrigin.isChecked())
									conf.setS3Origin(s3o);
								else
								{
									CustomOrigin co = new CustomOrigin ();
									co.setDNSName(editOriginDNS.getEditableText().toString());
									// Integer.decode also accepts hex and leading-zero octal:
									// "8080" gives 8080, "0x50" gives 80, while an empty field or
									// "080" throws NumberFormatException, which lands in the catch
									// below and is shown as a toast.
									co.setHTTPPort(Integer.decode(editHTTPPort.getEditableText().toString()));
									// HTTP-only leaves the HTTPS port unset and does not read its
									// field; match-viewer requires it.
									if (toggleProtPolicy.isChecked())
										co.setOriginProtocolPolicy("http-only");
									else
									{
										co.setOriginProtocolPolicy("match-viewer");
										co.setHTTPSPort(Integer.decode(editHTTPSPort.getEditableText().toString()));

									}
									conf.setCustomOrigin(co);
								}
								conf.setDefaultRootObject(editRoot.getEditableText().toString());
								conf.setCNAME(cnames);
								conf.setComment(editComments.getEditableText().toString());

								// Root object, CNAMEs and comment are applied to the download
								// config whichever origin type was chosen.
								CreateDistributionRequest req = new CreateDistributionRequest(conf);

								client.createDistribution(req);
							}
							else{

								StreamingDistributionConfig conf = new StreamingDistributionConfig();
								// Streaming configs get the same time-based caller reference but
								// always use the S3 origin built above.
								conf.setCallerReference(Calendar.getInstance().getTime().toGMTString());
								conf.setEnabled(toggleEnabled.isChecked());
								conf.setCNAME(cnames);
								conf.setComment(editComments.getEditableText().toString());
								conf.setS3Origin(s3o);

								CreateStreamingDistributionRequest req = 
										new CreateStreamingDistributionRequest(conf);
								client.createStreamingDistribution(req);
							}
						}
						// Reloads the listing so the new or changed distribution appears with its
						// current status.
						updateDataInstances();
					} 
					catch (Exception e) {
						// Any failure, from parsing a port to the service call, also clears edit
						// so the next opening defaults to create mode.
						edit=false;
						Toast.makeText(CFActivity.this, "Error creating distribution: "+e.getMessage(), Toast.LENGTH_LONG).show();
					}

				}
			});
			dialog = builder.create();
			break;
		}
		case R.layout.confirm:
		{
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);

			// The title is built from the pending description at creation time, and the
			// description is cleared straight after.
			builder.setTitle("Are you sure you want to " + unconfirmedDescr + "?");
			unconfirmedDescr = null;
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Runs the pending action once and drops the reference, so a later
					// confirmation cannot run it again.
					unconfirmed.Action();
					unconfirmed = null;
				}
			});
			// Replaces the Cancel button set earlier on the builder, so cancelling a confirmation
			// drops the pending action without touching edit.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unconfirmed = null;
					dialog.dismiss();
				}
			});
			dialog = builder.create();

			break;
		}
		}
		return dialog;
	}


	/**
	 * Installs the selection listener on the table: the five action buttons are registered as ones
	 * that need a single selected row, and the callback below narrows enable, disable and delete
	 * further.
	 */
	@Override
	protected void updateUI() {
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		tc.enableOnOne.add(findViewById(R.id.cf_edit_button));
		tc.enableOnOne.add(findViewById(R.id.cf_delete_button));
		tc.enableOnOne.add(findViewById(R.id.cf_enable_button));
		tc.enableOnOne.add(findViewById(R.id.cf_disable_button));
		tc.enableOnOne.add(findViewById(R.id.cf_details_button));
		tc.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged(){
			public void Action(TableRow tr, int count)
			{
				{
					if (tr!=null && count==1){
						// Columns 6 and 5 hold the enabled label and status; for example a row
						// showing "Enabled" and "InProgress" leaves disable, enable and delete all
						// off until it reaches "Deployed".
						boolean en= deliveriesTable.getChecked(tr,6).equals("Enabled");

						boolean ready= deliveriesTable.getChecked(tr,5).equals("Deployed");

						findViewById(R.id.cf_disable_button).setEnabled(en && ready);
						findViewById(R.id.cf_enable_button).setEnabled(!en && ready);

						findViewById(R.id.cf_delete_button).setEnabled(!en && ready);
					}
				}

			}

		};
		// The listener state is initialised before it is attached, and UpdateUI is called last so
		// the table uses it from the start.
		tc.initState();
		deliveriesTable.tcheck=tc;
		deliveriesTable.UpdateUI();
	}
	
}
