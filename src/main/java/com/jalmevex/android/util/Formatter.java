/*
 * Turns values into display text: format picks a helper by the runtime type of its argument and
 * appends an optional suffix. The date and time helpers use the device's default locale, and the
 * time helper also reads a string resource through the application context. formatString
 * separately shortens long text at a word boundary. Every method is static and no state is kept
 * between calls.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineVersion;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.ta.beans.Version;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Just a class that formats objects in a uniform and special way.
 */
public class Formatter {

  /**
   * This method switches through the possible object type and returns a
   * converted String.
   * 
   * @param _object -
   *          The object to convert to String.
   * @param _suffix -
   *          An optional parameter for a suffix
   * @return - The formatted String.
   */
  public static String format(Object _object, String... _suffix) {
    // The suffix parts are joined with single spaces and appended with no leading space, so
    // format(3, "h") gives "3h". With no suffix arguments the array is empty and nothing is
    // appended.
    String suffix = Util.implode(_suffix, " ");

    // Null yields an empty string and drops the suffix. Otherwise the first matching type wins: a
    // Date or Calendar becomes its date, a comma and its time; beans and the enum go to their
    // helpers; Strings are trimmed; anything else uses its toString. The private helpers are
    // called only from here, after this null check.
    return (_object == null ? "" : (_object instanceof Date ? formatDate((Date) _object) + ", " + formatTime((Date) _object) + suffix
        : (_object instanceof Calendar ? formatDate(((Calendar) _object).getTime()) + ", " + formatTime(((Calendar) _object).getTime()) + suffix
            : (_object instanceof User ? formatUser((User) _object) + suffix : (_object instanceof Tracker ? formatTracker((Tracker) _object) + suffix
                : (_object instanceof Version ? formatVersion((Version) _object) + suffix : (_object instanceof Project ? formatProject((Project) _object)
                    + suffix : (_object instanceof RedmineVersion ? formatRedmineVersion((RedmineVersion) _object) + suffix : (_object instanceof Float
                    || _object instanceof Integer || _object instanceof Long || _object instanceof Double ? String.valueOf(_object) + suffix
                    : (_object instanceof String ? ((String) _object).trim() + suffix : _object.toString() + suffix))))))))));
  }

  /**
   * Formats a {@link Date} with time to a unified display formatted string.
   * 
   * @param _date -
   *          The date to stringify.
   * @return - The date and time formatted {@link String}.
   */
  public static String formatDateWithTime(Date _date) {
    // Gives the same text as format does for a Date with no suffix; a null date gives just ", "
    // because both helpers return empty.
    return formatDate(_date) + ", " + formatTime(_date);
  }

  /**
   * Formats a {@link Date} to the right locale when displaying.
   * 
   * @param _date
   *          The {@link Date} to format to {@link String}.
   * @return The {@link String} formatted date.
   */
  public static String formatDate(Date _date) {
    String s = "";

    if (_date != null) {
      // A new DateFormat is made on each call, since DateFormat instances are not thread-safe and
      // must not be shared.
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
      s = df.format(_date);
    }
    return s;
  }

  /**
   * Formats a {@link Date} to human readable time.
   * 
   * @param _date
   *          The {@link Date} to format to {@link String}.
   * @return The {@link String} formatted time.
   */
  public static String formatTime(Date _date) {
    String s = "";

    if (_date != null) {
      DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
      // The timesuffix resource follows the time, so the application context must already be set
      // up when this runs.
      s = df.format(_date) + RedmineApplicationContext.getAppContext().getResources().getString(R.string.timesuffix);
    }
    return s;
  }

  /**
   * Simple formatter for {@link User}s
   * 
   * @param _user -
   *          The user to format to String.
   * @return - The full name, or an empty String if the user has no id.
   */
  private static String formatUser(User _user) {
    // A user without an id is shown as empty rather than by its name.
    return (_user != null && _user.getId() != null ? _user.getFullName() : "");
  }

  /**
   * Simple formatter for {@link Tracker}s
   * 
   * @param _tracker -
   *          The tracker to format to String.
   * @return - The tracker name.
   */
  private static String formatTracker(Tracker _tracker) {
    return _tracker.getName();
  }

  /**
   * Simple formatter for {@link Version}s
   * 
   * @param _version -
   *          The version to format to String.
   * @return - The version name, or an empty String if the version has no id.
   */
  private static String formatVersion(Version _version) {
    return (_version != null && _version.getId() != null ? _version.getName() : "");
  }

  /**
   * Simple formatter for {@link Project}s
   * 
   * @param _project -
   *          The project to format to String.
   * @return - The project name, or an empty String if the project has no id.
   */
  private static String formatProject(Project _project) {
    return (_project != null && _project.getId() != null ? _project.getName() : "");
  }

  /**
   * Simple formatter for if user selects an redmine version to connect to.
   * 
   * @param _redmineVersion -
   *          The redmineversion which has been chosen.
   * @return - The display name of the version.
   */
  private static String formatRedmineVersion(RedmineVersion _redmineVersion) {
    // Each listed constant maps to a localized label from resources, and any other constant gets
    // the dashes. Switching on a null enum would throw, which format's null check prevents.
    switch (_redmineVersion) {
    case REDMINE_1_0:
      return RedmineApplicationContext.getAppContext().getResources().getString(R.string.redmine_version_1_0);
    case REDMINE_1_1:
      return RedmineApplicationContext.getAppContext().getResources().getString(R.string.redmine_version_1_1);
    case REDMINE_2_0:
      return RedmineApplicationContext.getAppContext().getResources().getString(R.string.redmine_version_2_0);
    case CHILIPROJECT_1_2:
      return RedmineApplicationContext.getAppContext().getResources().getString(R.string.chiliproject_1_2);
    default:
      return "--";
    }
  }

  /**
   * Chops too long Strings not exceeding the given length
   * 
   * @param _value -
   *          The <code>String</code> to chop.
   * @param _maxlength -
   *          The length to which to reduce the String.
   * @return - The chopped String.
   */
  public static String formatString(String _value, int _maxlength) {
    String s = _value;

    // Text no longer than the limit is returned unchanged. A cut result can be up to four
    // characters longer than _maxlength because of the added dots.
    if (_value.length() > _maxlength) {
      String choppedValue = _value.substring(0, _maxlength);
      // cut at the last word boundary, if there is one
      int lastSpace = choppedValue.lastIndexOf(" ");
      if (lastSpace > -1) {
        // Example: "hello big world" with limit 10 is cut to "hello big ", then at the space at
        // index 9 to "hello big", giving "hello big....". With no space, the hard cut at the limit
        // is kept.
        choppedValue = choppedValue.substring(0, lastSpace);
      }
      s = choppedValue + "....";
    }

    return s;
  }
}
