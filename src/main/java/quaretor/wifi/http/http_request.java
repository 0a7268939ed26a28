package quaretor.wifi.http;

import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Triggers an IFTTT maker webhook: the values go out as value1, value2, value3 of a JSON body.
 */
public class http_request {
	private final String mUrl;

	public http_request(String url) {
		mUrl = url;
	}

	/**
	 * Sends on its own thread, so callers on the UI thread do not wait for the network.
	 */
	public void prepare_data(final String method, String[] values) {
		Map<String, Object> body = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i++) {
			body.put("value" + (i + 1), values[i]);
		}
		final String data = Json.toString(body);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (method.equals("POST"))
					Https.post(mUrl, null, data);
				else
					Https.get(mUrl, null);
			}
		}).start();
	}
}
