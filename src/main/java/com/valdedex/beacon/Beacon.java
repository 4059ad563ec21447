package com.valdedex.beacon;

/**
 * A beacon as the data interfaces pass it around; they read nothing from it.
 */
public class Beacon {
}
