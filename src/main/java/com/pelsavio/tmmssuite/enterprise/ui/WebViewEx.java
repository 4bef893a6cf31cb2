/*
 * Lets pages call Java objects registered by name. On API 17 and later, registration goes straight
 * to the platform. On older releases the objects are kept in a map and exposed through a generated
 * JavaScript snippet whose functions call prompt() with the protocol prefix followed by JSON
 * naming the object, method and arguments. The chrome client routes such prompts to
 * handleJsPrompt, which finds the method by reflection and answers the prompt with its result. The
 * snippet is cached in injectedScript, reloaded on progress and title changes, and cleared
 * whenever the map changes so the next update rebuilds it.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewEx extends WebView {

	private static final String TAG = LogTagUtil.getLogTag(WebViewEx.class);

	/**
	 * getMethods also returns the public methods inherited from Object, so methods with these
	 * names are left out of the generated script and refused when they come back in a prompt.
	 */
	private static final String[] OBJECT_METHOD_NAMES = new String[] { "getClass", "hashCode", "notify", "notifyAll",
			"equals", "toString", "wait" };

	/**
	 * Marks a prompt message as a bridge call; handleJsPrompt strips it and parses the rest as
	 * JSON.
	 */
	private static final String protocol = "com.pelsavio.tmmssuite.enterprise:";

	private class WebViewChromeClient extends WebChromeClient {

		@Override
		public final void onProgressChanged(WebView view, int newProgress) {
			// Runs at every progress step, so on older releases the script is loaded many times
			// per page, which restores the window properties that a new document starts without.
			onPageUpdated(view);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			if (view instanceof WebViewEx) {
				// True means the prompt was answered here, confirmed or cancelled; false lets the
				// default prompt handling show it.
				if (!handleJsPrompt(view, url, message, defaultValue, result)) {
					return super.onJsPrompt(view, url, message, defaultValue, result);
				} else {
					return true;
				}
			}

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public final void onReceivedTitle(WebView view, String title) {
			onPageUpdated(view);
		}
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWebView(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWebView(context);
	}

	public WebViewEx(Context context) {
		super(context);
		setupWebView(context);
	}

	private void setupWebView(Context context) {
		// Installed through super so this private client receives prompts; a later call with
		// another client would replace it and bridge prompts would no longer reach handleJsPrompt.
		super.setWebChromeClient(new WebViewChromeClient());
		removeSearchBoxBridge();
	}

	private String injectedScript = null;

	private HashMap<String, Object> jsInterfaces = new HashMap<String, Object>();

	@Override
	public void addJavascriptInterface(Object object, String name) {
		// Null or empty names are ignored without error.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		if (isJellyBeanMr1OrLater()) {
			super.addJavascriptInterface(object, name);
		} else {
			// A name already present is replaced by the new object; clearing the cache makes the
			// next page update rebuild the script.
			jsInterfaces.put(name, object);
			injectedScript = null;
		}
	}

	@Override
	public void removeJavascriptInterface(String name) {
		if (isJellyBeanMr1OrLater()) {
			super.removeJavascriptInterface(name);
		} else {
			jsInterfaces.remove(name);
			injectedScript = null;
			// Rebuilds and reloads the script at once instead of waiting for the next page update.
			reinjectInterfaces();
		}
	}

	private boolean removeSearchBoxBridge() {
		// Only on API 11 through 16 is the interface named by SEARCH_BOX_JAVA_BRIDGE removed; the
		// result reports whether the removal was attempted.
		if (isHoneycombOrLater() && !isJellyBeanMr1OrLater()) {
			super.removeJavascriptInterface(SEARCH_BOX_JAVA_BRIDGE);
			return true;
		}
		return false;
	}

	private static final String SEARCH_BOX_JAVA_BRIDGE = "searchBoxJavaBridge_";

	private void reinjectInterfaces() {
		if (isJellyBeanMr1OrLater()) {
			return;
		}
		// Reuses the cached script when present, otherwise builds and caches it before loading.
		if (!TextUtils.isEmpty(injectedScript)) {
			loadInjectedScript();
		} else {
			injectedScript = buildInjectedScript();
			loadInjectedScript();
		}
	}

	public void onPageUpdated(WebView web) {
		if (web instanceof WebViewEx) {
			reinjectInterfaces();
		}
	}

	private void loadInjectedScript() {
		// The string starts with "javascript:", so loadUrl runs it in the current page instead of
		// navigating.
		this.loadUrl(injectedScript);
	}

	/**
	 * Wraps the stubs of all registered objects in one immediately invoked function; an exception
	 * stops the loop, but the script is still closed and returned with what was appended so far.
	 */
	private String buildInjectedScript() {
		if (jsInterfaces.size() == 0) {
			injectedScript = null;
		} else {
			Set<Entry<String, Object>> set = jsInterfaces.entrySet();
			Iterator<Entry<String, Object>> i = set.iterator();
			StringBuilder script = new StringBuilder();
			script.append("javascript:");
			script.append("(function JsAddJavascriptInterface_(){");
			try {
				while (i.hasNext()) {
					Entry<String, Object> entry = i.next();
					appendInterfaceScript(entry.getKey(), entry.getValue(), script);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			script.append("})()");
			Log.d(TAG, script.toString());
			return script.toString();
		}
		return null;
	}

	/**
	 * Emits one JavaScript function per public method, with the same number of parameters; e.g.
	 * foo(String,int) on "app" becomes foo:function(arg0,arg1){return
	 * prompt(prefix+JSON.stringify({obj:'app',func:'foo',args:[arg0,arg1]}));}. Overloads share
	 * one key, so the last one written wins.
	 */
	private void appendInterfaceScript(String objName, Object obj, StringBuilder sb) {

		if (TextUtils.isEmpty(objName) || obj == null || sb == null) {
			return;
		}

		Class<?> cls = obj.getClass();

		sb.append("    window.").append(objName).append("={");

		Method[] methods = cls.getMethods();
		for (Method m : methods) {
			String method = m.getName();
			if (isObjectMethod(method)) {
				continue;
			}
			sb.append("        ").append(method).append(":function(");

			// build parameters
			int parameterLen = m.getParameterTypes().length;
			if (parameterLen > 0) {
				// Writes arg0 to argN-2 each followed by a comma, then argN-1 without one; zero
				// parameters leave the list empty.
				for (int i = 0; i < parameterLen - 1; i++) {
					sb.append("arg").append(i).append(",");
				}
				sb.append("arg").append(parameterLen - 1);
			}
			sb.append(") {");

			// build return section
			Class<?> retClass = m.getReturnType();
			// Void methods ignore the prompt's value; the others return the string the prompt
			// yields, which is the result's toString or an empty string.
			if (retClass == java.lang.Void.TYPE) {
				sb.append("            prompt('").append(protocol).append("'+");
			} else {
				sb.append("            return ").append("prompt('").append(protocol).append("'+");
			}

			sb.append("JSON.stringify({");
			sb.append("obj").append(":'").append(objName).append("',");
			sb.append("func").append(":'").append(method).append("',");
			sb.append("args").append(":[");
			if (parameterLen > 0) {
				for (int i = 0; i < parameterLen - 1; i++) {
					sb.append("arg").append(i).append(",");
				}
				sb.append("arg").append(parameterLen - 1);
			}
			sb.append("]})");

			sb.append(");");

			// end of functions
			sb.append("        }, ");
		}

		sb.append("    };");
	}

	public boolean handleJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Only messages with the prefix are claimed; anything else returns false and shows as an
		// ordinary prompt.
		if (message.startsWith(protocol)) {
			try {
				String params = message.substring(protocol.length());
				JSONObject json = new JSONObject(params);
				String objName = json.getString("obj");
				String method = json.getString("func");

				if (isObjectMethod(method)) {
					return false;
				}

				JSONArray jsonArgs = json.getJSONArray("args");
				Object[] args = null;
				if (jsonArgs != null) {
					int n = jsonArgs.length();
					if (n > 0) {
						args = new Object[n];
						for (int i = 0; i < n; i++) {
							args[i] = jsonArgs.get(i);
						}
					}
				}

				invokeInterfaceMethod(result, objName, method, args);
				// True even when invocation fails, because invokeInterfaceMethod has already
				// cancelled the result.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Malformed JSON or missing keys cancel the prompt, so the page's prompt call returns
			// null.
			result.cancel();
			return true;
		}
		return false;
	}

	private boolean invokeInterfaceMethod(JsPromptResult result, String objName, String method, Object[] args) {
		Log.d(TAG, "start handle js interface : " + method);
		// An unknown object name cancels the prompt.
		Object obj = jsInterfaces.get(objName);
		if (obj == null) {
			result.cancel();
			return false;
		}
		Class<?>[] parameterClass = null;
		int n = ((args != null) ? args.length : 0);
		if (n > 0) {
			parameterClass = new Class<?>[n];
			for (int i = 0; i < n; i++) {
				parameterClass[i] = toParamClass(args[i]);
			}
		}
		boolean ret = true;
		try {
			// Lookup needs an exact signature: args [5,"x"] look for method(int, String), so a
			// method declared with long or Integer parameters is not found and the prompt is
			// cancelled.
			Method fn = obj.getClass().getMethod(method, parameterClass);
			Object rtv = fn.invoke(obj, args);
			// Void methods yield null from invoke, so the page receives an empty string for them
			// and for null results.
			boolean isVoidReturnType = (rtv == null) || (rtv.getClass() == Void.TYPE);
			result.confirm(isVoidReturnType ? "" : rtv.toString());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		if (!ret) {
			result.cancel();
		}
		return ret;
	}

	private static Class<?> toParamClass(Object arg) {
		Class<?> c = arg.getClass();
		// Integer maps to int, Boolean to boolean, and every other type to String.
		return (c == Integer.class) ? int.class : (c == Boolean.class ? boolean.class : String.class);
	}

	private boolean isObjectMethod(String method) {
		for (String name : OBJECT_METHOD_NAMES) {
			if (name.equals(method)) {
				return true;
			}
		}
		return false;
	}

	private boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= 17;
	}

}
