/*
 * Shared base for the API clients. It keeps an Android Context and builds POST requests to one
 * backend URL, with the operation chosen by the "func" parameter. Subclasses add a "param" value
 * and call makeRequestAsync. RequestListener logs a failure and posts an OnConnectionFailedEvent
 * on the default EventBus; listeners that override onError call super before telling their own
 * Callback.
 */
package net.zenvevik.cokeconnections.api;

import android.content.Context;

import de.greenrobot.event.EventBus;

import net.zenvevik.cokeconnections.events.OnConnectionFailedEvent;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Method;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response.Status;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.WebRequestListener;
import net.zenvevik.core.utils.Logger;

public class BaseCokeApi {

	public static final String BASE_URL = "https://api.example/connect2/backend/index.php";

	private Context context;

	public BaseCokeApi(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Subclasses must add their own "param" value before sending. The "func" value set here
	 * selects the backend operation.
	 */
	protected WebRequest getBaseRequest(String apiName) {
		WebRequest request = new WebRequest(context, BASE_URL, Method.POST);
		request.setConnectionTimeout(20000);
		request.setReadTimeout(20000);
		request.addParam("func", apiName);
		return request;
	}

	public static abstract class Callback<T> {

		public abstract void onSuccess(T result);

		/**
		 * Does nothing by default, so a caller that only handles success needs to override
		 * onSuccess alone.
		 */
		public void onError() {
		}
	}

	protected static abstract class RequestListener implements WebRequestListener {

		@Override
		public void onError(Status status, Response response) {
			Logger.e(status, response);
			EventBus.getDefault().post(new OnConnectionFailedEvent());
		}
	}
}
