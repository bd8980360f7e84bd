/*
 * Charts CloudWatch average statistics for one resource whose id arrives in the intent. onResume
 * points the shared CloudWatch client at the selected region, reads the id and starts
 * updateDataInstances. updateData lists the metrics for that resource, using a dimension chosen
 * from the id prefix, and fills the option lists and millisecond or second values for the range
 * and period spinners. updateUI binds the three spinners to one shared listener. On each
 * selection, that listener requests the statistics for the chosen metric, range and period and
 * hands the Plot view a flat x/y float array and axis labels. fdata and xmarks keep the last chart
 * so updateUI can show it again.
 */
package com.calsabex.cwatch;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.DimensionFilter;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CloudWatchActivity extends AbstractActivity
{
	String id = null;
	/**
	 * toedit is not read anywhere in this class.
	 */
	Tag toedit = null;
	
	//data
	private List<String> metricNames;	
	private Spinner metrics, trange, period;
	private List<String> ranges, periods;
	/**
	 * Parallel to ranges and periods: index i of a spinner selects rangevalues[i] in milliseconds
	 * and periodvalues[i] in seconds.
	 */
	private long[] rangevalues, periodvalues;
	private Map<String, Metric> metricsByName;
	
	Plot plot = null;
	/**
	 * The listener returns early while this is true.
	 */
	boolean skipupdate = false;
	/**
	 * Flat pairs (x, y) where x is milliseconds since the range start; a NaN y marks a point where
	 * the plotted line breaks.
	 */
	float[] fdata = null;
	String[] xmarks = null;
	
    public void onResume(){
    	super.onResume();
    	
    	// Without a region name, the client keeps whatever endpoint it already had.
    	if(Util.globalregionname!=null){		
    		AWSAndroidDemo.clientManager.cw().setEndpoint("monitoring."+Util.globalregionname+".amazonaws.com");
    	}
    	
    	TextView caption = (TextView) findViewById(R.id.SgroupEditCaption);
		
    	plot = (Plot) findViewById(R.id.plot);    	
    	
		id = this.getIntent().getStringExtra("id");    	
		
    	caption.setText("ClowdWatch statistics for "+id);

    	wireButtons();
    	
		updateDataInstances();
    }


    //Loads the metrics available for the selected resource
    protected void updateData()
    {
    	AmazonCloudWatchClient cw = AWSAndroidDemo.clientManager.cw();
    	
    	metrics = (Spinner) findViewById(R.id.cw_spinner);
    	trange = (Spinner) findViewById(R.id.cw_range_spinner);
    	period = (Spinner) findViewById(R.id.cw_period_spinner);
    
    	metricNames = new ArrayList<String>();
    	ranges = new ArrayList<String>();
    	rangevalues = new long[]{ //ms
    			3600000,        //1h
    			10800000,       //3h
    			21600000,       //6h
    			43200000,       //12h
    			86400000,       //1 day
    			7*86400000,     //1 week
    			14*86400000     //2 weeks
    			};
    	
    	ranges.add("1 hour");
    	ranges.add("3 hours");
    	ranges.add("6 hours");
    	ranges.add("12 hours");
    	ranges.add("24 hours");
    	ranges.add("1 week");
    	ranges.add("2 weeks");
    	
    	periods = new ArrayList<String>();
    	periodvalues = new long[]{60,300,900,3600,21600,86400};
    	periods.add("1 minute");
    	periods.add("5 minutes");
    	periods.add("15 minutes");
    	periods.add("1 hour");
    	periods.add("6 hours");
    	periods.add("1 day");
    	
    	ListMetricsResult lmr = cw.listMetrics(new ListMetricsRequest());

    	// The id prefix picks the dimension: an "i-" id filters by InstanceId, "vol-" by VolumeId,
    	// and anything else by DBInstanceIdentifier.
    	if(id.startsWith("i-"))
    		lmr = cw.listMetrics(new ListMetricsRequest().withDimensions(new DimensionFilter().withName("InstanceId").withValue(id)));
    	else if(id.startsWith("vol-"))
    		lmr = cw.listMetrics(new ListMetricsRequest().withDimensions(new DimensionFilter().withName("VolumeId").withValue(id)));
    	else
    		lmr = cw.listMetrics(new ListMetricsRequest().withDimensions(new DimensionFilter().withName("DBInstanceIdentifier").withValue(id)));
    		
    	// Keyed by metric name, so a repeated name keeps only the last metric. metricNames still lists
    	// every name.
    	metricsByName = new TreeMap<String, Metric>();
    	
    	for(Metric m : lmr.getMetrics()){
    		metricNames.add(m.getMetricName());
    		metricsByName.put(m.getMetricName(), m);
    	}
    }
    
    //Processing clicks
    protected void wireButtons()
    {

    }
    
    //Updates UI
    protected void updateUI()
    {
    	
	      AdapterView.OnItemSelectedListener osl = new AdapterView.OnItemSelectedListener(){
	            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	                    
	            	// Cleared first, so after an early return, error or empty result, no stale
	            	// chart remains stored for updateUI.
	            	fdata = null;
	            	xmarks = null;
	            	  
	            	//Obtain active metric
	            	if(metrics.getSelectedItem()==null) return;
	            	Metric m = metricsByName.get(metrics.getSelectedItem().toString());
	            	if(m==null) return;
	            	if(skipupdate) return;
	            	
	            	//Obtain period
	            	int selectedr = trange.getSelectedItemPosition();
	            	// A position of -1 means nothing is selected, so the first entry is used.
	            	if(selectedr==-1) selectedr=0;
	            	int range = (int) rangevalues[selectedr];
	            	
	            	selectedr = period.getSelectedItemPosition();
	            	if(selectedr==-1) selectedr=0;
		            // selectedr is reused as the period index. Example: a 2-week range (1209600000
		            // ms) with 5 minutes (300000 ms) gives 4032 points, so the loop below moves to
		            // 15 minutes, giving 1344.
		            int period = (int) (periodvalues[selectedr]*1000);
		            
		            //Use coarser periods until at most 1440 points are requested
		            while ((range/period > 60*24) && selectedr<periodvalues.length-1){
		            	selectedr++;
		                period = (int) (periodvalues[selectedr]*1000);
		            }
		            
		            // Only gaps longer than this break the line, and it is never below 5 minutes.
		            // With a 1-minute period, a 3-minute gap still joins the points.
		            int linePeriod = period;
		            if(linePeriod<300*1000) linePeriod=300*1000;
		            
	            	Date now = new Date();
	            	GetMetricStatisticsResult ms;
	            	GetMetricStatisticsRequest req = new GetMetricStatisticsRequest();
	            	Date min = (Date) now.clone();
	            	// The window ends at the current time and starts range milliseconds earlier.
	            	min.setTime(min.getTime()-range);
	            	req.withEndTime(now);
	            	req.withStartTime(min);
	            	req.withMetricName(m.getMetricName());
	            	req.withNamespace(m.getNamespace());
	        		req.withStatistics("Average");
	        		
	        		req.withDimensions(m.getDimensions());
	        		
	        		req.withPeriod(period/1000);
	        		
	        		try{
	        			AmazonCloudWatchClient cw = AWSAndroidDemo.clientManager.cw();
	        		
	        			ms = cw.getMetricStatistics(req);
	        		}
	        		catch(AmazonClientException ex){
	        			// Service and connection errors show a toast and leave the current plot unchanged.
	        			Toast.makeText(CloudWatchActivity.this, "Error updating statistics: "+ex.getMessage(), Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		
	        		if(ms.getDatapoints()!=null){
	        			
	        			List<Datapoint> d = ms.getDatapoints();
	        			Object[] da = d.toArray();
	        			// Sorted by ascending timestamp so the gap check compares each datapoint
	        			// with the one just before it.
	        			Arrays.sort(da, new Comparator() {
						        	public int compare(Object arg0, Object arg1) {
						                Date max0 = ((Datapoint)arg0).getTimestamp();
						                Date max1 = ((Datapoint)arg1).getTimestamp();
						                return max0.compareTo(max1);
						            	}
						        	});
	        			
	        			if(da.length>0){
	        				ArrayList<Float> data = new ArrayList<Float>();
	        				long lastt = -1;
	        				
	        				// The leading (0, NaN) pair and the trailing (now - min, NaN) pair
	        				// anchor the x axis to the whole window without drawing a point.
	        				data.add((float) 0);
	        				data.add(Float.NaN);
        				
	        				for(Object o: da){
	        					Datapoint dp = (Datapoint)o;
	        					
	        					//Break the line where datapoints are missing
	        					long dt = dp.getTimestamp().getTime()-lastt;
	        					// Example: with linePeriod 300000 ms, points 600000 ms apart get
	        					// an extra (x, NaN) pair at the later x, which breaks the line
	        					// before that point.
	        					if(lastt!=-1 && dt>linePeriod){
	        						data.add((float)(dp.getTimestamp().getTime()-min.getTime()));
	        						data.add(Float.NaN);
	        					}
	        					data.add((float)(dp.getTimestamp().getTime()-min.getTime()));
	        					data.add(dp.getAverage().floatValue());
        					
	        					lastt = dp.getTimestamp().getTime();
        					}
        				
	        				data.add((float)(now.getTime()-min.getTime()));
	        				data.add(Float.NaN);
        					
	        				fdata = new float[data.size()];
	        				for(int i=0; i<data.size(); i++){
	        					// Negative values are clamped to 0, while the NaN markers survive
	        					// because Math.max returns NaN when either argument is NaN.
	        					fdata[i] = Math.max(data.get(i), 0);
	        				}
        					
	        				int xmarkCount = 6;
	        				// Of the seven ranges, only 1 week and 2 weeks are multiples of 7 ms;
	        				// those ranges get 7 marks labelled month/day, and the others get 6
	        				// marks labelled hour:minute.
	        				if(range % 7 ==0)
	        					xmarkCount = 7;
        					
	        				plot.xmarks=xmarks=new String[xmarkCount];
	        				Calendar cal = Calendar.getInstance();
	        				for(int i=0; i<xmarkCount; i++){
	        					// Marks are evenly spaced from the start. A 1-hour range gives 6
	        					// marks 10 minutes apart, the last at 50 minutes.
	        					cal.setTimeInMillis(min.getTime()+i*((now.getTime()-min.getTime())/xmarkCount));
            					
	        					if(range % 7 ==0){
	        						// Calendar.MONTH counts from 0, hence the +1; the day is
	        						// padded to two digits, so March 5 shows as 3/05.
	        						plot.xmarks[i] = cal.get(Calendar.MONTH)+1+"/";
	        						if(cal.get(Calendar.DAY_OF_MONTH)<10) plot.xmarks[i]+='0';
	        						plot.xmarks[i]+=cal.get(Calendar.DAY_OF_MONTH);
	        					}
	        					else{
	        						// The hour is not padded but the minute is, so 9:05 shows as
	        						// 9:05.
	        						plot.xmarks[i] = cal.get(Calendar.HOUR_OF_DAY)+":";
	        						if(cal.get(Calendar.MINUTE)<10) plot.xmarks[i]+='0';
	        						plot.xmarks[i]+=cal.get(Calendar.MINUTE);
	        						
	        					}
	        				}
	        				
			            	plot.data = fdata;
			            	plot.setVisibility(View.VISIBLE);
			            	plot.invalidate();
			            	
	        			}
	        			else
	        				Toast.makeText(CloudWatchActivity.this, "No data to display", Toast.LENGTH_LONG).show();
	        			
	        		}
	            }
	            public void onNothingSelected(AdapterView<?> arg0) {
	                   
	            }
	      };
    	
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, metricNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            metrics.setAdapter(adapter);
            metrics.setClickable(true); 

            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, ranges);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trange.setAdapter(adapter2);
            trange.setClickable(true); 

            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, R.layout.spinner_item, periods);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            period.setAdapter(adapter3);
            // Defaults the period to 5 minutes.
            period.setSelection(1);
            period.setClickable(true); 
            
            // The flag is true only while the listeners are attached to the metric and range
            // spinners, and it is cleared before the period spinner's listener is attached.
            skipupdate=true;

            metrics.setOnItemSelectedListener(osl);            
            trange.setOnItemSelectedListener(osl);
            
            skipupdate=false;
            
            period.setOnItemSelectedListener(osl);
            
            // Redraws the chart kept from an earlier selection; otherwise the plot stays hidden
            // until the listener produces data.
            if(xmarks!=null && fdata!=null){
            	plot.data = fdata;
            	plot.xmarks = xmarks;
            	plot.setVisibility(View.VISIBLE);            	            	
            	plot.invalidate();
            }else
            	plot.setVisibility(View.INVISIBLE);
    }

    //Wiring
    public void onCreate(Bundle savedInstanceState) 
    {
        // Passes the CloudWatch layout to the two-argument onCreate of AbstractActivity.
        super.onCreate(savedInstanceState, R.layout.cwatch);		
    }
}
