package com.up366.judicial.logic.mine.interal;

/**
 * Top-level wrapper that fastjson parses the user's integral total response into. The result code
 * is parsed as an integer, and only 0 is treated as success.
 */
public class UrlMobileGetUserIntegral {

	private UserIntegralResult result;

	public UserIntegralResult getResult() {
		return result;
	}

	public void setResult(UserIntegralResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "UrlMobileGetUserIntegral [result=" + result + "]";
	}

	public static class UserIntegralResult {
		private String code;
		private String integration;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		/**
		 * The student's total integral on the server, as decimal text.
		 */
		public String getIntegration() {
			return integration;
		}

		public void setIntegration(String integration) {
			this.integration = integration;
		}

		@Override
		public String toString() {
			return "UserIntegralResult [code=" + code + ", integration=" + integration + "]";
		}
	}

}
