package com.zenmetor.guardian;

import com.zenmetor.util.Config;

/**
 * Web page of the common questions, shown as HelpFeedbackActivity shows its page.
 */
public class QuestionAndAnswerActivity extends HelpFeedbackActivity {

	@Override
	protected String getPageUrl() {
		return Config.QuestionAndAnswerAPI;
	}
}
