/*
 * Logback filter whose verdict depends on the run mode reported by Development. In debug,
 * development or testing mode it passes INFO and above and denies lower levels. Otherwise WARN and
 * above pass, and lower levels are accepted only from logger names listed through
 * setLoggerNameFilterLetGoAll. setLetGoAllIfSet can turn the filter off completely.
 */
package com.obnoto.fingerprintdesktopclient;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;

public class LogFilterInfoInDevelWarinInProduction extends
		Filter<ILoggingEvent> {

	private final Set<String> filters = new HashSet<String>();
	private boolean letAllGo = false;

	@Override
	public FilterReply decide(ILoggingEvent event) {
		// NEUTRAL leaves the decision to later filters and to the logger levels.
		if (letAllGo) {
			return FilterReply.NEUTRAL;
		} else {
			if (Development.isDebug() || Development.isDevelopment()
					|| Development.isTesting()) {
				if (event != null && event.getLevel() != null
						&& event.getLevel().isGreaterOrEqual(Level.INFO)) {
					return FilterReply.NEUTRAL;
				} else {
					return FilterReply.DENY;
				}
			} else {
				if (event != null && event.getLevel() != null
						&& event.getLevel().isGreaterOrEqual(Level.WARN)) {
					if (isLogRefused(event)) {
						return FilterReply.DENY;
					} else {
						return FilterReply.NEUTRAL;
					}
				} else {
					// ACCEPT, unlike NEUTRAL, makes Logback skip the remaining filters for this
					// event.
					if (passesFilter(event.getLoggerName())) {
						return FilterReply.ACCEPT;
					} else {
						return FilterReply.DENY;
					}
				}
			}
		}
	}

	public void setLoggerNameFilterLetGoAll(final String loggerNameFilter) {
		filters.clear();
		if (loggerNameFilter != null) {
			// Names are split on spaces, commas and semicolons and then matched exactly, not by
			// prefix. For example, "a.b, c" gives a.b and c, and a logger named a.b.x does not
			// pass.
			StringTokenizer tok = new StringTokenizer(loggerNameFilter, " ,;");
			while (tok.hasMoreElements()) {
				filters.add(tok.nextToken());
			}
		}
	}

	public void setLetGoAllIfSet(final String systemPropertyName) {
		if (System.getProperty(systemPropertyName) != null) {
			letAllGo = true;
			LoggerFactory.getLogger(getClass()).info(
					getClass().getName() + " instance disabled by "
							+ systemPropertyName + " system property");
		}
	}

	private boolean passesFilter(String loggerName) {
		return filters.contains(loggerName);
	}

	private static boolean isLogRefused(ILoggingEvent event) {
		if (event != null && event.getLevel() != null) {
			if (event.getMessage() == null) {
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
