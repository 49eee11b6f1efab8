/*
 * Callback that receives the name of the country the user tapped.
 */
package common.util.sortlist;

/**
 * 国籍选择监听器
 *
 */
public interface CountrySelectListener {
	void onCountrySelected(String countryName);
}
