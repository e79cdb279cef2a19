package com.zenmetor.guardian;

import com.zenmetor.util.Config;

/**
 * Web page of the product manual, shown as HelpFeedbackActivity shows its page.
 */
public class ProductMaunalActivity extends HelpFeedbackActivity {

	@Override
	protected String getPageUrl() {
		return Config.ProductionMaunalAPI;
	}
}
