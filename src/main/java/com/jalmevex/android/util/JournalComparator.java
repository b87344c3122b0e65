/*
 * Orders journals oldest first by their creation dates, calling compareTo on the first journal's
 * date, so neither date may be null.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.Journal;

import java.util.Comparator;

/**
 * Sorts the {@link Journal}s list by their creation dates
 */
public class JournalComparator implements Comparator<Journal> {

  /**
   * Sorts the Journals by their creation
   */
  @Override
  public int compare(Journal _firstJournal, Journal _anotherJournal) {
    return _firstJournal.getCreatedOn().compareTo(_anotherJournal.getCreatedOn());
  }

}
