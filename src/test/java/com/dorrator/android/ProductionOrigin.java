package com.dorrator.android;

/**
 * JUnit category of the tests that need the production origin (app links): the build runs them
 * in their own JVM without site.url, where no name resolves, and keeps them out of the other run.
 */
public interface ProductionOrigin {
}
