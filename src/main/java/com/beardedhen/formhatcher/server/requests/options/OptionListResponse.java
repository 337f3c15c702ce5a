/*
 * Carries the option lists found under the JSON key OptionList; Gson leaves the list null when
 * that key is absent.
 */
package com.beardedhen.formhatcher.server.requests.options;

import com.google.gson.annotations.SerializedName;
import com.beardedhen.formhatcher.db.OptionList;

import java.util.List;

public class OptionListResponse {
	
	@SerializedName("OptionList")
	private List<OptionList> optionLists;
	
	public List<OptionList> getOptionLists() {
		return optionLists;
	}

}
