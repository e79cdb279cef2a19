package com.zenmetor.guardian;

import com.zenmetor.util.Config;

/**
 * Web page of the product introduction, shown as HelpFeedbackActivity shows its page.
 */
public class ProductionIntroduceActivity extends HelpFeedbackActivity {

	@Override
	protected String getPageUrl() {
		return Config.ProductionIntroduceAPI;
	}
}
