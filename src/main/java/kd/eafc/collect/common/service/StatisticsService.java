/*
 * Declares the public StatisticsService class, which has no fields or methods.
 */
package kd.eafc.collect.common.service;

public class StatisticsService {
}
