/*
 * Orders news items oldest first by their creation dates; both items must carry a non-null
 * creation date.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.News;

import java.util.Comparator;

/**
 * Sorts the {@link News}s list by their creation dates
 */
public class NewsComparator implements Comparator<News> {

  /**
   * Sorts the News's ascending by their creation
   */
  @Override
  public int compare(News _firstNews, News _anotherNews) {
    return _firstNews.getCreatedOn().compareTo(_anotherNews.getCreatedOn());
  }

}
