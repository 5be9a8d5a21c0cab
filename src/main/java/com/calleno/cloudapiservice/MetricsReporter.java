/*
 * Defines the callbacks a metrics backend implements: timers started and stopped by name, gauges,
 * histograms and counters. Every call except the histogram takes varargs Pair labels, and counters
 * step by one or by a given amount.
 */
package com.calleno.cloudapiservice;

/**
 * Receives the library's metrics. Labels are name/value pairs; set one with
 * CloudApiUtils.setMetricsReporter.
 */
public interface MetricsReporter {

    void startTimer(String metricName, Pair<String, Object>... labels);

    void stopTimer(String metricName, Pair<String, Object>... labels);

    void updateGauge(String metricName, long value, Pair<String, Object>... labels);

    void updateHistogram(String metricName, long value);

    void incrementCounter(String metricName, Pair<String, Object>... labels);

    void incrementCounter(String metricName, long value, Pair<String, Object>... labels);

    /**
     * Immutable label. The constructor is private, so labels can only be made through Pair.of.
     */
    final class Pair<K, V> {
        private final K key;
        private final V value;

        private Pair(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public static <K, V> Pair<K, V> of(K key, V value) {
            return new Pair<>(key, value);
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
