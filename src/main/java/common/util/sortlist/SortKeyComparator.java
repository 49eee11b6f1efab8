package common.util.sortlist;

import java.util.Comparator;

/**
 * 比较器类，按sortKey大小进行比较
 *
 */
public class SortKeyComparator implements Comparator
{
	@Override
	public int compare(Object arg0, Object arg1) {
		Country pm0 = (Country) arg0;
		Country pm1 = (Country) arg1;
		//比较字母。
		return compareSortKeys(pm0, pm1);
	}
	
	/**
	 * 根据sortkey比较
	 * @param pm0 : country 1
	 * @param pm1 : country 2
	 * @return <0 if country 1 less than country 2 <br> =0 if equals <br> >0 if country 1 greater than country 2
	 */
	public int compareSortKeys(Country pm0, Country pm1)
	{
		// "@" always sorts first and "#" always last. Other keys compare as strings, so "0" comes
		// before "A".
		if(pm0.getSectionLetter().equals(pm1.getSectionLetter())){
			return 0;
		}
		else if(pm0.getSectionLetter().equals("@") || pm1.getSectionLetter().equals("#")){
			return -1;
		}
		else if(pm0.getSectionLetter().equals("#") || pm1.getSectionLetter().equals("@")){
			return 1;
		}
		else{
			return pm0.getSectionLetter().compareTo(pm1.getSectionLetter());
		}
	}

}
