/*
 * String constants shared across the app: two mode names, plus the intent actions, categories and
 * extra keys used to exchange scan data with handheld scanner broadcast interfaces.
 */
package br.com.draravel.contasteinventario;

public class Constants {

    /**
     * Each mode name's value equals its constant name, so a comparison can use either the constant
     * or the literal.
     */
    public static final String LEITURA_CONTINUA = "LEITURA_CONTINUA";
    public static final String PATRIMONIAL = "PATRIMONIAL";

    public static final String DATA_SCAN_UBX_STRING = "com.ubx.datawedge.data_string";

    public static final String SCANNER_INPUT_PLUGIN = "com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN";

    /**
     * Actions to open and close a scanner and to receive its decoded-data callback.
     */
    public static final String ACTION_BARCODE_OPEN 		= "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
    public static final String ACTION_BARCODE_CLOSE 		= "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
    public static final String ACTION_BARCODE_CALLBACK_DECODING_DATA	= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";

    /**
     * This is the only action here under the app's own name; the other action strings belong to
     * external scanner interfaces.
     */
    public static final String PROFILE_INTENT_ACTION = "draravel.SCAN";
	public static final String DATAWEDGE_SCAN_EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";
	public static final String DATAWEDGE_RETURN_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
	public static final String DATAWEDGE_RETURN_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Extra keys with plain values, not prefixed by any package name.
     */
    public static final String EXTRA_HANDLE    				= "EXTRA_HANDLE";
    public static final String EXTRA_INT_DATA3        	   	= "EXTRA_INT_DATA3";
    public static final String EXTRA_BARCODE_DECODING_DATA     = "EXTRA_BARCODE_DECODING_DATA";

    public static final String EXTRA_PARAMETER					= "com.symbol.datawedge.api.EXTRA_PARAMETER";
}
