// Stand-in for the host: the logger that the host gives every service.
package com.ibm.team.repository.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes a service's messages to the JDK logger named after the service's class. */
public class Log {

    private final Logger logger;

    public Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /** Logs an error, identified by a message id, with the exception that caused it. */
    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
