/*
 * Holds the province list for the plate keyboard and the named handlers that keyboard markup calls
 * by name, such as Input.NumberSelect inside an OnClicked string.
 */
package cc.sync;

import common.apkinfo.NamedHandler;

public class InputConfig
{
	public static String provinces = "川,鄂,甘,赣,贵,桂,黑,沪,京,津,吉,"
			+ "冀,晋,鲁,辽,蒙,闽,宁,青,琼,陕,苏,皖,湘,新,渝,云,豫,粤,藏,浙";
	public static NamedHandler numberSelect = new NamedHandler(
			"Input.NumberSelect", new NumberSelectAction());
	public static NamedHandler numberInit = new NamedHandler(
			"Input.NumberInit", new NumberInitAction());
	public static NamedHandler plateWordInit = new NamedHandler(
			"Input.PlateWordInit", new PlateWordInitAction());
	/**
	 * The province key action Input.PlateWordSelect runs PlateNoInitAction, which stores the
	 * chosen province and switches to the letter and digit keys.
	 */
	public static NamedHandler plateWordSelect = new NamedHandler(
			"Input.PlateWordSelect", new PlateNoInitAction());
	public static NamedHandler plateNoSelect = new NamedHandler(
			"Input.PlateNOSelect", new PlateNoSelectAction());
	public static NamedHandler plateBackspace = new NamedHandler(
			"Input.PlateBackspace", new PlateBackspaceAction());
}
