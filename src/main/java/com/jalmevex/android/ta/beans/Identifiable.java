/*
 * Declares only getId, a boxed Integer that stays null until set.
 */
package com.jalmevex.android.ta.beans;

/**
 * Every Redmine entity with a numeric id.
 */
public interface Identifiable {

	Integer getId();
}
