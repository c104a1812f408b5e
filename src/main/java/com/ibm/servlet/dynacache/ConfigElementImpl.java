package com.ibm.servlet.dynacache;

import com.ibm.websphere.servlet.cache.ConfigElement;

import java.util.HashSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One cache variable: type 0 request parameter, 1 request attribute, 2 session value, 3 cookie.
 */
public class ConfigElementImpl extends ConfigElement {

	public static final int PARAMETER = 0;
	public static final int ATTRIBUTE = 1;
	public static final int SESSION = 2;
	public static final int COOKIE = 3;

	public int type;
	public boolean ignoreValue = false;
	public HashSet exclude = null;
	public boolean excludeAll = false;

	public ConfigElementImpl(int type) {
		this.type = type;
	}

	/**
	 * The variable's value in this request as a string, or null when it is absent. Attributes and
	 * session values are turned into strings by the configured method (toString by default).
	 */
	public String getValue(HttpServletRequest request) {
		Object o = null;
		switch (type) {
		case PARAMETER:
			String[] values = request.getParameterValues(id);
			if (values == null)
				return null;
			StringBuffer sb = new StringBuffer(values[0]);
			for (int i = 1; i < values.length; i++)
				sb.append(',').append(values[i]);
			return sb.toString();
		case ATTRIBUTE:
			o = request.getAttribute(id);
			break;
		case SESSION:
			HttpSession session = request.getSession(false);
			o = session == null ? null : session.getAttribute(id);
			break;
		case COOKIE:
			Cookie[] cookies = request.getCookies();
			for (int i = 0; cookies != null && i < cookies.length; i++)
				if (cookies[i].getName().equals(id))
					return cookies[i].getValue();
			return null;
		}
		if (o == null)
			return null;
		if (method == null || method.equals("toString"))
			return o.toString();
		try {
			Object r = o.getClass().getMethod(method).invoke(o);
			return r == null ? null : r.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isExcluded(String value) {
		return excludeAll || (exclude != null && exclude.contains(value));
	}
}
