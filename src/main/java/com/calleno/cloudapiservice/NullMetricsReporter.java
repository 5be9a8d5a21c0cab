/*
 * Implements each overridden MetricsReporter method with an empty body, so timers, gauges,
 * histograms and counters are all dropped. CloudApiUtils.getMetricsReporter returns one when no
 * reporter has been set.
 */
package com.calleno.cloudapiservice;

public class NullMetricsReporter implements MetricsReporter {

    @Override
    public void startTimer(String metricName, Pair<String, Object>... labels) {
    }

    @Override
    public void stopTimer(String metricName, Pair<String, Object>... labels) {
    }

    @Override
    public void updateGauge(String metricName, long value, Pair<String, Object>... labels) {
    }

    /**
     * Unlike the other methods, this one takes no labels.
     */
    @Override
    public void updateHistogram(String metricName, long value) {
    }

    @Override
    public void incrementCounter(String metricName, Pair<String, Object>... labels) {
    }

    @Override
    public void incrementCounter(String metricName, long value, Pair<String, Object>... labels) {
    }
}
