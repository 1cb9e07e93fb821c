package com.google.analytics.tracking.android;

/**
 * Stand-in for the analytics library's entry class. The app only names the type (a field in
 * Analytics that is never assigned), so it has no members.
 */
public class GoogleAnalytics {
}
