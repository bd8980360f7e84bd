/*
 * Shows RDS events in one pane of a paned activity. The constructor links the events toggle button
 * to its pane and builds a table that sorts by date. UpdateModel loads the events into rows, and
 * UpdateUI redraws the table.
 */
package com.calsabex.rds;

import android.util.Pair;
import android.widget.ToggleButton;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.Event;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;

import java.util.List;

public class EventFragment extends AbstractPaneActivity.Fragment {

	private Table eventsTable;

	public EventFragment(AbstractPaneActivity activity, int paneId) {
		// A qualified superclass constructor call is needed because Fragment is an inner class of
		// AbstractPaneActivity.
		activity.super(activity, paneId);
		ToggleButton eventsButton=(ToggleButton) act.findViewById(R.id.sdb_events_button);
		eventsButton.setOnClickListener(activity.new OnPaneSelectListener(eventsButton,R.id.sdb_events_pane));
		// Column 3 holds the date text, so it is sorted as a date.
		eventsTable=new Table(act,R.id.eventTableLayout,new Pair<Integer,Table.SortingType>(3,Table.SortingType.DATE));

	}

	public void UpdateModel() {
		AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
		// No filter is passed, so the service's default set of events is listed.
		List<Event> lst=client.describeEvents().getEvents();
		for(Event e:lst)
		{
			eventsTable.AddRow(
					e.getSourceIdentifier(),
					e.getSourceType(),
					e.getDate().toGMTString(),
					e.getMessage());
		}
	}

	public void InitUI() {
	}

	public void UpdateUI() {
		eventsTable.UpdateUI();

	}

}
