package com.veldalin.core;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.util.Utils;

import java.io.IOException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {

	/**
	 * We get the tweet's id and store it as aux data (-1 on failure).
	 * @param jp
	 * @param data
	 */
	private static void parseTweetId(final JsonParser jp, final CollectedData data) {
		// Testing
		if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			data.setAuxData(-1);
			return;
		}

		final Account account = AccountManager.getAccount(data.getAccountId());
		if (account == null) {
			data.setAuxData(-1);
			return;
		}

		try {
			// Step onto the opening brace if the parser is not already on it.
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				jp.nextToken();
			}
			String currentName, id = null;

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				currentName = jp.getCurrentName();
				jp.nextValue();

				if ("id".equals(currentName)) {
					id = jp.getText();
					break;
				} else {
					// Nested objects and arrays are skipped whole, so only a top-level "id" is
					// read.
					jp.skipChildren();
				}
			}
			// When no "id" field is found, aux data keeps its earlier value rather than being set
			// to -1.
			if (id != null) {
				data.setAuxData(Long.parseLong(id)); // our tweet id
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(-1);
		} finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
			}
			
			// Runs on every path after parsing begins, so the response is always released.
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
	}
	
	
	
}
