package org.alvedex.fieldreports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the saved reports, newest first. Picking one hands its id and report type back to
 * MainActivity (request code 5), which reopens that report's form.
 */
public class ReportList extends ListActivity {

	private FieldReport[] reports;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_list);
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		reports = db.getReports();
		// Each row shows FieldReport.toString: "dd-MMM, type, description".
		setListAdapter(new ArrayAdapter<FieldReport>(this, android.R.layout.simple_list_item_1, reports));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long rowId) {
		Intent data = new Intent();
		data.putExtra("id", reports[position].getId());
		data.putExtra("report_type", reports[position].getReportType());
		setResult(RESULT_OK, data);
		finish();
	}
}
