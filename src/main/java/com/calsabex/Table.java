/*
 * Wraps a TableLayout whose first row holds header buttons and shows string rows, each with a
 * leading checkbox, in pages of PageSize rows. Rows are queued through AddRow under a lock, and
 * UpdateUI then rebuilds the table from that queue. Only the first page gets views at once; the
 * rest stay in content and are reached through the Previous and Next buttons, which move offset
 * and call Update. Clicking a header sorts the rows shown by that column's SortingType, and
 * CheckBoxListener enables or disables views by how many rows are checked.
 */
package com.calsabex;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Table  {
	/**
	 * Rows drawn per page; AddRowReal also stops adding row views once this many data rows are in
	 * the layout.
	 */
	static final int PageSize = 100;

	TableLayout tl = null;
	LinearLayout ll = null;
	Activity ac = null;
	/**
	 * Keys are column positions, where 0 is the checkbox column and 1 is the first value; columns
	 * without an entry sort as text.
	 */
	Map<Integer, SortingType> types_m = null;
	/**
	 * Every row delivered by UpdateUI, in arrival order; a page is the slice starting at offset.
	 */
	ArrayList<String[]> content = new ArrayList<String[]> ();
	/**
	 * Header captions from child 1 onward, so columns.get(k) labels value k of a row, counting
	 * from 0.
	 */
	ArrayList<String> columns = new ArrayList<String>();
	int offset = 0;
	boolean vertical = false;
	int width = 0;

	/**
	 * Listener given to each new row's checkbox; AddRowReal and SetTC both replace it.
	 */
	public CheckBoxListener tcheck = null;
	/**
	 * Rows queued by AddRow and guarded by lock until UpdateUI draws them.
	 */
	List<String[]> newvalues = new ArrayList<String[]>();
	Lock lock = new ReentrantLock();


	public static enum SortingType {STRING, STRINGLONG, INT, DATE};


	private ScrollView vscroll;
	private Button prev;
	private Button next;

	/**
	 * Each header cell from index 1 is cast to Button for its caption and gets its own sorting
	 * listener. In vertical mode the header row is hidden because each row labels its own values.
	 */
	public Table(Activity activity, int id, Pair<Integer,SortingType> ... types)
	{
		ac = activity;

		tl = (TableLayout) activity.findViewById(id);
		types_m = new HashMap<Integer, SortingType>();
		for (Pair<Integer,SortingType> p : types) {
			types_m.put(p.first, p.second);
		}
		Display display = ac.getWindowManager().getDefaultDisplay();
		vertical  = ((AbstractActivity)activity).isVertical();
		width = display.getWidth();

		TableRow tr = (TableRow) tl.getChildAt(0);

		for(int i = 1; i < tr.getChildCount(); i++) { // starting from 1 to ignore checkbox column
			SortingClickListener listener = new SortingClickListener(tl, i);
			if(types != null &&  types_m.get(i) != null) {
				listener.type = types_m.get(i);
			} 
			tr.getChildAt(i).setOnClickListener( listener );			
			columns.add(((Button) tr.getChildAt(i)).getText().toString());
		}

		if(vertical)
		{
			tr.setVisibility(View.GONE);
		}

		// Unless the table already sits in a HorizontalScrollView, its parent is taken to be a
		// ScrollView. The table is moved into a horizontal scroller placed between the Previous
		// and Next buttons, so wide rows scroll sideways while the page scrolls vertically.
		ViewParent parent = tl.getParent();
		if(!(parent instanceof HorizontalScrollView)) {
			vscroll = (ScrollView) parent;
			vscroll.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout ll = new LinearLayout(ac);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));

			HorizontalScrollView sv = new HorizontalScrollView(ac);
			sv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			sv.setFillViewport(true);


			prev = new Button(ac);
			prev.setText("Previous items");
			prev.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			prev.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			prev.setVisibility(View.GONE);
			prev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each button moves offset by one page and redraws through Update, then
					// scrolls the outer view to the bottom after Previous and to the top after
					// Next.
					offset -= PageSize;
					Update();
					vscroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			next = new Button(ac);
			next.setText("Next items");
			next.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			next.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			next.setVisibility(View.GONE);
			next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					offset += PageSize;
					Update();
					vscroll.fullScroll(ScrollView.FOCUS_UP);
				}
			});	

			// The table must leave its old parent before sv can take it, since a view has only one
			// parent.
			vscroll.removeView(tl);		
			sv.addView(tl);
			ll.addView(prev);
			ll.addView(sv);
			ll.addView(next);
			vscroll.addView(ll);

		}
	}

	/**
	 * Removes every row view except the header at child 0, drops the stored rows and returns to
	 * the first page. This lets each UpdateUI batch replace the table instead of appending to it.
	 */
	private void Clean()
	{
		tl.removeViews(1, tl.getChildCount()-1);
		content.clear();
		offset = 0;

		prev.setVisibility(View.GONE);
		next.setVisibility(View.GONE);
	}

	/**
	 * The row's tag holds the raw values array, which getChecked reads back by index.
	 */
	private void AddRowImpl(final CheckBoxListener tc, String ... strings)
	{
		TableRow tr = new TableRow(ac);
		tr.setTag(strings);
		CheckBox cb = new CheckBox(ac);
		if(tc != null)
			cb.setOnCheckedChangeListener(tc);

		// The first value becomes the checkbox label, and the others become "caption: value"
		// lines. Nulls become "-", while empty values and values beyond the header count are
		// dropped. With columns [Name, State] and values ["web1","running"], the checkbox reads
		// "web1" and the text reads "State: running".
		if(vertical) 
		{
			String str = "";
			int i = 1;
			for(String s : strings) {
				if(s == null) 
					s = "-";
				if(i == 1) 
					cb.setText(s);
				else if(i<= columns.size() && s.length() > 0 ) {
					str += columns.get(i-1)+": "+s;
					str += '\n';
				}
				i++;
			}
			LinearLayout l = new LinearLayout(ac);
			l.setOrientation(LinearLayout.VERTICAL);
			TextView v = Util.createTextView(ac,str);
			cb.setEllipsize(TextUtils.TruncateAt.END);
			cb.setWidth(width);
			v.setWidth(width);
			v.setEllipsize(TextUtils.TruncateAt.END);
			v.setTextAppearance(ac, android.R.style.TextAppearance_Small);
			v.setPadding( v.getPaddingLeft() + 40, v.getPaddingTop() , v.getPaddingRight(), v.getPaddingBottom() );
			l.addView(cb);
			l.addView(v);
			tr.addView(l);
		} else {
			tr.addView(cb);
			int i = 1;
			for(String s : strings) {
				if(s == null)
					s = "-";
				// Values in STRINGLONG columns get a view capped at one sixth of the display
				// width.
				if(types_m.get(i) != null && types_m.get(i) == SortingType.STRINGLONG) {
					tr.addView(Util.createTextViewLimited(ac, s));
				} else
					tr.addView(Util.createTextView(ac, s));
				i++;
			}
		}
		tl.addView(tr);
	}

	/**
	 * Only queues the values; nothing appears until UpdateUI drains the queue under the same lock.
	 */
	public void AddRow(String ... strings)
	{
		lock.lock();
		newvalues.add(strings);
		lock.unlock();
	}

	/**
	 * Discards all rows drawn before, then draws the queued ones and empties the queue. With an
	 * empty queue the table ends with only its header.
	 */
	public void UpdateUI()
	{
		lock.lock();
		Clean();
		for(String[] s : newvalues) {
			AddRowReal(tcheck, s);
		}
		newvalues.clear();	

		lock.unlock();
	}

	/**
	 * Records tc so that later page redraws reuse it. The header counts as a child, so once 100
	 * data rows are drawn (101 children), further rows go only to content and Next appears. With
	 * 250 rows, 100 are drawn and 150 wait in content.
	 */
	private void AddRowReal(CheckBoxListener tc, String ... strings) {
		tcheck = tc;

		content.add(strings);

		if( tl.getChildCount() > PageSize) {
			offset = 0;
			next.setVisibility(View.VISIBLE);
		} else {
			AddRowImpl(tc, strings);
		}
	}

	/**
	 * Redraws the page starting at content[offset]. Next shows only while rows remain after the
	 * page. With 250 rows and offset 200, rows 200–249 are shown.
	 */
	protected void Update()
	{
		tl.removeViews(1, tl.getChildCount()-1);
		if(content.size() > offset + PageSize) {
			next.setVisibility(View.VISIBLE);
		} else {
			next.setVisibility(View.GONE);
		}

		if(offset > 0) {
			prev.setVisibility(View.VISIBLE);
		} else {
			prev.setVisibility(View.GONE);
		}

		for(int i = offset; i < offset+ PageSize; i++)
		{
			if(i > content.size()-1) {
				break;
			}
			AddRowImpl(tcheck, content.get(i));
		}
	}

	static protected class SortingClickListener implements View.OnClickListener {      
		int direction = 1;
		/**
		 * Parses cells written as day, abbreviated month, year, 24-hour time and zone, with US
		 * month names.
		 */
		SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US);
		SortingType type = SortingType.STRING;

		SortingClickListener(TableLayout _table, int _column) {
			table = _table;
			column = _column;
		}

		@Override
		public void onClick(View v) {      
			// Only the rows on the current page are detached, sorted and re-added. The content
			// list keeps its order, so a later page redraw shows rows unsorted.
			TableRow[] trs = new TableRow[table.getChildCount() - 1];		

			for (int i = 1; i < table.getChildCount() ; i++) {
				trs[i-1] = (TableRow) table.getChildAt(i);
			}


			table.removeViews(1, table.getChildCount() - 1);
			Arrays.sort(trs, new Comparator<TableRow>() {
				@Override
				public int compare(TableRow object1, TableRow object2) {

					TextView te1 = (TextView)object1.getChildAt(column);
					TextView te2 = (TextView)object2.getChildAt(column);

					String s1 = te1.getText().toString();
					String s2 = te2.getText().toString();

					switch(type) {
					case STRING:
					case STRINGLONG:
						return direction * s1.compareToIgnoreCase(s2);
					case INT:	
						// Compares leading digits only: for "12 GB" and "9 GB", 12 is compared
						// with 9, so "9 GB" comes first in ascending order.
						return direction * (Integer.parseInt(findInt(s1)) - Integer.parseInt(findInt(s2)));
					case DATE:
						try {
							Date date1 = formatter.parse(s1);
							Date date2 = formatter.parse(s2);
							return direction * date1.compareTo(date2);
						} catch (ParseException e) {
							e.printStackTrace();
						}

					}

					// unparsable dates fall back to text order
					return direction * s1.compareToIgnoreCase(s2);
				}
			});

			for (TableRow tr : trs) {
				table.addView(tr);
			}

			// The first click sorts ascending, and each later click on the same header reverses
			// the order.
			direction *= -1;
		}

		// Returns the leading digits of s, or "0" when it does not start with a digit.
		static String findInt( String s)
		{
			// After the loop, last is the length of the digit run at the start of s. For example,
			// "42abc" gives "42" and "abc" gives "0".
			int last = 0;
			for(int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if(!(c <= '9' && c >= '0')) {
					break;
				}
				last = i + 1;
			}
			return last == 0 ? "0" : s.substring(0, last);
		}

		TableLayout table;
		int column;
	}

	/**
	 * Returns value id (1-based) of tr if tr is on this page and checked, else null.
	 */
	public String getChecked(TableRow tr,int id)
	{
		for (int i = 1; i < tl.getChildCount(); i++) {
			TableRow trr = (TableRow) tl.getChildAt(i);

			if(trr == tr) {
				View v = tr.getChildAt(0);
				CheckBox cb;
				if(v instanceof CheckBox) 
					cb = (CheckBox)v; 
				else 
					cb = (CheckBox)((LinearLayout) v).getChildAt(0);

				if(cb.isChecked())
				{
					// each row carries its values, so a sorted page still reads its own row
					return ((String[]) tr.getTag())[id-1];
				}
			}
		}
		return null;
	}


	public String getChecked(int id)
	{
		for (int i = 1; i < tl.getChildCount(); i++) {
			TableRow tr = (TableRow) tl.getChildAt(i);
			View v = tr.getChildAt(0);
			CheckBox cb;
			if(v instanceof CheckBox) 
				cb = (CheckBox)v; 
			else 
				cb = (CheckBox)((LinearLayout) v).getChildAt(0);

			if(cb.isChecked())
			{
				return ((String[]) tr.getTag())[id-1];
			}
		}
		return null;
	}

	public void SetTC(CheckBoxListener tc) {
		tcheck = tc;
	}

	public boolean isChecked(TableRow tr)
	{
		View v = tr.getChildAt(0);
		CheckBox cb;
		if(v instanceof CheckBox) 
			cb = (CheckBox)v; 
		else 
			cb = (CheckBox)((LinearLayout) v).getChildAt(0);
		return cb.isChecked();
	}

	static public class CheckBoxListener implements  android.widget.CompoundButton.OnCheckedChangeListener 
	{
		/**
		 * Views enabled while at least one row is checked; enableOnOne holds those enabled only
		 * while exactly one is checked.
		 */
		public List<View> enableOnCheck = new LinkedList<View>();
		public List<View> enableOnOne = new LinkedList<View>();
		public onOneSelectionChanged onOneChanged = null;
		public static interface onOneSelectionChanged {
			void Action(TableRow selected, int count);
		};

		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			// In horizontal mode the checkbox is a direct child of the row, and in vertical mode
			// it sits inside a LinearLayout, hence the parent or grandparent.
			TableRow tr;
			if(buttonView.getParent() instanceof TableRow) 
				tr = (TableRow)buttonView.getParent();
			else
				tr = (TableRow)buttonView.getParent().getParent();

			TableLayout tab = (TableLayout)tr.getParent();
			int count = 0;
			TableRow theone = null; 
			// Counts checked boxes among the rows drawn on the current page and keeps the last
			// checked row found.
			for (int i = 1; i < tab.getChildCount(); i++) {				
				View v = tab.getChildAt(i);
				if(v instanceof TableRow) {
					TableRow ttr = (TableRow) v;


					View c = ttr.getChildAt(0);
					CheckBox cb;
					if(c instanceof CheckBox) 
						cb = (CheckBox)c; 
					else 
						cb = (CheckBox)((LinearLayout) c).getChildAt(0);

					if(cb.isChecked())
					{
						theone = ttr;
						count++;
					}
				}
			}

			if(count > 0) {
				for(View v : enableOnCheck) {
					v.setEnabled(true);
				}
			}

			// onOneChanged runs inside the loop, once for each view in enableOnOne, with the last
			// checked row, or null when none is checked.
			if(count == 1) {
				for(View v : enableOnOne) {
					v.setEnabled(true);
					if(onOneChanged != null)
						onOneChanged.Action(theone,count);
				}
			}
			if(count > 1 || count == 0){
				for(View v : enableOnOne) {
					v.setEnabled(false);
					if(onOneChanged != null)
						onOneChanged.Action(theone,count);
				}
			}
			if(count == 0) {
				for(View v : enableOnCheck) {
					v.setEnabled(false);
				}
			}

		}

		/**
		 * Disables every controlled view, which matches the state of no checked rows.
		 */
		public void initState()
		{
			for(View v : enableOnCheck) {
				v.setEnabled(false);
			}
			for(View v : enableOnOne) {
				v.setEnabled(false);
			}
		}

	}
}
