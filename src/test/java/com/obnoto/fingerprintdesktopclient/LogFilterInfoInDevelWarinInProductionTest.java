/*
 * Checks the filter's replies for logger names listed in loggerNameFilterLetGoAll, in production
 * and in testing mode, and with a let-go-all system property set. Development's testing flag and
 * that property are global, so the finally block resets both.
 */
package com.obnoto.fingerprintdesktopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogFilterInfoInDevelWarinInProductionTest {

    @Test
    void decidesByDevelopmentStateAndLoggerName() {
        LogFilterInfoInDevelWarinInProduction filter = new LogFilterInfoInDevelWarinInProduction();
        // Names are separated by a comma and a space.
        filter.setLoggerNameFilterLetGoAll("a.Listed, b.Listed");
        try {
            Development.setTesting(false);
            assertEquals(FilterReply.NEUTRAL, filter.decide(event("c.Other", Level.WARN)));
            assertEquals(FilterReply.ACCEPT, filter.decide(event("b.Listed", Level.DEBUG)));
            // A child of a listed name is denied at INFO in production, while the listed name
            // itself is accepted even at DEBUG.
            assertEquals(FilterReply.DENY, filter.decide(event("a.Listed.Child", Level.INFO)));

            Development.setTesting(true);
            assertEquals(FilterReply.NEUTRAL, filter.decide(event("c.Other", Level.INFO)));
            // In testing mode a listed name at DEBUG is denied, and an unlisted one is left
            // neutral.
            assertEquals(FilterReply.DENY, filter.decide(event("a.Listed", Level.DEBUG)));

            // An empty value still counts as set.
            System.setProperty("test.letgoall", "");
            filter.setLetGoAllIfSet("test.letgoall");
            assertEquals(FilterReply.NEUTRAL, filter.decide(event("c.Other", Level.DEBUG)));
        } finally {
            Development.setTesting(false);
            System.clearProperty("test.letgoall");
        }
    }

    private static LoggingEvent event(String loggerName, Level level) {
        // An event on the named logger at the given level, with no arguments and no throwable.
        return new LoggingEvent(Logger.class.getName(), (Logger) LoggerFactory.getLogger(loggerName), level, "message", null, null);
    }

}
