/*
 * Groups a title element, its option elements, the id of the selected option and an unset flag.
 * Fields are set through the constructor or setters. Nothing checks that selectedOptionId matches
 * any option.
 */
package jp.co.velralio.tamago.clicker.model;

import java.util.List;

public class PushTag {
	private PushTagElement title;
	private List<PushTagElement> options;
	private String selectedOptionId;
	/**
	 * The false default never survives construction, because the only constructor always assigns
	 * the flag.
	 */
	private boolean isUnset = false;
	
	public PushTag(PushTagElement title, List<PushTagElement> options,
			String selectedOptionId, boolean isUnset) {
		super();
		this.title = title;
		this.options = options;
		this.selectedOptionId = selectedOptionId;
		this.isUnset = isUnset;
	}

	public List<PushTagElement> getOptions() {
		return options;
	}

	public String getSelectedOptionId() {
		return selectedOptionId;
	}

	public PushTagElement getTitle() {
		return title;
	}

	public boolean isUnset() {
		return isUnset;
	}

	public void setIsUnset(boolean isUnset) {
		this.isUnset = isUnset;
	}

	public void setOptions(List<PushTagElement> options) {
		this.options = options;
	}

	public void setSelectedOptionId(String selectedOptionId) {
		this.selectedOptionId = selectedOptionId;
	}

	public void setTitle(PushTagElement title) {
		this.title = title;
	}
}
