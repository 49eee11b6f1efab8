/*
 * Feeds Country rows to a ListView and indexes them by section letter. getView shows a letter
 * header only on the first row of each section, which it finds with getPositionForSection.
 * updateData swaps in a whole new list and refreshes the view. The activity's side bar uses the
 * same lookup to jump to a section.
 */
package common.util.sortlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvino.neptu.R;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements SectionIndexer 
{
	private List<Country> countries = null;
	private Context context;
	
	public CountryAdapter(Context context, List<Country> countries) {
		this.context = context;
		this.countries = countries;
	}

	/**
	 * 更新listview
	 * @param countries
	 */
	public void updateData(List<Country> countries) {
		this.countries = countries;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) 
	{
		ViewHolder holder;

		if (view != null) {
			// Recycled rows already carry the ViewHolder set in the inflate branch below, so the
			// two view lookups are skipped.
			holder = (ViewHolder) view.getTag();
		}
		else{
			view = LayoutInflater.from(context).inflate(R.layout.item_country, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.catalog = (TextView) view.findViewById(R.id.catalog);
			view.setTag(holder);
		}
		
		Country country = countries.get(position);
		//section header
		if(country.getSectionLetter().equals("0")){
			holder.catalog.setVisibility(View.GONE);
		}
		else{
			int section = getSectionForPosition(position);
			// E.g. for rows A, A, B, the header "B" appears on row 2 only, because
			// getPositionForSection(66) returns 2.
			if(position == getPositionForSection(section)){
				holder.catalog.setVisibility(View.VISIBLE);
				holder.catalog.setText(country.getSectionLetter());
			}else{
				holder.catalog.setVisibility(View.GONE);
			}
		}
		//country name
		holder.title.setText(this.countries.get(position).getName());
		return view;
	}


	class ViewHolder {
		TextView catalog;
		TextView title;
	}

	@Override
	public int getSectionForPosition(int position) {
		// A section is identified by the char code of its letter, e.g. "B" gives 66.
		return countries.get(position).getSectionLetter().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = countries.get(i).getSectionLetter();
			// A linear scan, so the result is the first row with that letter, or -1 when no row
			// has it.
			if (sortStr.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}


	@Override
	public Object[] getSections() {
		return null;
	}
}
