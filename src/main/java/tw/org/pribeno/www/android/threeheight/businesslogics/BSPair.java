package tw.org.pribeno.www.android.threeheight.businesslogics;

import java.util.Date;

/**
 * The before-meal and after-meal readings of one meal on one day. type is the before-meal type
 * id; a value of 0 means that half has not been read.
 */
class BSPair {
	int type;
	float BeforeValue;
	float AfterValue;
	Date BeforeTime;
	Date AfterTime;
}
