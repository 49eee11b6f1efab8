/*
 * Row model for the country list: a display name and a section letter, which is "0" for pinned
 * rows and A–Z or "#" otherwise.
 */
package common.util.sortlist;

/**
 * Country实体类
 *
 */
public class Country {
	private String name;
	private String sectionLetter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSectionLetter() {
		return sectionLetter;
	}

	public void setSectionLetter(String sectionLetter) {
		this.sectionLetter = sectionLetter;
	}
}
