package com.cynerel.model;

/**
 * A channel item saved into the offline favorite_info table.
 */
public class Column extends HotNews {
}
