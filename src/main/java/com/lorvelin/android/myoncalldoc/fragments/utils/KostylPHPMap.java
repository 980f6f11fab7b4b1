package com.lorvelin.android.myoncalldoc.fragments.utils;

import java.util.LinkedHashMap;

/**
 * Body parameters for PHP indexed arrays ("name[list][0]", "name[list][1]", ...): keeps the
 * entries in the order they were put, so the indexes reach the server in order.
 */
public class KostylPHPMap<K, V> extends LinkedHashMap<K, V> {
}
