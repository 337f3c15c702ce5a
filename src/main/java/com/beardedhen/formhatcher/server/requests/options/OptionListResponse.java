package com.beardedhen.formhatcher.server.requests.options;

import com.b.a.a.b_2;
import com.beardedhen.formhatcher.db.OptionList;

import java.util.List;

/**
 * Reply to OptionListRequest, read from the "OptionList" JSON key.
 */
public class OptionListResponse {
	
	@b_2(a = "OptionList")
	private List<OptionList> optionLists;
	
	/**
	 * Null if the reply had no "OptionList" key.
	 */
	public List<OptionList> getOptionLists() {
		return optionLists;
	}

}
