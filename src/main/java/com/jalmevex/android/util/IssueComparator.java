/*
 * Orders issues by descending id by comparing the second issue's id with the first's, so ids 3 and
 * 7 sort as 7, 3.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.Issue;

import java.util.Comparator;

/**
 * Sorts the {@link Issue}s list by their IDs
 */
public class IssueComparator implements Comparator<Issue> {

  /**
   * Sorts the {@link Issue}s list descending by their IDs
   */
  @Override
  public int compare(Issue _someIssue, Issue _anotherIssue) {
    return _anotherIssue.getId().compareTo(_someIssue.getId());
  }

}
