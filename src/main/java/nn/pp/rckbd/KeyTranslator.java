/*
 * Supplies the default US table from Java virtual key codes to key numbers. The base class stores
 * it and builds its code map on the first translateKeyEvent call. This class adds no character
 * table, so it translates by key code alone. Subclasses register character tables that are checked
 * before this one.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Default (US) translator which maps the Java virtual key
 * codes to key numbers.
 */
public class KeyTranslator extends KeyTranslatorBase{
	/**
	 * Each row is {virtual key code, key number}. Several codes reach one key number, e.g. 92 and
	 * 220 both give 40. A code with no row translates to null.
	 */
	private final static int keyTable[][]={
		{192,0},
		{49,1},
		{50,2},
		{51,3},
		{52,4},
		{53,5},
		{54,6},
		{55,7},
		{56,8},
		{57,9},
		{48,10},
		{45,11},
		{61,12},
		{8,13},
		
		{9,14},
		{81,15},
		{87,16},
		{69,17},
		{82,18},
		{84,19},
		{89,20},
		{85,21},
		{73,22},
		{79,23},
		{80,24},
		{91,25},
		{93,26},
		{10,27},

		{20,28},
		{65,29},
		{83,30},
		{68,31},
		{70,32},
		{71,33},
		{72,34},
		{74,35},
		{75,36},
		{76,37},
		{59,38},
		{222,39},
		{92,40},
		{16,41},
		
		{90,43},
		{88,44},
		{67,45},
		{86,46},
		{66,47},
		{78,48},
		{77,49},
		{44,50},
		{46,51},
		{47,52},
		{17,54},
		{18,55},
		{32,56},
		{27,59},

		{112,60},
		{113,61},
		{114,62},
		{115,63},
		{116,64},
		{117,65},
		{118,66},
		{119,67},
		{120,68},
		{121,69},
		{122,70},
		{123,71},
		{154,72},
		{145,73},
		
		{19,74},
		{155,75},
		{36,76},
		{33,77},
		{127,78},
		{35,79},
		{34,80},
		{38,81},
		{37,82},
		{40,83},
		{39,84},
		
		{224,87},
		{226,91},
		{225,96},
		{227,93},

		{144,85},
		{103,86},
		{104,87},
		{105,88},
		{107,89},
		{111,90},
		{100,91},
		{101,92},
		{102,93},
		{106,94},
		{97,95},
		{98,96},
		{99,97},
		{109,99},
		{96,100},
		{110,101},
		{157,105},

		{220,40},
		{219,25},
		{221,26},
		{186,38},
		{188,50},
		{190,51},
		{191,52},
		{187,12},
		{189,11}
	};

	/**
	 * Tables are only queued here. A subclass constructor runs afterwards, so its rows are put
	 * later and win on equal codes: the Microsoft German table's {187,26} replaces {187,12}.
	 */
	public KeyTranslator(){ addKeyTranslation(keyTable); }

	public Locale getLocale() { return new Locale("en", "US"); }

}
