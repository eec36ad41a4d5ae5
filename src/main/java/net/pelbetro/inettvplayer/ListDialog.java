/*
 * Acts as a selection dialog: the caller passes "title", "items", "count" and "enable" extras, and
 * the first count items are shown in a single-choice list with disabled entries greyed out.
 * Tapping an enabled item returns its position as "selectedIndex" with RESULT_OK; any other exit
 * leaves the RESULT_CANCELED result set in onCreate.
 */
package net.pelbetro.inettvplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListDialog extends Activity {

	private int m_nItemCount;
	private ListView m_ListView;
	private ArrayList<String> m_Items;
	private ArrayList<Object> m_ItemList;
	private ListAdapter mAdapter;
	/**
	 * Indexed by list position, so it must hold at least count entries.
	 */
	private boolean m_ItemEnable[];

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listdialog);

		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		m_Items = bundle.getStringArrayList("items");
		// Count must not exceed the size of items, or the copy loop below throws
		// IndexOutOfBoundsException.
		m_nItemCount = bundle.getInt("count");
		m_ItemEnable = bundle.getBooleanArray("enable");

		setTitle(title);

		m_ItemList = new ArrayList<Object>();
		for(int i = 0; i < m_nItemCount; i++)
			m_ItemList.add(m_Items.get(i));

		m_ListView = (ListView)findViewById(R.id.dialogList);
		mAdapter = new ListAdapter(this, R.layout.alert_dialog_list_entry, m_ItemList);
		m_ListView.setAdapter(mAdapter);
		m_ListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Set first so that leaving with Back, without a selection, reports cancellation.
		setResult(RESULT_CANCELED, new Intent());

		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clicks on disabled items are ignored and the dialog stays open.
				if (m_ItemEnable[position]) {
					// Returns the launching intent, so the caller gets its own extras back along
					// with the index.
					Intent resultIntent = getIntent();
					resultIntent.putExtra("selectedIndex", position);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});
	}

	/**
	 * Draws each row from the shared item list and greys it out according to m_ItemEnable.
	 */
	private class ListAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items;

		public ListAdapter(Context context, int textViewResourceId, ArrayList<Object> itemList) {
			super(context, textViewResourceId, itemList);
			this.items = itemList;
		}

		@Override
        public View getView(int nIndex, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused and only a missing one is inflated.
            if (view == null) {
            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.alert_dialog_list_entry, null);
            }

            String szItem = (String)items.get(nIndex);

            TextView tvItem = (TextView)view.findViewById(R.id.tv_item);
            tvItem.setText(szItem);
            // Only changes how the row looks; the click filter in onItemClick is what actually
            // blocks selection.
            view.setEnabled(m_ItemEnable[nIndex]);
            return view;
    	}
	}
}
