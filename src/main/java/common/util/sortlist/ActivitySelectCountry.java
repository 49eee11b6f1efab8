/*
 * Screen for choosing a country from an indexed, searchable list. initViews builds Country rows
 * from two string-array resources, sorts them by section letter and hands them to a
 * CountryAdapter. The side bar jumps to a section, the search box refilters on each keystroke, and
 * tapping a row reports the name through the static iCountryCode listener. countries keeps the
 * full sorted list that every filter starts from.
 */
package common.util.sortlist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 选择国籍的界面
 *
 */
public class ActivitySelectCountry  extends ActivityBase
{
	
	private TextView dialogText;
	private SideBar sideBar;
	/**
	 * Static so the caller can register it before starting this screen; while it is null, tapping
	 * a row does nothing and the screen stays open.
	 */
	public static CountrySelectListener iCountryCode;
	private CountryAdapter adapter;
	private List<Country> countries;

	private EditText searchEdit;
	private ListView countryList;
	private PinyinHelper pinyinHelper;
	private SortKeyComparator comparator;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_country);
		
		initViews();
		initTitleViews();

		setTitle(getString(R.string.country_code));//设置国家选择页标题
		showTitleLeft();
	}

	private void initViews() 
	{
		pinyinHelper = PinyinHelper.getInstance();
		comparator = new SortKeyComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The section index is the letter's char code, e.g. 'C' is 67; -1 means no row
				// carries that letter, so the list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					countryList.setSelection(position);
				}
			}
		});

		countryList = (ListView) findViewById(R.id.country_lvcountry);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (iCountryCode != null){
					String countryName = ((Country) adapter.getItem(position)).getName();
					iCountryCode.onCountrySelected(countryName);
					activity.finish();
				}
			}
		});
		countries = buildCountryList();
		// Collections.sort is stable, so rows keep their alphabetical order inside each section;
		// the comparator puts pinned "0" rows first ('0' sorts before 'A') and "#" rows last.
		Collections.sort(countries, comparator);
		adapter = new CountryAdapter(this, countries);
		countryList.setAdapter(adapter);  

		searchEdit = (EditText) findViewById(R.id.edit_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterCountries(s.toString());
			}
		});
	}

	private List<Country> buildCountryList() 
	{
		List<Country> list = new ArrayList<Country>();

		List<String> topName = Arrays.asList(getResources().getStringArray(R.array.country_top));
		Collections.sort(topName, String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < topName.size(); i++){
			Country country = new Country();
			country.setName(topName.get(i));
			country.setSectionLetter("0");
			list.add(country);
		}

		// sorting the list view also sorts the backing array
		String[] countryName = getResources().getStringArray(R.array.country);
		List<String> countryNameList = Arrays.asList(countryName);
		Collections.sort(countryNameList, String.CASE_INSENSITIVE_ORDER);

		for (int i = 0; i < countryNameList.size(); i++) 
		{
			Country country = new Country();
			country.setName(countryNameList.get(i));
			// The section letter is the upper-cased first character of the name's pinyin; anything
			// outside A–Z goes to the "#" section.
			String sortKey = pinyinHelper.getPinyin(countryName[i]).substring(0, 1).toUpperCase();
			if (sortKey.matches("[A-Z]")) {
				country.setSectionLetter(sortKey.toUpperCase());
			} else {
				country.setSectionLetter("#");
			}
			list.add(country);
		}
		return list;
	}

	/**
	 * 根据过滤内容过滤国家
	 * @param filterStr
	 */
	private void filterCountries(String filterStr) 
	{
		List<Country> filterList = new ArrayList<Country>();
		if (TextUtils.isEmpty(filterStr)) {
			// An empty query restores the full list; the sort below then runs on countries itself,
			// which is already in that order.
			filterList = countries;
		} else {
			filterList.clear();
			for (Country country : countries) {
				String name = country.getName();

				// A row matches if its name contains the query exactly as typed, or if its pinyin
				// starts with the query ignoring case, e.g. "zh" matches any name whose pinyin
				// begins with zh.
				if (name.indexOf(filterStr.toString()) != -1 ||
						pinyinHelper.getPinyin(name).toLowerCase().startsWith(filterStr.toString().toLowerCase())){
					filterList.add(country);
				}
			}
		}
		Collections.sort(filterList, comparator);
		adapter.updateData(filterList);
	}

}
