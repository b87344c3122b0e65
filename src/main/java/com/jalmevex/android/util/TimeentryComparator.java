/*
 * Orders time entries oldest first by their creation dates, calling compareTo on the first entry's
 * date, so neither date may be null.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.TimeEntry;

import java.util.Comparator;

/**
 * Sorts the {@link TimeEntry}s list by their creation dates
 */
public class TimeentryComparator implements Comparator<TimeEntry> {

  /**
   * Sorts the TimeEntries ascending by their creation
   */
  @Override
  public int compare(TimeEntry _firstTime, TimeEntry _anotherTime) {
    return _firstTime.getCreatedOn().compareTo(_anotherTime.getCreatedOn());
  }

}
